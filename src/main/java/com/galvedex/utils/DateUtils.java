package com.galvedex.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. The Calendar methods change the calendar they are given; the Date methods return a
 * new date and leave their argument as it is. Days are days of the JVM's default time zone.
 */
public final class DateUtils {

    /**
     * A fixed 24 hours is safe here only because dayNumber first shifts by the zone offset. A 23-
     * or 25-hour daylight-saving day still counts as one day.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private DateUtils() {
    }

    /**
     * Parses the date with the format into a calendar of the format's time zone.
     * 
     * @throws IllegalArgumentException when the text does not fit the format
     */
    public static Calendar getCalendarForDate(String date, DateFormat format) {
        // The calendar uses the format's zone, so its fields read in that zone, not the JVM
        // default.
        Calendar calendar = Calendar.getInstance(format.getTimeZone());
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date " + date + " does not fit the format", e);
        }
        return calendar;
    }

    /** Sets the calendar to the start of its day. */
    public static void truncate(Calendar calendar) {
        // HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the calendar to the last second of its day, as a DATETIME column keeps it (no milliseconds). */
    public static void setMaxTime(Calendar calendar) {
        // Gives 23:59:59. Milliseconds are zeroed so the value equals what the column stores and
        // compares equal to it.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static String getStringForCalendar(Date date, DateFormat format) {
        return format.format(date);
    }

    /** The start of the date's day. */
    public static Date truncate(Date date) {
        Calendar calendar = toCalendar(date);
        truncate(calendar);
        return calendar.getTime();
    }

    /** The last second of the date's day. */
    public static Date setMaxTime(Date date) {
        Calendar calendar = toCalendar(date);
        setMaxTime(calendar);
        return calendar.getTime();
    }

    /** The same time of day, one day earlier. */
    public static Date minusOneDay(Date date) {
        return addDays(date, -1);
    }

    /** The same time of day, one day later. */
    public static Date addOneDay(Date date) {
        return addDays(date, 1);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** The date moved by whole months; a day past the end of the month becomes its last day. */
    public static Date addMonths(Date date, int months) {
        Calendar calendar = toCalendar(date);
        // Calendar.add clamps the day. The 31st plus one month into a 30-day month gives the 30th.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date first, Date second) {
        // Compares local day numbers, so any two times on the same local day match.
        return dayNumber(first) == dayNumber(second);
    }

    /** Days from the earlier to the later date's day, both days counted, in either order. */
    public static int getDifferenceInDaysInclusive(Date first, Date second) {
        // Same day gives 1, adjacent days 2, in either argument order.
        return (int) Math.abs(dayNumber(second) - dayNumber(first)) + 1;
    }

    /**
     * Days from the day of from to the day of to, both counted: 1 for the same day, 2 when to is the
     * next day, 0 when to is the day before and below zero further back.
     */
    public static int getDaysBetweenDatesInclusive(Date from, Date to) {
        return (int) (dayNumber(to) - dayNumber(from)) + 1;
    }

    /** The date as yyyy-MM-dd. */
    public static String getSimpleDateString(Date date) {
        // A new formatter on every call, because SimpleDateFormat is not safe to share between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The date as yyyy-MM-dd HH:mm:ss. */
    public static String getSimpleDateTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** The number of the date's day in the default time zone, counted from 1970-01-01. */
    private static long dayNumber(Date date) {
        long time = date.getTime();
        // floorDiv keeps days before 1970 whole. Plain division rounds toward zero and would put
        // the last day of 1969 into day 0.
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), MILLIS_PER_DAY);
    }
}
