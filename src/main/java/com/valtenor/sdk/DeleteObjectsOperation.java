/*
 * Deletes the resource at this operation's path on a background DeleteTask and reports the outcome
 * to the OperationCallback given to execute. The task calls the inner RequestCallback, which on
 * success puts the operation type into the bundle and passes it on, and on failure forwards the
 * error.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class DeleteObjectsOperation extends BCOperation {

    private OperationCallback listener;

    private DeleteTask task;

    /**
     * Created on first use, so onSuccess has a bundle to add the operation type to.
     */
    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    private Bundle bundle;

    private RequestCallback callback = new RequestCallback() {

        @Override
        public void onSuccess() {
            Bundle result = getBundle();
            result.putSerializable("ValteNorSDK_OPERATION_TYPE", getOperationType());
            // Runs on the executor thread from DeleteTask.doInBackground, using the listener
            // stored by execute.
            listener.onOperationCompleted(DeleteObjectsOperation.this, result);
        }

        @Override
        public void onFailure(BCError error) {
            listener.onFailure(DeleteObjectsOperation.this, error);
        }

    };

    public DeleteObjectsOperation() {
        super();
    }

    public void execute(OperationCallback listener) {
        BCLog.Log.d("BCDeleteObjectsRequestOperation", "Executing operation %s", getOperationType());

        this.listener = listener;
        task = new DeleteTask();
        task.setResourcePath(getPath());
        task.setCallback(callback);
        task.executeOnExecutor(ExecutorHolder.EXECUTOR);
    }

    /**
     * The state is set to cancelled even when execute never ran and there is no task.
     */
    @Override
    public synchronized void cancel() {
        if (task != null) {
            task.cancel(true);
        }

        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
