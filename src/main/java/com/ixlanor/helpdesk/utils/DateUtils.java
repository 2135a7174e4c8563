/*
 * Every pattern is used with Locale.US, and format and parse make a new SimpleDateFormat on each
 * call. sdMediumParseDateFormat is a single public instance instead. createDate tries patterns in
 * turn and returns the first one that parses. The day checks compare dates through their
 * DATE_FORMAT_SMALL strings. A null date formats as "", and text that no pattern reads gives null.
 */
package com.ixlanor.helpdesk.utils;

import android.text.TextUtils;

import com.ixlanor.helpdesk.model.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the server's timestamps and formats dates for the screens. The medium format is what the
 * date fields show, e.g. "Sep 17, 2015".
 */
public final class DateUtils {

    private static final String MEDIUM_FORMAT = "MMM d, yyyy";
    /**
     * Matches Date.toString in English, so dates the app turned into strings can be read back.
     */
    private static final String DATE_TO_STRING_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * One instance shared by every caller that uses it.
     */
    public static SimpleDateFormat sdMediumParseDateFormat = new SimpleDateFormat(MEDIUM_FORMAT, Locale.US);

    private DateUtils() {
    }

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String pattern, String text) {
        try {
            // Trimmed first. SimpleDateFormat.parse needs only a matching start, so text after the
            // match is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
        } catch (ParseException e) {
            // Only ParseException is caught, so text must not be null here; both public callers
            // check for that first.
            return null;
        }
    }

    /**
     * Reads a server timestamp ("2024-03-05T14:07:00Z"; the zone is ignored), or a date the app
     * wrote itself (Date.toString, or the medium format). Null when none of them matches.
     */
    public static Date createDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Each later pattern runs only when the earlier ones failed, so the full server format
        // wins when several could match.
        Date date = parse(Constants.DATE_FORMAT_FULL, text);
        if (date == null) {
            date = parse(DATE_TO_STRING_FORMAT, text);
        }
        if (date == null) {
            date = createMediumDate(text);
        }
        return date;
    }

    public static Date createMediumDate(String text) {
        return TextUtils.isEmpty(text) ? null : parse(MEDIUM_FORMAT, text);
    }

    /**
     * The date part of a field's text: a date-and-time field shows "Sep 17, 2015 - 2:00PM".
     */
    public static String getFixedDate(String fieldText) {
        if (fieldText == null) {
            return "";
        }
        int separator = fieldText.indexOf(" - ");
        // Text without " - " is returned whole, trimmed; "Sep 17, 2015 - 2:00PM" gives "Sep 17,
        // 2015".
        return (separator >= 0 ? fieldText.substring(0, separator) : fieldText).trim();
    }

    public static String getMediumFormattedDate(Date date) {
        return format(MEDIUM_FORMAT, date);
    }

    public static String getSmallFormattedDate(Date date) {
        return format(Constants.DATE_FORMAT_SMALL, date);
    }

    public static String getFullFormattedDate(Date date) {
        return format(Constants.DATE_FORMAT_FULL, date);
    }

    public static String getMediumFormattedTimeDate(Date date) {
        // The medium date and the time pattern are joined with a space.
        return format(MEDIUM_FORMAT + " " + Constants.DATE_FORMAT_TIME, date);
    }

    public static String getTimeFormattedDate(Date date) {
        return format(Constants.DATE_FORMAT_TIME, date);
    }

    public static String getMonthFormattedDate(Date date) {
        return format(Constants.DATE_FORMAT_MONTH, date);
    }

    /**
     * "Today 2:05 pm", "Yesterday 9:00 am", or the medium date for anything older.
     */
    public static String getHumanDate(String text) {
        Date date = createDate(text);
        if (date == null) {
            return "";
        }
        if (isToday(date)) {
            // Lowercased, so an AM/PM marker from the time pattern reads in lower case.
            return "Today " + getTimeFormattedDate(date).toLowerCase();
        }
        if (isYesterday(date)) {
            return "Yesterday " + getTimeFormattedDate(date).toLowerCase();
        }
        return getMediumFormattedDate(date);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add crosses month and year ends, so on January 1 this is December 31 of the
        // year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday);
    }

    /**
     * True when a falls on a day before b's day; the time of day is not compared.
     */
    public static boolean isBeforeDay(Date a, Date b) {
        // The strings are compared letter by letter, so the result follows the field order of
        // DATE_FORMAT_SMALL. A null a formats as "" and sorts before any non-null b.
        return getSmallFormattedDate(a).compareTo(getSmallFormattedDate(b)) < 0;
    }

    private static boolean isSameDay(Date date, Calendar day) {
        // A null date is never on the same day.
        return date != null && getSmallFormattedDate(date).equals(getSmallFormattedDate(day.getTime()));
    }
}
