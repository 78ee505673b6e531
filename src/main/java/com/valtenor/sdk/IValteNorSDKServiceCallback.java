/*
 * Scan start and stop carry a scan ID and timestamp; each scan result arrives as a string, and any
 * service error as a BCError.
 */
package com.valtenor.sdk;

/**
 * Callback through which ValteNorSDKService tells the SDK's managers about its life cycle and
 * scans; managers register one with ValteNorSDKService.registerValteNorSDKServiceCallback.
 */
interface IValteNorSDKServiceCallback {

    void onDidStartService();

    void onDidStopService();

    void onScanStart(String scanID, long timestamp);

    void onScanStop(String scanID, long timestamp);

    void onScanResult(String result);

    void onDidFailWithError(BCError error);
}
