/*
 * Unsynchronized holder for one beacon update entry: an enabled flag, an identifier and its type,
 * a date, a string payload, a retry count, the affected beacons and a rescan flag. Several getters
 * are named differently from the field they return.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

class BCBeaconUpdateRecord {

    private boolean enabled;
    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;
    private String identifier;

    private Date updatedDate;
    private String data;
    private int retryCount;
    private List<BCBeaconInternal> beacons;
    private boolean forced;

    /**
     * Returns the flag stored by setEnabled.
     */
    public boolean isAppUpdate() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType identifierType) {
        this.identifierType = identifierType;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return identifierType;
    }

    /**
     * Returns the date given to setUpdatedDate.
     */
    public Date getModifiedSince() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Returns the string given to setData.
     */
    public String getSiteID() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the count given to setRetryCount.
     */
    public int getStatusCode() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    /**
     * Keeps the list reference as given, so later changes to that list show through getBeacons.
     */
    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }

    public void setRescanRequested(boolean forced) {
        this.forced = forced;
    }

    public boolean isRescanRequested() {
        return forced;
    }
}
