/*
 * Declares the listener a beacon command reports to: status changes, progress
 * (BCBeaconCommand.reportProgress always passes 256 as the type), the final result, and data
 * buffers read back from the beacon.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Progress and result of a beacon command (settings, firmware or data request).
 */
public interface BCBeaconCommandCallback {
    void onDidUpdateStatus();

    /**
     * Progress is out of type (256), e.g. 18 while discovering.
     */
    void onDidUpdateProgress(int type, int progress, String status);

    /**
     * The error has status code 0 on success.
     */
    void onDidComplete(BCError error);

    void onDidResponseData(List<ByteBuffer> data);
}
