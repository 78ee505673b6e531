/*
 * Keeps the app's beacon regions in memory, keyed by identifier, and stores them in shared
 * preferences together with the time the next server fetch is allowed. When the service starts,
 * register's callback reloads that stored state, sets the next fetch time, or seeds a built-in
 * reserved region, and then calls refreshRegions. refreshRegions fetches only when shouldRefresh
 * allows it. It pushes the next attempt five minutes ahead before asking location history to fetch
 * regions, and handleResponse later takes the result: it caches valid regions, drops API-managed
 * regions that are no longer listed, and moves the next attempt a day ahead. The next-attempt time
 * is guarded by a lock, and the region map is a ConcurrentHashMap.
 */
package com.valtenor.sdk;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to handle all the BeaconRegion related stuff
 */
class BCBeaconRegionManager {

    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }

    /**
     * Guards nextAttemptAt only; cachedRegions relies on its concurrent map instead.
     */
    private final Object lock = new Object();
    /**
     * The earliest time shouldRefresh will allow a fetch; null means no wait.
     */
    private Date nextAttemptAt;

    private Date getNextAttemptAt() {
        synchronized(lock) {
            return nextAttemptAt;
        }
    }

    private void setNextAttemptAt(Date next) {
        synchronized(lock) {
            nextAttemptAt = next;
        }
    }

    /**
     * Told of cache changes through onScanStart; it is set with setListener.
     */
    private BeaconCallbacks listener;
    /**
     * Keyed by region identifier, so caching a region with an identifier already present replaces
     * the old entry.
     */
    private Map<String, BCBeaconRegion> cachedRegions = new ConcurrentHashMap<String, BCBeaconRegion>();
    private BCSharedPreferencesManager preferences = ServiceLocator.getInstance()
                                                                   .getSharedPreferencesManager();

    public BCBeaconRegionManager() {
    }

    /**
     * Of the service callbacks, only onDidStartService acts; the others are empty.
     */
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String arg0, long arg1) {
        }

        @Override
        public void onScanStop(String arg0, long arg1) {
        }

        @Override
        public void onScanResult(String arg0) {
        }

        // Restores the stored schedule and regions, chooses the next attempt time or seeds the
        // reserved region, then asks for a refresh.
        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCBeaconRegionManager", "onDidStartService");
            Date nextAttemptAtDate;
            Map<String, BCBeaconRegion> regionsMap;
            // With no service context, nothing is loaded and the regions already in memory are
            // used as they are.
            if(ValteNorSDKService.getServiceContext() != null) {

                nextAttemptAtDate = preferences.loadBeaconRegionCacheNextAttemptAt(ValteNorSDKService
                                                                                           .getServiceContext());
                // The in-memory time is replaced only when a stored one exists.
                if(nextAttemptAtDate != null) {
                    setNextAttemptAt(nextAttemptAtDate);
                }

                regionsMap = preferences.loadBeaconRegionForRegionIdentifier(ValteNorSDKService
                                                                                     .getServiceContext());
                // The map is rebuilt only when the store holds entries, so an empty store leaves
                // the regions already in memory in place.
                if(regionsMap.size() > 0) {
                    cachedRegions = new ConcurrentHashMap<String, BCBeaconRegion>();
                    for(Map.Entry<String, BCBeaconRegion> entry : regionsMap.entrySet()) {
                        // ConcurrentHashMap rejects null keys and values, so such entries are
                        // skipped rather than allowed to throw.
                        if(entry != null && entry.getKey() != null && entry.getValue() != null) {
                            cachedRegions.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }

            // Passing false keeps the regions that are not app-managed, meaning the ones that came
            // from the server.
            List<BCBeaconRegion> apiManagedBeaconRegions = ListFilters.filterRegionsByAppManaged(
                    new ArrayList<BCBeaconRegion>(cachedRegions.values()), false);

            BCLog.Log.d("BCBeaconRegionManager", "apiManagedBeaconRegions: %d", apiManagedBeaconRegions
                    .size());

            if(apiManagedBeaconRegions.size() > 0) {
                // Uses the cachedAt of whichever API-managed region comes first in the map's
                // iteration order. Example: cachedAt at 10:00 plus 86,400,000 ms sets the next
                // attempt to 10:00 the following day.
                Date cachedAt = apiManagedBeaconRegions.get(0).getCachedAt();

                if(cachedAt != null) {
                    setNextAttemptAt(new Date(cachedAt.getTime() + 1000L * 60L * 60L * 24L));
                }
            }
            else if (ServiceLocator.getInstance().getSettingsStore().isMonitorValteNorRegionOnStartup()) {
                BCBeaconRegion valteNorBeaconRegion = new BCBeaconRegion();
                valteNorBeaconRegion.setIdentifier("com.valtenor.ValteNor");
                valteNorBeaconRegion.setProximityUUIDString("61687109-905F-4436-91F8-E602F514C96D");
                valteNorBeaconRegion.setNamespaceID("61687109E602F514C96D");
                // Put straight into the map because cacheRegion rejects this identifier and UUID.
                // It is not persisted here and has no cachedAt.
                cachedRegions.put(valteNorBeaconRegion.getIdentifier(),
                                  valteNorBeaconRegion);
            }

            // Runs after the next attempt time has been settled, so a fetch scheduled for a day
            // ahead is held back, while a missing or past time lets it go ahead.
            refreshRegions();
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError arg0) {
        }

    };

    public void register() {
        // The callback is registered under this class's name.
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(),
                                                              serviceCallback);
    }

    public void setListener(BeaconCallbacks _listener) {
        listener = _listener;
    }

    /**
     * Clearing the wait in memory and in storage lets the following refreshRegions fetch, if
     * shouldRefresh's other conditions hold.
     */
    public void reset() {
        setNextAttemptAt((Date) null);
        if(ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
        }
        refreshRegions();
    }

    /**
     * Setting the next attempt five minutes (300,000 ms) ahead before the request means repeated
     * calls within that window do not send another request. A blank token leaves the schedule
     * unchanged, so the next call tries again.
     */
    public void refreshRegions() {
        if(shouldRefresh()) {
            String token = ServiceLocator.getInstance().getSettingsStore().getAppToken();
            if(!TextUtils2.isBlank(token)) {
                setNextAttemptAt(new Date(System.currentTimeMillis() + 1000L * 60L * 5L)); // 5 min
                // from
                // now
                ServiceLocator.getInstance().getLocationHistory().cacheBeaconRegion(token);
            }
        }
    }

    /**
     * Each call may start a fetch through refreshRegions, and it returns a snapshot list; changing
     * that list does not change the cache.
     */
    public List<BCBeaconRegion> getRegions() {
        refreshRegions();
        return new ArrayList<BCBeaconRegion>(cachedRegions.values());
    }

    /**
     * The set removes exact duplicates only, so UUIDs that differ in case both stay, and a region
     * with no UUID adds null.
     */
    public Set<String> getProximityUUIDs() {
        Set<String> uuids = new HashSet<String>();
        for(BCBeaconRegion region : getRegions()) {
            uuids.add(region.getProximityUUIDString());
        }
        return uuids;
    }

    /**
     * Looks the region up by identifier alone. With publishEvent false nothing is notified or
     * persisted, which lets handleResponse persist once after all its removals.
     */
    public void removeRegion(BCBeaconRegion beaconRegion, boolean publishEvent) {
        if(cachedRegions.containsKey(beaconRegion.getIdentifier())) {
            cachedRegions.remove(beaconRegion.getIdentifier());
            if(publishEvent) {
                // Indicate that something has happened that requires views/services to update when
                // the cache changes
                listener.onScanStart();

                if(ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService
                                                                            .getServiceContext(),
                                                                    getNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService
                                                                             .getServiceContext(),
                                                                     cachedRegions);
                }
            }

        }
    }

    /**
     * Checks run in order: null, then a valid UUID, then a non-blank identifier, then the reserved
     * identifier and UUID. The first check that fails logs a message, and the region is not
     * cached.
     */
    public void cacheRegion(BCBeaconRegion region, boolean publishEvent) {
        if(region == null) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region is null");
        }
        else if(!(region instanceof BCBeaconRegion)) {
            // type safety
            BCLog.Log.d("BCBeaconRegionManager", "Expected an object of type BCBeaconRegion, got %s",
                    region.getClass().getName());
        }
        else if(!TextUtils2.isValidUuid(region.getProximityUUIDString())) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region Not Valid");
        }
        else if(TextUtils2.isBlank(region.getIdentifier())) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region Identifier Is Null");
        }
        else if("com.valtenor.ValteNor".equals(region.getIdentifier())) {
            BCLog.Log.d("BCBeaconRegionManager", "Region Identifier is reserved.");
        }
        else if("61687109-905F-4436-91F8-E602F514C96D".equals(region.getProximityUUIDString())) {
            BCLog.Log.d("BCBeaconRegionManager", "Region Proximity UUID is reserved.");
        }
        else {
            BCLog.Log.d("BCBeaconRegionManager", "cacheBeaconRegion %s", region.getIdentifier());

            // The caller's object itself is stored, so setting cachedAt next also changes the
            // cached entry.
            cachedRegions.put(region.getIdentifier(), region);
            region.setCachedAt(new Date());

            // When publishing, listeners are told first, and then both the schedule and the whole
            // map are written to storage.
            if(publishEvent) {
                // Indicate that something has happened that requires views/services to update when
                // the cache changes
                listener.onScanStart();

                if(ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService
                                                                            .getServiceContext(),
                                                                    getNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService
                                                                             .getServiceContext(),
                                                                     cachedRegions);
                }
            }
        }
    }

    /**
     * Only an HTTP 200 response changes anything. Any other status leaves the cache as it was,
     * with the next attempt still five minutes after the request.
     */
    public void handleResponse(BeaconRegionResponse response) {
        if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // contained within remoteCachedRegionList
            List<BCBeaconRegion> remoteCachedRegionList = new ArrayList<BCBeaconRegion>();

            // cached but not contained within remoteCachedRegionList
            List<BCBeaconRegion> remoteUnCachedRegionList = new ArrayList<BCBeaconRegion>();

            // Regions with an invalid UUID are neither cached nor counted as remote. They are
            // cached without publishing, so storage is written once at the end.
            for(BCBeaconRegion region : response.getBeaconRegions()) {
                if(TextUtils2.isValidUuid(region.getProximityUUIDString())) {
                    cacheRegion(region, false);
                    remoteCachedRegionList.add(region);
                }
            }

            // getRegions also runs refreshRegions, which the five-minute mark set before the
            // request normally holds back.
            for(BCBeaconRegion region : getRegions()) {
                List<BCBeaconRegion> entry = ListFilters.filterRegionsByIdentifier(remoteCachedRegionList,
                                                                                   region.getIdentifier());
                // A region is dropped only when filtering the remote list by its identifier finds
                // nothing, no remote region equals it, and it is not app-managed. Example: with A,
                // B (app-managed) and C cached and a response listing only A, C is removed and B
                // is kept.
                if(entry == null || entry.isEmpty()) {
                    if(!remoteCachedRegionList.contains(region)) {
                        if(!region.isAppManaged()) {
                            removeRegion(region, false);
                            remoteUnCachedRegionList.add(region);
                        }
                    }
                }
            }

            if(remoteCachedRegionList.size() > 0) {
                // new remote region
            }

            if(remoteUnCachedRegionList.size() > 0) {
                // stale remote region
            }

            // Indicate that something has happened that requires views/services to update when the
            // cache changes
            if(remoteCachedRegionList.size() > 0 || remoteUnCachedRegionList.size() > 0) {
                if(listener != null) {
                    listener.onScanStart();
                }
            }

            // A successful fetch pushes the next attempt 24 hours (86,400,000 ms) ahead.
            setNextAttemptAt(new Date(System.currentTimeMillis() + 1000L * 60L * 60L * 24L));

            if(ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(),
                                                                getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService
                                                                         .getServiceContext(),
                                                                 cachedRegions);
            }
        }
    }

    /**
     * Clears the schedule and the map in memory first, then in storage when a service context
     * exists.
     */
    public void clearCache() {
        setNextAttemptAt((Date) null);
        cachedRegions.clear();
        if(ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
            preferences.clearBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
        }
        BCLog.Log.d("BCBeaconRegionManager", "clearCachedBeaconsRegions !!");
    }

    /**
     * A fetch needs the setting to monitor all regions on startup, a verified app token, and a
     * next attempt time that is null or already past.
     */
    private boolean shouldRefresh() {
        boolean shouldRefresh = false;
        if(ServiceLocator.getInstance().getSettingsStore().isMonitorAllAvailableRegionsOnStartup()
                && ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            long now = System.currentTimeMillis();
            if(getNextAttemptAt() == null || getNextAttemptAt().getTime() < (now)) {
                BCLog.Log.d("BCBeaconRegionManager",
                        "%s before %s",
                        getNextAttemptAt(),
                        now);
                // An empty cache is enough to fetch. Otherwise Bluetooth must be enabled and
                // location authorized for the service context.
                if(cachedRegions.size() == 0) {
                    shouldRefresh = true;
                }
                else if(ValteNorSDK.isBluetoothEnabled() && ValteNorSDK.isLocationAuthorized
                        (ValteNorSDKService.getServiceContext())) {
                    shouldRefresh = true;
                }
            }
        }
        return shouldRefresh;
    }
}
