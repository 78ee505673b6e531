/*
 * Receives a POST task's response body on success or a BCError on failure.
 */
package com.valtenor.sdk;

/**
 * Result of an HTTP POST task, reported on the task's background thread.
 */
interface PostCallback {
    void onSuccess(String body);

    void onFailure(BCError error);
}
