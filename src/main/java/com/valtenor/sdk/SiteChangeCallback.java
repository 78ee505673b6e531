/*
 * Called by SiteManagerInternal; after a sync both list methods fire, even with empty lists.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Told when sites are added or changed in the cache, and when a site is entered or exited.
 */
interface SiteChangeCallback {
    void onSitesAdded(List<BCSiteInternal> sites);

    void onSitesChanged(List<BCSiteInternal> sites);

    void onSiteEntered(BCSiteInternal site);

    void onSiteExited(BCSiteInternal site);
}
