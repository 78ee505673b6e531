package com.valtenor.sdk;

import java.util.List;

/**
 * Template abstract class for beacon callbacks.
 * Every method does nothing by default; subclasses override the ones they need.
 */
abstract class BeaconCallbacks {

    void onScanStart() {
    }

    void onBeaconsDiscovered(List<? extends BCBeacon> messages) {
    }

    void onScanStop() {
    }

    void onBeaconsLost(List<? extends BCBeacon> messages) {
    }

    void onBeaconsRanged(List<? extends BCBeacon> beacons) {
    }

    void onBeaconEntered(BCBeacon beacon) {
    }

    void onBeaconsChanged(List<? extends BCBeacon> beacons) {
    }

    void onBeaconsFound(List<? extends BCBeacon> messages) {
    }

    void onBeaconsExited(List<? extends BCBeacon> beacons) {
    }

    void onBeaconsUpdated(List<? extends BCBeacon> beacons) {
    }

    void onBeaconsSynced(List<? extends BCBeacon> bcBeacon) {
    }

}
