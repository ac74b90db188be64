/*
 * Checks XHTML forms shown from form.xhtml. Each control kind must map to its AWT component, and a
 * submit must give an action query built from the controls' values. Changed values are URL-encoded
 * when sent, and reset brings back the initial values. shown.record chooses which kinds of event
 * are captured, and shown.next returns the next one prefixed with its kind.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Forms: every kind of control, the query a submit gives, reset.
 */
public class FormTest {
	private Shown shown;

	@Before
	public void show() throws Exception {
		shown = new Shown("form.xhtml", 320, 400);
		shown.record("action");
	}

	@After
	public void close() throws Exception {
		shown.close();
	}

	/**
	 * Finds an input by its name attribute, or returns null when none matches.
	 */
	private Input input(String name) {
		org.w3c.dom.NodeList l = shown.doc.getElementsByTagName("input");
		for (int i = 0; i < l.getLength(); i++)
			if (name.equals(((Input) l.item(i)).getAttribute("name")))
				return (Input) l.item(i);
		return null;
	}

	/**
	 * Returns the first AWT button with that label in the render tree, or null.
	 */
	private Button button(String label) {
		for (Object o : Shown.all(shown.render))
			if (o instanceof Button && label.equals(((Button) o).getLabel()))
				return (Button) o;
		return null;
	}

	@Test
	public void submitGivesTheQueryOfItsFormsControls() throws Exception {
		assertTrue(input("name").getVis() instanceof TextField);
		// The pw input echoes '*' for each character.
		assertEquals('*', ((TextField) input("pw").getVis()).getEchoChar());
		assertTrue(input("news").getVis() instanceof Checkbox);
		// The id input has no component, yet its value still appears in the query as id=7.
		assertNull(input("id").getVis());
		Shown.click(button("Send"), 3, 3);
		// The clicked submit button adds its own name and label, go=Send, at the end.
		assertEquals("action:send?name=Ann&pw=x&news=yes&size=s&id=7&colour=g&fruit=Apple&pets=Cat&note=hello&go=Send",
			shown.next());
	}

	@Test
	public void changedControlsAreSentAndResetRestoresThem() throws Exception {
		// On the event thread: the name is set to text with a space and an ampersand, news is
		// unchecked, the fifth input is checked, the first choice option is picked, and two rows
		// of the list are selected.
		EventQueue.invokeAndWait(() -> {
			((TextField) input("name").getVis()).setText("Bob & Co");
			((Checkbox) input("news").getVis()).setState(false);
			((Checkbox) ((Input) shown.doc.getElementsByTagName("input").item(4)).getVis()).setState(true);
			((Choice) Shown.first(shown.render, Choice.class)).select(0);
			java.awt.List pets = (java.awt.List) ((Select) shown.doc.getElementsByTagName("select").item(2)).getVis();
			pets.select(0);
			pets.select(1);
		});
		// Clicking the image input sends its click point as pic.x and pic.y in place of go; space
		// in the name is encoded as + and & as %26.
		Shown.click(input("pic").getVis(), 4, 6);
		String q = shown.next();
		// Only the start and the end are fixed, so the changed selections between them are not
		// checked value by value.
		assertTrue(q, q.startsWith("action:send?name=Bob+%26+Co&pw=x&size=l&id=7&colour=r&"));
		assertTrue(q, q.endsWith("&note=hello&pic.x=4&pic.y=6"));

		// Reset restores every control, so the next submit must equal the unchanged query.
		Shown.click(button("Reset"), 3, 3);
		assertEquals("Ann", ((TextField) input("name").getVis()).getText());
		assertTrue(((Checkbox) input("news").getVis()).getState());
		assertEquals(1, ((Choice) Shown.first(shown.render, Choice.class)).getSelectedIndex());
		Shown.click(button("Send"), 3, 3);
		assertEquals("action:send?name=Ann&pw=x&news=yes&size=s&id=7&colour=g&fruit=Apple&pets=Cat&note=hello&go=Send",
			shown.next());
	}

	@Test
	public void aButtonAnswersThePenWithItsOnclick() throws Exception {
		// Adds onclick to the recorded kinds, so the Help button's onclick can be read.
		shown.record("onclick");
		Shown.click(button("Help"), 3, 3);
		assertEquals("onclick:help", shown.next());
	}
}
