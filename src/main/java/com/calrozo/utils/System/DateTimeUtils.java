/*
 * Builds local-time Calendar values that bound the current day; the end of the day is derived from
 * its start.
 */
package com.calrozo.utils.System;

import java.util.Calendar;

public class DateTimeUtils {

    /**
     * Today at 00:00:00.000, local time.
     */
    public static Calendar getStartOfTheDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Today at 23:59:59.999, local time.
     */
    public static Calendar getEndOfTheDay() {
        Calendar calendar = getStartOfTheDay();
        // Stepping to tomorrow's midnight and then back one millisecond gives the last instant of
        // today.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }
}
