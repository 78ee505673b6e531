/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud;

import android.util.Log;

/** Log helper: a tag per class, formatted messages. */
public final class SdkLog {
    public static String tag(Class<?> type) {
        return "~$" + type.getSimpleName();
    }

    public static void e(String tag, Throwable throwable, String format, Object... args) {
        Log.e(tag, String.format(format, args), throwable);
    }
}
