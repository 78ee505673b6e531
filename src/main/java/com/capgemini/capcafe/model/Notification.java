/*
 * Pairs a target, to, with a NotificationBody. Gson nests the body under the key notification and
 * leaves a null body out.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a push notification sent to a topic.
 */
public class Notification {
    @SerializedName("to")
    private String to;

    @SerializedName("notification")
    private NotificationBody notification;

    public void setTo(String to) {
        this.to = to;
    }

    public void setNotification(NotificationBody notification) {
        this.notification = notification;
    }
}
