/*
 * Static helpers for beacon handling that use no Android APIs. rssiToDistance turns a signal
 * reading into an estimated distance, and proximityForDistance buckets that distance into a
 * proximity. formatBeaconKey builds colon-joined beacon keys. Two shared matcher instances test a
 * beacon against a region, one by iBeacon identifiers and one by Eddystone namespace.
 * adTypeFromCode maps numeric codes to advertisement types, and no state is kept apart from the
 * two matcher fields.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCBeaconUpdates.BCBeaconAdType;

/**
 * This class does not use Android related API
 */
class AdTypeResolver
{

  /**
   * Strategy for testing whether a beacon belongs to a region; ibeaconMatcher and eddystoneMatcher
   * are the two implementations below.
   */
  interface IBeaconMatcher
  {
    boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
  }

  public static double rssiToDistance(int rssi, int measuredPower)
  {
    // Log-distance model with exponent 2: 10^((rssi - measuredPower) / -20). For rssi -69 and
    // measuredPower -59 the exponent is 0.5, giving about 3.16, and equal values give 1.0.
    return Math.pow(10f, ((float) rssi - (float) measuredPower) / (-10f * 2f));
  }


  /**
   * Zero or negative distances, and a distance of exactly 3, match no range and fall through to
   * unknown.
   */
  public static BCProximity proximityForDistance(double distance)
  {
    if (distance > 0d && distance < 0.5d)
    {
      return BCProximity.BC_PROXIMITY_IMMEDIATE;
    }
    else if (distance >= 0.5d && distance < 3d)
    {
      return BCProximity.BC_PROXIMITY_NEAR;
    }
    else if (distance > 3d)
    {
      return BCProximity.BC_PROXIMITY_FAR;
    }
    else
    {
      return BCProximity.BC_PROXIMITY_UNKNOWN;
    }
  }

  // beacon key in the form uuid:major:minor
  public static String formatBeaconKey(String proximityUUID, Integer major, Integer minor)
  {
    // there could be a uuid without major and minor
    if (!TextUtils2.isBlank(proximityUUID))
    {
      // A major without a minor gives uuid:major; a minor without a major is dropped and only the
      // UUID is returned.
      if (major != null && minor != null)
      {
        return proximityUUID + ":" + major + ":" + minor;
      }
      else if (major != null)
      {
        return proximityUUID + ":" + major;
      }
      else
      {
        // UUID only identifier
        return "" + proximityUUID;
      }
    }
    else
    {
      // A blank UUID gives null rather than a key.
      return null;
    }
  }

  public static IBeaconMatcher ibeaconMatcher = new IBeaconMatcher()
  {
    @Override
    public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region)
    {
      // matchesRegion reads region and beacon fields without null checks, so both arguments must
      // be non-null here.
      return matchesRegion(beacon, region);
    }
  };

  public static IBeaconMatcher eddystoneMatcher = new IBeaconMatcher()
  {
    @Override
    public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region)
    {
      // A region with a blank namespace never matches, and namespaces compare case-insensitively.
      return region != null &&
          beacon != null &&
          beacon.getEddystone() != null &&
          !TextUtils2.isBlank(region.getNamespaceID()) &&
          beacon.getEddystone().getNamespaceID() != null &&
          beacon.getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID());
    }
  };

  /**
   * Each region identifier that is blank or null acts as a wildcard, while one that is set must
   * equal the beacon's, with UUIDs compared case-insensitively. A region holding only a UUID
   * therefore matches every major and minor under it.
   */
  private static boolean matchesRegion(BCBeacon beaconInternal, BCBeaconRegion matchedRegion)
  {
    //  use the 'primary' identifer to determine if the beacon matches this region
    return  (TextUtils2.isBlank(matchedRegion.getProximityUUIDString()) ||
             (!TextUtils2.isBlank(beaconInternal.getProximityUUIDString()) &&
              beaconInternal.getProximityUUIDString().equalsIgnoreCase(matchedRegion.getProximityUUIDString())))
        && (matchedRegion.getMajor() == null ||
            (beaconInternal.getMajor() != null &&
             beaconInternal.getMajor().equals(matchedRegion.getMajor())))
        && (matchedRegion.getMinor() == null ||
            (beaconInternal.getMinor() != null &&
             beaconInternal.getMinor().equals(matchedRegion.getMinor())));
  }

  /**
   * Codes 0 to 9 map to fixed types; any other code, including negatives, returns unknown.
   */
  public static BCBeaconAdType adTypeFromCode(int code)
  {
    BCBeaconAdType adType = BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    if (code == 0)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    }
    else if (code == 1)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
    }
    else if (code == 2)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
    }
    else if (code == 3)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
    }
    else if (code == 4)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
    }
    else if (code == 5)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
    }
    else if (code == 6)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
    }
    else if (code == 7)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
    }
    else if (code == 8)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
    }
    else if (code == 9)
    {
      adType = BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS;
    }
    return adType;
  }
}
