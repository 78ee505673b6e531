/*
 * Declares the listener for app API requests: each success method carries one kind of result (app
 * update, app token, beacons, sites or insights), and onDidFailWithError reports a failure
 * instead.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * BCAppCallback receives the results of the app API requests.
 */
public interface BCAppCallback {

    void onDidUpdateApp();

    void onDidGetAppToken(String appToken);

    void onDidLoadBeacons(List<? extends BCBeacon> beacons);

    void onDidLoadSites(List<? extends BCSite> sites);

    void onDidLoadAppInsights(BCAppInsights appInsights);

    void onDidFailWithError(BCError error);
}
