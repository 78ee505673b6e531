package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

/**
 * <p>The BCBeaconManagerCallback class is an optional interface for receiving various callback notifications from the BCBeaconManager. You should subclass this class and override only those methods you wish to be
 * notified about or want to have some logic applied to.
 *
 * @see BCBeaconManager
 */
public abstract class BCBeaconManagerCallback {

    /**
     * Is called when the user enters the boundaries of the specified BCSite.
     *
     * @param site BCSite The site that the user entered.
     */
    public void didEnterSite(BCSite site) {

    }

    /**
     * Is called when the user leaves boundaries of a BCSite.
     *
     * @param site The site that the user exited.
     */
    public void didExitSite(BCSite site) {

    }

    /**
     * Is called after requesting the state of a BCSite.
     *
     * @param siteState The determined state.
     * @param forSite   The site whose state was determined.
     */
    public void didDetermineState(BCSite.BCSiteState siteState, BCSite forSite) {

    }

    /**
     * Is called when the user enters the range of beacons.
     *
     * @param beacons The beacons that were entered.
     */
    public void didEnterBeacons(List<BCBeacon> beacons) {

    }

    /**
     * Is called when the user exits the range of beacons.
     *
     * @param beacons The beacons that were exited.
     */
    public void didExitBeacons(List<BCBeacon> beacons) {

    }

    /**
     * Is called after manually requesting the state of a beacon via {@link BCBeaconManager#requestStateForBeacon(BCBeacon)}.
     *
     * @param beaconState The determined state.
     * @param forBeacon   The beacon whose state was determined.
     */
    public void didDetermineState(BCBeacon.BCBeaconState beaconState, BCBeacon forBeacon) {

    }

    /**
     * This method is called with a list of BCBeacon's that are nearby.
     *
     * @param beacons The beacons currently in range.
     */
    public void didRangeBeacons(List<BCBeacon> beacons) {

    }


    /**
     * This method is called with a list of ValteNor beacons that are in range.
     *
     * @param valteNorBeacons The ValteNor beacons currently in range.
     */
    public void didRangeValteNorBeacons(List<BCBeacon> valteNorBeacons) {

    }

    /**
     * This method is called with a list of newborn beacons that are in range.
     *
     * @param newBornBeacons The newborn beacons currently in range.
     */
    public void didRangeNewbornBeacons(List<BCBeacon> newBornBeacons) {

    }

    /**
     * This method is called with a list of iBeacons that are in range.
     *
     * @param iBeacons The iBeacons currently in range.
     */
    public void didRangeIBeacons(List<BCBeacon> iBeacons) {

    }

    /**
     * This method is called with a list of EddyStone beacons.
     *
     * @param eddystoneBeacons The Eddystone beacons currently in range.
     */
    public void didRangeEddystoneBeacons(List<BCBeacon> eddystoneBeacons) {

    }

    /**
     * This method is called when an EddyStone beacon broadcasting a URL frame is discovered.
     *
     * @param eddystoneUrl The URL broadcast by the beacon.
     */
    public void didDiscoverEddystoneURL(URL eddystoneUrl) {

    }

}
