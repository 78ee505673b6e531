/*
 * Declares the single notification a site ranging pass delivers to its listener.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the beacons ranged in a site on each ranging pass.
 */
interface SiteRangingCallback {
    void onSiteRanged(BCSiteInternal site, List<BCBeaconInternal> beacons);
}
