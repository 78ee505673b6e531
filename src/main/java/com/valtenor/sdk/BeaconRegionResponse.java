/*
 * Immutable holder pairing a download's HTTP status with its regions; the list reference is stored
 * as given, so the caller decides what it holds on failure.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Result of a beacon region download: the HTTP status and the regions received.
 */
class BeaconRegionResponse {
    private final int statusCode;
    private final List<BCBeaconRegion> beaconRegions;

    public BeaconRegionResponse(int statusCode, List<BCBeaconRegion> beaconRegions) {
        this.statusCode = statusCode;
        this.beaconRegions = beaconRegions;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<BCBeaconRegion> getBeaconRegions() {
        return beaconRegions;
    }
}
