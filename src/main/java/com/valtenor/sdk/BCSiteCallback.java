/*
 * Lists the outcomes of site requests: update, categories, beacons, team switch and insights each
 * have their own success method, and every failure goes to onDidFailWithError.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * BCSiteCallback receives the results of the site API requests.
 */
public interface BCSiteCallback {

    void onDidUpdateSite();

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidSwitchToTeam(BCSite site);

    void onDidLoadSiteInsights(BCSiteInsights siteInsights);

    void onDidFailWithError(BCError error);
}
