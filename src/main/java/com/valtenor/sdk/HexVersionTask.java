/*
 * Downloads firmware hex bytes in place of a JSON body, reusing HttpGetTask's client, path and
 * base URL but replacing its request step. The client's body is read as JSON with a "status" flag
 * and a "header-length" count, while the bytes themselves come from client.getBytes(). Success
 * goes to onHexFirmware on the listener, and every other outcome goes to onFailure.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

class HexVersionTask extends HttpGetTask
{

    /**
     * Passed to downloadHexBytes; it stays false unless setWithHeader is called before the task
     * runs.
     */
    private boolean withHeader;

    public void setWithHeader(boolean withHeader)
    {
        this.withHeader = withHeader;
    }

    @Override
    protected Void executeRequest(Void... params)
    {
        BCLog.Log.d("BCHexVersionOperation", "getting hex version %s/%s", getBaseUrl(), path);

        BCError failureResult;

        if (client == null) {
            failureResult = new BCError(0, "Client Resource is not initialized");
            this.listener.onFailure(failureResult);
        } else {

            // The listener must be a GetHexFirmwareRequestOperation.FirmwareCallback. This cast
            // sits outside the try, so a listener of any other type makes it throw out of the
            // background task.
            final GetHexFirmwareRequestOperation.FirmwareCallback firmwareCallback = (GetHexFirmwareRequestOperation.FirmwareCallback) this.listener;
            client.setUrl(getBaseUrl() + "/" + path);

            try {

                client.downloadHexBytes(withHeader);

                if (client.getStatus().isSuccess()) {

                    String jsonResult = client.getBody();

                    if (!TextUtils2.isBlank(jsonResult))
                    {
                        final JSONObject hexBytesResult = new JSONObject(jsonResult);

                        boolean status = hexBytesResult.getBoolean("status");
                        // A missing "status" or "header-length" key makes JSONObject throw, which
                        // lands in the catch below as onFailure.
                        int headerLength = hexBytesResult.getInt("header-length");
                        byte[] hexBytes = client.getBytes();

                        // Needs both a true status and non-null bytes. For example, status false
                        // with bytes present still fails, carrying the success status code.
                        if (status && hexBytes != null)
                        {
                            firmwareCallback.onHexFirmware(headerLength, hexBytes);

                        } else {

                            failureResult = new BCError(client.getStatus().getCode(), "hexBytes is null or download fails.");
                            this.listener.onFailure(failureResult);
                        }

                    } else {

                        failureResult = new BCError(client.getStatus().getCode(), "jsonResult is null");
                        this.listener.onFailure(failureResult);
                    }

                } else {

                    failureResult = new BCError(client.getStatus().getCode(), "An error occured: " + client.getStatus().getMessage());
                    this.listener.onFailure(failureResult);
                }

            } catch (Exception e) {

                if (client.getStatus() == null) {
                    failureResult = new BCError(-1, e.toString());
                } else {
                    failureResult = new BCError(client.getStatus().getCode(), e.toString());
                }

                this.listener.onFailure(failureResult);
            }
        }
        return null;
    }


}
