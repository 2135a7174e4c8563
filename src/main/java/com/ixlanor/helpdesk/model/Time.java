/*
 * Holds an hour, minute and marker. The string constructor turns field text into a 24-hour hour
 * and keeps the marker as typed.
 */
package com.ixlanor.helpdesk.model;

/**
 * A time of day. The hour is kept in 24-hour form; am_pm is the marker the field shows.
 */
public class Time {

    private final int hour;
    private final int minute;
    private final String am_pm;

    public Time(int hour, int minute, String amPm) {
        this.hour = hour;
        this.minute = minute;
        this.am_pm = amPm;
    }

    /**
     * Parses the field text, e.g. "2:05PM" or "12:00AM".
     */
    public Time(String text) {
        String value = text.trim().toUpperCase();
        // Without a marker, am_pm is empty and the hour stays as written, e.g. "14:30" gives
        // 14:30.
        am_pm = value.endsWith("AM") || value.endsWith("PM") ? value.substring(value.length() - 2) : "";
        String[] parts = value.substring(0, value.length() - am_pm.length()).trim().split(":");
        // A part that is not a number throws NumberFormatException out of the constructor.
        int h = Integer.parseInt(parts[0].trim());
        // Without a colon the minute is 0, e.g. "9PM" gives 21:00.
        minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        // "12:00AM" gives hour 0, "12:30PM" stays 12, and "2:05PM" gives 14.
        if ("AM".equals(am_pm) && h == 12) {
            h = 0;
        } else if ("PM".equals(am_pm) && h < 12) {
            h += 12;
        }
        hour = h;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getAm_pm() {
        return am_pm;
    }
}
