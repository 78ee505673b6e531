/*
 * Performs one JSON PUT on a background thread and reports through a PutCallback. Unlike the POST
 * task, it takes the body from setBody rather than from an execute parameter. For 400 and 422
 * replies, the server's error JSON is folded into the error message.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class PutTask extends AsyncTask<Void, Void, Void> {
    //variables
    private HttpClient client;

    private String path;
    private PutCallback callback;
    private JSONObject body;

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(PutCallback callback) {
        this.callback = callback;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public PutTask() {
        client = ServiceLocator.getInstance().getRequestDispatcher().newResource();
    }

    //private methods
    private String getBaseUrl() {
        return ServiceLocator.getInstance().getRequestDispatcher().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... params) {
        put(params);
        return null;
    }

    protected Void put(Void... params) {

        // A missing body or client fails with code 0 before any request is made.
        if (body == null) {
            BCError error = new BCError(0, "JSON object is null");
            callback.onFailure(error);
            return null;
        }

        BCLog.Log.d("BCPutOperation", "putting %s", body);

        if (client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onFailure(error);
            return null;
        }

        //The path for this individual request
        String fullPath = getBaseUrl() + "/" + path;
        client.setUrl(fullPath);

        try {
            client.put(body);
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
                // For these two codes the response body is read as JSON: with
                // {"message":"Invalid","validationErrors":{"name":["blank"]}} the message becomes
                // Error: Invalid {name=[blank]}.
                if (error.getStatusCode() == 400 || error.getStatusCode() == 422) {
                    String jsonResult = client.getBody();
                    if (jsonResult != null) {
                        Map map = GsonProvider.getGson().fromJson(jsonResult, HashMap.class);
                        if (map != null) {
                            // If message is absent, the text starts with null; a non-string
                            // message throws, and the catch below then reports the exception text
                            // with the status code instead.
                            String message = (String) map.get("message");
                            if (map.containsKey("validationErrors")) {
                                message += " ";
                                message = message + map.get("validationErrors").toString();
                            }
                            error.setMessage("Error: " + message);
                        }
                    }
                }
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
