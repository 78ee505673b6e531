/*
 * Stores and reads two cached values in the app's default SharedPreferences: a next-attempt time
 * kept as epoch milliseconds, and a map of BCBeaconRegion objects kept as one JSON array string. A
 * single instance is shared through a holder class, and each public method takes the Context that
 * locates the preferences. A null context makes loads return their empty result (null or an empty
 * map) and makes stores and clears do nothing. Writes use commit(), so each store or clear
 * finishes writing before it returns. The region map is saved as its values only and rebuilt on
 * load by keying each region on getIdentifier().
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  Manager for accessing the shared preference storage of a cached value
 */
public class BCSharedPreferencesManager {

    /**
     * Used only to tag the log line when the region list cannot be turned into a JSONArray.
     */
    private static final String TAG = BCSharedPreferencesManager.class.getSimpleName();
    /**
     * These key strings are what is on disk, so changing either one means values written earlier
     * are no longer found.
     */
    private static final String BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT = "BC_PREF_REGION_CACHE_NEXT_ATTEMP_AT";
    private static final String BC_PREF_BEACON_REGION_FOR_IDENTIFIER = "BC_PREF_BEACON_REGION_FOR_IDENTIFIER";

    /**
     * The JVM initializes this holder only on the first getInstance() call, and class
     * initialization runs once across threads, so there is exactly one instance without any
     * explicit locking.
     */
    private static class InstanceHolder {
        static final BCSharedPreferencesManager instance = new BCSharedPreferencesManager();
    }

    /**
     * Get singleton instance of this class
     *
     * @return singleton instance of this class
     */
    public static BCSharedPreferencesManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Return decoded beacon region cache next attempt from defaults
     *
     * @return cached BCBeaconRegion cache next attempt at. Or null.
     */
    public Date loadBeaconRegionCacheNextAttemptAt(Context context) {

        Date beaconRegionCacheNextAttemptAt = null;
        if (context != null ) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if ( sharedPrefs.contains(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT) ) {
                // A stored value of 0 is what storeBeaconRegionCacheNextAttemptAt writes for a
                // null date, so 0 and negative values come back as null; for example, after
                // storing null the next load returns null rather than the 1970 epoch.
                long storedBeaconRegionCacheNextAttemptAt = sharedPrefs.getLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT,0);
                if ( storedBeaconRegionCacheNextAttemptAt > 0 ) {
                    beaconRegionCacheNextAttemptAt = new Date(storedBeaconRegionCacheNextAttemptAt);
                }
            }
        }
        return beaconRegionCacheNextAttemptAt;
    }

    /**
     * Return decoded beacon region cache for region identifier from defaults
     *
     * @return Dictionary of cached BCBeaconRegions by region identifier. Or empty Dictionary
     */
    public Map<String, BCBeaconRegion> loadBeaconRegionForRegionIdentifier(Context context) {
        Map<String, BCBeaconRegion> beaconRegionForRegionIdentifier = new HashMap<String, BCBeaconRegion>();
        if (context != null ) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPrefs.contains(BC_PREF_BEACON_REGION_FOR_IDENTIFIER) ) {
                // A key holding an empty string gives the same empty map as a missing key.
                String beaconRegionsJSON = sharedPrefs.getString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER,"");
                if ( !beaconRegionsJSON.isEmpty() ) {
                    // The stored text is parsed as an array of regions, matching the value-only
                    // list that storeBeaconRegionForRegionIdentifier writes.
                    List<BCBeaconRegion> beaconRegions = Arrays.asList(GsonProvider.getGson().fromJson(beaconRegionsJSON, BCBeaconRegion[].class));

                    for (BCBeaconRegion beaconRegion : beaconRegions) {
                        // Keys come from each region's own identifier, not from the keys of the
                        // map that was stored; if two regions share an identifier, the later one
                        // in the array replaces the earlier one.
                        beaconRegionForRegionIdentifier.put(beaconRegion.getIdentifier(), beaconRegion);
                    }
                }
            }
        }
        return beaconRegionForRegionIdentifier;
    }

    /**
     * Store beacon region cache next attempt from defaults
     *
     * @param beaconRegionCacheNextAttemptAt BCBeaconRegionCacheNextAttemptAt to be stored in defaults. Or null.
     */
    public void storeBeaconRegionCacheNextAttemptAt(Context context, Date beaconRegionCacheNextAttemptAt) {
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A null date is written as 0 instead of removing the key, and
            // loadBeaconRegionCacheNextAttemptAt maps 0 back to null; the boolean that commit()
            // returns is ignored.
            sharedPrefs.edit().putLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT,
                    beaconRegionCacheNextAttemptAt == null ? 0 : beaconRegionCacheNextAttemptAt.getTime()).commit();
        }
    }

    /**
     * Store beacon region cache for region identifier keys from defaults
     *
     * @param beaconRegionForRegionIdentifier BCBeaconRegions to be stored in defaults.
     */
    public void storeBeaconRegionForRegionIdentifier(Context context, Map<String, BCBeaconRegion> beaconRegionForRegionIdentifier) {
        if (context != null) {
            try {
                // Only the map's values are serialized, so map keys that differ from the regions'
                // identifiers are lost on reload; parsing into a JSONArray checks that the Gson
                // output is an array, and on JSONException the error is logged and nothing is
                // written.
                JSONArray beaconRegionJsonArray = new JSONArray(GsonProvider.getGson().toJson(new ArrayList<BCBeaconRegion>(beaconRegionForRegionIdentifier.values()), List.class));
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPrefs.edit().putString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER,
                        beaconRegionJsonArray.toString()).commit();
            } catch (JSONException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * After removal, loadBeaconRegionCacheNextAttemptAt returns null because contains() fails.
     */
    public void clearBeaconRegionCacheNextAttemptAt(Context context) {
        if ( context != null ) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPrefs.edit().remove(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT).commit();
        }
    }

    /**
     * After removal, loadBeaconRegionForRegionIdentifier returns an empty map.
     */
    public void clearBeaconRegionForRegionIdentifier(Context context) {
        if ( context != null ) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPrefs.edit().remove(BC_PREF_BEACON_REGION_FOR_IDENTIFIER).commit();
        }
    }
}
