/*
 * Contract for receiving each event a monitored trigger fires.
 */
package com.valtenor.sdk;

/**
 * Receives the events triggered by a monitored BCTrigger.
 */
public interface BCEventManagerCallback {
    void onTriggeredEvent(BCTriggeredEvent triggeredEvent);
}
