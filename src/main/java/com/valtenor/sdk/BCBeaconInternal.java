/*
 * Holds one beacon's identity, configuration, ranging readings and sync timestamps, and lets that
 * state cross process boundaries through Android's Parcelable protocol. Each property declared
 * here has its own lock object, so threads that touch different properties never wait on each
 * other. writeToParcel and the private Parcel constructor must handle the same values in the same
 * order. Sync with the cloud runs through copyApiPropertiesFromBeacon, which takes server fields
 * from a fetched beacon and marks the first sync, while copy fills a new instance field by field.
 * Equality and hashing use a settings flag that picks either the vendor id or the peripheral
 * identifier, and device commands are passed to the session manager obtained from ServiceLocator.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fields such as id, major, minor, proximityUUID, mAdData and syncStatus are assigned here without
 * being declared, so they come from the superclass chain. They are read and written directly,
 * while the fields declared below go through their own lock.
 */
final class BCBeaconInternal extends BCBeaconUpdates implements Parcelable, BCBeacon {
    private static final String TAG = "BCBeacon";
    /**
     * Each property below pairs a private lock with a volatile field. The getter and setter
     * synchronize only on that property's lock, so a read of name never blocks a write of rssi.
     * The constructors and writeToParcel touch the fields directly without taking any lock.
     */
    private final Object mNameLock = new Object();
    private volatile String name;
    private final Object mMessageLock = new Object();
    private volatile String message;
    private final Object mBluetoothAddressLock = new Object();
    private volatile String bluetoothAddress;
    private final Object mMeasuredPowerAt1MeterLock = new Object();
    private volatile Integer measuredPowerAt1Meter;
    private final Object mWireframeURLLock = new Object();
    private volatile String wireframeUrl;
    private final Object mSerialNumberLock = new Object();
    private volatile String serialNumber;
    private final Object mCreatedAtLock = new Object();
    private volatile Date createdAt;
    private final Object mModifiedAtLock = new Object();
    private volatile Date modifiedAt;
    private final Object mBeaconRegionLock = new Object();
    private volatile BCBeaconRegion beaconRegion;
    private final Object mBeaconModeLock = new Object();
    private volatile BCBeaconMode beaconMode;
    private final Object mBatteryStatusLock = new Object();
    private volatile BCBatteryStatus batteryStatus;
    private final Object mMapPointLock = new Object();
    private volatile BCMapPoint mapPoint;
    private final Object mLastRangedAtLock = new Object();
    private volatile Date lastRangedAt;
    private final Object mFirstRangedAtLock = new Object();
    private volatile Date firstRangedAt;
    private final Object mCachedAtLock = new Object();
    private volatile Date cachedAt;
    private final Object mSyncedAtLock = new Object();
    private volatile Date syncedAt;
    private final Object mAccuracyLock = new Object();
    private volatile Double accuracy;
    private final Object mRSSILock = new Object();
    private volatile Integer rssi;
    private final Object mProximityLock = new Object();
    private volatile BCBeacon.BCProximity proximity;
    private final Object mNetworkAccessLock = new Object();
    private volatile BCNetworkAccess networkAccess;
    private final Object mEddystoneLock = new Object();
    private volatile BCEddystone eddystone;
    private final Object mCacheIdentifierLock = new Object();
    private volatile String mCacheIdentifier;
    private final Object mUptimeLock = new Object();
    private volatile String mUptime;
    private final Object mFeatureBitMaskLock = new Object();
    private volatile Integer featureBitmask;

    /**
     * Sets non-null defaults so a fresh beacon starts not synced and not verified, with accuracy
     * at -1.0. mAdData and reassembledBlockData start as empty collections, so writeToParcel can
     * call mAdData.isEmpty() on a new instance without a null check.
     */
    public BCBeaconInternal() {
        this.mAdData = new HashMap<>();
        this.syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        this.verificationStatus = BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
        this.accuracy = -1.0;
        reassembledBlockData = new ArrayList<>();
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Moving, adding or removing
     * one read without the matching write shifts every later read onto the wrong bytes.
     */
    private BCBeaconInternal(Parcel source) {
        id = source.readString();
        name = source.readString();
        teamID = source.readString();
        siteID = source.readString();
        siteName = source.readString();
        bluetoothAddress = source.readString();
        // Normalizes the address after reading, so an address parceled as "aa:bb:cc:dd:ee:ff"
        // comes back as "AA:BB:CC:DD:EE:FF". The call sits after the assignment because it
        // upper-cases the field in place.
        setBluetoothAddressUpperCase();
        // readValue gives back null when null was written, so nullable boxed numbers such as the
        // measured power survive the round trip as null rather than zero.
        measuredPowerAt1Meter = (Integer) source.readValue(Integer.class.getClassLoader());
        firmwareVersion = source.readString();
        latestFirmwareVersion = source.readString();
        modelNumber = source.readString();
        serialNumber = source.readString();
        // The boolean travels as an int: the writer sends 1 for true and 0 for false, and any
        // value other than 1 reads as false.
        upgradableOTA = source.readInt() == 1;
        privacyDuration = (Integer) source.readValue(Integer.class.getClassLoader());
        lastKnownBatteryLevel = (Integer) source.readValue(Integer.class.getClassLoader());
        version = source.readString();
        pendingVersion = source.readString();
        // Dates travel as epoch milliseconds in a nullable Long. When null was written, the date
        // field is simply not assigned and stays null.
        Long createdMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (createdMilis != null) {
            createdAt = new Date(createdMilis);
        }
        Long modifiedMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (modifiedMilis != null) {
            modifiedAt = new Date(modifiedMilis);
        }
        // featureBitmask sits between modifiedAt and beaconRegion in the stream because the writer
        // puts it there.
        featureBitmask = (Integer) source.readValue(Integer.class.getClassLoader());
        beaconRegion = source.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = source.readParcelable(BCBeaconMode.class.getClassLoader());
        batteryStatus = source.readParcelable(BCBatteryStatus.class.getClassLoader());
        beaconLoudness = source.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = source.readParcelable(BCTargetSpeed.class.getClassLoader());
        mapPoint = source.readParcelable(BCMapPoint.class.getClassLoader());
        // createTypedArray rebuilds the array through each element type's CREATOR. A null array
        // written by writeTypedArray comes back as null.
        categories = source.createTypedArray(BCCategory.CREATOR);
        customValues = source.createTypedArray(BCCustomValue.CREATOR);
        peripheralIdentifier = source.readString();
        Long firstDiscoveredAtMili = (Long) source.readValue(Long.class.getClassLoader());
        if (firstDiscoveredAtMili != null) {
            firstDiscoveredAt = new Date(firstDiscoveredAtMili);
        }
        Long lastDiscoveredAtMili = (Long) source.readValue(Long.class.getClassLoader());
        if (lastDiscoveredAtMili != null) {
            lastDiscoveredAt = new Date(lastDiscoveredAtMili);
        }
        String key = source.readString();
        Map<String, String> m = new HashMap<>();
        // This path does not run the public constructor, so mAdData has to be created here before
        // the single parceled entry is added.
        mAdData = new HashMap<>();
        // A key and a bundle are always written; an empty ad data map is sent as a null key, which
        // adds no entry here.
        Bundle b = source.readBundle();
        // Every bundle entry becomes a String pair in the inner map. For example, a bundle holding
        // "mode" -> "2" yields an inner map {"mode"="2"}, which is then stored under the parceled
        // key.
        for (String k : b.keySet()) {
            m.put(k, b.getString(k));
        }
        if (key != null) {
            mAdData.put(key, m);
        }
        proximityUUID = source.readString();
        // The UUID goes through the same in-place upper-casing as the Bluetooth address, so
        // parceled beacons compare their UUIDs in one case.
        setProximityUUIDStringUpperCase();
        major = (Integer) source.readValue(Integer.class.getClassLoader());
        minor = (Integer) source.readValue(Integer.class.getClassLoader());
        Long lastRangedAtMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (lastRangedAtMilis != null) {
            lastRangedAt = new Date(lastRangedAtMilis);
        }
        Long firstRangedAtMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (firstRangedAtMilis != null) {
            firstRangedAt = new Date(firstRangedAtMilis);
        }
        Long cachedAtMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (cachedAtMilis != null) {
            cachedAt = new Date(cachedAtMilis);
        }
        Long syncedAtMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (syncedAtMilis != null) {
            syncedAt = new Date(syncedAtMilis);
        }
        // Enums travel through readSerializable. A null status written on the other side reads
        // back as null, not as the default set by the public constructor.
        syncStatus = (BCBeacon.BCSyncStatus) source.readSerializable();
        // Unlike a fresh instance, a beacon read from a parcel can have a null accuracy if null
        // was written.
        accuracy = (Double) source.readValue(Double.class.getClassLoader());
        rssi = (Integer) source.readValue(Integer.class.getClassLoader());
        proximity = (BCBeacon.BCProximity) source.readSerializable();
        Long verifiedMilis = (Long) source.readValue(Long.class.getClassLoader());
        if (verifiedMilis != null) {
            verifiedAt = new Date(verifiedMilis);
        }
        verificationStatus = (BCBeacon.BCVerificationStatus) source.readSerializable();
        networkAccess = source.readParcelable(BCNetworkAccess.class.getClassLoader());
        // wireframeUrl is the last value in the stream, matching the last write in writeToParcel.
        wireframeUrl = source.readString();
    }

    @Override
    public String getName() {
        // Holding the lock on reads as well as writes keeps each getter ordered with compound
        // updates such as setBluetoothAddressUpperCase that use the same lock.
        synchronized (mNameLock) {
            return name;
        }
    }

    @Override
    public void setName(String name) {
        synchronized (mNameLock) {
            this.name = name;
        }
    }

    @Override
    public String getMessage() {
        synchronized (mMessageLock) {
            return message;
        }
    }

    public void setMessage(String message) {
        synchronized (mMessageLock) {
            this.message = message;
        }
    }

    @Override
    public String getBluetoothAddress() {
        synchronized (mBluetoothAddressLock) {
            return bluetoothAddress;
        }
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        synchronized (mBluetoothAddressLock) {
            this.bluetoothAddress = bluetoothAddress;
        }
    }

    /**
     * Upper-cases the address under the same lock that setBluetoothAddress uses, so a concurrent
     * set cannot land between the read and the write. A null address is left unchanged.
     */
    public void setBluetoothAddressUpperCase() {
        synchronized (mBluetoothAddressLock) {
            if (bluetoothAddress != null) {
                bluetoothAddress = this.bluetoothAddress.toUpperCase(Locale.US);
            }
        }
    }

    @Override
    public Integer getMeasuredPowerAt1Meter() {
        synchronized (mMeasuredPowerAt1MeterLock) {
            return measuredPowerAt1Meter;
        }
    }

    @Override
    public void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
        synchronized (mMeasuredPowerAt1MeterLock) {
            this.measuredPowerAt1Meter = measuredPowerAt1Meter;
        }
    }

    @Override
    public String getWireframeURLString() {
        synchronized (mWireframeURLLock) {
            return wireframeUrl;
        }
    }

    public void setWireframeURLString(String wireframeUrl) {
        synchronized (mWireframeURLLock) {
            this.wireframeUrl = wireframeUrl;
        }
    }

    @Override
    public String getSerialNumber() {
        synchronized (mSerialNumberLock) {
            return serialNumber;
        }
    }

    public void setSerialNumber(String serialNumber) {
        synchronized (mSerialNumberLock) {
            this.serialNumber = serialNumber;
        }
    }

    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    public void setCreatedAt(Date createdAt) {
        synchronized (mCreatedAtLock) {
            this.createdAt = createdAt;
        }
    }

    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    public void setModifiedAt(Date modifiedAt) {
        synchronized (mModifiedAtLock) {
            this.modifiedAt = modifiedAt;
        }
    }

    @Override
    public BCBeaconRegion getBeaconRegion() {
        synchronized (mBeaconRegionLock) {
            return beaconRegion;
        }
    }

    @Override
    public void setBeaconRegion(BCBeaconRegion beaconRegion) {
        synchronized (mBeaconRegionLock) {
            this.beaconRegion = beaconRegion;
        }
    }

    @Override
    public BCBeaconMode getBeaconMode() {
        synchronized (mBeaconModeLock) {
            return beaconMode;
        }
    }

    @Override
    public void setBeaconMode(BCBeaconMode beaconMode) {
        synchronized (mBeaconModeLock) {
            this.beaconMode = beaconMode;
        }
    }

    @Override
    public BCBeaconMode getBeaconModeFromValteNorAdData() {
        // Reads the mode id as a string from the latest ad data and turns it into a BCBeaconMode.
        // For example, "3" gives new BCBeaconMode(3).
        String maybeInt = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BEACON_MODE_ID_KEY");
        BCBeaconMode beaconMode = null;
        try {
            // A missing value (null) or a non-numeric value such as "x" makes parseInt throw. The
            // catch swallows that, along with any exception from the BCBeaconMode constructor, and
            // the method returns null.
            int beaconModeId = Integer.parseInt(maybeInt);
            beaconMode = new BCBeaconMode(beaconModeId);
        } catch (Exception e) {
            // Do nothing
        }
        return beaconMode;
    }

    @Override
    public BCBatteryStatus getBatteryStatus() {
        synchronized (mBatteryStatusLock) {
            return batteryStatus;
        }
    }

    public void setBatteryStatus(BCBatteryStatus batteryStatus) {
        synchronized (mBatteryStatusLock) {
            this.batteryStatus = batteryStatus;
        }
    }

    @Override
    public BCMapPoint getMapPoint() {
        synchronized (mMapPointLock) {
            return mapPoint;
        }
    }

    public void setMapPoint(BCMapPoint mapPoint) {
        synchronized (mMapPointLock) {
            this.mapPoint = mapPoint;
        }
    }

    @Override
    public Date getLastRangedAt() {
        synchronized (mLastRangedAtLock) {
            return lastRangedAt;
        }
    }

    public void setLastRangedAt(Date lastRangedAt) {
        synchronized (mLastRangedAtLock) {
            this.lastRangedAt = lastRangedAt;
        }
    }

    public Date getFirstRangedAt() {
        synchronized (mFirstRangedAtLock) {
            return firstRangedAt;
        }
    }

    public void setFirstRangedAt(Date firstRangedAt) {
        synchronized (mFirstRangedAtLock) {
            this.firstRangedAt = firstRangedAt;
        }
    }

    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }

    public void setCachedAt(Date cachedAt) {
        synchronized (mCachedAtLock) {
            this.cachedAt = cachedAt;
        }
    }

    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    public void setSyncedAt(Date syncedAt) {
        synchronized (mSyncedAtLock) {
            this.syncedAt = syncedAt;
        }
    }

    @Override
    public Double getAccuracy() {
        synchronized (mAccuracyLock) {
            return accuracy;
        }
    }

    @Override
    public void setAccuracy(Double accuracy) {
        synchronized (mAccuracyLock) {
            this.accuracy = accuracy;
        }
    }

    @Override
    public Integer getRSSI() {
        synchronized (mRSSILock) {
            return rssi;
        }
    }

    @Override
    public void setRSSI(Integer rssi) {
        synchronized (mRSSILock) {
            this.rssi = rssi;
        }
    }

    @Override
    public BCBeacon.BCProximity getProximity() {
        synchronized (mProximityLock) {
            return proximity;
        }
    }

    @Override
    public void setProximity(BCBeacon.BCProximity proximity) {
        synchronized (mProximityLock) {
            this.proximity = proximity;
        }
    }

    public BCNetworkAccess getNetworkAccess() {
        synchronized (mNetworkAccessLock) {
            return networkAccess;
        }
    }

    public void setNetworkAccess(BCNetworkAccess networkAccess) {
        synchronized (mNetworkAccessLock) {
            this.networkAccess = networkAccess;
        }
    }

    @Override
    public BCEddystone getEddystone() {
        synchronized (mEddystoneLock) {
            return eddystone;
        }
    }

    @Override
    public void setEddystone(BCEddystone eddystone) {
        synchronized (mEddystoneLock) {
            this.eddystone = eddystone;
        }
    }

    @Override
    public String getCacheIdentifier() {
        synchronized (mCacheIdentifierLock) {
            return mCacheIdentifier;
        }
    }

    public void setCacheIdentifier(String cacheIdentifier) {
        synchronized (mCacheIdentifierLock) {
            this.mCacheIdentifier = cacheIdentifier;
        }
    }

    @Override
    public String getUptime() {
        synchronized (mUptimeLock) {
            return mUptime;
        }
    }

    public void setUptime(String uptime) {
        synchronized (mUptimeLock) {
            this.mUptime = uptime;
        }
    }

    public Integer getFeatureBitMask() {
        synchronized (mFeatureBitMaskLock) {
            return featureBitmask;
        }
    }

    public void setFeatureBitMask(Integer featureBitMask) {
        synchronized (mFeatureBitMaskLock) {
            this.featureBitmask = featureBitMask;
        }
    }

    @Override
    public BCBeaconInternal copy() {
        // The new instance first gets the public constructor's defaults, and then every copied
        // property overwrites them through its setter. Object values such as dates, region, mode
        // and battery status are passed as the same references, so the copy shares those objects
        // with this beacon.
        BCBeaconInternal beaconInternal = new BCBeaconInternal();

        // Each getter and setter takes its own property lock, so the copy is built one property at
        // a time rather than as one atomic snapshot of this beacon.
        beaconInternal.setCacheIdentifier(getCacheIdentifier());
        beaconInternal.setUptime(getUptime());

        beaconInternal.setBeaconID(getBeaconID());
        beaconInternal.setName(getName());
        beaconInternal.setTeamID(getTeamID());
        beaconInternal.setSiteID(getSiteID());
        beaconInternal.setSiteName(getSiteName());
        beaconInternal.setSite(getSite());
        beaconInternal.setBluetoothAddress(getBluetoothAddress());
        beaconInternal.setMeasuredPowerAt1Meter(getMeasuredPowerAt1Meter());
        beaconInternal.setFirmwareVersion(getFirmwareVersion());
        beaconInternal.setLatestFirmwareVersion(getLatestFirmwareVersion());
        beaconInternal.setModelNumber(getModelNumber());
        beaconInternal.setSerialNumber(getSerialNumber());
        beaconInternal.setUpgradableOTA(getUpgradableOTA());
        beaconInternal.setPrivacyDuration(getPrivacyDuration());
        beaconInternal.setVersion(getVersion());
        beaconInternal.setPendingVersion(getPendingVersion());
        beaconInternal.setCreatedAt(getCreatedAt());
        beaconInternal.setModifiedAt(getModifiedAt());
        beaconInternal.setBeaconRegion(getBeaconRegion());
        beaconInternal.setBeaconMode(getBeaconMode());
        beaconInternal.setBatteryStatus(getBatteryStatus());
        beaconInternal.setBeaconLoudness(getBeaconLoudness());
        beaconInternal.setTargetSpeed(getTargetSpeed());
        beaconInternal.setMapPoint(getMapPoint());
        // The arrays are cloned so that replacing an element in one beacon's array leaves the
        // other's unchanged. Array clone is shallow, so the BCCategory and BCCustomValue elements
        // themselves are shared.
        if (getCategories() != null) {
            beaconInternal.setCategories(getCategories().clone());
        }
        if (getCustomValues() != null) {
            beaconInternal.setCustomValues(getCustomValues().clone());
        }

        beaconInternal.setPeripheralIdentifier(getPeripheralIdentifier());
        beaconInternal.setFirstDiscoveredAt(getFirstDiscoveredAt());
        beaconInternal.setLastDiscoveredAt(getLastDiscoveredAt());
        // Ad data goes through copyAdData instead of a setter, leaving the handling of the map to
        // that method.
        beaconInternal.copyAdData(getAdData());
        beaconInternal.setReassembledBlockData(getReassembledBlockData());
        beaconInternal.setProximityUUIDString(getProximityUUIDString());
        beaconInternal.setMajor(getMajor());
        beaconInternal.setMinor(getMinor());
        beaconInternal.setLastRangedAt(getLastRangedAt());
        beaconInternal.setFirstRangedAt(getFirstRangedAt());
        beaconInternal.setCachedAt(getCachedAt());
        beaconInternal.setSyncedAt(getSyncedAt());
        beaconInternal.setSyncStatus(getSyncStatus());
        beaconInternal.setAccuracy(getAccuracy());
        beaconInternal.setRSSI(getRSSI());
        beaconInternal.setProximity(getProximity());
        beaconInternal.setVerifiedAt(getVerifiedAt());
        beaconInternal.setVerificationStatus(getVerificationStatus());
        beaconInternal.setNetworkAccess(getNetworkAccess());
        beaconInternal.setEddystone(getEddystone());
        beaconInternal.setFeatureBitMask(getFeatureBitMask());
        beaconInternal.setWireframeURLString(getWireframeURLString());

        return beaconInternal;
    }

    @Override
    public void copyApiPropertiesFromBeacon(BCBeacon sourceBeacon) {
        // The source must be a BCBeaconInternal, otherwise the cast throws ClassCastException
        // before any field changes.
        final BCBeaconInternal expandedBeacon = (BCBeaconInternal) sourceBeacon;
        final boolean wasSynced = getSyncedAt() != null;
        setBeaconID(expandedBeacon.getBeaconID());
        // Any non-blank beacon id from the source stamps syncedAt with the current time, whether
        // or not the source carries a creation date.
        if (!TextUtils2.isBlank(getBeaconID())) {
            setSyncedAt(new Date());
        }
        setSerialNumber(expandedBeacon.getSerialNumber());
        setBluetoothAddress(expandedBeacon.getBluetoothAddress());
        setProximityUUIDString(expandedBeacon.getProximityUUIDString());
        setMajor(expandedBeacon.getMajor());
        setMinor(expandedBeacon.getMinor());
        setSiteID(expandedBeacon.getSiteID());
        // A blank site id clears the cached site object, so the beacon does not keep a site that
        // no longer matches its site id.
        if (TextUtils2.isBlank(getSiteID())) {
            setSite(null);
        }
        setSiteName(expandedBeacon.getSiteName());
        setTeamID(expandedBeacon.getTeamID());
        setFeatureBitMask(expandedBeacon.getFeatureBitMask());
        setEddystone(expandedBeacon.getEddystone());
        setWireframeURLString(expandedBeacon.getWireframeURLString());
        // Network access is replaced only when the source has one, so a source without it leaves
        // the current value in place. The identity fields above are overwritten even with null.
        if (expandedBeacon.getNetworkAccess() != null) {
            setNetworkAccess(expandedBeacon.getNetworkAccess());
        }
        // The full set of configuration fields is copied only when the source has a creation date.
        // A source without one updates only the identity and site fields above.
        if (expandedBeacon.getCreatedAt() != null) {
            // The sync status is set to synced only on the first sync; a syncedAt present before
            // this call keeps the current status.
            if (!wasSynced) {
                setSyncedAt(new Date());
                setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            }
            // Unlike the network access above, these setters copy null values as they are, so a
            // field missing on the server clears the local one.
            setName(expandedBeacon.getName());
            setPrivacyDuration(expandedBeacon.getPrivacyDuration());
            setSiteName(expandedBeacon.getSiteName());
            setCreatedAt(expandedBeacon.getCreatedAt());
            setModifiedAt(expandedBeacon.getModifiedAt());
            setBatteryStatus(expandedBeacon.getBatteryStatus());
            setBeaconLoudness(expandedBeacon.getBeaconLoudness());
            setTargetSpeed(expandedBeacon.getTargetSpeed());
            setBeaconMode(expandedBeacon.getBeaconMode());
            setBeaconRegion(expandedBeacon.getBeaconRegion());
            setCategories(expandedBeacon.getCategories());
            setCustomValues(expandedBeacon.getCustomValues());
            setMapPoint(expandedBeacon.getMapPoint());
            setVersion(expandedBeacon.getVersion());
            setPendingVersion(expandedBeacon.getPendingVersion());
            setMeasuredPowerAt1Meter(expandedBeacon.getMeasuredPowerAt1Meter());
            setFirmwareVersion(expandedBeacon.getFirmwareVersion());
            setLatestFirmwareVersion(expandedBeacon.getLatestFirmwareVersion());
            setModelNumber(expandedBeacon.getModelNumber());
            setUpgradableOTA(expandedBeacon.getUpgradableOTA());
            setLastKnownBatteryLevel(expandedBeacon.getLastKnownBatteryLevel());
        }
    }

    /**
     * @param proximity compared directly with Enum.name()
     * @return corresponding BCProximity or BC_PROXIMITY_UNKNOWN
     */
    public static BCProximity getProximityFromString(final String proximity) {
        // The argument must not be null, since equals is called on it. Matching is exact and
        // case-sensitive: "BC_PROXIMITY_NEAR" gives BC_PROXIMITY_NEAR, while "near" or "" falls
        // through to BC_PROXIMITY_UNKNOWN.
        return proximity.equals(BCProximity.BC_PROXIMITY_IMMEDIATE.name()) ? BCProximity.BC_PROXIMITY_IMMEDIATE
                : proximity.equals(BCProximity.BC_PROXIMITY_NEAR.name()) ? BCProximity.BC_PROXIMITY_NEAR
                : proximity.equals(BCProximity.BC_PROXIMITY_FAR.name()) ? BCProximity.BC_PROXIMITY_FAR
                : BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Determine whether or not we are synched
     *
     * @return True if we are synched
     */
    public boolean isSynced() {
        // Only the synced status counts here. A restored beacon returns false, unlike in
        // isSyncedOrRestored.
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
    }

    @Override
    public boolean isSyncedOrRestored() {
        // Treats a restored beacon the same as a synced one, so callers that only need
        // server-backed data accept either status.
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED || getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    public String getIBeaconKey() {
        // Builds the key from the inherited UUID, major and minor as they currently stand, without
        // taking any property lock.
        return AdTypeResolver.formatBeaconKey(proximityUUID, major, minor);
    }

    @Override
    public boolean equals(Object another) {
        // Starts as true, so the result is false only when one of the branches below clears it.
        boolean isEqual = true;
        if (this == another) {
            isEqual = true;
        } else if (another == null) {
            isEqual = false;
        } else if (getClass() != another.getClass()) {
            isEqual = false;
        } else {
            // The setting is read on every call, so equality follows the current value of the
            // vendor flag.
            boolean useVendorIdentifier = ServiceLocator.getInstance().getSettingsStore().isUsingVendorIdentifier();
            BCBeaconInternal beacon = (BCBeaconInternal) another;

            if (useVendorIdentifier) {
                // Two null identifiers count as equal. For example, with the vendor flag on, two
                // beacons without an id compare equal whatever their peripheral identifiers are.
                if (id == null) {
                    if (beacon.id != null) {
                        isEqual = false;
                    }
                } else if (!id.equals(beacon.id)) {
                    isEqual = false;
                }
            } else {
                // With the vendor flag off, only the peripheral identifier decides. Two beacons
                // with the same peripheral identifier are equal even if their ids differ.
                if (peripheralIdentifier == null) {
                    if (beacon.peripheralIdentifier != null) {
                        isEqual = false;
                    }
                } else if (!peripheralIdentifier.equals(beacon.peripheralIdentifier)) {
                    isEqual = false;
                }
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same identifier that equals compares, chosen by the vendor setting.
        boolean useVendorIdentifier = ServiceLocator.getInstance().getSettingsStore().isUsingVendorIdentifier();
        // Two null keys both hash to 31 and compare equal in equals. A key "abc" hashes to 31 +
        // "abc".hashCode(), so beacons that are equal under the same flag get the same hash.
        String key = useVendorIdentifier ? id : peripheralIdentifier;
        return 31 + (key == null ? 0 : key.hashCode());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int i) {
        // The write order here is the read order in the Parcel constructor. Both must change
        // together.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeString(siteID);
        dest.writeString(siteName);
        dest.writeString(bluetoothAddress);
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        dest.writeString(latestFirmwareVersion);
        dest.writeString(modelNumber);
        dest.writeString(serialNumber);
        // Written as 1 or 0 because the reader tests for == 1.
        dest.writeInt(upgradableOTA ? 1 : 0);
        dest.writeValue(privacyDuration);
        dest.writeValue(lastKnownBatteryLevel);
        dest.writeString(version);
        dest.writeString(pendingVersion);
        // Each date becomes its epoch millis or null through writeValue, which keeps a null date
        // distinguishable from time zero.
        dest.writeValue(createdAt == null ? null : createdAt.getTime());
        dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
        dest.writeValue(featureBitmask);
        dest.writeParcelable(beaconRegion, i);
        dest.writeParcelable(beaconMode, i);
        dest.writeParcelable(batteryStatus, i);
        dest.writeParcelable(beaconLoudness, i);
        dest.writeParcelable(targetSpeed, i);
        dest.writeParcelable(mapPoint, i);
        dest.writeTypedArray(categories, i);
        dest.writeTypedArray(customValues, i);
        dest.writeString(peripheralIdentifier);
        dest.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
        dest.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());
        // only the first ad data entry is written
        if (mAdData.isEmpty()) {
            dest.writeString(null);
            dest.writeBundle(new Bundle());
        }
        // The loop stops after its first entry, so exactly one key and one bundle are written.
        // With several entries, which key survives depends on the map's iteration order.
        for (Map.Entry<String, Map<String, String>> entry : mAdData.entrySet()) {
            dest.writeString(entry.getKey());
            Map<String, String> v = entry.getValue();
            Bundle b = new Bundle();
            // A null inner map is written as an empty bundle, so the reader stores its key with an
            // empty map instead of null.
            if (v != null) {
                for (String k : v.keySet()) {
                    b.putString(k, v.get(k));
                }
            }
            dest.writeBundle(b);
            break;
        }
        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeValue(syncedAt == null ? null : syncedAt.getTime());
        // Enums are written as Serializable objects to match the readSerializable calls on the
        // other side.
        dest.writeSerializable(syncStatus);
        dest.writeValue(accuracy);
        dest.writeValue(rssi);
        dest.writeSerializable(proximity);
        dest.writeValue(verifiedAt == null ? null : verifiedAt.getTime());
        dest.writeSerializable(verificationStatus);
        dest.writeParcelable(networkAccess, i);
        dest.writeString(wireframeUrl);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild a BCBeaconInternal from
     * a parcel through the private constructor.
     */
    public static final Creator<BCBeaconInternal> CREATOR = new Creator<BCBeaconInternal>() {
        @Override
        public BCBeaconInternal createFromParcel(Parcel source) {
            return new BCBeaconInternal(source);
        }

        @Override
        public BCBeaconInternal[] newArray(int size) {
            // newArray only allocates an array whose slots are all null.
            return new BCBeaconInternal[size];
        }
    };

    public void requestDataArrayFromBeaconEndpoint(BCBeaconEndpoint beaconEndpoint, List<ByteBuffer> commands, BCBeaconCommandCallback beaconCommandCallback) {
        // Passes this beacon and the command buffers to the session manager's writeData. The
        // callback is handed on, so any results reach the caller through the session manager.
        ServiceLocator.getInstance().getSessionManager().writeData(this, commands, beaconCommandCallback);
    }

    public void requestDataForLasso(List<ByteBuffer> commands, BCBeaconCommandCallback beaconCommandCallback) {
        // Uses writeDataWithOptions with the fixed arguments 0 and true instead of the plain
        // writeData path used by requestDataArrayFromBeaconEndpoint.
        ServiceLocator.getInstance().getSessionManager().writeDataWithOptions(this, commands, 0, true, beaconCommandCallback);
    }

    private void updateSettingsInBeacon(BCBeacon beacon, BCBeaconCommandCallback beaconCommandCallback) {
        BCBeaconManagerInternal sessionManager = ServiceLocator.getInstance().getSessionManager();
        // Settings are pushed for the beacon passed in, not for this instance, so a caller can
        // send another beacon's settings through this one.
        sessionManager.updateSettings(beacon, beaconCommandCallback);
    }

    private void updateFirmwareInBeacon(BCBeacon beacon, String fileName, BCBeaconCommandCallback beaconCommandCallback) {
        BCBeaconManagerInternal sessionManager = ServiceLocator.getInstance().getSessionManager();
        // This overload names the firmware file to send. The overload below lets the session
        // manager choose the firmware for the beacon.
        sessionManager.updateFirmware(beacon, fileName, beaconCommandCallback);
    }

    private void updateFirmwareInBeacon(BCBeacon beacon, BCBeaconCommandCallback beaconCommandCallback) {
        ServiceLocator.getInstance().getSessionManager().updateFirmwareFor(beacon, beaconCommandCallback);
    }

    private void cancelRunningBeaconCommand() {
        BCBeaconManagerInternal sessionManager = ServiceLocator.getInstance().getSessionManager();
        // Clears the session manager's whole command queue, not just commands that belong to this
        // beacon.
        sessionManager.clearCommandQueue();
    }

    private BCBeacon getCachedBeaconForBeacon(BCBeacon beacon) {
        // The cast requires the argument to be a BCBeaconInternal, otherwise it throws
        // ClassCastException before the cache lookup.
        return ServiceLocator.getInstance().getSessionManager().findCachedBeacon((BCBeaconInternal) beacon);
    }

    @Override
    public void updateBeacon(BCBeacon beaconToSyncToCloud, BCBeaconCallback beaconCallback) {
        // The cast picks the updateBeacon overload that takes BCBeaconApi rather than calling this
        // method again. An argument that is not a BCBeaconApi throws ClassCastException.
        this.updateBeacon((BCBeaconApi) beaconToSyncToCloud, beaconCallback);
    }
}
