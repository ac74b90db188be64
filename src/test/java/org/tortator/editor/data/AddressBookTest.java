/*
 * Drives the device UI's address book by sending it, through DeviceTest.click, the payloads that
 * its buttons and links would send. It then checks the result by reading the shown pages and the
 * entry files in the stash. The application is opened once for the whole class and every test
 * shares one data folder, so entries made in one test remain visible to the others; each test uses
 * its own names for that reason. Helpers build form queries, add an entry and find its file, read
 * the list's rows, read files by stash URL, and tap real components with the mouse where an action
 * depends on focus.
 */
package org.tortator.editor.data;

import static org.junit.Assert.*;
import static org.tortator.editor.data.Device.*;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.ViewElement;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The address book of the device UI, driven as a user's clicks drive it.
 */
public class AddressBookTest {
	/**
	 * The application under test, opened once and shared by every test.
	 */
	static XoeServlet book;
	static File data;

	@BeforeClass
	public static void boot() throws Exception {
		book = open("addressbook");
		// The folder in which each entry is saved as a file of its own.
		data = new File(stash, "home/default/data/addressbook");
	}

	/**
	 * Takes pairs as name, value, name, value and so on. Each is URL-encoded, the first pair is
	 * prefixed with ? and the rest with &, so query("a b", "1") gives "?a+b=1". An odd count
	 * throws on the missing value.
	 */
	static String query(String... pairs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(i == 0 ? "?" : "&").append(URLEncoder.encode(pairs[i])).append('=').append(URLEncoder.encode(pairs[i + 1]));
		return sb.toString();
	}

	/**
	 * Makes an entry through the edit page; its file's URL.
	 */
	static String add(String first, String last, String work, String category) throws Exception {
		// Opens a blank entry form and saves it with the fields keyed by their XPath names; the
		// home contact is sent empty.
		click(book, "ITEM_NEW");
		click(book, "ITEM_SAVE" + query("address:name[@type='first']", first, "address:name[@type='last']", last,
			"address:contact[@type='work']", work, "address:contact[@type='home']", "", "address:category[1]", category));
		// Takes the first file whose name starts with XOE followed by the last name and then the
		// first name, for example XOEYoungZoe for Zoe Young. listFiles gives no order, so names
		// must differ across tests.
		for (File f : data.listFiles())
			if (f.getName().startsWith("XOE" + last + first))
				return "stash:/home/default/data/addressbook/" + f.getName();
		throw new AssertionError("no file for " + first + " " + last);
	}

	static Vector rows() {
		// Sends an empty payload before reading, so the rows come from the page that payload
		// shows.
		click0("");
		Vector rows = new Vector();
		// Only tr elements that hold a td count, so rows without data cells are skipped.
		NodeList trs = XPath.findNodes(shown(book), "//xhtml:table[@id='list']/xhtml:tr[xhtml:td]");
		for (int i = 0; i < trs.getLength(); i++)
			rows.addElement(text(trs.item(i)) + (XPath.findFirstNode(trs.item(i), ".//xhtml:img") != null ? " [note]" : ""));
		return rows;
	}

	/**
	 * Lets rows() declare no checked exception: any failure of the click turns into an
	 * AssertionError.
	 */
	static void click0(String payload) {
		try {
			click(book, payload);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String file(String url) throws Exception {
		// Maps a stash:/ URL onto the stash folder and returns null once the file is gone, which
		// the delete tests check.
		File f = new File(stash, url.substring("stash:/".length()));
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	@Test
	public void entriesAreListedByNameWithTheirPrimaryContactAndItsTypeLetter() throws Exception {
		add("Zoe", "Young", "555-0101", "Business");
		add("Al", "Baker", "555-0202", "Personal");
		Vector rows = rows();
		// Baker has to be listed before Young; W is the type letter of the work contact, the only
		// contact these entries are saved with.
		assertTrue(rows.toString(), rows.indexOf("Baker, Al 555-0202 W") >= 0);
		assertTrue(rows.toString(), rows.indexOf("Baker, Al 555-0202 W") < rows.indexOf("Young, Zoe 555-0101 W"));
	}

	@Test
	public void theCategoryFilterListsItsEntriesAndAllListsEvery() throws Exception {
		add("Fay", "Filter", "1", "Personal");
		add("Gus", "Filter", "2", "Business");
		// The filter payload is address:category[1]=Personal, URL-encoded.
		click(book, "CATEGORY_SELECTED?address%3Acategory%5B1%5D=Personal");
		String list = rows().toString();
		assertTrue(list, list.contains("Filter, Fay") && !list.contains("Filter, Gus"));
		click(book, "CATEGORY_SELECTED?address%3Acategory%5B1%5D=All");
		list = rows().toString();
		assertTrue(list, list.contains("Filter, Fay") && list.contains("Filter, Gus"));
	}

	@Test
	public void anEntryIsShownAndItsEditsSaved() throws Exception {
		String url = add("Dot", "Display", "555-0303", "Business");
		click(book, "ITEM_DISPLAY?value=" + URLEncoder.encode(url));
		assertTrue(text(shown(book)), text(shown(book)).startsWith("Dot Display Work: 555-0303"));
		click(book, "ITEM_EDIT");
		assertEquals("555-0303", field("address:contact[@type='work']").getText());
		// A name that matches no field is sent along with the real one, and the save must still go
		// through.
		click(book, "ITEM_SAVE" + query("address:contact[@type='work']", "555-9999", "address:nowhere", "x"));
		// The work contact stays marked primary after the edit.
		assertTrue(file(url).contains("<contact type=\"work\" primary=\"true\">555-9999</contact>"));
	}

	@Test
	public void savingAnEntryWithEveryFieldEmptyRemovesIt() throws Exception {
		String url = add("Em", "Empty", "1", "Business");
		click(book, "ITEM_DISPLAY?value=" + URLEncoder.encode(url));
		click(book, "ITEM_EDIT");
		// Emptying both names and the work contact, while keeping a category, must delete the
		// entry's file.
		click(book, "ITEM_SAVE" + query("address:name[@type='first']", "", "address:name[@type='last']", "",
			"address:contact[@type='work']", "", "address:category[1]", "Business"));
		assertNull(file(url));
		click(book, "ITEM_NEW");
		// A new entry saved with an empty first name must not show up in the list as Unnamed.
		click(book, "ITEM_SAVE" + query("address:name[@type='first']", "", "address:category[1]", "Personal"));
		assertFalse(rows().toString(), rows().toString().contains("Unnamed"));
	}

	@Test
	public void deleteAsksFirstAndCancelKeepsTheEntry() throws Exception {
		String url = add("Del", "Delete", "1", "Business");
		click(book, "ITEM_DISPLAY?value=" + URLEncoder.encode(url));
		click(book, "ITEM_EDIT");
		click(book, "ITEM_DETAILS");
		assertNotNull(dialog("Primary:"));
		click(book, "ITEM_DELETE");
		assertNotNull(dialog("Delete this entry?"));
		// Cancel goes back to the details dialog and leaves the file in place.
		click(book, "ITEM_DELETE_CANCEL");
		assertNotNull(dialog("Primary:"));
		assertNotNull(file(url));
		click(book, "ITEM_DELETE");
		assertNotNull(dialog("Delete this entry?"));
		click(book, "ITEM_DELETE_CONFIRM");
		assertTrue(noDialog());
		assertNull(file(url));
		assertFalse(rows().toString().contains("Delete, Del"));
	}

	@Test
	public void theDetailsDialogSetsThePrimaryContactAndTheCategory() throws Exception {
		String url = add("Pat", "Primary", "555-0404", "Business");
		click(book, "ITEM_DISPLAY?value=" + URLEncoder.encode(url));
		click(book, "ITEM_EDIT");
		click(book, "ITEM_SAVE" + query("address:contact[@type='home']", "555-0505"));
		click(book, "ITEM_DISPLAY?value=" + URLEncoder.encode(url));
		click(book, "ITEM_EDIT");
		click(book, "ITEM_DETAILS");
		assertNotNull(dialog("Primary: Work Home"));
		// Makes the home contact primary and moves the entry to Personal.
		click(book, "ITEM_DETAILS_SAVE" + query("address:contact[@primary='true'][1]/@type", "home", "address:category[1]", "Personal"));
		assertTrue(noDialog());
		assertEquals("cut copy paste note", menu());
		assertTrue(file(url), file(url).contains("<contact type=\"home\" primary=\"true\">555-0505</contact>") && file(url).contains("<category>Personal</category>"));
		click(book, "ITEM_DETAILS");
		java.awt.Choice primary = (java.awt.Choice) ((ViewElement) XPath.findFirstNode(dialog("Primary:"), "//xhtml:select")).getVis();
		assertEquals("Home", primary.getSelectedItem());
		// The primary select offers four choices.
		assertEquals(4, primary.getItemCount());
		click(book, "ITEM_DETAILS_CANCEL");
		assertEquals("cut copy paste note", menu());
		// The list now shows the home number with the H type letter, since the home contact is
		// primary.
		assertTrue(rows().contains("Primary, Pat 555-0505 H"));
	}

	/**
	 * The text of the menu that the title's "menu" button shows, which is then hidden.
	 */
	static String menu() throws Exception {
		// Opens the menu, reads the document of the iframe it adds to the title, and hides the
		// menu again; returns null if no iframe appears.
		click(book, "MENU_SHOW");
		ViewElement frame = (ViewElement) title(book).getElementsByTagName("iframe").item(0);
		String menu = frame == null ? null : text(((DocumentViewer) frame).getDocument());
		click(book, "MENU_HIDE");
		return menu;
	}

	@Test
	public void categoriesAreMadeRenamedAndDeleted() throws Exception {
		// Choosing edit in the category filter opens the page for editing categories.
		click(book, "CATEGORY_SELECTED?address%3Acategory%5B1%5D=edit");
		click(book, "CATEGORY_NEW");
		assertNotNull(dialog("Name:"));
		// The new name is sent under the self::* field name.
		click(book, "CATEGORY_SAVE?self%3A%3A*=Family");
		// The list shows Family in name order, between Business and Personal.
		assertEquals("Business Family Personal Unfiled", categories());
		click(book, "CATEGORY_EDIT?value=Family");
		assertNotNull(dialog("Category Family"));
		click(book, "CATEGORY_RENAME");
		assertNotNull(dialog("Name: "));
		click(book, "CATEGORY_SAVE?self%3A%3A*=Friends");
		assertEquals("Business Friends Personal Unfiled", categories());
		click(book, "CATEGORY_EDIT?value=Friends");
		assertNotNull(dialog("Category Friends"));
		click(book, "CATEGORY_DELETE");
		assertEquals("Business Personal Unfiled", categories());
		assertTrue(noDialog());
		click(book, "CATEGORY_OK");
	}

	/**
	 * The categories of the saved settings, checked against the category page's list.
	 */
	static String categories() throws Exception {
		// Strips every tag from the saved config and collapses whitespace, which leaves the
		// category names separated by single spaces, for example "Business Personal Unfiled".
		String saved = file("stash:/home/default/data/addressbook/config.xml").replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
		// The page's select must list the same names, in the same order, as the file.
		assertEquals(saved, text(XPath.findFirstNode(shown(book), "//xhtml:select[@id='list']")));
		return saved;
	}

	@Test
	public void customLabelsAreRenamedInTheTemplateOfNewEntries() throws Exception {
		click(book, "MENU_OPTIONS?value=CUSTOM_RENAME");
		// The template's first custom field starts out labelled Custom 1.
		assertEquals("Custom 1", field("address:entry/address:custom[1]/@label").getText());
		click(book, "CUSTOM_SAVE" + query("address:entry/address:custom[1]/@label", "Birthday"));
		assertTrue(file("stash:/home/default/data/addressbook/templates/template.entry").contains("<custom label=\"Birthday\"/>"));
		click(book, "ITEM_NEW");
		// A new entry form takes the renamed label from the template, while the second custom
		// field keeps its default label.
		assertTrue(text(shown(book)), text(shown(book)).contains("Birthday : Custom 2 :"));
	}

	@Test
	public void aNoteIsWrittenShownInTheListAndDeleted() throws Exception {
		String url = add("Nat", "Note", "555-0606", "Business");
		click(book, "NOTE_EDIT?item=" + URLEncoder.encode(url));
		// The note editor is a nested document viewer, with the id edit, inside the shown page.
		XDocument edit = (XDocument) ((DocumentViewer) shown(book).getElementById("edit")).getDocument();
		TextArea area = (TextArea) ((ViewElement) edit.getElementById("text")).getVis();
		// The text is set straight into the AWT TextArea on the event thread.
		EventQueue.invokeAndWait(() -> area.setText("Call back on Monday"));
		click(book, "NOTE_SAVE");
		assertTrue(rows().contains("Note, Nat 555-0606 W [note]"));
		// The entry file links to its note through an xlink:href on a note element in the tortator
		// namespace, and that href is the URL of the note's own file.
		String note = ((Element) DOMlet.create(file(url).toCharArray(), url).getElementsByTagNameNS("http://tortator.org/ns/2001", "note").item(0))
			.getAttributeNS("http://www.w3.org/1999/xlink", "href");
		assertTrue(file(note).contains("<body>Call back on Monday</body>"));
		// Opening the editor again must load the saved note text.
		click(book, "NOTE_EDIT?item=" + URLEncoder.encode(url));
		edit = (XDocument) ((DocumentViewer) shown(book).getElementById("edit")).getDocument();
		assertEquals("Call back on Monday", text(edit));
		click(book, "NOTE_DELETE");
		assertNotNull(dialog("Delete this note?"));
		click(book, "NOTE_DELETE_CONFIRM");
		assertTrue(noDialog());
		assertTrue(rows().contains("Note, Nat 555-0606 W"));
		// After the note is deleted, the entry file no longer mentions a note.
		assertFalse(file(url).contains("note"));
	}

	@Test
	public void theMenuShowsInTheTitleAndHides() throws Exception {
		// Shows the list first so that the title holds its menu button.
		click(book, "");
		XDocument title = title(book);
		Component button = ((ViewElement) XPath.findFirstNode(title, "//xhtml:input[@value='menu']")).getVis();
		// Clicks the menu button itself instead of sending a payload, so the title's own handling
		// is what shows the menu.
		EventQueue.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		// Showing the menu replaces the title document, so the loop waits up to 5 seconds for
		// title(book) to return a different document.
		for (int i = 0; i < 50 && title(book) == title; i++)
			Thread.sleep(100);
		ViewElement frame = (ViewElement) title(book).getElementsByTagName("iframe").item(0);
		assertEquals("new labels", text(((DocumentViewer) frame).getDocument()));
		// The iframe's height stays zero until layout, so it is polled for up to 5 seconds.
		for (int i = 0; i < 50 && frame.getVis().getHeight() == 0; i++)
			Thread.sleep(100);
		assertTrue(frame.getVis().getHeight() > 0);
		click(book, "MENU_HIDE");
		// Hiding the menu must bring back the very title document that was shown before.
		assertSame(title, title(book));
	}

	@Test
	public void theEditMenuCopiesSelectedTextIntoAnotherField() throws Exception {
		click(book, "ITEM_NEW");
		TextField last = field("address:name[@type='last']"), work = field("address:contact[@type='work']");
		EventQueue.invokeAndWait(() -> last.setText("Copied"));
		// Copy and paste act on the focused field, so both fields get focus from real mouse taps.
		tap(last);
		// Selects the first four characters, so Copy takes "Copi".
		EventQueue.invokeAndWait(() -> last.select(0, 4));
		// Taps the title's menu button as a user would before Copy is chosen.
		tap(((ViewElement) XPath.findFirstNode(title(book), "//xhtml:input[@value='menu']")).getVis());
		click(book, "MENU_EDIT?value=xoe.Copy");
		tap(work);
		click(book, "MENU_EDIT?value=xoe.Paste");
		assertEquals("Copi", work.getText());
	}

	static TextField field(String name) {
		return (TextField) ((ViewElement) XPath.findFirstNode(shown(book), "//*[@name=\"" + name + "\"]")).getVis();
	}

	/**
	 * The pen's tap on a component of the screen.
	 */
	static void tap(Component c) throws Exception {
		// Moves the real pointer to the component's centre and clicks, waits for the robot and for
		// DeviceTest.settle, and for a text component also calls DeviceTest.focused.
		java.awt.Point at = c.getLocationOnScreen();
		java.awt.Robot pen = new java.awt.Robot();
		pen.mouseMove(at.x + c.getWidth() / 2, at.y + c.getHeight() / 2);
		pen.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		pen.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		pen.waitForIdle();
		DeviceTest.settle();
		if (c instanceof java.awt.TextComponent)
			DeviceTest.focused((java.awt.TextComponent) c);
	}

	@Test
	public void anEntryFileOpensInTheAddressBook() throws Exception {
		String url = add("Opal", "Open", "555-0707", "Business");
		// Fetches the entry's file and asks its content type for a viewable-document builder; that
		// builder must return the address book's own viewable document, so opening the file opens
		// the book.
		ContentElement ce = ContentCache.fetch(url);
		IViewableDocumentBuilder builder = (IViewableDocumentBuilder) ce.getType().getService(IViewableDocumentBuilder.INTERFACE);
		assertSame(book.getViewableDocument(), builder.getViewableDocument(ce));
		assertTrue(text(shown(book)).startsWith("Opal Open"));
	}
}
