package com.calrozo.utils.Other;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * The date in the pattern, or "" for a null date.
     */
    public static String dateToFormatString(Date date, String pattern) {
        if (date == null)
            return "";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The parsed date, or null when the text does not match the pattern.
     */
    public static Date dateFromFormatString(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
