/*
 * Sends a prepared JSON body as a PUT through a PutTask and reports to an OperationCallback; the
 * response text is not parsed, so success only delivers the operation's bundle.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

class PutObjectsOperation extends BCOperation {
	//variables
	private OperationCallback listener;
	private PutTask putTask;
	private Bundle bundle;
	private JSONObject body;

	private PutCallback callback = new PutCallback() {
		@Override
		public void onSuccess(String jsonResult) {
			// Uses getBundle, so the listener gets an empty bundle rather than null when none was
			// set.
			Bundle b = getBundle();
			listener.onSuccess(PutObjectsOperation.this, b);
		}

		@Override
		public void onFailure(BCError error) {
			listener.onFailure(PutObjectsOperation.this, error);
		}
	};

	public Bundle getBundle() {
		if (bundle == null) {
			bundle = new Bundle();
		}
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public PutObjectsOperation() {

	}

	public void execute(OperationCallback listener) {
		BCLog.Log.d("BCPutObjectsRequestOperation", "Executing operation %s", getOperationType());
		this.listener = listener;

		putTask = new PutTask();
		putTask.setPath(getPath());
		putTask.setCallback(callback);
		// Without setBody the task runs with no body, and PutTask then reports a failure.
		if (body != null) {
			putTask.setBody(body);
		}
		putTask.executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	@Override
	public synchronized void cancel() {
		if (putTask != null) {
			putTask.cancel(true);
		}

		setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
	}
}
