/*
 * Formats the default time zone's current UTC offset; the class holds only static code.
 */
package com.valtenor.sdk;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Offset of the device time zone from UTC, as sent with insights requests.
 */
final class BCTimeZoneOffset {

    private BCTimeZoneOffset() {
    }

    /**
     * Returns the current offset as "+HH:MM" or "-HH:MM", daylight saving included
     */
    public static String getOffset() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // The sign comes from the total minutes and the rest from its absolute value, so -330
        // gives -05:30; Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
