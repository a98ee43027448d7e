/*
 * Converts between instants, offsets from the current clock and calendar days. Race times use a
 * hand-built home zone, while month and year use the device zone. relativeTime chains toCalendar
 * and secondsUntil to turn today's clock time into seconds from now. toDayNumber shifts an instant
 * by the zone offset before dividing, so day boundaries fall at local midnight. All text goes
 * through formatDate, which builds a new formatter on each call with the content locale from App.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import dk.jaldedex.common.data.App;

/**
 * Time spans relative to now, day numbers and date texts. Race times are in the home zone
 * (Copenhagen); texts use the device's zone and the content language.
 */
public final class TimeUtils {

    /**
     * One day in milliseconds. toDayNumber divides by it after the zone shift, so every day counts
     * as exactly 24 hours.
     */
    private static final long DAY = 86400000L;

    private TimeUtils() {
    }

    /** Home zone: Central European Time with EU summer time (last Sunday of March to October, 01:00 UTC). */
    public static SimpleTimeZone getTimeZone() {
        // Built on each call from fixed rules rather than looked up by id, so the result does not
        // depend on the device's zone data. A day of -1 together with a weekday selects the last
        // such weekday of the month.
        return new SimpleTimeZone(3600000, "Europe/Copenhagen",
                Calendar.MARCH, -1, Calendar.SUNDAY, 3600000, SimpleTimeZone.UTC_TIME,
                Calendar.OCTOBER, -1, Calendar.SUNDAY, 3600000, SimpleTimeZone.UTC_TIME, 3600000);
    }

    /** Milliseconds from now until the date: positive ahead, negative once passed, 0 for null. */
    public static long timeUntil(Date date) {
        return date == null ? 0L : date.getTime() - System.currentTimeMillis();
    }

    /** Seconds from now until the date, 0 for null. */
    public static long secondsUntil(Date date) {
        // Integer division truncates toward zero, so 1.5 s ahead gives 1 and 1.5 s passed gives
        // -1.
        return timeUntil(date) / 1000L;
    }

    /** Seconds from now until the calendar's time. */
    public static long secondsUntil(Calendar calendar) {
        return (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000L;
    }

    /** Milliseconds since the given time. */
    public static long elapsedSince(long millis) {
        return System.currentTimeMillis() - millis;
    }

    /** Seconds from now until today's clock time secsOfDay (home zone); negative once passed. */
    public static int relativeTime(long secsOfDay) {
        // Uses the current day in the home zone. For example, at 09:00 there, secsOfDay 36000
        // gives about 3600. A span inside one day fits easily in an int.
        return (int) secondsUntil(toCalendar(new Date(), secsOfDay, getTimeZone()));
    }

    /** Now plus the given milliseconds. */
    public static GregorianCalendar calendarOffset(long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        // Adding to the epoch milliseconds moves the instant by an exact amount, whatever
        // summer-time change lies in between.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);
        return calendar;
    }

    /** Midnight of the day in the zone, plus secsOfDay seconds. */
    public static Calendar toCalendar(Date day, long secsOfDay, TimeZone zone) {
        Calendar calendar = new GregorianCalendar(zone);
        calendar.setTime(day);
        // Clearing the fields in the calendar's own zone gives that zone's midnight, not UTC
        // midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Added as raw elapsed milliseconds after midnight. On a summer-time change day, secsOfDay
        // 36000 therefore lands at 11:00 or 09:00 on the wall clock instead of 10:00.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + secsOfDay * 1000L);
        return calendar;
    }

    /** Days since 1 January 1970 in the home zone; the same number for every time of one day. */
    public static int toDayNumber(Date date) {
        long t = date.getTime();
        // floorDiv keeps instants before 1970 on the right day. For example, 23:30 UTC at a 2 h
        // summer offset gives local 01:30, so the next day's number.
        return (int) Math.floorDiv(t + getTimeZone().getOffset(t), DAY);
    }

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat on each call avoids sharing a formatter that is not thread-safe.
        // It formats in the device's default zone, not the home zone.
        return new SimpleDateFormat(pattern, App.getLocale()).format(date);
    }

    /** Clock time, "14:05". */
    public static String formatTime(Date date) {
        return formatDate(date, "HH:mm");
    }

    /** Short date, "14. sep.". */
    public static String formatDay(Date date) {
        return formatDate(date, "d. MMM");
    }

    /** Day header, "Sunday 14. September". */
    public static String formatDayHeader(Date date) {
        return formatDate(date, "EEEE d. MMMM");
    }

    /** Month header, "September". */
    public static String formatHeader(Date date) {
        return formatDate(date, "MMMM");
    }

    /** Month and year header, "September 2025". */
    public static String formatHeaderWithYear(Date date) {
        return formatDate(date, "MMMM yyyy");
    }

    /** Month of the date, 0 for January. */
    public static int getMonth(Date date) {
        // Calendar.getInstance uses the device zone, so near midnight the month can differ from
        // the home-zone day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
