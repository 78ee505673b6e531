/*
 * Treats a missing timestamp, or one more than 1800 seconds old, as expired.
 */
package com.valtenor.sdk;

import java.util.Date;

class DateUtils {
    public static boolean isExpired(Date timestamp) {
        return timestamp == null || (System.currentTimeMillis() - timestamp.getTime()) / 1000 > 1800;
    }
}
