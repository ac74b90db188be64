/*
 * Drives the calendar application through the shared Device helpers, as a user's clicks would. The
 * class opens the application once and keeps the stash folder where saved appointments land as
 * files, and each test starts again from today's day view. The tests compare the title frame's
 * heading and link targets, or the list table of the shown page, with dates from a
 * java.util.Calendar that is moved in step with each click. The appointment tests remove what they
 * save, because the list and file checks assume an empty folder.
 */
package org.tortator.editor.data;

import static org.junit.Assert.*;
import static org.tortator.editor.data.Device.*;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;

import java.awt.TextField;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import org.tortator.core.dom.XDocument;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.ViewElement;
import org.tortator.servlet.XoeServlet;

/**
 * The calendar of the device UI, driven as a user's clicks drive it.
 */
public class CalendarTest {
	/**
	 * Shared by every test, so the current date and view carry over from one test to the next;
	 * today() resets them.
	 */
	static XoeServlet cal;
	static File data;

	@BeforeClass
	public static void boot() throws Exception {
		// open boots the device UI on its first call and sets stash, so data can only be built
		// after it.
		cal = open("calendar");
		data = new File(stash, "home/default/data/calendar");
	}

	@Before
	public void today() throws Exception {
		// The day view has to come first: a test may end in another view, as the first one ends in
		// the week view.
		click(cal, "GOTO_DAY_VIEW");
		click(cal, "GOTO_TODAY");
	}

	/**
	 * The English month name is indexed by the 0-based MONTH field, the day and a comma are added
	 * only when day is set, and the year comes last. Month 0 and day 7 give "January 7, " followed
	 * by the year.
	 */
	static String date(Calendar c, boolean day) {
		return new DateFormatSymbols(Locale.ENGLISH).getMonths()[c.get(Calendar.MONTH)] + " "
			+ (day ? c.get(Calendar.DAY_OF_MONTH) + ", " : "") + c.get(Calendar.YEAR);
	}

	static String heading() {
		// The heading is the first bold element of the title frame, flattened by text().
		return text(XPath.findFirstNode(title(cal), "//xhtml:b"));
	}

	static String anchors() {
		// The hrefs of the first two links, the back and forward buttons, whose payloads change
		// with the view.
		return XPath.findString(title(cal), "//xhtml:a[1]/@href") + " " + XPath.findString(title(cal), "//xhtml:a[2]/@href");
	}

	@Test
	public void theDayViewMovesByWeekMonthAndDayAndShowsWeeksAndMonths() throws Exception {
		// c follows the date the UI should show, moved by the same steps as the clicks.
		Calendar c = Calendar.getInstance();
		assertEquals(date(c, true), heading());
		assertEquals("GOTO_LAST_WEEK GOTO_NEXT_WEEK", anchors());
		click(cal, "GOTO_NEXT_WEEK");
		c.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(date(c, true), heading());
		click(cal, "GOTO_LAST_MONTH");
		// Calendar.add clamps the day to the shorter month, so a 31st becomes a 30th; the
		// assertion expects the UI to do the same.
		c.add(Calendar.MONTH, -1);
		assertEquals(date(c, true), heading());
		// Value 2 equals Calendar.MONDAY.
		click(cal, "GOTO_DAY?value=2");
		// This moves c to the Monday of its Sunday-first week. A Thursday (5) gets 2 - 5 = -3
		// days, and a Sunday (1) gets +1.
		c.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - c.get(Calendar.DAY_OF_WEEK));
		assertEquals(date(c, true), heading());
		// The first iframe of the title page holds the week strip, and its second cell, the chosen
		// Monday, is drawn white on black.
		XDocument days = (XDocument) ((DocumentViewer) title(cal).getElementsByTagName("iframe").item(0)).getDocument();
		assertEquals("black", XPath.findString(days, "//xhtml:td[2]/@bgcolor"));
		assertEquals("white", XPath.findString(days, "//xhtml:td[2]//xhtml:font/@color"));
		click(cal, "GOTO_MONTH_VIEW");
		assertEquals(date(c, false), heading());
		assertEquals("GOTO_LAST_MONTH GOTO_NEXT_MONTH", anchors());
		click(cal, "GOTO_NEXT_MONTH");
		c.add(Calendar.MONTH, 1);
		assertEquals(date(c, false), heading());
		click(cal, "GOTO_WEEK_VIEW");
		assertEquals("GOTO_LAST_WEEK GOTO_NEXT_WEEK", anchors());
	}

	@Test
	public void theDatePickerSetsMonthAndYearAndCancelGoesBack() throws Exception {
		Calendar c = Calendar.getInstance();
		click(cal, "GOTO_NEXT_WEEK");
		c.add(Calendar.DAY_OF_MONTH, 7);
		click(cal, "GOTO_DATE");
		assertEquals("Go to date", text(title(cal)));
		// The year and 1 are added as numbers before the concatenation with "".
		assertEquals(c.get(Calendar.YEAR) + 1 + "", pick("GOTO_NEXT_YEAR"));
		assertEquals("Apr", pick("GOTO_MONTH?value=3"));
		// Cancel drops the year and month picks and returns to the date a week ahead.
		click(cal, "GOTO_CANCEL");
		assertEquals(date(c, true), heading());
		click(cal, "GOTO_DATE");
		assertEquals("today", XPath.findString(shown(cal), "//xhtml:input[2]/@value"));
		click(cal, "GOTO_TODAY");
		assertEquals(date(Calendar.getInstance(), true), heading());
		click(cal, "GOTO_DATE");
		click(cal, "GOTO_MONTH?value=0");
		click(cal, "GOTO_DAY_VIEW");
		c = Calendar.getInstance();
		// Picking a month keeps today's day and year.
		c.set(Calendar.MONTH, 0);
		assertEquals(date(c, true), heading());
		click(cal, "GOTO_DATE");
		click(cal, "GOTO_CANCEL");
		assertEquals(date(c, true), heading());
	}

	/**
	 * The year and the highlighted month of the date picker after the click.
	 */
	static String pick(String payload) throws Exception {
		// The year and the month cell are both read after the click, and only the one this payload
		// changes is returned.
		click(cal, payload);
		String year = text(XPath.findFirstNode(shown(cal), "//xhtml:b"));
		Element month = (Element) XPath.findFirstNode(shown(cal), "//xhtml:table[@id='months']//xhtml:td[@bgcolor='black']");
		return payload.startsWith("GOTO_MONTH") ? text(month) : year;
	}

	static String list() throws Exception {
		return text(XPath.findFirstNode(shown(cal), "//xhtml:table[@id='list']"));
	}

	static String setTime(String which, String hours, String minutes) throws Exception {
		click(cal, which);
		String shown = ((TextField) ((ViewElement) XPath.findFirstNode(dialog("Time:"), "//xhtml:input")).getVis()).getText();
		click(cal, "SET_TIME_SAVE?%40hours=" + hours + "&%40minutes=" + minutes);
		// Waits until the dialog has closed, so that later clicks reach the main page.
		assertTrue(noDialog());
		return shown;
	}

	@Test
	public void aNewAppointmentKeepsItsSubjectAndTimes() throws Exception {
		click(cal, "ITEM_NEW");
		setTime("SET_START_TIME", "09", "30");
		setTime("SET_END_TIME", "10", "15");
		// The " : " appears because text() turns the markup between hour and minutes into spaces.
		assertTrue(text(shown(cal)), text(shown(cal)).startsWith("Start: 09 : 30 End: 10 : 15"));
		// %3A is an encoded ':', so the field is cal:subject.
		click(cal, "ITEM_SAVE?cal%3Asubject=Dentist");
		assertEquals("09:30 - 10:15 Dentist", list());
		// This relies on the folder holding no other file.
		File f = data.listFiles()[0];
		assertTrue(new String(Files.readAllBytes(f.toPath())).contains("<subject>Dentist</subject>"));
		click(cal, "GOTO_WEEK_VIEW");
		// The week view puts the day of the month in front of each entry.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + " 09:30 - 10:15 Dentist", list());
		click(cal, "GOTO_DAY_VIEW");
		click(cal, "ITEM_DISPLAY?value=" + URLEncoder.encode("stash:/home/default/data/calendar/" + f.getName()));
		click(cal, "ITEM_NEW");
		click(cal, "ITEM_CANCEL");
		click(cal, "ITEM_DISPLAY?value=" + URLEncoder.encode("stash:/home/default/data/calendar/" + f.getName()));
		click(cal, "ITEM_EDIT");
		// The edit dialog starts from the saved start hour.
		assertEquals("09", setTime("SET_START_TIME", "08", "00"));
		// With no time set, the list shows dashes in place of both times.
		click(cal, "SET_NO_TIME");
		click(cal, "ITEM_SAVE?cal%3Asubject=Dentist");
		assertEquals("--:-- - --:-- Dentist", list());
		click(cal, "GOTO_NEXT_WEEK");
		assertEquals("", list());
		// Removes the file so that the next test finds an empty folder.
		f.delete();
	}

	@Test
	public void anEmptySubjectGetsTheNoSubjectTextAndDeleteAsksFirst() throws Exception {
		click(cal, "ITEM_NEW");
		click(cal, "ITEM_SAVE?cal%3Asubject=");
		assertEquals("--:-- - --:-- (no subject)", list());
		// The first link of the list, stripped of its payload prefix, leaves the appointment's URL
		// still encoded.
		String url = XPath.findString(shown(cal), "//xhtml:a/@href").substring("ITEM_DISPLAY?value=".length());
		click(cal, "ITEM_DISPLAY?value=" + url);
		click(cal, "MENU_OPTIONS?value=ITEM_DELETE");
		assertNotNull(dialog("Delete this appointment?"));
		click(cal, "ITEM_DELETE_CANCEL");
		assertTrue(noDialog());
		click(cal, "MENU_OPTIONS?value=ITEM_DELETE");
		assertNotNull(dialog("Delete this appointment?"));
		click(cal, "ITEM_DELETE_CONFIRM");
		assertTrue(noDialog());
		assertEquals("", list());
		// Confirming removes the appointment's file as well as its list entry.
		assertEquals(0, data.listFiles().length);
	}
}
