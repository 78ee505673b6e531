/*
 * SiteManagerInternal drives it: a state change calls onStateDetermined and then onSiteEntered or
 * onSiteExited, a sync calls onSitesDetermined with the new sites then onSitesUpdated with all
 * received ones, and ranging calls onSitesAndBeaconsUpdated.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Listener of the manager layer for site states, site sync and ranging, beacon visits and device
 * location.
 */
interface LocationListener2 {

    void onStateDetermined(BCSite.BCSiteState state, BCSite site);

    /**
     * Visits began for the beacons with these serial numbers
     */
    void didBeginVisits(List<String> serialNumbers);

    /**
     * Visits ended for the beacons with these serial numbers
     */
    void didEndVisits(List<String> serialNumbers);

    void onSitesDetermined(List<BCSiteInternal> sites);

    void onSitesUpdated(List<BCSiteInternal> sites);

    void onSitesAndBeaconsUpdated(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> beacons);

    void onSiteEntered(BCSiteInternal site);

    void onSiteExited(BCSiteInternal site);

    void onLocationChanged(Location location);
}
