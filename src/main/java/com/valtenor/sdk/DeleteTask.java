/*
 * Sends one HTTP DELETE to the dispatcher's base URL joined to resourcePath with a slash, so base
 * plus "beacons/7" gives base/beacons/7, and reports through the RequestCallback. Every outcome,
 * including failure, is delivered from doInBackground on the worker thread, so setCallback must be
 * called before the task runs.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteTask extends AsyncTask<Void, Void, Void> {
    private HttpClient client;
    private String resourcePath;
    private RequestCallback callback;

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public DeleteTask() {
        super();
        // The client comes from the dispatcher at construction; if it is null, execution reports
        // failure with code 0.
        client = ServiceLocator.getInstance().getRequestDispatcher().newResource();

    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getRequestDispatcher().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... arg) {
        BCLog.Log.d("BCDeleteOperation", "deleting %s/%s", getBaseUrl(), resourcePath);

        if (client == null) {
            this.callback.onFailure(new BCError(0, "Client Resource is not initialized"));
        } else {
            client.setUrl(getBaseUrl() + "/" + resourcePath);
            try {
                client.delete();
                if (client.getStatus().isSuccess()) {
                    this.callback.onSuccess();
                } else {
                    this.callback.onFailure(new BCError(client.getStatus().getCode(), "An error occured: " + client.getStatus().getMessage()));
                }
            } catch (Exception ex) {
                // An exception reports the client's status code when a status exists, otherwise
                // -1, with the exception text as the message.
                this.callback.onFailure(client.getStatus() == null ? new BCError(-1, ex.toString()) : new BCError(client.getStatus().getCode(), ex.toString()));
            }
        }
        return null;
    }
}
