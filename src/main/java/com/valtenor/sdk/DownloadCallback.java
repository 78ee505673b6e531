/*
 * Success passes the response body as text; failure passes a BCError.
 */
package com.valtenor.sdk;

/**
 * Result of an HTTP GET task, reported on the task's background thread.
 */
interface DownloadCallback {
    void onSuccess(String body);

    void onFailure(BCError error);
}
