/*
 * Cancelling it only marks it cancelled, since there is no work to stop.
 */
package com.valtenor.sdk;

/**
 * Placeholder operation that does no work; it only keeps current-operation slots non-null.
 */
class NoOpOperation extends BCOperation {

    @Override
    public void cancel() {
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
