/*
 * Formats and parses dates in the API's UTC timestamp form with millisecond precision, building a
 * fresh SimpleDateFormat on every call.
 */
package com.valtenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the API reads and writes them: ISO-8601 in UTC with milliseconds.
 */
final class BCDateFormatter {

    private BCDateFormatter() {
    }

    // SimpleDateFormat is not thread safe, so each call builds its own.
    private static SimpleDateFormat newFormat() {
        // The 'Z' is literal text, so only setTimeZone makes the output UTC. Locale.US keeps the
        // digits ASCII, and a time 1500 ms after a whole second ends in .500Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return newFormat().format(date);
    }

    public static Date parse(String text) throws ParseException {
        // Text without the milliseconds part fails at the '.' and throws ParseException.
        return newFormat().parse(text);
    }
}
