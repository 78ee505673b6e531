package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * BCSite is an interface representing a site object.
 *
 * A site represents a physical location that contains beacons in the real world.
 */
public interface BCSite extends Parcelable {

    /**
     * Site state as tracked by BCSiteActivityMonitor, which starts at UNKNOWN and moves to INSIDE
     * or OUTSIDE on enter or exit.
     */
    enum BCSiteState {

        /**
         * Unknown or undetermined site state
         */
        BC_SITE_STATE_UNKNOWN("Unknown"),

        /**
         * Inside site or site entered
         */
        BC_SITE_STATE_INSIDE("Inside"),

        /**
         * Outside site or site exited
         */
        BC_SITE_STATE_OUTSIDE("Outside");

        private String mDisplayName;

        /**
         * Get site state display name
         */
        public String getDisplayName(boolean abbreviated) {
            return mDisplayName;
        }

        BCSiteState(String displayName) {
            this.mDisplayName = displayName;
        }
    }

    /**
     * Gets site ID
     *
     * @return string value of site ID
     */
    String getSiteID();

    /**
     * Sets site ID
     *
     * @param siteID string value of site ID
     */
    void setSiteID(String siteID);

    /**
     * Gets team ID
     *
     * @return string value of team ID
     */
    String getTeamID();

    /**
     * Sets team ID
     *
     * @param teamID string value of team ID
     */
    void setTeamID(String teamID);

    /**
     * Gets site name
     *
     * @return string value of site name
     */
    String getName();

    /**
     * Sets site name
     *
     * @param name string value of site name
     */
    void setName(String name);

    /**
     * Gets site location
     *
     * @return Location object of site
     */
    Location getLocation();

    /**
     * Gets site address
     *
     * @return Address object of site
     */
    BCAddress getAddress();

    /**
     * Gets site maps
     *
     * @return array of site maps
     */
    BCMap[] getMaps();

    /**
     * Sets site address
     *
     * @param address Address object of site
     */
    void setAddress(BCAddress address);

    /**
     * Gets site notes
     *
     * @return string value of notes
     */
    String getNotes();

    /**
     * Sets site notes
     *
     * @param notes string value of site notes
     */
    void setNotes(String notes);

    /**
     * Gets cached beacon count for site
     *
     * @return int value of beacon count
     */
    int getBeaconCount();

    /**
     * Sets cached beacon count for site
     *
     * @param beaconCount int value of beacon count
     */
    void setBeaconCount(int beaconCount);

    /**
     * Gets site created date
     *
     * @return Date of creation
     */
    Date getCreatedAt();

    /**
     * Gets site access type
     *
     * @return enum value of site access type
     */
    BCSiteAccessType getSiteAccessType();

    /**
     * Sets site access type
     *
     * @param siteAccessType enum value of site access type
     */
    void setSiteAccessType(BCSiteAccessType siteAccessType);

    /**
     * Gets site modified date
     *
     * @return Date of modification
     */
    Date getModifiedAt();

    /**
     * Gets site sync date
     *
     * @return last Date of sync
     */
    Date getSyncedAt();

    /**
     * Gets site cached date
     *
     * @return Date of cache
     */
    Date getCachedAt();

    /**
     * Gets custom values of site
     *
     * @return array of BCCustomValue of site
     */
    BCCustomValue[] getCustomValues();

    /**
     * Sets custom values for site
     *
     * @param customValues array of BCCustomValue of site
     */
    void setCustomValues(BCCustomValue[] customValues);

    /**
     * Gets sync status of site
     *
     * @return enum value of site sync status
     */
    BCBeacon.BCSyncStatus getSyncStatus();

    /**
     * Returns true if site has ever synced or if site has been restored, otherwise false
     */
    boolean isSyncedOrRestored();

    /**
     * Returns copy of BCSite object
     * @return BCSite object
     */
    BCSite copy();

    /**
     * Update modifiable site fields
     *
     * @param site     modified BCSite object
     * @param callback BCSiteCallback to be called once updated.
     */
    void updateSite(BCSite site, BCSiteCallback callback);

    /**
     * Fetch beacons synced to the site.
     *
     * @param preferCached True, fetches from the server if site cache is expired. If site cache is not expired, use cached.
     *                     False, always fetches from the server
     * @param callback     BCSiteCallback to be called once fetched. Returns list of beacon objects.
     */
    void getBeacons(boolean preferCached, BCSiteCallback callback);

    /**
     * Fetch categories synced to the site.
     *
     * @param preferCached True, fetches from the server if site cache is expired. If site cache is not expired, use cached.
     *                     False, always fetches from the server
     * @param callback     BCSiteCallback to be called once fetched. Returns list of BCCategory objects.
     */
    void getCategories(boolean preferCached, BCSiteCallback callback);
}
