/*
 * Holds the parameters and outcome of one fetch of sites: whether the latest sites for the app are
 * included, an optional site ID and modified-after cutoff, the HTTP status code, and the list of
 * sites returned. It is a plain holder with no locking or checks, and each setter stores its
 * argument as given.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * An enclosure for retrieving sites for an app.
 */
public class BCSiteSyncResult {

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    public BCSiteSyncResult() {
        mIsIncludingLatestForApp = false;
        // The value -1 marks that no HTTP status has been recorded yet, and the include flag
        // starts false.
        mHttpStatusCode = -1;
    }

    // -------------------------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------------------------

    private boolean mIsIncludingLatestForApp;

    public boolean isIncludingLatestForApp() {
        return mIsIncludingLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean isIncludingLatestForApp) {
        this.mIsIncludingLatestForApp = isIncludingLatestForApp;
    }

    private String mSiteID;

    public String getSiteID() {
        return mSiteID;
    }

    public void setSiteID(String siteID) {
        this.mSiteID = siteID;
    }

    private Date mModifiedAfter;

    public Date getModifiedAfter() {
        return mModifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.mModifiedAfter = modifiedAfter;
    }

    private int mHttpStatusCode;

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.mHttpStatusCode = httpStatusCode;
    }

    private List<BCSiteInternal> mSites;

    /**
     * The list is returned and stored by reference with no copy, so changes through either side
     * are shared; it stays null until setSites() is called.
     */
    public List<BCSiteInternal> getSites() {
        return mSites;
    }

    public void setSites(List<BCSiteInternal> sites) {
        this.mSites = sites;
    }
}
