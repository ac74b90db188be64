/*
 * Keeps one process-wide Calendar, created at class load with the current time, which every static
 * method reads or moves. Getters return its fields, or names taken from two lookup arrays. Setters
 * step it by weeks, months or years, jump to a weekday in the same week, or replace it outright.
 * Because the calendar is static and shared, a change made by one caller is seen by every other
 * caller.
 */
package org.tortator.calendar;

import java.util.Calendar;
import java.util.Date;

public final class CurrentDate {
    
  /**
   * Slot 0 is padding, so Calendar.DAY_OF_WEEK values (1 for Sunday up to 7 for Saturday) index
   * the names directly.
   */
  private static final String[] daysOfweek = 
        {"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  /**
   * Indexed by Calendar.MONTH, which is 0-based, so slot 0 pairs with Calendar.JANUARY and slot 11
   * with Calendar.DECEMBER.
   */
  private static final String[] monthnames = 
        {"&jan;", "&feb;", "&mar;", "&apr;", "&may;", "&jun;", 
        "&jul;", "&aug;", "&sep;", "&oct;", "&nov;", "&dec;"};
  
  protected static Calendar when;

  static {
	when = Calendar.getInstance();
  }

  
  public static final Calendar getCalendar() {
  	return when;
  }
  
  public static final int getYear() {
  	return when.get(Calendar.YEAR);
  }
  
  public static final int getMonth() {
  	return when.get(Calendar.MONTH);
  }
  
  public static final int getDayOfMonth() {
  	return when.get(Calendar.DAY_OF_MONTH);
  }
  
  /**
   * starting with Sunday as 1.
   */
  public static final int getDayOfWeek() {
    return when.get(Calendar.DAY_OF_WEEK);
  }
  
  public static final String getDayOfWeekAsString() {
  	return daysOfweek[when.get(Calendar.DAY_OF_WEEK)];
  }
  
  /**
   * set the current day, starting with Sunday as 1.
   */
  public static final void setCurrentDayOfWeek(int dayOfWeek) {
  	// Moves within the current Sunday-started week and keeps the time of day: from Wednesday (4)
  	// to Monday (2) it adds 4-2 reversed, that is -2 days.
  	when.add(Calendar.DAY_OF_MONTH, dayOfWeek-when.get(Calendar.DAY_OF_WEEK));
  }
  
  public static final void setCurrentDayOfWeek(String dayOfWeek) {
  	when.add(Calendar.DAY_OF_MONTH, getDayOfWeekIndex(dayOfWeek)-when.get(Calendar.DAY_OF_WEEK));
  }
  
  /**
   * Returns -1 when no name matches.
   */
  private static final int getDayOfWeekIndex(String day) {
  	for (int index=0; index < daysOfweek.length; index++) {
  		if (daysOfweek[index].equals(day)) return index;
  	}
  	return -1;
  }
  
  public static final String getMonthAsString() {
  	return monthnames[when.get(Calendar.MONTH)];
  }
  
  public static final String getMonthAsString(int index) {
  	return monthnames[index];
  }
  
  public static final Date getDate() {
  	return when.getTime();
  }
  
  public static final void setDate(Date date) {
  	when.setTime(date);
  }
  
  private static final int getMonthIndex(String month) {
  	for (int index=0; index < monthnames.length; index++) {
  		if (monthnames[index].equals(month)) return index;
  	}
  	return -1;
  }
  
  public static final void setMonth(String month) {
  	setMonth(getMonthIndex(month));
  }
  
  public static final void setLastMonth() {
  	// January is handled by stepping the year back and then setting December, which keeps the day
  	// of month and the time.
  	if (when.get(Calendar.MONTH)==Calendar.JANUARY) {
  		when.add(Calendar.YEAR, -1);
    	when.set(Calendar.MONTH, Calendar.DECEMBER);
  	} else {
  		when.add(Calendar.MONTH, -1);
  	}
  }
  
  public static final void setNextMonth() {
  	when.add(Calendar.MONTH, 1); 
  }
  
  public static final void setLastWeek() {	
	when.add(Calendar.DAY_OF_MONTH, -7); 
  }
  
  public static final void setNextWeek() {
  	when.add(Calendar.DAY_OF_MONTH, 7); 
  }
  
  public static final void setLastYear() {
  	when.add(Calendar.YEAR, -1);
  }
  
  public static final void setNextYear() {
  	when.add(Calendar.YEAR, 1);
  }

  public static final void setMonth(int index) {	
	// Keeps the year and day of month. With the default lenient Calendar, a day past the end of
	// the target month rolls over, so day 31 with index 1 lands in March.
	when.set(when.get(Calendar.YEAR), index, when.get(Calendar.DAY_OF_MONTH));
  }
  
  public static final int getNumberOfDaysInMonth(int year, int month) {
    // This local calendar shadows the shared field, so counting leaves the shown date untouched.
    Calendar when = Calendar.getInstance();
  	int day = 27, daysInMonth = -1;
  	when.set(Calendar.YEAR, year);
  	when.set(Calendar.MONTH, month);
  	when.set(Calendar.DAY_OF_MONTH, 27);
  	// Steps forward from day 27 until the month changes. February of a common year goes to 28,
  	// then to March 1, which leaves daysInMonth at 1 and returns 28. A 31-day month ends with
  	// daysInMonth at 4 and returns 31.
  	while (when.get(Calendar.MONTH)==month) {
  		when.add(Calendar.DAY_OF_MONTH, 1);
  		daysInMonth++;
  	}
  	return day+daysInMonth;
  }
  
  public static final int getWeekOfYear() {
    return when.get(Calendar.WEEK_OF_YEAR);
  }
  
  public static final int getHourOfDay() {
  	return when.get(Calendar.HOUR_OF_DAY);
  }
  
  public static final int getMinute() {
  	return when.get(Calendar.MINUTE);
  }

}
