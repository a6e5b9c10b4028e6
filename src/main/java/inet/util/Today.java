/*
 * Fixes a DateTime at either the current moment or a given day, month and year, and gives the
 * Vietnamese name of that day's weekday.
 */
package inet.util;

import java.util.Calendar;

/** A day (now, or a given date) with its Vietnamese weekday name. */
public class Today extends DateTime {
    private static final String[] WEEKDAYS = {"Chu nhat", "Thu hai", "Thu ba", "Thu tu", "Thu nam", "Thu sau", "Thu bay"};

    private Today(java.util.Date date) {
        super(date);
    }

    public Today(int day, int month, int year) {
        super(DateTime.getInstance(year, month, day).getCalendar().getTime());
    }

    public static Today getInstance() {
        return new Today(new java.util.Date());
    }

    public String getDayOfWeek() {
        // Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday, so Sunday gives index
        // 0, "Chu nhat".
        return WEEKDAYS[getCalendar().get(Calendar.DAY_OF_WEEK) - 1];
    }
}
