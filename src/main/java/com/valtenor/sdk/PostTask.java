/*
 * Performs one JSON POST on a background thread and reports the outcome through a PostCallback.
 * The caller sets the path and callback, then runs the task with the body as its parameter. post
 * checks its inputs, builds the URL from the dispatcher's base URL and the path, and turns the
 * response status and body into either a success string or a BCError.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

class PostTask extends AsyncTask<JSONObject, Void, Void> {
	//variables
	private HttpClient client;

	private String path;
	private PostCallback callback;
	private JSONObject body;

	public void setPath(String path) {
		this.path = path;
	}

	public void setCallback(PostCallback callback) {
		this.callback = callback;
	}

	public PostTask() {
		client = ServiceLocator.getInstance().getRequestDispatcher().newResource();
	}

	//private methods
	private String getBaseUrl() {
		return ServiceLocator.getInstance().getRequestDispatcher().getBaseUrl();
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		post(params);
		return null;
	}

	protected Void post(JSONObject... params) {

		// Problems with input or setup are reported with code 0, before any request is made.
		if (params == null) {
			BCError error = new BCError(0, "params is null");
			callback.onFailure(error);
			return null;
		}

		body = params[0];
		if (body == null) {
			BCError error = new BCError(0, "JSON object is null");
			callback.onFailure(error);
			return null;
		}

		BCLog.Log.d("BCPostOperation", "posting %s", body);

		if (client == null) {
			BCError error = new BCError(0, "Client Resource is not initialized");
			callback.onFailure(error);
			return null;
		}

		//The path for this individual request
		String fullPath = getBaseUrl() + "/" + path;
		client.setUrl(fullPath);

		try {
			client.post(body);
			// Success needs both a success status and a non-null body; otherwise the status code
			// goes into the error.
			if (client.getStatus().isSuccess()) {
				String jsonResult = client.getBody();
				if (jsonResult != null) {
					callback.onSuccess(jsonResult);
				} else {
					BCError error = new BCError(client.getStatus().getCode(), "jsonResult is null");
					callback.onFailure(error);
				}
			} else {
				//HTTP error
				BCError error = new BCError(client.getStatus().getCode(), "An error occured: " + client.getStatus().getMessage());
				callback.onFailure(error);
			}
		} catch (Exception e) {
			BCError error;
			// Code -1 marks an exception thrown before any status was available.
			if (client.getStatus() == null) {
				error = new BCError(-1, e.toString());
			} else {
				error = new BCError(
						client.getStatus().getCode(),
						e.toString());
			}
			callback.onFailure(error);
		}
		return null;
	}
}
