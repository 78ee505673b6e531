/*
 * Notification content sent by Gson, which omits body and priority when they are null.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a push notification.
 */
public class NotificationBody {
    @SerializedName("body")
    private String body;

    /**
     * As a primitive boolean it is always written, as false when setContent_available was never
     * called.
     */
    @SerializedName("content_available")
    private boolean content_available;

    @SerializedName("priority")
    private String priority;

    public void setBody(String body) {
        this.body = body;
    }

    public void setContent_available(boolean content_available) {
        this.content_available = content_available;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
