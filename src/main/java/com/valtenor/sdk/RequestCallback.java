/*
 * Success carries no data at all; failure carries a BCError.
 */
package com.valtenor.sdk;

/**
 * Result of an HTTP request whose response body is not used, reported on the task's background
 * thread.
 */
interface RequestCallback {
    void onSuccess();

    void onFailure(BCError error);
}
