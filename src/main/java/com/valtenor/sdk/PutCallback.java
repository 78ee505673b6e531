/*
 * A PUT task hands its response body to onSuccess, or a BCError to onFailure.
 */
package com.valtenor.sdk;

/**
 * Result of an HTTP PUT task, reported on the task's background thread.
 */
interface PutCallback {
    void onSuccess(String body);

    void onFailure(BCError error);
}
