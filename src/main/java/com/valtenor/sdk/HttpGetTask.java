/*
 * Runs one GET request off the main thread through an AsyncTask and reports the outcome to a
 * DownloadCallback. setPath and setListener must be called before the task executes.
 * doInBackground delegates to executeRequest, which subclasses override, so listener callbacks run
 * on the background thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class HttpGetTask extends AsyncTask<Void, Void, Void>
{
    protected HttpClient client;
    protected DownloadCallback listener;
    protected String path;

    public HttpGetTask() {
        // The client comes from the shared request dispatcher at construction and may be null, in
        // which case executeRequest reports code 0.
        this.client = ServiceLocator.getInstance().getRequestDispatcher().newResource();
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setListener(DownloadCallback listener)
    {
        this.listener = listener;
    }

    protected String getBaseUrl()
    {
        return ServiceLocator.getInstance().getRequestDispatcher().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return executeRequest(params);
    }

    protected Void executeRequest(Void... params)
    {
        BCLog.Log.d("BCGetOperation", "getting %s/%s", getBaseUrl(), path);

        BCError failureResult;

        if (client == null) {
            failureResult = new BCError(0, "Client Resource is not initialized");
            listener.onFailure(failureResult);
        } else {

            // The URL is the base URL, "/" and the path, so a path such as "sites/42?q=a+b" must
            // not start with a slash or the slash doubles.
            client.setUrl(getBaseUrl() + "/" + path);

            try {

                client.get();

                if (client.getStatus().isSuccess()) {

                    String jsonResult = client.getBody();
                    if (!TextUtils2.isBlank(jsonResult)) {

                        // Only a non-blank body reaches onSuccess; a successful reply with a blank
                        // body becomes onFailure with its status code.
                        listener.onSuccess(jsonResult);

                    } else {

                        failureResult = new BCError(client.getStatus().getCode(), "jsonResult is null");
                        listener.onFailure(failureResult);
                    }

                } else {

                    failureResult = new BCError(client.getStatus().getCode(), "An error occured: " + client.getStatus().getMessage());
                    listener.onFailure(failureResult);
                }

            } catch (Exception e) {

                // Exceptions, including those thrown by the listener's onSuccess, become
                // onFailure; -1 marks the case where the client had no status yet.
                if (client.getStatus() == null) {
                    failureResult = new BCError(-1, e.toString());
                } else {
                    failureResult = new BCError(client.getStatus().getCode(), e.toString());
                }

                listener.onFailure(failureResult);
            }
        }

        return null;
    }

}
