/*
 * Holds the cached state of one beacon, both as seen in its Bluetooth advertisements and as synced
 * from a server, and decides from that state whether the beacon needs a settings or firmware
 * update. Every scalar field has its own lock object and a synchronized getter and setter. mAdData
 * maps each ad-data type key to the string fields decoded from the latest ad of that type, and the
 * lookup helpers pick the newest entry across a list of type keys by its timestamp field.
 * setAdData is the entry point for each new ad: block-data ads are first stitched into
 * reassembledBlockData, then the ad is stored and updatedToAdData uses its sequence number to
 * update the verification status. The download methods build request paths and hand them to
 * operation objects that report through the supplied callback, while the nested enums carry the
 * numeric codes and flags used elsewhere.
 */
package com.valtenor.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * mBeaconCallback, mOperationCallback and getBeaconID are not declared here; they come from the
 * superclass and are used by the download methods below.
 */
class BCBeaconUpdates
  extends BCBeaconApi
{
  private static final String TAG = "BCBeaconUpdates";
  /**
   * Milliseconds a secure ad's sequence number may stay unchanged before updatedToAdData flags the
   * beacon (just over five minutes); that method compares against the literal 305000L, so change
   * both together.
   */
  public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 305000;
  /**
   * Largest allowed sequence-number step as a fraction of 32767: 0.002 × 32767 ≈ 65.5, so a
   * forward step of 65 passes and 66 is flagged. updatedToAdData uses the literal 0.002F rather
   * than this constant.
   */
  public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.002F;
  public static final String BC_MODEL_NUMBER_FOR_TI = "BC010";
  /**
   * One lock object per field, so a reader of one property never waits on a writer of another.
   * setAdData holds mAdDataLock while updatedToAdData takes the verification, verified-at and
   * sequence-changed locks, so code needing both kinds should take mAdDataLock first to keep one
   * lock order.
   */
  private final Object mProximityUUIDStringLock = new Object();
  private final Object mMajorLock = new Object();
  private final Object mMinorLock = new Object();
  private final Object mBeaconLoudnessLock = new Object();
  private final Object mTargetSpeedLock = new Object();
  private final Object mModelNumberLock = new Object();
  private final Object mLatestFirmwareVersionLock = new Object();
  private final Object mFirmwareVersionLock = new Object();
  private final Object mVersionLock = new Object();
  private final Object mPeripheralIdentifierLock = new Object();
  private final Object mSyncStatusLock = new Object();
  private final Object mUpgradableOTALock = new Object();
  private final Object mPrivacyDurationLock = new Object();
  private final Object mLastKnownBatteryLevelLock = new Object();
  private final Object mFirstDiscoveredAtLock = new Object();
  private final Object mLastDiscoveredAtLock = new Object();
  private final Object mVerifiedAtLock = new Object();
  private final Object mNeedsToRediscoverAtLock = new Object();
  private final Object mVerificationStatusLock = new Object();
  private final Object mPendingVersionLock = new Object();
  private final Object mSequenceNumberChangedAtLock = new Object();
  private final Object mAdDataLock = new Object();
  private final Object mReassembledBlockDataLock = new Object();
  private final Object mPartialBlockDataLock = new Object();
  /**
   * mFirmwareUpgradeAvailabilityStatus is read directly, without a lock, by shouldUpgradeFirmware,
   * which only goes on when it is AVAILABLE.
   */
  private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
  private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;
  private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;
  private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
  /**
   * The getters and setters guard these with the per-field locks; being volatile, the direct reads
   * and writes in needsToRediscoverPeripheral, reassembleBlockDataWithAdData and downloadOTAFile
   * still see the latest value.
   */
  protected volatile BCBeaconLoudness beaconLoudness;
  protected volatile String firmwareVersion;
  protected volatile Date firstDiscoveredAt;
  protected volatile Date lastDiscoveredAt;
  protected volatile Integer lastKnownBatteryLevel;
  protected volatile String latestFirmwareVersion;
  /**
   * Maps an ad-data type key (a BC_AD_DATA_TYPE_* value) to the string fields of the latest ad of
   * that type. Each inner map is expected to hold a timestamp under BC_AD_DATA_TIMESTAMP_NAME_KEY
   * so the lookup helpers can choose the newest one. Must be assigned before the ad-data methods
   * run.
   */
  protected volatile Map<String, Map<String, String>> mAdData;
  protected volatile Integer major;
  protected volatile Integer minor;
  protected volatile String modelNumber;
  protected volatile Date needsToRediscoverAt;
  /**
   * Reassembly in progress: identifier, type, encoding and count strings, plus a TreeMap from
   * block index to block payload under BC_INDEXED_BLOCK_DATA_KEY. Null when nothing is pending.
   */
  protected volatile Map<String, Object> partialBlockData;
  protected volatile String pendingVersion;
  protected volatile String peripheralIdentifier;
  protected volatile Integer privacyDuration;
  protected volatile String proximityUUID;
  /**
   * Completed reassemblies in arrival order, each with the joined payload, identifier, type,
   * encoding and the reassembly time in milliseconds as a string. The last entry decides whether
   * blocks with a repeated identifier are ignored.
   */
  protected volatile List<Map<String, String>> reassembledBlockData;
  /**
   * When the secure ad's sequence number was first seen or last changed; the 305000 ms
   * unchanged-number check measures from here.
   */
  protected volatile Date sequenceNumberChangedAt;
  protected volatile BCBeacon.BCSyncStatus syncStatus;
  protected volatile BCTargetSpeed targetSpeed;
  protected volatile boolean upgradableOTA;
  protected volatile BCBeacon.BCVerificationStatus verificationStatus;
  protected volatile Date verifiedAt;
  protected volatile String version;
  public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
  public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
  public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
  public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
  public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
  public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";
  public static final String BC_FIRMWARE_VERSION_040 = "0.4.0";
  public static final String BC_FIRMWARE_VERSION_041 = "0.4.1";
  public static final String BC_FIRMWARE_VERSION_050 = "0.5.0";
  public static final String BC_FIRMWARE_VERSION_051 = "0.5.1";
  public static final String BC_FIRMWARE_VERSION_052 = "0.5.2";
  public static final String BC_FIRMWARE_VERSION_053 = "0.5.3";
  public static final String BC_FIRMWARE_VERSION_060 = "0.6.0";
  public static final String BC_FIRMWARE_VERSION_062 = "0.6.2";
  public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
  /**
   * The value carries a get prefix; getLocalName looks up this exact string, so producers of ad
   * data must store the name under the constant's value.
   */
  public static final String BC_AD_DATA_LOCAL_NAME_KEY = "getBC_AD_DATA_LOCAL_NAME_KEY";
  public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
  public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
  public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
  public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";
  public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
  public static final String BC_AD_DATA_MODEL_NUMBER_KEY = "BC_AD_DATA_MODEL_NUMBER_KEY";
  public static final String BC_AD_DATA_VERSION_KEY = "BC_AD_DATA_VERSION_KEY";
  public static final String BC_AD_DATA_FIRMWARE_VERSION_KEY = "BC_AD_DATA_FIRMWARE_VERSION_KEY";
  public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";
  public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";
  public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
  public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
  public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
  public static final String BC_AD_DATA_UPTIME_KEY = "BC_AD_DATA_UPTIME_KEY";
  public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
  public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
  public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";
  public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
  public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
  public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
  public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
  public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
  public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
  /**
   * The value is BC_AD_DATA_TIMESTAMP_NAME_KEY rather than the constant's own name;
   * getStringFromLatestAdDataForKey looks up that literal value.
   */
  public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";
  public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
  public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
  public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
  public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
  public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
  public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
  public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
  public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";
  public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
  public static final String BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY = "BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY";
  public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
  public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
  public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
  public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
  public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
  public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
  public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
  public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";
  public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";
  public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
  public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
  /**
   * Type keys searched by getStringFromLatestValteNorAdDataForKey and its Integer twin, which
   * supply battery, firmware version, version, major, minor, loudness, target speed and ad type.
   */
  private static List<String> valtenorAdDataTypeKeys = Arrays.asList(new String[] { "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY", "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY", "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY" });
  /**
   * Type keys searched by the IBeacon lookup helpers.
   */
  private static List<String> ibeaconAdDataTypeKeys = Arrays.asList(new String[] { "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY", "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY" });
  /**
   * Type keys searched for the measured power at one meter, so that value can come from any of the
   * listed ad families.
   */
  private static List<String> allAdDataTypeKeys = Arrays.asList(new String[] { "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY", "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY", "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY", "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY", "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY" });
  
  public BCBeaconUpdates() {}
  
  /**
   * Every accessor below holds only its own field's lock, so reading two fields in a row is not
   * atomic as a pair.
   */
  public String getProximityUUIDString()
  {
    synchronized (mProximityUUIDStringLock)
    {
      return proximityUUID;
    }
  }
  
  public void setProximityUUIDString(String value)
  {
    synchronized (mProximityUUIDStringLock)
    {
      proximityUUID = value;
    }
  }
  
  /**
   * Upper-cases the stored UUID under the same lock, with Locale.US so the result does not depend
   * on the device locale; a null UUID stays null.
   */
  public void setProximityUUIDStringUpperCase()
  {
    synchronized (mProximityUUIDStringLock)
    {
      if (proximityUUID != null)
      {
        proximityUUID = proximityUUID.toUpperCase(Locale.US);
      }
    }
  }
  
  public Integer getMajor()
  {
    synchronized (mMajorLock)
    {
      return major;
    }
  }
  
  public void setMajor(Integer value)
  {
    synchronized (mMajorLock)
    {
      major = value;
    }
  }
  
  public Integer getMinor()
  {
    synchronized (mMinorLock)
    {
      return minor;
    }
  }
  
  public void setMinor(Integer value)
  {
    synchronized (mMinorLock)
    {
      minor = value;
    }
  }
  
  public BCBeaconLoudness getBeaconLoudness()
  {
    synchronized (mBeaconLoudnessLock)
    {
      return beaconLoudness;
    }
  }
  
  public void setBeaconLoudness(BCBeaconLoudness value)
  {
    synchronized (mBeaconLoudnessLock)
    {
      beaconLoudness = value;
    }
  }
  
  public BCTargetSpeed getTargetSpeed()
  {
    synchronized (mTargetSpeedLock)
    {
      return targetSpeed;
    }
  }
  
  public void setTargetSpeed(BCTargetSpeed value)
  {
    synchronized (mTargetSpeedLock)
    {
      targetSpeed = value;
    }
  }
  
  public String getModelNumber()
  {
    synchronized (mModelNumberLock)
    {
      return modelNumber;
    }
  }
  
  public void setModelNumber(String value)
  {
    synchronized (mModelNumberLock)
    {
      modelNumber = value;
    }
  }
  
  public String getLatestFirmwareVersion()
  {
    synchronized (mLatestFirmwareVersionLock)
    {
      return latestFirmwareVersion;
    }
  }
  
  public void setLatestFirmwareVersion(String value)
  {
    synchronized (mLatestFirmwareVersionLock)
    {
      latestFirmwareVersion = value;
    }
  }
  
  public String getFirmwareVersion()
  {
    synchronized (mFirmwareVersionLock)
    {
      return firmwareVersion;
    }
  }
  
  public void setFirmwareVersion(String value)
  {
    synchronized (mFirmwareVersionLock)
    {
      firmwareVersion = value;
    }
  }
  
  public String getVersion()
  {
    synchronized (mVersionLock)
    {
      return version;
    }
  }
  
  public void setVersion(String value)
  {
    synchronized (mVersionLock)
    {
      version = value;
    }
  }
  
  public String getPeripheralIdentifier()
  {
    synchronized (mPeripheralIdentifierLock)
    {
      return peripheralIdentifier;
    }
  }
  
  public void setPeripheralIdentifier(String value)
  {
    synchronized (mPeripheralIdentifierLock)
    {
      peripheralIdentifier = value;
    }
  }
  
  public BCBeacon.BCSyncStatus getSyncStatus()
  {
    synchronized (mSyncStatusLock)
    {
      return syncStatus;
    }
  }
  
  public void setSyncStatus(BCBeacon.BCSyncStatus value)
  {
    synchronized (mSyncStatusLock)
    {
      syncStatus = value;
    }
  }
  
  public boolean getUpgradableOTA()
  {
    synchronized (mUpgradableOTALock)
    {
      return upgradableOTA;
    }
  }
  
  public void setUpgradableOTA(boolean value)
  {
    synchronized (mUpgradableOTALock)
    {
      upgradableOTA = value;
    }
  }
  
  public Integer getPrivacyDuration()
  {
    synchronized (mPrivacyDurationLock)
    {
      return privacyDuration;
    }
  }
  
  public void setPrivacyDuration(Integer value)
  {
    synchronized (mPrivacyDurationLock)
    {
      privacyDuration = value;
    }
  }
  
  public Integer getLastKnownBatteryLevel()
  {
    synchronized (mLastKnownBatteryLevelLock)
    {
      return lastKnownBatteryLevel;
    }
  }
  
  public void setLastKnownBatteryLevel(Integer value)
  {
    synchronized (mLastKnownBatteryLevelLock)
    {
      lastKnownBatteryLevel = value;
    }
  }
  
  public Date getFirstDiscoveredAt()
  {
    synchronized (mFirstDiscoveredAtLock)
    {
      return firstDiscoveredAt;
    }
  }
  
  public void setFirstDiscoveredAt(Date value)
  {
    synchronized (mFirstDiscoveredAtLock)
    {
      firstDiscoveredAt = value;
    }
  }
  
  public Date getLastDiscoveredAt()
  {
    synchronized (mLastDiscoveredAtLock)
    {
      return lastDiscoveredAt;
    }
  }
  
  public void setLastDiscoveredAt(Date value)
  {
    synchronized (mLastDiscoveredAtLock)
    {
      lastDiscoveredAt = value;
    }
  }
  
  public Date getVerifiedAt()
  {
    synchronized (mVerifiedAtLock)
    {
      return verifiedAt;
    }
  }
  
  public void setVerifiedAt(Date value)
  {
    synchronized (mVerifiedAtLock)
    {
      verifiedAt = value;
    }
  }
  
  public Date getNeedsToRediscoverAt()
  {
    synchronized (mNeedsToRediscoverAtLock)
    {
      return needsToRediscoverAt;
    }
  }
  
  public void setNeedsToRediscoverAt(Date value)
  {
    synchronized (mNeedsToRediscoverAtLock)
    {
      needsToRediscoverAt = value;
    }
  }
  
  /**
   * Returns false while 6000 ms or less (by System.currentTimeMillis) have passed since
   * needsToRediscoverPeripheral stamped needsToRediscoverAt; after that it clears the stamp so
   * later calls skip the time check. Example: stamped at t, a call at t+5000 returns false, a call
   * at t+6500 returns true and sets the field to null. The check and the clear run under one lock.
   */
  public boolean canRediscover()
  {
    synchronized (mNeedsToRediscoverAtLock)
    {
      boolean result = true;
      if (needsToRediscoverAt != null) {
        if (System.currentTimeMillis() - needsToRediscoverAt.getTime() > 6000L) {
          needsToRediscoverAt = null;
        } else {
          result = false;
        }
      }
      return result;
    }
  }
  
  public BCBeacon.BCVerificationStatus getVerificationStatus()
  {
    synchronized (mVerificationStatusLock)
    {
      return verificationStatus;
    }
  }
  
  public void setVerificationStatus(BCBeacon.BCVerificationStatus value)
  {
    synchronized (mVerificationStatusLock)
    {
      verificationStatus = value;
    }
  }
  
  public String getPendingVersion()
  {
    synchronized (mPendingVersionLock)
    {
      return pendingVersion;
    }
  }
  
  public void setPendingVersion(String value)
  {
    synchronized (mPendingVersionLock)
    {
      pendingVersion = value;
    }
  }
  
  public Date getSequenceNumberChangedAt()
  {
    synchronized (mSequenceNumberChangedAtLock)
    {
      return sequenceNumberChangedAt;
    }
  }
  
  public void setSequenceNumberChangedAt(Date value)
  {
    synchronized (mSequenceNumberChangedAtLock)
    {
      sequenceNumberChangedAt = value;
    }
  }
  
  /**
   * Returns the live map, not a copy; the lock covers only reading the field, so iterating the
   * result happens outside mAdDataLock.
   */
  public Map<String, Map<String, String>> getAdData()
  {
    synchronized (mAdDataLock)
    {
      return mAdData;
    }
  }
  
  public List<Map<String, String>> getReassembledBlockData()
  {
    synchronized (mReassembledBlockDataLock)
    {
      return reassembledBlockData;
    }
  }
  
  public void setReassembledBlockData(List<Map<String, String>> value)
  {
    synchronized (mReassembledBlockDataLock)
    {
      reassembledBlockData = value;
    }
  }
  
  public Map<String, Object> getPartialBlockData()
  {
    synchronized (mPartialBlockDataLock)
    {
      return partialBlockData;
    }
  }
  
  public void setPartialBlockData(Map<String, Object> value)
  {
    synchronized (mPartialBlockDataLock)
    {
      partialBlockData = value;
    }
  }
  
  /**
   * A beacon counts as discovered once firstDiscoveredAt is set; needsToRediscoverPeripheral
   * resets it to null.
   */
  public boolean isDiscovered()
  {
    return getFirstDiscoveredAt() != null;
  }
  
  /**
   * Taken from whichever type in valtenorAdDataTypeKeys has the newest timestamp; null if that
   * entry lacks the field or it does not parse.
   */
  public Integer getBatteryLevelFromBCAdData()
  {
    return getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");
  }
  
  public Integer getMeasuredPowerAt1MeterFromAdData()
  {
    return getIntegerFromLatestAdDataForKey("BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", allAdDataTypeKeys);
  }
  
  public String getBluetoothAddressFromValteNorAdData()
  {
    return getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
  }
  
  public String getFirmwareVersionFromValteNorAdData()
  {
    return getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
  }
  
  /**
   * The ad must report firmware at or above 0.3.0, i.e. a non-negative compareVersions result;
   * with no firmware field in the newest ad the answer is false. Because of short-circuit
   * evaluation, the firmware check runs only when no version update is due.
   */
  public boolean shouldUpdate()
  {
    BCLog.Log.d("BCBeaconUpdates", "Beacon.shouldUpdate()??", new Object[0]);
    if (!isFirmwareVersionFromAdDataGreaterThanOrEqualVersion("0.3.0")) {
      return false;
    }
    return (shouldUpdateVersionCrowdSourced(false)) || (shouldUpgradeFirmware());
  }
  
  /**
   * Decides whether the stored settings version differs from what the beacon advertises.
   * Availability must be AVAILABLE, which needs discovery, SYNCED status and ad firmware at least
   * 0.0.2, and a pending version always means true. From firmware 0.2.0 on only the advertised
   * version is compared; older firmware is compared field by field unless crowdSourced is true.
   */
  public boolean shouldUpdateVersionCrowdSourced(boolean crowdSourced)
  {
    if (getVersionUpdateAvailabilityStatus() != BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
      return false;
    }
    if (getPendingVersion() != null) {
      return true;
    }
    if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion("0.2.0"))
    {
      String adVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_VERSION_KEY");
      try
      {
        // Compared as doubles, so "3" and "3.0" count as equal while "3" and "4" mean an update. A
        // null or non-numeric value on either side throws, is logged, and the method falls through
        // to false.
        if (Double.parseDouble(version) != Double.parseDouble(adVersion)) {
          return true;
        }
      }
      catch (Exception e)
      {
        BCLog.Log.d("BCBeaconUpdates", "shouldUpdateVersionCrowdSourced-fw020: %s", new Object[] { e });
      }
    }
    else if (!crowdSourced)
    {
      // Older firmware must be advertising BC_BEACON_AD_TYPE_IBEACON_2; any other ad type counts
      // as needing an update. shouldUpdate never reaches this branch, since it already requires
      // 0.3.0.
      if (getAdDataTypeFromValteNorAdData() != BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
        return true;
      }
      // Major, minor and UUID are compared only from firmware 0.1.1 on, each only when both the
      // advertised and stored values exist; UUIDs compare without regard to case.
      if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion("0.1.1"))
      {
        Integer adMajor = getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_MAJOR_KEY");
        if ((adMajor != null) && (getMajor() != null) && 
          (!getMajor().equals(adMajor))) {
          return true;
        }
        Integer adMinor = getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_MINOR_KEY");
        if ((adMinor != null) && (getMinor() != null) && 
          (!getMinor().equals(adMinor))) {
          return true;
        }
        String adProximityUuid = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        if ((adProximityUuid != null) && (getProximityUUIDString() != null) && 
          (!getProximityUUIDString().equalsIgnoreCase(adProximityUuid))) {
          return true;
        }
      }
      // Loudness and target speed are compared for all firmware below 0.2.0, as level and
      // milliseconds against the advertised integers.
      Integer adLoudnessLevel = getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY");
      if ((adLoudnessLevel != null) && (getBeaconLoudness() != null) && 
        (getBeaconLoudness().getLevel() != adLoudnessLevel.intValue())) {
        return true;
      }
      Integer adTargetSpeed = getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY");
      if ((adTargetSpeed != null) && (getTargetSpeed() != null) && 
        (getTargetSpeed().getMilliseconds() != adTargetSpeed.intValue())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * True when firmware-upgrade availability is AVAILABLE, a latest version is known and the newest
   * ad reports firmware, and then any of: the ad's firmware differs from the latest, ignoring case
   * (latest "0.6.2" against ad "0.6.0"); no stored firmware version and nothing pending; or a
   * stored firmware version unlike the latest and nothing pending. Blank ad firmware gives false.
   */
  private boolean shouldUpgradeFirmware()
  {
    boolean result = false;
    if ((mFirmwareUpgradeAvailabilityStatus == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) && (!TextUtils2.isBlank(getLatestFirmwareVersion())))
    {
      String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
      if (!TextUtils2.isBlank(adFirmwareVersion))
      {
        if (!getLatestFirmwareVersion().equalsIgnoreCase(adFirmwareVersion))
        {
          result = true;
        }
        else if ((TextUtils2.isBlank(getFirmwareVersion())) && (getPendingVersion() == null))
        {
          result = true;
        }
        else if ((!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion())) && (getPendingVersion() == null))
        {
          result = true;
        }
      }
    }
    return result;
  }
  
  /**
   * All four comparison helpers read firmware from the newest ad in valtenorAdDataTypeKeys and
   * return false when it is missing, so a helper and its opposite can both be false.
   */
  public boolean isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(String version)
  {
    String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
    if (adFirmwareVersion == null) {
      return false;
    }
    return TextUtils2.compareVersions(adFirmwareVersion, version) >= 0;
  }
  
  public boolean isFirmwareVersionFromAdDataGreaterThanVersion(String version)
  {
    String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
    if (adFirmwareVersion == null) {
      return false;
    }
    return TextUtils2.compareVersions(adFirmwareVersion, version) > 0;
  }
  
  public boolean isFirmwareVersionFromAdDataLessThanOrEqualVersion(String version)
  {
    String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
    if (adFirmwareVersion == null) {
      return false;
    }
    return TextUtils2.compareVersions(adFirmwareVersion, version) <= 0;
  }
  
  public boolean isFirmwareVersionFromAdDataLessThanVersion(String version)
  {
    String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
    if (adFirmwareVersion == null) {
      return false;
    }
    return TextUtils2.compareVersions(adFirmwareVersion, version) < 0;
  }
  
  /**
   * NOT_DETERMINED until the beacon is discovered and SYNCED; then AVAILABLE if the ad firmware is
   * at least 0.0.2, otherwise NOT_AVAILABLE, which includes an ad with no firmware field.
   */
  public BCAvailabilityStatus getVersionUpdateAvailabilityStatus()
  {
    if ((!isDiscovered()) || (getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED)) {
      return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
    }
    return isFirmwareVersionFromAdDataGreaterThanOrEqualVersion("0.0.2") ? BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE : BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
  }
  
  /**
   * Keeps the callback for reporting, then requests the cached OTA file for this model and latest
   * firmware through mOperationCallback. With an empty latest version, the error goes straight to
   * the callback and no request is made.
   */
  public void downloadOTAFile(Double progress, BCBeaconCallback callback)
  {
    mBeaconCallback = callback;
    if (progress != null) {
      progress = Double.valueOf(0.0D);
    }
    if (getLatestFirmwareVersion().length() > 0)
    {
      // Reads modelNumber and latestFirmwareVersion directly; for model BC010 and latest 0.6.2 the
      // path is beaconModels/BC010/firmware/0.6.2.
      String path = "beaconModels/" + modelNumber + "/firmware/" + latestFirmwareVersion;
      
      CacheObjectOperation cacheOperation = new CacheObjectOperation();
      cacheOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
      cacheOperation.setPath(path);
      cacheOperation.execute(mOperationCallback);
    }
    else
    {
      mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
    }
  }
  
  /**
   * Requests the OTA image for the given version, passing the beacon status as a query parameter;
   * a null status becomes an empty one. Nothing is sent unless myOpCallback is an
   * OperationCallback, and results come back only through it.
   */
  public void downloadOTAVersion(String version, String base64Status, Object myOpCallback)
  {
    String path = "";
    if (base64Status != null) {
      path = base64Status;
    }
    if ((myOpCallback instanceof OperationCallback))
    {
      // Uri.encode escapes characters such as '+', '/' and '=' that base64 text can contain, so
      // the query value arrives unchanged.
      path = String.format(Locale.US, "beacons/%s/firmware/%s/ota?status=%s", new Object[] { getBeaconID(), version, Uri.encode(path) });
      
      GetHexFirmwareRequestOperation hexOperation = new GetHexFirmwareRequestOperation();
      hexOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE);
      hexOperation.setPath(path);
      hexOperation.execute((OperationCallback)myOpCallback);
    }
  }
  
  /**
   * Like downloadOTAVersion but for the hex image, with caching enabled; here a null status is not
   * replaced before encoding.
   */
  public void downloadHEXVersion(String fwVersion, String base64Status, Object myOpCallback)
  {
    if ((myOpCallback instanceof OperationCallback))
    {
      String path = String.format(Locale.US, "beacons/%s/firmware/%s/hex?status=%s", new Object[] { getBeaconID(), fwVersion, Uri.encode(base64Status) });
      
      GetHexFirmwareRequestOperation hexOperation = new GetHexFirmwareRequestOperation();
      hexOperation.setUseCache(true);
      hexOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE);
      hexOperation.setPath(path);
      hexOperation.execute((OperationCallback)myOpCallback);
    }
  }
  
  /**
   * Sends firmware version and status as request parameters rather than in the path; any null
   * argument, or a callback of another type, makes the call do nothing.
   */
  public void downloadFutureSettings(String fwVersion, String statusBase64, Object myOpCallback)
  {
    if ((fwVersion != null) && (statusBase64 != null) && (myOpCallback != null)) {
      if ((myOpCallback instanceof OperationCallback))
      {
        String path = String.format(Locale.US, "beacons/%s/versions/latest/futuresettings", new Object[] { getBeaconID() });
        Map<String, String> map = new HashMap();
        map.put("firmwareVersion", fwVersion);
        map.put("status", statusBase64);
        
        CacheObjectOperation cacheOperation = new CacheObjectOperation();
        cacheOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS);
        cacheOperation.setParams(map);
        cacheOperation.setPath(path);
        cacheOperation.execute((OperationCallback)myOpCallback);
      }
    }
  }
  
  /**
   * Builds a BCError with code -1, the description as its message, and a one-entry map from the
   * fixed domain string to the description.
   */
  public BCError getErrorWithDescription(String description)
  {
    String domain = "com.valtenor.BCBeacon+Updates";
    int code = -1;
    Map<String, String> data = new HashMap();
    data.put(domain, description);
    return new BCError(code, description, data);
  }
  
  /**
   * Forgets the physical peripheral so the next sighting starts over: identity, discovery times
   * and all ad data are cleared, verification returns to NOT_VERIFIED, and the reset time is
   * stamped for canRediscover. Several fields are assigned directly instead of through their
   * setters, so those writes take no per-field lock.
   */
  public void needsToRediscoverPeripheral()
  {
    peripheralIdentifier = null;
    firstDiscoveredAt = null;
    lastDiscoveredAt = null;
    removeAllAdData();
    verifiedAt = null;
    verificationStatus = BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
    setNeedsToRediscoverAt(new Date());
    BCLog.Log.d("BCBeaconUpdates", "Beacon.needsToRediscoverPeripheral()!", new Object[0]);
  }
  
  /**
   * Empties each inner map before the outer one, so a map earlier returned by
   * getAdDataForAdDataTypeKey is emptied too and its holder sees no old fields.
   */
  public void removeAllAdData()
  {
    synchronized (mAdDataLock)
    {
      for (Map<String, String> adDatum : mAdData.values()) {
        adDatum.clear();
      }
      mAdData.clear();
    }
  }
  
  /**
   * Drops only the secure ad's sequence number; the next secure ad then has no previous number, so
   * updatedToAdData skips the step check once.
   */
  public void removeSequenceNumberFromAdData()
  {
    synchronized (mAdDataLock)
    {
      Map<String, String> adData = (Map)mAdData.get("BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY");
      if (adData != null) {
        adData.remove("BC_AD_DATA_SEQUENCE_NUMBER_KEY");
      }
    }
  }
  
  public void remoteAdDataForAdDataTypeKey(String key)
  {
    synchronized (mAdDataLock)
    {
      mAdData.remove(key);
    }
  }
  
  public Map<String, String> getAdDataForAdDataTypeKey(String adDataTypeKey)
  {
    synchronized (mAdDataLock)
    {
      return (Map)mAdData.get(adDataTypeKey);
    }
  }
  
  /**
   * Entry point for one decoded ad. Block-data ads go to reassembly first, outside mAdDataLock. A
   * copy of newData then replaces the stored entry, and updatedToAdData compares it with the
   * replaced entry, all under the lock so no other ad update interleaves.
   */
  public void setAdData(Map<String, String> newData, String adDataTypeKey)
  {
    if ("BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY".equals(adDataTypeKey)) {
      reassembleBlockDataWithAdData(newData);
    }
    synchronized (mAdDataLock)
    {
      Map<String, String> previousData = (Map)mAdData.get(adDataTypeKey);
      // Storing a copy keeps later changes by the caller to newData out of mAdData;
      // updatedToAdData still receives the caller's map.
      mAdData.put(adDataTypeKey, new HashMap(newData));
      updatedToAdData(newData, previousData, adDataTypeKey);
    }
  }
  
  /**
   * Collects one block of a multi-block payload. Blocks with a bad index or count are dropped, as
   * are blocks whose identifier equals the last completed reassembly. A block matching the pending
   * identifier and count is added; any other block discards the pending set and starts a new one.
   * Once count blocks are held, their payloads are joined in index order into a new
   * reassembledBlockData entry.
   */
  private void reassembleBlockDataWithAdData(Map<String, String> newData)
  {
    String blockIndex = (String)newData.get("BC_BLOCK_DATA_INDEX_KEY");
    String blockCount = (String)newData.get("BC_BLOCK_DATA_COUNT_KEY");
    String identifier = (String)newData.get("BC_BLOCK_DATA_IDENTIFIER_KEY");
    String type = (String)newData.get("BC_BLOCK_DATA_TYPE_KEY");
    String encoding = (String)newData.get("BC_BLOCK_DATA_ENCODING_KEY");
    int indexInt = parseBlockNumber(blockIndex);
    int countInt = parseBlockNumber(blockCount);
    // Index 0 and an index equal to count both pass, so a count of 3 completes once any three
    // distinct indexes from 0 to 3 arrive. Index "4" of count "3" is logged and ignored.
    if ((indexInt < 0) || (countInt < 0) || (indexInt > countInt))
    {
      BCLog.Log.d("BCBeaconUpdates", "ignoring block %s of %s for data id %s", new Object[] { blockIndex, blockCount, identifier });
      return;
    }
    Map<String, String> lastReassembledBlockData = null;
    if ((reassembledBlockData != null) && (reassembledBlockData.size() > 0)) {
      lastReassembledBlockData = (Map)reassembledBlockData.get(reassembledBlockData.size() - 1);
    }
    // Data with this identifier was already reassembled
    if (lastReassembledBlockData != null)
    {
      String lastIdentifier = (String)lastReassembledBlockData.get("BC_BLOCK_DATA_IDENTIFIER_KEY");
      if ((lastIdentifier != null) && (lastIdentifier.equals(identifier))) {
        return;
      }
    }
    BCLog.Log.d("BCBeaconUpdates", "%s of %s block(s) for data id %s", new Object[] { blockIndex, blockCount, identifier });
    if (partialBlockData == null)
    {
      setPartialBlockData(makePartialBlockDataWithAdData(newData));
    }
    else
    {
      String pendingBlockIdentifier = (String)partialBlockData.get("BC_BLOCK_DATA_IDENTIFIER_KEY");
      Object pendingBlockCount = partialBlockData.get("BC_BLOCK_DATA_COUNT_KEY");
      // Count is matched as a string, so "3" and "03" differ and start a new set. A repeated index
      // overwrites the earlier payload and does not add to the size.
      if ((pendingBlockIdentifier != null) && (pendingBlockIdentifier.equals(identifier)) && (blockCount.equals(pendingBlockCount)))
      {
        Map<String, String> pendingBlock = (Map)partialBlockData.get("BC_INDEXED_BLOCK_DATA_KEY");
        if (pendingBlock != null) {
          pendingBlock.put(blockIndex, newData.get("BC_BLOCK_DATA_KEY"));
        }
      }
      else
      {
        setPartialBlockData(makePartialBlockDataWithAdData(newData));
      }
    }
    // Read after the branch above so it sees whichever set was just created or extended.
    Map<String, String> indexedBlockData = (Map)partialBlockData.get("BC_INDEXED_BLOCK_DATA_KEY");
    if ((blockCount != null) && (indexedBlockData != null))
    {
      // Example: with count "3", blocks arriving as 2, 1, 3 are held in order 1, 2, 3 and joined
      // when the third arrives. Type and encoding come from this last block, not from the pending
      // record.
      if (indexedBlockData.size() >= countInt)
      {
        // Blocks are kept sorted by index, so concatenation restores the original data
        StringBuilder sequentialBlocks = new StringBuilder();
        for (String blockData : indexedBlockData.values()) {
          sequentialBlocks.append(blockData);
        }
        String sSequentialBlockData = sequentialBlocks.toString();
        BCLog.Log.d("BCBeaconUpdates", "block data: " + sSequentialBlockData + ", id: " + identifier, new Object[0]);
        
        Map<String, String> blockData = new HashMap();
        blockData.put("BC_BLOCK_DATA_KEY", sSequentialBlockData);
        blockData.put("BC_BLOCK_DATA_IDENTIFIER_KEY", identifier);
        blockData.put("BC_BLOCK_DATA_TYPE_KEY", type);
        blockData.put("BC_BLOCK_DATA_ENCODING_KEY", encoding);
        blockData.put("BC_BLOCK_DATA_REASSEMBLED_AT_KEY", String.valueOf(System.currentTimeMillis()));
        reassembledBlockData.add(blockData);
        // Clearing the pending set lets the next identifier start fresh, while the identifier now
        // last in reassembledBlockData causes late copies of the same payload to be ignored.
        partialBlockData = null;
      }
    }
  }
  
  /**
   * Returns -1 for null or non-numeric text, which the caller treats as invalid; the TreeMap
   * comparator uses it too.
   */
  private static int parseBlockNumber(String value)
  {
    if (value == null) {
      return -1;
    }
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
  
  private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> newData)
  {
    Map<String, Object> pendingData = new HashMap();
    pendingData.put("BC_BLOCK_DATA_IDENTIFIER_KEY", newData.get("BC_BLOCK_DATA_IDENTIFIER_KEY"));
    pendingData.put("BC_BLOCK_DATA_TYPE_KEY", newData.get("BC_BLOCK_DATA_TYPE_KEY"));
    pendingData.put("BC_BLOCK_DATA_ENCODING_KEY", newData.get("BC_BLOCK_DATA_ENCODING_KEY"));
    pendingData.put("BC_BLOCK_DATA_COUNT_KEY", newData.get("BC_BLOCK_DATA_COUNT_KEY"));
    
    // Orders index keys numerically, so "10" sorts after "2". TreeMap treats keys that compare
    // equal as one key, so "01" and "1" share a slot.
    Map<String, String> indexedBlockData = new TreeMap(new Comparator<String>()
    {
      public int compare(String a, String b)
      {
        return Integer.valueOf(parseBlockNumber(a)).compareTo(Integer.valueOf(parseBlockNumber(b)));
      }
    });
    indexedBlockData.put(newData.get("BC_BLOCK_DATA_INDEX_KEY"), newData.get("BC_BLOCK_DATA_KEY"));
    pendingData.put("BC_INDEXED_BLOCK_DATA_KEY", indexedBlockData);
    return pendingData;
  }
  
  /**
   * Filters a snapshot copy of reassembledBlockData, keeping arrival order, so entries added
   * meanwhile do not disturb the loop. A non-numeric type string throws NumberFormatException out
   * of the method.
   */
  public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType dataType)
  {
    List<Map<String, String>> arrayBlocksByDataType = new ArrayList();
    List<Map<String, String>> copyOfIndexed = new ArrayList(reassembledBlockData);
    for (Map<String, String> d : copyOfIndexed)
    {
      String sBlockDataType = (String)d.get("BC_BLOCK_DATA_TYPE_KEY");
      if ((sBlockDataType != null) && (Integer.parseInt(sBlockDataType) == dataType.getValue())) {
        arrayBlocksByDataType.add(d);
      }
    }
    return arrayBlocksByDataType;
  }
  
  /**
   * Scans the snapshot from the end and returns the newest entry of the given type, or null when
   * none matches.
   */
  public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType dataType)
  {
    List<Map<String, String>> copyOfIndexed = new ArrayList(reassembledBlockData);
    
    Map<String, String> lastBlock;
    for (int i = copyOfIndexed.size() - 1; i >= 0; i--)
    {
      lastBlock = (Map)copyOfIndexed.get(i);
      
      String sBlockDataType = (String)lastBlock.get("BC_BLOCK_DATA_TYPE_KEY");
      if ((sBlockDataType != null) && (Integer.parseInt(sBlockDataType) == dataType.getValue())) {
        return lastBlock;
      }
    }
    lastBlock = null;
    
    return lastBlock;
  }
  
  /**
   * Copies each type's map into mAdData, replacing entries with the same key and leaving the rest;
   * unlike setAdData it runs no block reassembly and no verification.
   */
  public void copyAdData(Map<String, Map<String, String>> completedData)
  {
    synchronized (mAdDataLock)
    {
      for (Map.Entry<String, Map<String, String>> mapsForKey : completedData.entrySet())
      {
        Map<String, String> valueSet = new HashMap((Map)mapsForKey.getValue());
        mAdData.put(mapsForKey.getKey(), valueSet);
      }
    }
  }
  
  /**
   * Chooses the ad types that updatedToAdData checks: the ibeacon, secure and sphynx type keys,
   * ignoring case. The newborn type is not included here though it is in valtenorAdDataTypeKeys,
   * and the sphynx type is not in that list.
   */
  public boolean isValteNorAdDataTypeKey(String adDataTypeKey)
  {
    return ("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY".equalsIgnoreCase(adDataTypeKey)) || ("BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY".equalsIgnoreCase(adDataTypeKey)) || ("BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY".equalsIgnoreCase(adDataTypeKey));
  }
  
  /**
   * Updates verification from a new ad of a checked type. Once the status is
   * BC_VERIFICATION_STATUS_DETECTED_ATTACK it stays so until reset elsewhere, as
   * needsToRediscoverPeripheral does. A null newData clears the sequence time. Codes for iBeacon
   * 2, 3 and 4 verify an unverified beacon; Secure 1 and 2 ads must carry a sequence number, the
   * first one verifies, and later ones are checked against the previous ad's number.
   */
  public void updatedToAdData(Map<String, String> newData, Map<String, String> oldData, String adDataTypeKey)
  {
    if (isValteNorAdDataTypeKey(adDataTypeKey))
    {
      Integer previousSequenceNumber = null;
      // The previous number comes from the entry just replaced; an unparseable one is logged and
      // left null, which skips the step check.
      if ((oldData != null) && (oldData.get("BC_AD_DATA_SEQUENCE_NUMBER_KEY") != null)) {
        try
        {
          previousSequenceNumber = Integer.valueOf(Integer.parseInt((String)oldData.get("BC_AD_DATA_SEQUENCE_NUMBER_KEY")));
        }
        catch (NumberFormatException e1)
        {
          BCLog.Log.d("BCBeaconUpdates", "position 3:%s", new Object[] { e1.toString() });
        }
      }
      if (getVerificationStatus() == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {
        return;
      }
      if (newData == null)
      {
        setSequenceNumberChangedAt(null);
      }
      else
      {
        String sAdDataType = (String)newData.get("BC_VALTENOR_AD_DATA_TYPE_KEY");
        // A checked type must carry its type code; without one the beacon is flagged and
        // verifiedAt cleared.
        if (sAdDataType == null)
        {
          setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
          setVerifiedAt(null);
          return;
        }
        Integer adDataType = null;
        try
        {
          adDataType = Integer.valueOf(Integer.parseInt(sAdDataType));
        }
        catch (NumberFormatException e)
        {
          BCLog.Log.d("BCBeaconUpdates", "position 4:%s", new Object[] { e.toString() });
        }
        BCBeaconAdType adType = AdTypeResolver.adTypeFromCode(adDataType.intValue());
        // These ad types only promote NOT_VERIFIED; they never change any other status.
        if ((adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) || (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3) || (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4))
        {
          if (getVerificationStatus() == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED)
          {
            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD);
            setVerifiedAt(new Date());
          }
        }
        else if ((adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1) || (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2))
        {
          String sSequenceNumber = (String)newData.get("BC_AD_DATA_SEQUENCE_NUMBER_KEY");
          if (sSequenceNumber == null)
          {
            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
            setVerifiedAt(null);
            return;
          }
          // The number must be an integer string; unlike the previous number, a parse failure here
          // is not caught.
          Integer currentSequenceNumber = Integer.valueOf(Integer.parseInt(sSequenceNumber));
          // Seeds the change time on the first secure ad so the unchanged-number timer has a
          // start.
          if (getSequenceNumberChangedAt() == null) {
            setSequenceNumberChangedAt(new Date());
          }
          // The first secure ad verifies without a step check; steps are checked only once the
          // beacon has another status, including one set by an iBeacon-type ad.
          if (getVerificationStatus() == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED)
          {
            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD);
            setVerifiedAt(new Date());
          }
          else if (previousSequenceNumber != null)
          {
            // The sequence number must keep changing, but only by a small step (it wraps at 32767)
            if (currentSequenceNumber.intValue() == previousSequenceNumber.intValue())
            {
              // Same number: flagged only after more than 305000 ms since sequenceNumberChangedAt;
              // the change time is not moved here.
              long d = System.currentTimeMillis() - getSequenceNumberChangedAt().getTime();
              if (d > 305000L)
              {
                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
              }
            }
            else if (currentSequenceNumber.intValue() > previousSequenceNumber.intValue())
            {
              setSequenceNumberChangedAt(new Date());
              // Forward step as a fraction of 32767. Example: 100 to 160 gives 60/32767 ≈ 0.00183,
              // accepted; 100 to 170 gives 70/32767 ≈ 0.00214, flagged.
              float d = (currentSequenceNumber.intValue() - previousSequenceNumber.intValue()) / 32767.0F;
              if (d > 0.002F)
              {
                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
              }
            }
            else
            {
              setSequenceNumberChangedAt(new Date());
              // A lower number is read as a wrap. Example: 32760 to 10 gives 1 − 32750/32767 ≈
              // 0.00052, accepted; 500 to 400 gives 1 − 100/32767 ≈ 0.997, flagged, so any real
              // backward step fails.
              float d = 1.0F - (previousSequenceNumber.intValue() - currentSequenceNumber.intValue()) / 32767.0F;
              if (d > 0.002F)
              {
                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * These frame and type checks only test whether mAdData has an entry for the key, however old it
   * is.
   */
  public boolean hasDiscoveredEddystoneURLFrame()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY") != null;
  }
  
  public boolean hasDiscoveredEddystoneUIDFrame()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY") != null;
  }
  
  public boolean hasDiscoveredEddystoneTelemetryFrame()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY") != null;
  }
  
  public boolean isIBeacon()
  {
    return (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_APPLE_IBEACON_KEY") != null) || (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY") != null);
  }
  
  public boolean isAppleIBeacon()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_APPLE_IBEACON_KEY") != null;
  }
  
  public boolean isSecure()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY") != null;
  }
  
  public boolean isNewBorn()
  {
    return getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY") != null;
  }
  
  /**
   * UID or URL frames count; a telemetry frame alone does not.
   */
  public boolean isEddystone()
  {
    return (hasDiscoveredEddystoneUIDFrame()) || (hasDiscoveredEddystoneURLFrame());
  }
  
  public boolean isEddystoneUID()
  {
    return hasDiscoveredEddystoneUIDFrame();
  }
  
  public boolean isEddystoneURL()
  {
    return hasDiscoveredEddystoneURLFrame();
  }
  
  /**
   * True when any of the five vendor type keys, including sphynx, block data and newborn, has an
   * entry.
   */
  public boolean isValteNor()
  {
    return (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY") != null) || (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY") != null) || (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY") != null) || (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY") != null) || (getAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY") != null);
  }
  
  /**
   * Looks up the key with its get prefix, matching the value of BC_AD_DATA_LOCAL_NAME_KEY.
   */
  public String getLocalName()
  {
    return getStringFromLatestValteNorAdDataForKey("getBC_AD_DATA_LOCAL_NAME_KEY");
  }
  
  /**
   * Returns the field from the newest of the given ad types. Each present entry's timestamp string
   * is parsed as a long; a missing or non-numeric timestamp makes that entry skipped with an error
   * log. Ties keep the earlier type in the list, since only a strictly larger timestamp replaces
   * the candidate. Example: a secure entry at 1000 and an iBeacon entry at 2000 give the iBeacon
   * entry's value, or null if it lacks the key, even when the secure entry has it.
   */
  public String getStringFromLatestAdDataForKey(String key, List<String> adDataTypeKeys)
  {
    synchronized (mAdDataLock)
    {
      Map<String, String> candidateAdData = null;
      long candidateTimestamp = Long.MIN_VALUE;
      for (String adDataTypeKey : adDataTypeKeys)
      {
        // Re-enters mAdDataLock through the getter; Java monitors are reentrant, so this does not
        // block.
        Map<String, String> adData = getAdDataForAdDataTypeKey(adDataTypeKey);
        if (adData != null)
        {
          String sTimestamp = (String)adData.get("BC_AD_DATA_TIMESTAMP_NAME_KEY");
          try
          {
            long timestamp = Long.valueOf(sTimestamp).longValue();
            if ((candidateAdData == null) || (timestamp > candidateTimestamp))
            {
              candidateAdData = adData;
              candidateTimestamp = timestamp;
            }
          }
          catch (NumberFormatException e)
          {
            BCLog.Log.e("BCBeaconUpdates", "timestamp is not a long value.", new Object[0]);
          }
        }
      }
      return candidateAdData != null ? (String)candidateAdData.get(key) : null;
    }
  }
  
  /**
   * Integer.parseInt throws NumberFormatException for null as well as bad text, so a missing field
   * also yields null, logged as an error.
   */
  public Integer getIntegerFromLatestAdDataForKey(String key, List<String> adDataTypeKeys)
  {
    Integer i = null;
    try
    {
      i = Integer.valueOf(Integer.parseInt(getStringFromLatestAdDataForKey(key, adDataTypeKeys)));
    }
    catch (NumberFormatException e)
    {
      BCLog.Log.e("BCBeaconUpdates", "position 1: %s", new Object[] { e });
    }
    return i;
  }
  
  public String getStringFromLatestValteNorAdDataForKey(String key)
  {
    return getStringFromLatestAdDataForKey(key, valtenorAdDataTypeKeys);
  }
  
  /**
   * Same null-on-missing-or-bad rule, over valtenorAdDataTypeKeys.
   */
  public Integer getIntegerFromLatestValteNorAdDataForKey(String key)
  {
    Integer i = null;
    try
    {
      i = Integer.valueOf(Integer.parseInt(getStringFromLatestValteNorAdDataForKey(key)));
    }
    catch (NumberFormatException e)
    {
      BCLog.Log.e("BCBeaconUpdates", "position 5: %s", new Object[] { e });
    }
    return i;
  }
  
  public String getStringFromLatestIBeaconAdDataForKey(String key)
  {
    return getStringFromLatestAdDataForKey(key, ibeaconAdDataTypeKeys);
  }
  
  /**
   * Same null-on-missing-or-bad rule, over ibeaconAdDataTypeKeys.
   */
  public Integer getIntegerFromLatestIBeaconAdDataForKey(String key)
  {
    Integer i = null;
    try
    {
      i = Integer.valueOf(Integer.parseInt(getStringFromLatestIBeaconAdDataForKey(key)));
    }
    catch (NumberFormatException e)
    {
      BCLog.Log.e("BCBeaconUpdates", "position 2: %s", new Object[] { e });
    }
    return i;
  }
  
  /**
   * Returns BC_BEACON_AD_TYPE_UNKNOWN when the newest ad lacks a numeric type code; otherwise maps
   * the code through AdTypeResolver.
   */
  public BCBeaconAdType getAdDataTypeFromValteNorAdData()
  {
    Integer adDataType = getIntegerFromLatestValteNorAdDataForKey("BC_VALTENOR_AD_DATA_TYPE_KEY");
    return adDataType != null ? AdTypeResolver.adTypeFromCode(adDataType.intValue()) : BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
  }
  
  /**
   * Three-state result of the availability checks; getVersionUpdateAvailabilityStatus returns
   * NOT_DETERMINED before discovery and sync.
   */
  public static enum BCAvailabilityStatus
  {
    BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),  BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),  BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);
    
    private String mDisplayName;
    private int mValue;
    
    private BCAvailabilityStatus(String displayName, int value)
    {
      mDisplayName = displayName;
      mValue = value;
    }
    
    public String getDisplayName()
    {
      return mDisplayName;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
  
  /**
   * Declaration order differs from the codes (SECURE_1 is 4, IBEACON_4 is 5), so map codes with
   * getValue, never with ordinal.
   */
  public static enum BCBeaconAdType
  {
    BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),  BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),  BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),  BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),  BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),  BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),  BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),  BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),  BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),  BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);
    
    private String mDisplayName;
    private int mValue;
    
    private BCBeaconAdType(String displayName, int value)
    {
      mDisplayName = displayName;
      mValue = value;
    }
    
    public String getDisplayName()
    {
      return mDisplayName;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
  
  public static enum BCBeaconEndpoint
  {
    BC_BEACON_ENDPOINT_USB_HOST(0);
    
    private int mValue;
    
    private BCBeaconEndpoint(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
  
  /**
   * Carries no numeric value, so any stored form must rely on name or ordinal, and reordering the
   * constants changes the ordinals.
   */
  public static enum BCBeaconIdentifierType
  {
    UNKNONW,  SERIAL_NUMBER,  BLUETOOTH_ADDRESS,  BEACON_ID,  IBEACON_KEY,  EDDYSTONE_UID;
    
    private BCBeaconIdentifierType() {}
  }
  
  /**
   * Security types with byte codes 0 to 4 and display names.
   */
  public static enum BCBeaconSecurityType
  {
    NONE("BCBeaconSecurityTypeNone", (byte)0),  TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte)1),  PASSCODE("BCBeaconSecurityTypePasscode", (byte)2),  TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte)3),  LEGACY("BCBeaconSecurityTypeLegacy", (byte)4);
    
    private String mDisplayName;
    private byte mValue;
    
    private BCBeaconSecurityType(String displayName, byte value)
    {
      mDisplayName = displayName;
      mValue = value;
    }
    
    public String getDisplayName()
    {
      return mDisplayName;
    }
    
    public byte getValue()
    {
      return mValue;
    }
  }
  
  /**
   * The reassembly stores the encoding as a string and does not interpret it in this class.
   */
  public static enum BCBlockDataEncoding
  {
    BC_BLOCK_DATA_ENCODING_NONE(0),  BC_BLOCK_DATA_ENCODING_UTF8(1),  BC_BLOCK_DATA_ENCODING_JSON(2);
    
    private int mValue;
    
    private BCBlockDataEncoding(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
  
  /**
   * Codes matched against the parsed BC_BLOCK_DATA_TYPE_KEY string by the reassembled-data
   * filters: custom is 0 and temperature 15.
   */
  public static enum BCBlockDataType
  {
    BC_BLOCK_DATA_TYPE_CUSTOM(0),  BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);
    
    private int mValue;
    
    private BCBlockDataType(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
  
  /**
   * Each value is a distinct power of two from 1 to 1048576, so flags can be OR-ed into one int
   * and tested with a bitwise AND; for example 2 | 4 = 6 holds SECURE_MODE and IBEACON_MODE.
   */
  public static enum BCFeatureFlags
  {
    TRIPLE_KEY(1),  SECURE_MODE(2),  IBEACON_MODE(4),  IBEACON_PLUS_SECURE_MODE(8),  UID_MODE(16),  URL_MODE(32),  NEWBORN_MODE(64),  TARGET_SPEED_CHANGEABLE(128),  SETTINGS_UPDATE_BLE_FUTURE(256),  STATUS_SUPPORTED(512),  SETTINGS_UPDATE_BLE_LEGACY(1024),  SETTINGS_UPDATE_BLE_UNENCRYPTED(2048),  SETTINGS_UPDATE_BLE_AES128CMAC(4096),  FIRMWARE_UPDATE_BLE_LEGACY(8192),  FIRMWARE_UPDATE_BLE_UNENCRYPTED(16384),  FIRMWARE_UPDATE_BLE_AES128CMAC(32768),  BLE_REQUEST_SUPPORTED(65536),  IBEACON_PLUS_UID_MODE(131072),  TEMP(262144),  LOCAL_NAME_CHANGABLE(524288),  AD_SCHEMA(1048576);
    
    private int mValue;
    
    private BCFeatureFlags(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
  }
}
