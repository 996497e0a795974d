package com.galvedex.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The Calendar methods change the calendar they are given.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Parses the date with the format into a calendar of the format's time zone.
     * 
     * @throws IllegalArgumentException when the text does not fit the format
     */
    public static Calendar getCalendarForDate(String date, DateFormat format) {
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
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the calendar to the last millisecond of its day. */
    public static void setMaxTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    public static String getStringForCalendar(Date date, DateFormat format) {
        return format.format(date);
    }
}
