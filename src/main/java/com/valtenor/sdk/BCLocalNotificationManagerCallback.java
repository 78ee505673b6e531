/*
 * Contract for hearing that a registered local notification was posted, by its ID.
 */
package com.valtenor.sdk;

/**
 * Told when a registered local notification has been posted.
 */
public interface BCLocalNotificationManagerCallback {
    void onDidNotify(int notificationId);
}
