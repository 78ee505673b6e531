/*
 * Declares the parcelable beacon record shared by the SDK, along with its ranging, sync,
 * verification and state enums. The enums with getValue map to stored integers: BCProximity grows
 * with distance and BCSyncStatus is the stored sync column value. Getters cover API data (site,
 * region, mode, categories, custom values) and the latest ranging data, which the setters update.
 * copy, copyApiPropertiesFromBeacon and updateBeacon let callers duplicate a beacon, merge API
 * fields into it, or send edits to the API with the result reported through BCBeaconCallback.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;

/**
 * BCBeacon is an interface representing a beacon object.
 *
 * A beacon is identified by its ID, serial number, iBeacon key, Bluetooth address or Eddystone
 * frames, and carries its latest ranging data (RSSI, accuracy, proximity).
 */
public interface BCBeacon extends Parcelable {

    /**
     * Proximity of a ranged beacon. Values grow with distance, so a closer proximity has a smaller
     * value; unknown is 0.
     */
    enum BCProximity {
        BC_PROXIMITY_UNKNOWN(0),
        BC_PROXIMITY_IMMEDIATE(1),
        BC_PROXIMITY_NEAR(2),
        BC_PROXIMITY_FAR(3);

        /**
         * Fixed per constant, so the number stays stable even if constants are reordered, unlike
         * ordinal().
         */
        private final int mValue;

        BCProximity(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Sync status of a beacon or site; getValue is the value kept in the syncStatus column.
     */
    enum BCSyncStatus {
        BC_SYNC_STATUS_NOT_SYNCED(0),
        BC_SYNC_STATUS_SYNCED(1),
        BC_SYNC_STATUS_RESTORED(2),
        BC_SYNC_STATUS_UNAUTHORIZED(3),
        BC_SYNC_STATUS_ACCESS_SYNCED(4),
        BC_SYNC_STATUS_EXPIRED(5);

        /**
         * Fixed per constant, so stored values survive reordering of the constants.
         */
        private final int mValue;

        BCSyncStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * How the beacon's advertisements were verified.
     */
    enum BCVerificationStatus {
        /**
         * Carries no numeric value; only the constant itself identifies the status.
         */
        BC_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_VERIFICATION_STATUS_DETECTED_ATTACK,
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD,
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD
    }

    /**
     * Beacon state: unknown, inside (visiting) or outside.
     */
    enum BCBeaconState {
        BC_BEACON_STATE_UNKNOWN,
        BC_BEACON_STATE_INSIDE,
        BC_BEACON_STATE_OUTSIDE
    }

    String getBeaconID();

    String getSiteID();

    String getSiteName();

    String getName();

    void setName(String name);

    String getMessage();

    String getBluetoothAddress();

    /**
     * Boxed Integer, so it can be null when no measured power is known.
     */
    Integer getMeasuredPowerAt1Meter();

    void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter);

    String getWireframeURLString();

    String getSerialNumber();

    String getProximityUUIDString();

    /**
     * Major and minor are Integer rather than int, so they can be null.
     */
    Integer getMajor();

    Integer getMinor();

    BCBeaconRegion getBeaconRegion();

    void setBeaconRegion(BCBeaconRegion beaconRegion);

    BCBeaconMode getBeaconMode();

    void setBeaconMode(BCBeaconMode beaconMode);

    /**
     * Gets the beacon mode advertised in the beacon's own ad data, or null
     */
    BCBeaconMode getBeaconModeFromValteNorAdData();

    BCBatteryStatus getBatteryStatus();

    BCMapPoint getMapPoint();

    BCCategory[] getCategories();

    BCCustomValue[] getCustomValues();

    /**
     * Date of the latest ranging, the time of local caching and the time of the last API sync;
     * getSyncedAt is the time the paginator stamps when a page arrives.
     */
    Date getLastRangedAt();

    Date getCachedAt();

    Date getSyncedAt();

    /**
     * Gets the estimated distance in meters, negative when unknown
     */
    Double getAccuracy();

    void setAccuracy(Double accuracy);

    /**
     * RSSI is boxed and may be null; setRSSI, setAccuracy and setProximity are how ranging updates
     * the beacon.
     */
    Integer getRSSI();

    void setRSSI(Integer rssi);

    BCProximity getProximity();

    void setProximity(BCProximity proximity);

    BCEddystone getEddystone();

    void setEddystone(BCEddystone eddystone);

    boolean hasDiscoveredEddystoneURLFrame();

    String getCacheIdentifier();

    String getUptime();

    /**
     * Gives the enum, while getValue gives the integer for the syncStatus column.
     */
    BCSyncStatus getSyncStatus();

    /**
     * Returns true if beacon has ever synced or if beacon has been restored, otherwise false
     */
    boolean isSyncedOrRestored();

    /**
     * Returns copy of BCBeacon object
     */
    BCBeacon copy();

    /**
     * Copies the properties that come from the API out of the given beacon
     */
    void copyApiPropertiesFromBeacon(BCBeacon sourceBeacon);

    /**
     * Update modifiable beacon fields
     *
     * @param beaconToSyncToCloud modified BCBeacon object
     * @param beaconCallback      BCBeaconCallback to be called once updated.
     */
    void updateBeacon(BCBeacon beaconToSyncToCloud, BCBeaconCallback beaconCallback);
}
