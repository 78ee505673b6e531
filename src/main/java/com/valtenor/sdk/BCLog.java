/*
 * Wraps android.util.Log so every level takes a printf-style format and arguments. Each method
 * routes through message, which skips String.format when there are no arguments.
 */
package com.valtenor.sdk;

import java.util.Locale;

/**
 * SDK logging. Messages are printf-style formats, filled in with String.format and written
 * through android.util.Log.
 */
final class BCLog {

    private BCLog() {
    }

    /**
     * d and e are debug and error logs; less, medium and more are the verbosity tiers, written at
     * info, debug and verbose level.
     */
    public static final class Log {

        private Log() {
        }

        public static void d(String tag, String format, Object... args) {
            // d and medium both write at debug level; they differ only in name.
            android.util.Log.d(tag, message(format, args));
        }

        public static void e(String tag, String format, Object... args) {
            android.util.Log.e(tag, message(format, args));
        }

        public static void less(String tag, String format, Object... args) {
            android.util.Log.i(tag, message(format, args));
        }

        public static void medium(String tag, String format, Object... args) {
            android.util.Log.d(tag, message(format, args));
        }

        public static void more(String tag, String format, Object... args) {
            android.util.Log.v(tag, message(format, args));
        }

        // Without arguments the text is logged as it is, so a '%' in a built-up message does
        // not break the format.
        private static String message(String format, Object... args) {
            // Formatting uses Locale.US, so numbers keep ASCII digits. For example, less(tag, "%d
            // beacons", 3) logs "3 beacons" at info level, while passing a null args array logs
            // the format text unchanged.
            return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
        }
    }
}
