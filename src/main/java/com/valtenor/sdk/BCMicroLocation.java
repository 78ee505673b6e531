/*
 * Holds a snapshot as plain fields set after construction; EventMonitor fills one for each
 * triggered event, and getBeacons flattens the per-site beacon map into one new list on every
 * call.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of where the device is: the sites around it, the beacons ranged in each site, the
 * device location, and the time of the snapshot.
 */
public class BCMicroLocation {

    private List<BCSite> sites;
    /**
     * getBeacons reads only this map, so a site listed in sites without an entry here adds no
     * beacons.
     */
    private Map<String, List<BCBeaconInternal>> beaconsForSiteID;
    private Date timestamp;
    private Location location;

    public BCMicroLocation() {
    }

    public List<BCSite> getSites() {
        return sites;
    }

    public void setSites(List<BCSite> value) {
        sites = value;
    }

    /**
     * Gets the ranged beacons keyed by site ID; beacons without a site are under ""
     */
    public Map<String, List<BCBeaconInternal>> getBeaconsForSiteID() {
        return beaconsForSiteID;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeaconInternal>> value) {
        beaconsForSiteID = value;
    }

    public void setTimestamp(Date value) {
        timestamp = value;
    }

    public void setLocation(Location value) {
        location = value;
    }

    /**
     * Gets the beacons of all sites in one list
     */
    public List<BCBeacon> getBeacons() {
        List<BCBeacon> beacons = new ArrayList<>();
        // A snapshot whose map was never set gives an empty list, not null.
        if (beaconsForSiteID != null) {
            for (List<BCBeaconInternal> siteBeacons : beaconsForSiteID.values()) {
                // Beacons come out in the map's iteration order, site by site.
                beacons.addAll(siteBeacons);
            }
        }
        return beacons;
    }
}
