package org.tortator.input.virtual;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The stroke recogniser: strokes as the pen draws them, in the lower-case area of a 60 pixel
 * wide map (a move counts past 7 pixels; a stroke ending within 15 of its start is closed).
 */
public class TagTest {
	static char stroke(int... xy) {
		Tag tag = new Tag(60);
		tag.start(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			tag.move(xy[i], xy[i + 1]);
		return tag.end(xy[xy.length - 2], xy[xy.length - 1]);
	}

	@Test
	public void eachTurnOfAStrokeAddsItsDirection() {
		assertEquals('i', stroke(0, 0, 0, 10, 0, 20, 0, 30));
		assertEquals('l', stroke(0, 0, 0, 30, 20, 30));
		// east, then down and left at once, then east again: the repeated east counts anew
		assertEquals('z', stroke(0, 0, 30, 0, 10, 20, 40, 20));
		// shorter moves than 8 pixels are no turn
		assertEquals('l', stroke(0, 0, 5, 5, 0, 30, 5, 25, 20, 30));
	}

	@Test
	public void aClosedStrokeIsTriedClosedThenOpen() {
		// west, south, east, north back to the start
		assertEquals('o', stroke(40, 0, 20, 0, 20, 20, 40, 20, 40, 2));
		// down, right and up ends near its start, yet only the open stroke is known
		assertEquals('v', stroke(0, 0, 0, 20, 10, 20, 10, 0));
	}

	@Test
	public void aStrokeNoAreaKnowsIsSpaceBackspaceOrNewline() {
		assertEquals(' ', stroke(0, 0, 30, 0));
		assertEquals('\b', stroke(30, 0, 0, 0));
		assertEquals(0, stroke(0, 30, 0, 0));
	}

	@Test
	public void theAreaChoosesTheTable() {
		assertEquals('0', TagPatterns.recognizeCharacter(-1939, TagPatterns.NUMBERS));
		assertEquals('o', TagPatterns.recognizeCharacter(-1939, TagPatterns.LOWERCASE));
		assertEquals('O', TagPatterns.recognizeCharacter(-1939, TagPatterns.UPPERCASE));
		assertEquals(0, TagPatterns.recognizeCharacter(-1939, TagPatterns.SYMBOLS));
	}

	@Test
	public void aStrokeEndsOnce() {
		Tag tag = new Tag(60);
		tag.start(0, 0);
		tag.move(0, 30);
		assertEquals('i', tag.end(0, 30));
		assertEquals(0, tag.end(0, 30));
	}
}
