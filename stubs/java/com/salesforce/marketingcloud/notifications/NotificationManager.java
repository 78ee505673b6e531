/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.notifications;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/** Builds the notifications shown for push messages. */
public final class NotificationManager {
    public static final String CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    /**
     * Ignores the message; the SDK's builder also sets its title, text and tap action.
     */
    public static NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true);
    }

    public interface NotificationBuilder {
        NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message);
    }
}
