/*
 * Contract for following a lasso through enter, range and exit and for running a redemption
 * request. shouldBeginRedemptionRequest gates the request, getDataRequestForLasso or else
 * getMappingForLasso supplies its content, and didLassoResponse delivers the result or an error.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Delegate of BCLassoManager: lasso enter, range and exit, and the redemption request exchanged
 * with the lasso beacon.
 */
public interface BCLassoManagerCallback {
    void didEnterLasso(BCLasso lasso);

    void didRangeLasso(BCLasso lasso);

    void didExitLasso(BCLasso lasso);

    /**
     * Return true to send a redemption request to the lasso beacon.
     */
    boolean shouldBeginRedemptionRequest(BCLasso lasso);

    /**
     * The raw request to send; when null or empty, getMappingForLasso is used to build it.
     */
    ByteBuffer getDataRequestForLasso(BCLasso lasso);

    /**
     * Consulted only when getDataRequestForLasso returns null or an empty buffer.
     */
    Map<String, String> getMappingForLasso(BCLasso lasso);

    /**
     * Gets the parsed response, or an error when the request could not be made or failed.
     */
    void didLassoResponse(BCLasso lasso, Map<String, Object> result, BCError error);
}
