/*
 * An operation reports through onSuccess with result data, onOperationCompleted for deletes, or
 * onFailure with a BCError.
 */
package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Receives the outcome of a BCOperation. Operations call it from their background thread.
 */
interface OperationCallback {
    void onSuccess(BCOperation operation, Bundle data);

    /**
     * A delete operation has completed; the bundle holds its operation type under
     * "ValteNorSDK_OPERATION_TYPE".
     */
    void onOperationCompleted(BCOperation operation, Bundle data);

    void onFailure(BCOperation operation, BCError error);
}
