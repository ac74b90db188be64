/*
 * Turns one pointer stroke into a character: start() resets the state, move() gets each later
 * point and appends a two-bit direction to patternval whenever the stroke heads a new way, and
 * end() looks the code up through TagPatterns.
 */
package org.tortator.input.virtual;

public class Tag {
	private int firstx, firsty, lastx, lasty;
	private int startx, starty;
	private byte nsdir, ewdir;
	
	private int patternval;
	
	private final int dist;
	private final int edist;
	
	
	public void start(int x, int y) {
		lastx = x;
		lasty = y;
		startx = x;
		starty = y;
		firstx = x;
		firsty = y;
		nsdir = -1;
		ewdir = -1;
		patternval = 1;
		leftx = x;
		rightx = x;
	}
	
	protected int leftx, rightx;
	
	public void move(int x, int y) {
		if (x < leftx) {
			leftx = x;
		}
		if (x > rightx) {
			rightx = x;
		}
		int dx = x- startx;
		int dy = starty - y;
		
		// Only travel beyond dist from the anchor counts; an axis that passes it moves the anchor
		// there, so distance is measured from the last such point.
		if (Math.abs(dx) <= dist && Math.abs(dy) <= dist) return;
		// every change of direction appends two bits to the pattern
		int nsd = -1;
		if (dy > dist) {
			nsd = TagPatterns.NORTH;
		} else
		if (dy < -dist) {
			nsd = TagPatterns.SOUTH;
		}
		if (nsd != -1) {
			if (nsdir != nsd) {
				// A turn on one axis clears the other axis's heading, so repeating an earlier
				// horizontal move after a vertical turn is recorded again.
				if (nsdir != -1) ewdir = -1;
				nsdir = (byte) nsd;
				patternval = (patternval<<2) | nsd;
				lasty = y;
			}
			starty = y;
		}
		int ewd = -1;
		if (dx > dist) ewd = TagPatterns.EAST; else
		if (dx < -dist) ewd = TagPatterns.WEST;
		if (ewd != -1) {
			if (ewdir != ewd) {
				if (ewdir != -1) nsdir = -1;
				ewdir = (byte) ewd;
				patternval = (patternval<<2) | ewd;
				lastx = x;
			}
			startx = x;
		}
	}
	
	
	public char end(int x, int y) {
		if (firstx == -1) return 0;
		int dx = Math.abs(x - firstx);
		int dy = Math.abs(y - firsty);
		// a stroke ending near its start is marked by a negative pattern
		if (dx < edist && dy < edist) {
			patternval = -patternval;
		}
		int select = selectArea();
		char r = TagPatterns.recognizeCharacter(patternval, select);
		if (r == 0) r = TagPatterns.recognizeCharacter(patternval, TagPatterns.COMMON);
		if (r == 0 && patternval < 0) {
			r = TagPatterns.recognizeCharacter(-patternval, select);
			if (r == 0) r = TagPatterns.recognizeCharacter(-patternval, TagPatterns.COMMON);
		}
		firstx = -1;
		firsty = -1;
		return r;
	} 
	
	protected int selectArea() {
		return TagPatterns.LOWERCASE;
	}
	
	/**
	 * Width 200 gives dist 25 and edist 50.
	 */
	public Tag(int width) {
		dist = width/8;
		edist = width/4;
	}
}
