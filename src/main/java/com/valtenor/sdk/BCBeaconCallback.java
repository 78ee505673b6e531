/*
 * Declares the listener for beacon API requests: each success method reports one result, such as
 * an update, insights, versions, the latest beacon, or the lists of modes, loudnesses, target
 * speeds and regions. onDidFailWithError reports any failure instead.
 */
package com.valtenor.sdk;

/**
 * BCBeaconCallback receives the results of the beacon API requests.
 */
public interface BCBeaconCallback {

    void onDidUpdateBeacon();

    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);

    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidConfirmBeaconVersion();

    void onDidRefreshBeacon();

    void onDidGetLatestBeacon(BCBeacon latestBeacon);

    void onDidGetBeaconModes(BCBeaconMode[] beaconModes);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses);

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions);

    void onDidFailWithError(BCError error);
}
