/*
 * Wraps a Calendar in the default time zone and exposes its fields with a one-based month. The
 * factories build it from the current time, from a Date, or from a year, month and day at
 * midnight.
 */
package inet.util;

import java.util.Calendar;
import java.util.Date;

/** A point in time read through day, month (1-12), year, hour, minute and second. */
public class DateTime {
    private final Calendar calendar;

    public DateTime(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    public static DateTime getInstance() {
        return new DateTime(new Date());
    }

    public static DateTime getInstance(Date date) {
        return new DateTime(date);
    }

    public static DateTime getInstance(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() zeroes the time fields, giving midnight, and the month is shifted to Calendar's
        // zero base. The lenient calendar rolls out-of-range days over, so day 32 of month 1
        // becomes day 1 of month 2.
        c.set(year, month - 1, day);
        return new DateTime(c.getTime());
    }

    public static DateTime getNextDay(int day, int month, int year) {
        Calendar c = getInstance(year, month, day).getCalendar();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new DateTime(c.getTime());
    }

    public Calendar getCalendar() {
        // Returns the live calendar, so changing it changes this DateTime.
        return calendar;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    public String toString() {
        return String.format("%02d/%02d/%04d %02d:%02d:%02d", getDay(), getMonth(), getYear(), getHour(), getMinute(), getSecond());
    }
}
