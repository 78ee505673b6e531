/*
 * Keeps an in-memory cache of BLE beacons reported by a BeaconRanger scanner. Each beacon is
 * stored under a generated cache identifier, with side maps from Bluetooth address, iBeacon key,
 * Eddystone UID and peripheral id to that identifier. Scan sightings enter through
 * onBeaconDiscovered, which matches, restores or builds a beacon, caches it when it falls in a
 * monitored region, records RSSI and then asks the sync client for an app, site or single-beacon
 * download. handleSyncResult merges server responses back into the cache and into app, site and
 * per-beacon timestamp stats kept in the local store. Nearly every entry point does nothing until
 * startDiscoveringBeacons has set the discovering flag.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.valtenor.sdk.BCLog.Log;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central beacon cache and sync coordinator. It listens for settings changes so the crowd-source
 * flag stays current, and it drives the BLE command queue used for settings, firmware and data
 * writes.
 */
class BCBeaconManagerInternal implements Configurator.ConfigListener {

    /**
     * Internal callback given to both the scanner and the region manager. Scan starts and ranged
     * batches reach this class through it, and it forwards the results to the listeners registered
     * with addListener.
     */
    private BeaconCallbacks beaconListener = new BeaconCallbacks() {
        @Override
        public void onScanStart() {

            Log.d("BCBeaconManagerInternal","onDidChangeBeaconRegionCache");

            // While monitoring is on, each scan start brings monitoredRegions in line with the
            // region manager. Regions whose identifier the current list lacks are removed first,
            // then every listed region is put by identifier. This can also drop the default region
            // added by startMonitoring.
            if(isMonitoring()){
                List<BCBeaconRegion> regions = regionManager.getRegions();
                stopMonitoringRegionsNotIn(regions);
                startMonitoringRegions(regions);
            }
        }

        @Override
        public void onBeaconsDiscovered(List<? extends BCBeacon> beacons) {
            Log.d("BCBeaconManagerInternal","BCBeaconRanger ranged %d beacons",beacons.size());

            // Ranged batches are ignored entirely while discovery is off, including the scanner
            // refresh and the exit-monitor hand-off below.
            if(isDiscovering()){
                if(beacons != null && beacons.size() > 0) {

                    // Lists come back in LIST_* order: 0 beacons, 1 devs, 2 unknowns, 3 new born,
                    // 4 iBeacons, 5 Eddystones, 6 ValteNor. The callbacks below are fed by index,
                    // so reordering the constants changes what each callback receives.
                    List<List<BCBeaconInternal>> classifiedBeacons = classifyBeacons(beacons);

                    // Index 2 holds the beacons that list permitted role id 3. Only these are
                    // offered to the crowd-sourced settings update.
                    List<BCBeaconInternal> bcBeaconInternals = classifiedBeacons.get(2);

                    // classifyBeacons always builds all seven lists, so each listener receives
                    // every call for every non-empty batch, even when some lists are empty.
                    for (BeaconCallbacks l : listeners.values()) {
                        l.onBeaconsDiscovered(classifiedBeacons.get(0));
                        l.onBeaconsChanged(classifiedBeacons.get(1));
                        l.onBeaconsFound(classifiedBeacons.get(3));
                        l.onBeaconsUpdated(classifiedBeacons.get(5));
                        l.onBeaconsExited(classifiedBeacons.get(4));
                        l.onBeaconsSynced(classifiedBeacons.get(6));
                    }

                    // crowdSourceEnabled is read in the constructor and refreshed by
                    // onConfigChanged, so a settings change takes effect on the next batch.
                    if(crowdSourceEnabled && bcBeaconInternals != null && bcBeaconInternals.size() > 0){
                        triggerCrowdSourceUpdate(bcBeaconInternals);
                    }
                }

                // This runs even for an empty batch, so the scanner can be refreshed after each
                // ranging round when the setting asks for it.
                if (ServiceLocator.getInstance().getSettingsStore().isUpdateAppStateWhenSyncResultReturns()) {
                    ValteNorSDKService.refreshBLEScanner();
                }

                // The exit monitor receives the raw batch, not the classified lists. It therefore
                // also sees beacons that classifyBeacons drops when the API setting is on and a
                // beacon is not yet synced.
                if (isDiscovering()) {
                    rangingDelegate.processBeacons(beacons);
                }
            }
        }
    };

    /**
     * Resolved lazily by getBeaconStore. It stays null while the service has no context, so every
     * use goes through a null check.
     */
    private LocalStorageManager beaconStore;
    private BCBeaconRegion defaultRegion;

    /**
     * Returns the store once the service context exists and caches it after that. Before then it
     * returns null, and callers skip persistence rather than fail.
     */
    private LocalStorageManager getBeaconStore(){

        if(beaconStore == null && ValteNorSDKService.getServiceContext() != null){
            beaconStore = ServiceLocator.getInstance().getBeaconScanner();
        }

        return beaconStore;
    }

    /**
     * Read by onScanStart to decide whether regions are reconciled. startMonitoring sets it after
     * adding the default region; disableMonitoring clears it without removing any region.
     */
    private volatile Boolean monitoring = false;
    private boolean isMonitoring(){
        synchronized (monitoring) {
            return monitoring;
        }
    }
    private void setMonitoring(boolean value){
        synchronized (monitoring) {
            monitoring = value;
        }
    }

    /**
     * Gate for onBeaconsDiscovered, handleSyncResult, onBeaconDiscovered and cacheBeacon. All of
     * them return early while it is false.
     */
    private volatile Boolean discovering = false;
    public boolean isDiscovering(){
        synchronized (discovering) {
            return discovering;
        }
    }

    private void setDiscovering(boolean value){
        synchronized (discovering) {
            discovering = value;
        }
    }

    /**
     * Built once and reused, so startMonitoring and stopMonitoring add and remove the same
     * identifier. Its namespace string is the UUID's first eight and last twelve hex digits. The
     * same UUID string is always added in getProximityUuids.
     */
    private BCBeaconRegion getDefaultRegion(){
        if(defaultRegion == null){
            defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D","com.valtenor.ValteNor");
            defaultRegion.setNamespaceID("61687109E602F514C96D");
        }
        return defaultRegion;
    }

    private BeaconRanger beaconScanner;

    private ExitMonitor rangingDelegate;

    /**
     * Primary cache. The four maps below hold only cache identifiers, so a lookup by any secondary
     * key takes two steps. A secondary entry whose identifier is no longer in this map resolves to
     * null.
     */
    private Map<String, BCBeaconInternal> beaconsByCacheId;
    private Map<String, String> cacheIdsByIBeaconKey;
    private Map<String, String> cacheIdsByBluetoothAddress;
    private Map<String, String> cacheIdsByEddystoneUid;

    // cache identifiers by BLE scanner peripheral identifier
    private Map<String, String> cacheIdsByPeripheralId;
    /**
     * Keyed by region identifier. isInMonitoredRegion matches iBeacon and Eddystone sightings
     * against these before they are cached.
     */
    private Map<String, BCBeaconRegion> monitoredRegions;
    private Map<String, Date> lastSeenAt;
    /**
     * siteStats is keyed by site id. beaconStats is keyed by whatever getBeaconStats picks, and
     * appStats covers the whole app. The store saves and loads them as kinds 1, 2 and 0
     * respectively.
     */
    private Map<String, BCBeaconTimestamps> siteStats;
    private Map<String, BCBeaconTimestamps> beaconStats;
    private BCBeaconTimestamps appStats;
    /**
     * Every non-blank proximity UUID seen in ad data. The value is always true, and only the keys
     * are read, by getProximityUuids.
     */
    private Map<String, Boolean> proximityUuids;

    // ad data stats by peripheral identifier
    private Map<String, Object> adDataStats;
    private BCBeaconRegionManager regionManager;

    private DownloadOperationManager cacheSyncClient;

    private Map<String, BeaconCallbacks> listeners;

    private BeaconCommandManager commandQueue;

    private boolean crowdSourceEnabled;

    /**
     * Time of the last crowd-sourced settings update. triggerCrowdSourceUpdate uses it to allow at
     * most one update every three minutes.
     */
    private Date lastCrowdSourceUpdate;

    /**
     * All cache and stats maps are created as ConcurrentHashMap. Collaborators come from
     * ServiceLocator. The same beaconListener is registered with the scanner and the region
     * manager, and this object registers itself for settings changes so onConfigChanged is called.
     */
    public BCBeaconManagerInternal() {

        beaconScanner = new BeaconRanger(this, beaconListener);
        beaconsByCacheId = new ConcurrentHashMap<>();
        cacheIdsByIBeaconKey = new ConcurrentHashMap<>();
        cacheIdsByBluetoothAddress = new ConcurrentHashMap<>();
        cacheIdsByEddystoneUid = new ConcurrentHashMap<>();
        cacheIdsByPeripheralId = new ConcurrentHashMap<>();
        monitoredRegions = new ConcurrentHashMap<>();
        lastSeenAt = new ConcurrentHashMap<>();
        siteStats = new ConcurrentHashMap<>();
        beaconStats = new ConcurrentHashMap<>();
        appStats = new BCBeaconTimestamps();
        cacheSyncClient = ServiceLocator.getInstance().getLocationHistory();
        regionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        regionManager.setListener(beaconListener);
        rangingDelegate = ServiceLocator.getInstance().getConnectionMonitor();
        proximityUuids = new ConcurrentHashMap<>();
        adDataStats = new ConcurrentHashMap<>();
        listeners = new ConcurrentHashMap<>();

        crowdSourceEnabled = ServiceLocator.getInstance().getSettingsStore().isCrowdSourceBeaconUpdates();

        ServiceLocator.getInstance().getSettingsStore().addListener(this);

        // API level 18 is where Android's Bluetooth LE GATT support begins. Below it commandQueue
        // stays null, and updateSettings, writeDataWithOptions, clearCommandQueue and the
        // start/stop methods check for that.
        if (Build.VERSION.SDK_INT >= 18) {
            commandQueue = new BeaconCommandManager();
        }
    }

    /**
     * A blank id is ignored. Reusing an id replaces the earlier listener, and the same id passed
     * to removeListener detaches it.
     */
    public void addListener(String id, BeaconCallbacks listener) {
        if(!TextUtils2.isBlank(id)){
            listeners.put(id, listener);
        }
    }

    public void removeListener(String id) {
        listeners.remove(id);
    }

    /**
     * App stats are replaced only when the store has an entry for the current app id; otherwise
     * the object already in appStats is kept. The site and beacon maps are replaced wholesale by
     * whatever maps the store returns.
     */
    private void loadCacheState() {
        LocalStorageManager store = getBeaconStore();
        if (store != null) {
            String appId = ServiceLocator.getInstance().getEventLogger().getAppId();
            Map<String, BCBeaconTimestamps> appStatsMap = store.getCacheStates(0);
            if(appStatsMap.containsKey(appId)){
                appStats = appStatsMap.get(appId);
            }
            siteStats = store.getCacheStates(1);
            beaconStats = store.getCacheStates(2);
        }
    }

    /**
     * Idempotent while discovering. The scanner starts only if Bluetooth is on, but discovery is
     * still marked active. Stats are loaded before the flag is set, so isFullSyncDue reads the
     * persisted app timestamps. The flag is set before the full-sync request so handleSyncResult
     * does not drop the response.
     */
    public void startDiscoveringBeacons() {
        if (!isDiscovering()) {

            Log.less("BCBeaconManagerInternal", "startDiscoveringBeacons");

            if (isBluetoothEnabled()) {
                beaconScanner.start();
            }

            loadCacheState();

            setDiscovering(true);

            if (isFullSyncDue()) {
                // A null date is the same value syncAppCache passes for a full sync, as opposed to
                // the last refresh date used for an incremental one.
                cacheSyncClient.cacheAllBeaconsForApp((Date)null);
            }
        }
    }

    /**
     * The flag is cleared first so that concurrent callbacks start returning early. Only in-memory
     * state is cleared here; the persisted cache states stay in the store and are reloaded by the
     * next startDiscoveringBeacons.
     */
    public void stopDiscoveringBeacons() {
        if (isDiscovering()) {

            setDiscovering(false);

            beaconScanner.stop();

            beaconsByCacheId.clear();
            cacheIdsByIBeaconKey.clear();
            cacheIdsByBluetoothAddress.clear();
            cacheIdsByEddystoneUid.clear();
            cacheIdsByPeripheralId.clear();
            siteStats.clear();
            beaconStats.clear();
            appStats = new BCBeaconTimestamps();
            lastSeenAt.clear();
            proximityUuids.clear();
            adDataStats.clear();

            setDiscovering(false);

            Log.less("BCBeaconManagerInternal", "Stopped discovering beacons.");

            // Listeners hear onScanStop only when discovery was actually running, because of the
            // outer check.
            for (BeaconCallbacks l : listeners.values()) {
                l.onScanStop();
            }
        }
    }

    /**
     * Adds the default UUID and every UUID seen in ad data to the set returned by the region
     * manager, rather than to a new set. The set is returned as the scan filter source.
     */
    public Set<String> getProximityUuids() {
        Set<String> uuidSet = ServiceLocator.getInstance().getBeaconRegionManager().getProximityUUIDs();
        uuidSet.add("61687109-905F-4436-91F8-E602F514C96D");
        uuidSet.addAll(proximityUuids.keySet());

        return uuidSet;
    }

    /**
     * Devices without a Bluetooth adapter report false, the same as a disabled adapter.
     */
    public boolean isBluetoothEnabled() {
        // test that bluetooth is enabled
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        } else {
            return mBluetoothAdapter.isEnabled();
        }
    }

    public void startMonitoring() {
        startMonitoringRegion(getDefaultRegion());
        enableMonitoring();
    }

    /**
     * Removes only the default region. The monitoring flag is left as it is, so onScanStart can
     * still reconcile the region manager's regions.
     */
    public void stopMonitoring() {
        stopMonitoringRegion(getDefaultRegion());
    }

    public void enableMonitoring() {
        setMonitoring(true);
    }

    public void disableMonitoring() {
        setMonitoring(false);
    }

    /**
     * Returns a snapshot list, so callers can iterate while the cache changes or remove beacons
     * from it without touching the maps.
     */
    public List<BCBeaconInternal> getBeacons() {
        return new ArrayList<>(beaconsByCacheId.values());
    }

    public BCBeaconInternal getBeaconByCacheId(String identifier) {
        if (TextUtils2.isBlank(identifier)) {
            return null;
        } else {
            return beaconsByCacheId.get(identifier);
        }
    }

    public BCBeaconInternal getBeaconByBluetoothAddress(String bluetoothAddress) {
        if (TextUtils2.isBlank(bluetoothAddress)) {
            return null;
        } else {
            String beaconID = cacheIdsByBluetoothAddress.get(bluetoothAddress);
            if( beaconID != null){
                return beaconsByCacheId.get(beaconID);
            }else{
                return null;
            }
        }
    }

    public BCBeaconInternal getBeaconByIBeaconKey(String key) {
        if (TextUtils2.isBlank(key)) {
            return null;
        } else {
            String beaconID = cacheIdsByIBeaconKey.get(key);
            if( beaconID != null){
                return beaconsByCacheId.get(beaconID);
            }else{
                return null;
            }
        }
    }

    /**
     * A valid Eddystone UID is 16 bytes, so 32 hex characters. Any other length is rejected before
     * the map lookup.
     */
    public BCBeaconInternal getBeaconByEddystoneUid(String uid) {
        if (TextUtils2.isBlank(uid) || uid.length() != 32) {
            return null;
        } else {
            String beaconID = cacheIdsByEddystoneUid.get(uid);
            if( beaconID != null){
                return beaconsByCacheId.get(beaconID);
            }else{
                return null;
            }
        }
    }

    /**
     * Resolves through findCacheIdentifier and returns the cached instance, which may be a
     * different object from the one passed in.
     */
    public BCBeaconInternal findCachedBeacon(BCBeaconInternal beacon) {
        if (beacon != null) {
            String identifier = findCacheIdentifier(beacon);
            if (!TextUtils2.isBlank(identifier)) {
                return beaconsByCacheId.get(identifier);
            }
        }

        return null;
    }

    /**
     * Keys are tried in order: Bluetooth address, iBeacon key, Eddystone UID, peripheral id. The
     * first that maps to a non-blank identifier wins. For example, a beacon whose address is not
     * indexed but whose iBeacon key is resolves through the key.
     */
    public String findCacheIdentifier(BCBeaconInternal beacon) {
        String identifier = null;
        if (beacon != null) {
            if (!TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                identifier = cacheIdsByBluetoothAddress.get(beacon.getBluetoothAddress());
            }

            if (TextUtils2.isBlank(identifier) && !TextUtils2.isBlank(beacon.getIBeaconKey())) {
                identifier = cacheIdsByIBeaconKey.get(beacon.getIBeaconKey());
            }

            if (TextUtils2.isBlank(identifier) && beacon.getEddystone() != null &&
                    !TextUtils2.isBlank(beacon.getEddystone().getUid()))
            {
                identifier = cacheIdsByEddystoneUid.get(beacon.getEddystone().getUid());
            }

            if (TextUtils2.isBlank(identifier) && !TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                identifier = cacheIdsByPeripheralId.get(beacon.getPeripheralIdentifier());
            }
        }

        return identifier;
    }

    /**
     * A null predicate keeps all cached beacons. Either way, the result is then narrowed to
     * beacons with role id 2 by ListFilters.
     */
    public List<BCBeaconInternal> filterBeacons(BCPredicate<BCBeaconInternal> predicate) {
        List<BCBeaconInternal> filteredBeacons;
        if (predicate == null) {
            filteredBeacons = getBeacons();
        } else {
            filteredBeacons = ListFilters.filter(getBeacons(), predicate);
        }

        return ListFilters.filterBeaconsByRoleId(filteredBeacons, 2);
    }

    /**
     * Each beacon is written back to the store before being dropped from the in-memory maps. Stats
     * are then cleared in memory and in the store, and the shared configuration is reset.
     */
    public void clearBeacons() {
        for (BCBeaconInternal beacon : getBeacons()) {
            if (getBeaconStore() != null) {
                getBeaconStore().replaceBeacon(beacon);
            }
            removeBeaconFromCaches(beacon);
        }
        clearStats();

        ServiceLocator.getInstance().getConfiguration().reset();
    }

    private void clearStats() {
        appStats = new BCBeaconTimestamps();
        siteStats.clear();
        beaconStats.clear();
        if (getBeaconStore() != null) {
            getBeaconStore().clearCacheStates();
        }
    }

    /**
     * Applies one server sync response. Success merges the returned beacons, refreshes app and
     * site stats and notifies listeners. Client and server error codes mark the affected beacons
     * unauthorized. Any other status code changes nothing.
     */
    public void handleSyncResult(BCBeaconUpdateRecord updateRecord) {
        if (!isDiscovering()) {
            Log.d("BCBeaconManagerInternal","beacon manager is not discovering beacons.1");
            return;
        }

        List<BCBeaconInternal> cachedOrModified = new ArrayList<>();
        List<BCBeaconInternal> synced = new ArrayList<>();
        Date now = new Date();

        if (updateRecord.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // The rescan flag is cleared on the record after triggering, so handling the same
            // record again does not restart scanning twice.
            if (updateRecord.isRescanRequested()) {
                triggerSync();
                updateRecord.setRescanRequested(false);
            }

            // update beacon cache
            for (BCBeaconInternal beacon : updateRecord.getBeacons()) {
                BCInternalDefinitions.BCCachingStatus cachingStatus = cacheBeacon(beacon, true);

                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED) {
                    cachedOrModified.add(beacon);
                } else if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    cachedOrModified.add(beacon);
                    synced.add(beacon);
                } else if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                    // For SYNCED the response object is not the cached instance, so the cached one
                    // is looked up and reported instead.
                    BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);
                    if (cachedBeacon != null) {
                        synced.add(cachedBeacon);
                    }
                }

                // active is set to false on success and to true on the error path. syncBeacon
                // reads it to skip re-syncing NOT_SYNCED beacons within 24 hours of an error.
                BCBeaconTimestamps beaconStat = getBeaconStats(beacon);
                if (beaconStat != null) {
                    beaconStat.setLastSync(now);
                    beaconStat.setActive(false);
                }
            }

            // Beacon stats are saved even when the response held no beacons, because lastSync may
            // already have changed above.
            if (getBeaconStore() != null) {
                getBeaconStore().saveCacheStates(beaconStats, 2);
            }

            int total = 0;
            Map<String, List<BCBeaconInternal>> sites = new HashMap<>();
            // With a site id, that site is seeded with an empty list. Its stats are then written
            // with count 0 even if no cached beacon belongs to it.
            boolean allSites = TextUtils2.isBlank(updateRecord.getSiteID());
            if (!allSites) {
                sites.put(updateRecord.getSiteID(), new ArrayList<BCBeaconInternal>());
            }

            // The whole cache is swept only for a full response, meaning no modified-since date,
            // that is either app-wide or site-scoped.
            if ((updateRecord.getModifiedSince() == null)
                    && (updateRecord.isAppUpdate() || !allSites)) {

                BCNetworkAccessOwnerShip role;
                int roleId;
                for (BCBeaconInternal beacon : getBeacons()) {
                    BCNetworkAccess networkAccess = beacon.getNetworkAccess();
                    if (networkAccess == null) {
                        continue;
                    }

                    role = networkAccess.getOwnerShip();
                    if (role == null) {
                        continue;
                    }

                    roleId = role.getId();
                    if (!allSites && updateRecord.getSiteID() != null) {
                        if (!updateRecord.getSiteID().equals(beacon.getSiteID())) {
                            continue;
                        }
                    }

                    // App-wide sweeps leave out role id 3 beacons, so they neither count toward
                    // the app total nor get marked unauthorized here.
                    if (updateRecord.isAppUpdate() && roleId == 3) {
                        continue;
                    }

                    // A beacon counts when it was synced within the last 86,400,000 ms (24 hours).
                    // For example, a beacon synced 25 hours ago falls to the else branch and
                    // becomes unauthorized, unless its status is null or already unauthorized.
                    if (beacon != null && beacon.getSyncedAt() != null &&
                            (System.currentTimeMillis() - beacon.getSyncedAt().getTime() <= 24 * 3600 * 1000)) {
                        total++;

                        String siteID = beacon.getSiteID();
                        if (siteID != null) {
                            List<BCBeaconInternal> siteBeacons = sites.get(beacon.getSiteID());
                            if (siteBeacons == null) {
                                siteBeacons = new ArrayList<>();
                                sites.put(beacon.getSiteID(), siteBeacons);
                            }
                            siteBeacons.add(beacon);
                        }
                    } else {
                        if (beacon.getSyncStatus() != null && (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                        }
                    }
                }
            }

            // total is written only when positive, so an app response with no recent beacons keeps
            // the previous count. lastSync is always stamped.
            if (updateRecord.isAppUpdate()) {
                boolean syncStateDidChange = false;

                if (total > 0) {
                    appStats.setCount(total);
                    syncStateDidChange = true;
                }

                appStats.setLastSync(now);

                Date modifiedAt = latestModifiedDate(updateRecord.getBeacons());

                if (modifiedAt != null) {
                    appStats.setLastRefresh(modifiedAt);
                    syncStateDidChange = true;
                }

                // A full response stamps lastUpdate, which isAppSyncDue and isFullSyncDue compare
                // against. An incremental response stores the newest modification date as
                // lastRefresh. syncAppCache and refreshAppCache later send it back as the
                // modified-since date.
                if (updateRecord.getModifiedSince() == null) {
                    appStats.setLastUpdate(now);
                    syncStateDidChange = true;
                } else if (modifiedAt != null) {
                    appStats.setLastRefresh(modifiedAt);
                    syncStateDidChange = true;
                }

                // App stats are saved as a one-entry map under the current app id, matching the
                // lookup in loadCacheState.
                if (syncStateDidChange && getBeaconStore() != null) {
                    Map<String, BCBeaconTimestamps> appStatsMap = new HashMap<>();
                    String appId = ServiceLocator.getInstance().getEventLogger().getAppId();
                    appStatsMap.put(appId, appStats);
                    if (getBeaconStore() != null) {
                        getBeaconStore().saveCacheStates(appStatsMap, 0);
                    }
                }
            }

            boolean saveMap = false;

            // Each site collected above gets its count, lastSync and lastRefresh updated. A site
            // appearing only through the seeded entry has count 0 and no modification date.
            for (Map.Entry<String, List<BCBeaconInternal>> e : sites.entrySet()) {
                BCBeaconTimestamps beaconStat;

                String site = e.getKey();
                List<BCBeaconInternal> sBeacons = e.getValue();

                beaconStat = getOrCreateSiteStats(site);

                beaconStat.setCount(sBeacons.size());
                beaconStat.setLastSync(now);

                Date lastModifiedAt = latestModifiedDate(sBeacons);
                Log.d("BCBeaconManagerInternal", "site: %s, latest modified at:%s", site, lastModifiedAt == null ? "null" : lastModifiedAt.toString());
                if (lastModifiedAt != null) {
                    beaconStat.setLastRefresh(lastModifiedAt);
                }

                if (updateRecord.getModifiedSince() == null) {
                    beaconStat.setLastUpdate(now);
                } else {
                    beaconStat.setLastRefresh(lastModifiedAt);
                }
                saveMap = true;
            }
            if (saveMap && getBeaconStore() != null) {
                getBeaconStore().saveCacheStates(siteStats, 1);
            }

            // Newly cached beacons go to onBeaconsLost and synced ones to onBeaconsRanged. This is
            // the same pairing cacheBeacon uses for its per-beacon calls.
            for (BeaconCallbacks l : listeners.values()) {
                l.onBeaconsLost(cachedOrModified);
                l.onBeaconsRanged(synced);
            }
        } else if (updateRecord.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                updateRecord.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                updateRecord.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN ||
                updateRecord.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ||
                updateRecord.getStatusCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR)
        {

            List<BCBeaconInternal> deletedBeacons = new ArrayList<>();
            // A record naming a single identifier affects at most one beacon. Otherwise a
            // non-blank site id affects every cached beacon of that site. With neither, nothing is
            // marked.
            if (updateRecord.getIdentifierType() != null) {

                if (BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS == updateRecord.getIdentifierType()) {
                    BCBeaconInternal beacon = getBeaconByBluetoothAddress(updateRecord.getIdentifier());
                    if (beacon != null) {
                        deletedBeacons.add(beacon);
                    }
                } else if (BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY == updateRecord.getIdentifierType()) {
                    BCBeaconInternal beacon = getBeaconByIBeaconKey(updateRecord.getIdentifier());
                    if (beacon != null) {
                        deletedBeacons.add(beacon);
                    }
                } else if (BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID == updateRecord.getIdentifierType()) {
                    BCBeaconInternal beacon = getBeaconByEddystoneUid(updateRecord.getIdentifier());
                    if (beacon != null) {
                        deletedBeacons.add(beacon);
                    }
                }
            } else if (!TextUtils2.isBlank(updateRecord.getSiteID())) {
                // unauthorized site - mark as unauthorized
                deletedBeacons.addAll(ListFilters.filterBySiteId(getBeacons(), updateRecord.getSiteID()));
            }

            // Each affected beacon is marked unauthorized, which also stamps syncedAt. Its stats
            // get active true, which syncBeacon uses to hold off repeated requests for 24 hours.
            for (BCBeaconInternal beacon : deletedBeacons) {

                updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                BCBeaconTimestamps beaconStat = getBeaconStats(beacon);
                if (beaconStat != null) {
                    beaconStat.setLastSync(now);
                    beaconStat.setActive(true);
                }
            }

            if (getBeaconStore() != null) {
                getBeaconStore().saveCacheStates(beaconStats, 2);
            }
        }
    }

    /**
     * Restarts scanning only when the app-state setting is on and a BLE scanner exists; otherwise
     * the rescan request is dropped.
     */
    private void triggerSync() {
        if (ServiceLocator.getInstance().getSettingsStore().isUpdateAppStateWhenSyncResultReturns() && ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().forceRestartScanning();
        }
    }

    /**
     * Requires a non-null store, which every caller checks first. A stored beacon without a beacon
     * id counts as not found. RESTORED does not stamp syncedAt in updateSyncStatus.
     */
    private BCBeaconInternal restoreByIBeaconKey(String iBeaconKey) {
        BCBeaconInternal beacon = getBeaconStore().getBeaconByIBeaconKey(iBeaconKey);

        if (beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        } else {
            beacon = null;
        }

        return beacon;
    }

    private BCBeaconInternal restoreByBluetoothAddress(String btAddress) {
        BCBeaconInternal beacon = getBeaconStore().getBeaconByBluetoothAddress(btAddress);

        if (beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        } else {
            beacon = null;
        }

        return beacon;
    }

    private BCBeaconInternal restoreByEddystoneUid(String uid) {
        BCBeaconInternal beacon = getBeaconStore().getBeaconByEddystoneUID(uid);

        if (beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        } else {
            beacon = null;
        }

        return beacon;
    }

    /**
     * The first beacon always seeds the result, even with a null date. After that, a later date
     * replaces it. For example, dates [t5, null, t3] give t5, and [null, t1, t2] with t2 after t1
     * give t2.
     */
    private Date latestModifiedDate(List<BCBeaconInternal> list) {
        Date ret = null;

        if (list != null && list.size() > 0) {
            for (BCBeaconInternal beacon : list) {
                if (ret == null || (ret != null && beacon.getModifiedAt() != null &&
                        beacon.getModifiedAt().getTime() > ret.getTime())) {
                    ret = beacon.getModifiedAt();
                }
            }
        }

        return ret;
    }

    /**
     * An app-wide sync takes priority. The site is synced only when syncAppCache made no request.
     */
    public void refreshSiteCache(String siteId) {
        if (!TextUtils2.isBlank(siteId) && !syncAppCache()) {
            syncSite(siteId);
        }
    }

    public void removeSiteBeacons(String siteId) {
        if (!TextUtils2.isBlank(siteId)) {
            removeBeacons(ListFilters.filterBySiteId(getBeacons(), siteId));
        }
    }

    public void startScanTimer(String siteId, long uuid) {
        if (!TextUtils2.isBlank(siteId)) {
            beaconScanner.onScanStarted(siteId, uuid);
        }
    }

    public void stopScanTimer(String siteId, long uuid) {
        if (!TextUtils2.isBlank(siteId)) {
            beaconScanner.onScanStopped(siteId, uuid);
        }
    }

    /**
     * Counts sightings per peripheral and ad type. It stores the first-seen time, the count and
     * the last timestamp, then copies these into adData so they travel with the beacon's ad data.
     * For example, a third frame of the same type gives count "3". An unparsable count restarts at
     * 1. A blank type records nothing.
     */
    private void updateAdDataStats(Map<String, String> adData, String peripheralId) {
        // The lock makes the read, create and increment one step for concurrent sightings. The
        // inner maps are plain HashMaps and rely on this lock.
        synchronized (adDataStats) {
            String adType = adData.get("BC_AD_DATA_TYPE_KEY");
            if (!TextUtils2.isBlank(adType)) {

                Map<String, Map<String, String>> statsByPeripheral = (Map<String, Map<String, String>>) adDataStats.get(peripheralId);
                if (statsByPeripheral == null) {
                    statsByPeripheral = new HashMap<>();
                    adDataStats.put(peripheralId, statsByPeripheral);
                }

                Map<String, String> stats = statsByPeripheral.get(adType);
                int discoveredCount;
                String time = String.valueOf(System.currentTimeMillis());
                if (stats != null) {
                    try {
                        discoveredCount = Integer.parseInt(stats.get("BC_AD_DATA_DISCOVERED_COUNT_KEY"));
                        discoveredCount++;
                    } catch (NumberFormatException e) {
                        Log.d("BCBeaconManagerInternal","1: %s", e);
                        discoveredCount = 1;
                    }
                } else {
                    stats = new HashMap<>();
                    statsByPeripheral.put(adType, stats);
                    stats.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", time);
                    discoveredCount = 1;
                }
                stats.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(discoveredCount));
                stats.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", time);
                adData.putAll(stats);
            }
        }
    }

    /**
     * Handles one advertisement. It tries to match a cached beacon by address, key, UID, then
     * peripheral id. Unknown beacons are restored from the store or built fresh, and cached only
     * when inside a monitored region. Any beacon that ends up matched or cached then goes through
     * syncBeacon.
     */
    public void onBeaconDiscovered(String peripheralId, Map<String, String> adData, int rssi, String scanId) {
        if (!isDiscovering()) {
            Log.d("BCBeaconManagerInternal","beacon manager is not discovering beacons.2");
            return;
        }

        // The UUID is recorded before any matching, so getProximityUuids includes it even when the
        // beacon is later dropped for lying outside every monitored region.
        String proximityUuid = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        synchronized (proximityUuids) {
            if (!TextUtils2.isBlank(proximityUuid) && ((proximityUuids.get(proximityUuid) == null) || !proximityUuids.get(proximityUuid))) {
                proximityUuids.put(proximityUuid, true);
            }
        }

        updateAdDataStats(adData, peripheralId);

        String adType = adData.get("BC_AD_DATA_TYPE_KEY");
        String proximityUuidString = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric value,
        // so major and minor stay null in either case.
        Integer major = null;
        try {
            major = Integer.parseInt(adData.get("BC_AD_DATA_MAJOR_KEY"));
        } catch (NumberFormatException ignore) {}
        Integer minor = null;
        try {
            minor = Integer.parseInt(adData.get("BC_AD_DATA_MINOR_KEY"));
        } catch (NumberFormatException ignore) {}
        String btAddress = adData.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        String uid = adData.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        String url = adData.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");

        String key = AdTypeResolver.formatBeaconKey(proximityUuidString, major, minor);
        Date now = new Date();
        BCBeaconInternal beacon = null;

        // Uses the same order as findCacheIdentifier, so a sighting and a later lookup of the same
        // beacon resolve to the same cache entry.
        if (!TextUtils2.isBlank(btAddress)) {
            beacon = getBeaconByBluetoothAddress(btAddress);
        }

        if (beacon == null && !TextUtils2.isBlank(key)) {
            beacon = getBeaconByIBeaconKey(key);
        }

        if (beacon == null && !TextUtils2.isBlank(uid)) {
            beacon = getBeaconByEddystoneUid(uid);
        }

        // As a last resort, the peripheral id finds the beacon. At most one missing identifier is
        // filled in per sighting, and it is then indexed. For example, a beacon first cached
        // without an address gains one here and is found through the address on later sightings.
        if (beacon == null && !TextUtils2.isBlank(peripheralId)) {
            String identifier = cacheIdsByPeripheralId.get(peripheralId);

            if (!TextUtils2.isBlank(identifier)) {
                beacon = getBeaconByCacheId(identifier);
                if (beacon != null) {
                    // update beacon with different addresses if necessary
                    if (!TextUtils2.isBlank(btAddress) && TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                        beacon.setBluetoothAddress(btAddress);

                        cacheIdsByBluetoothAddress.put(btAddress, identifier);
                    } else if (!TextUtils2.isBlank(key) && TextUtils2.isBlank(beacon.getIBeaconKey())) {
                        beacon.setProximityUUIDString(proximityUuidString);
                        beacon.setMajor(major);
                        beacon.setMinor(minor);

                        cacheIdsByIBeaconKey.put(key, identifier);
                    } else if (!TextUtils2.isBlank(uid) &&
                            (beacon.getEddystone() != null) &&
                            TextUtils2.isBlank(beacon.getEddystone().getUid()))
                    {
                        beacon.getEddystone().setUid(uid);

                        cacheIdsByEddystoneUid.put(uid, identifier);
                    } else if (!TextUtils2.isBlank(url) && (beacon.getEddystone() != null)) {
                        beacon.getEddystone().setURL(url);
                    }
                }
            }
        }

        if (beacon != null) {

            // The beacon object decides whether it can be rediscovered. When it refuses, this
            // sighting updates nothing and triggers no sync.
            if (!beacon.canRediscover()) {
                Log.d("BCBeaconManagerInternal","wait for 6 seconds before rediscover the beacon");
                return;
            }

            // Uptime is taken only from Eddystone telemetry frames; other frame types leave it
            // unchanged.
            if ("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY".equals(adType)) {
                String uptime = adData.get("BC_AD_DATA_UPTIME_KEY");
                beacon.setUptime(uptime);
            }
            beacon.setLastDiscoveredAt(now);

            // update peripheral identifier if it changed
            if (!peripheralId.equalsIgnoreCase(beacon.getPeripheralIdentifier())) {
                beacon.removeSequenceNumberFromAdData();

                // update the cache ids by peripheral id key if the identifier changes
                if (!TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                    cacheIdsByPeripheralId.remove(beacon.getPeripheralIdentifier());
                }

                if (!TextUtils2.isBlank(peripheralId)) {
                    beacon.setPeripheralIdentifier(peripheralId);
                    cacheIdsByPeripheralId.put(peripheralId, beacon.getCacheIdentifier());
                }
            }

            beacon.setAdData(adData, adType);

            // onBeaconEntered fires once per cached beacon, because firstDiscoveredAt stays set
            // until stopDiscoveringBeacons empties the cache.
            if (beacon.getFirstDiscoveredAt() == null) {

                if (!TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                    Log.d("BCBeaconManagerInternal","First discovered cached beacon with btAddress %s and RSSI %d", beacon.getBluetoothAddress(), rssi);
                }
                if (!TextUtils2.isBlank(beacon.getIBeaconKey())) {
                    Log.d("BCBeaconManagerInternal","First discovered cached beacon with iBeaconKey %s and RSSI %d", beacon.getIBeaconKey(), rssi);
                }

                beacon.setFirstDiscoveredAt(now);
                for (BeaconCallbacks l : listeners.values()) {
                    l.onBeaconEntered(beacon);
                }
            }

            // only update rssi when the beacon is not unauthorized.
            if (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                beaconScanner.recordReading(scanId, beacon.getCacheIdentifier(), rssi);
            }
        } else if (!(TextUtils2.isBlank(key) && TextUtils2.isBlank(btAddress) && TextUtils2.isBlank(uid) && TextUtils2.isBlank(url))) {
            beacon = null;
            if (getBeaconStore() != null) {
                if (!TextUtils2.isBlank(key)) {
                    beacon = restoreByIBeaconKey(key);
                }
                if (beacon == null && !TextUtils2.isBlank(btAddress)) {
                    beacon = restoreByBluetoothAddress(btAddress);
                }
                if (beacon == null && !TextUtils2.isBlank(uid)) {
                    beacon = restoreByEddystoneUid(uid);
                }
            }

            // A new beacon always gets an Eddystone object, even for iBeacon frames. The
            // peripheral-id branch above can then fill in a UID or URL seen later.
            if (beacon == null) {
                beacon = new BCBeaconInternal();
                beacon.setProximityUUIDString(proximityUuidString);
                beacon.setMajor(major);
                beacon.setMinor(minor);
                beacon.setBluetoothAddress(btAddress);
                beacon.setEddystone(new BCEddystone());

                if (!TextUtils2.isBlank(uid)) {
                    beacon.getEddystone().setUid(uid);
                }

                if (!TextUtils2.isBlank(url)) {
                    beacon.getEddystone().setURL(url);
                }
            }

            beacon.setLastDiscoveredAt(now);
            beacon.setPeripheralIdentifier(peripheralId);
            beacon.setAdData(adData, adType);

            if (beacon.getFirstDiscoveredAt() == null) {
                beacon.setFirstDiscoveredAt(now);
            }

            // A beacon outside every monitored region is neither cached nor synced, and no reading
            // is recorded. The early return also skips syncBeacon.
            if (!isInMonitoredRegion(beacon)) {
                // beacon is not in any monitored region
                return;
            }

            // The peripheral mapping must come after cacheBeacon, because the cache identifier
            // only exists once a new beacon has been cached.
            cacheBeacon(beacon);

            for (BeaconCallbacks l : listeners.values()) {
                l.onBeaconEntered(beacon);
            }

            if (!TextUtils2.isBlank(peripheralId) && !TextUtils2.isBlank(beacon.getCacheIdentifier())) {
                cacheIdsByPeripheralId.put(peripheralId, beacon.getCacheIdentifier());
            }

            beaconScanner.recordReading(scanId, beacon.getCacheIdentifier(), rssi);
        }

        // Reached for matched beacons and for newly cached ones, but not for rediscovery refusals
        // or out-of-region sightings, which return earlier.
        if (beacon != null) {
            syncBeacon(beacon);
        }
    }

    /**
     * ValteNor beacons always count as inside a region. Eddystone and iBeacon beacons need a
     * matching monitored region. Any other kind never matches.
     */
    private boolean isInMonitoredRegion(BCBeaconInternal beacon) {
        boolean matched = false;
        if (beacon != null) {
            AdTypeResolver.IBeaconMatcher matcher;
            if (monitoredRegions != null) {

                Configurator settingsStore = ServiceLocator.getInstance().getSettingsStore();
                // Eddystone is tested before iBeacon, so a beacon reporting both is matched only
                // with the Eddystone matcher.
                if (beacon.isEddystone()) {
                    matcher = AdTypeResolver.eddystoneMatcher;
                } else if (beacon.isIBeacon()) {
                    matcher = AdTypeResolver.ibeaconMatcher;
                } else if (beacon.isValteNor()) {
                    // ValteNor beacons always match, whatever the API setting
                    matched = settingsStore.isUseApi() ? true : true;
                    return matched;
                } else {
                    return false;
                }

                // The first matching region wins. With no monitored regions, every iBeacon and
                // Eddystone sighting is rejected.
                for (BCBeaconRegion region : monitoredRegions.values()) {

                    if (matcher.matches(beacon, region)) {
                        return true;
                    }
                }
            } else {
                Log.d("BCBeaconManagerInternal","mMonitoredRegions is null");
            }
        }

        return matched;
    }

    /**
     * Starts and stops the scanner without touching the discovering flag. Sightings are still
     * ignored until discovery is on.
     */
    public void startScanning() {
        beaconScanner.start();
    }

    public void stopScanning() {
        beaconScanner.stop();
    }

    /**
     * Starting or stopping the queue also depends on the API setting. With it off, the queue keeps
     * whatever state it already had.
     */
    public void startCommandQueue() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi() && (commandQueue != null)) {
            commandQueue.start();
        }
    }

    public void stopCommandQueue() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi() && (commandQueue != null)) {
            commandQueue.stop();
        }
    }

    /**
     * The cast makes the call resolve to the BCBeaconInternal overload below. A beacon of any
     * other BCBeacon subtype throws ClassCastException.
     */
    public void updateSettings(BCBeacon beacon, BCBeaconCommandCallback completion) {
        updateSettings((BCBeaconInternal)beacon, completion);
    }

    public void updateFirmwareFor(BCBeacon beacon, BCBeaconCommandCallback completion) {
        updateFirmware(beacon, null, completion);
    }

    /**
     * The command is built from the cached instance's feature mask and peripheral id, not from the
     * argument. Legacy is checked before unencrypted, so a mask with both bits gives the legacy
     * command. Any other mask, including null, gets error 503.
     */
    public void updateFirmware(BCBeacon beacon, String version, BCBeaconCommandCallback completion) {

        if (TextUtils2.isBlank(version)) {
        }

        BCBeaconCommand command = null;
        BCBeaconInternal internalBeacon = findCachedBeacon((BCBeaconInternal)beacon);
        if (internalBeacon == null) {
            if (completion != null) {
                completion.onDidComplete(new BCError(-1, "beacon is null."));
            }
            return;
        }

        if (internalBeacon.getFeatureBitMask() != null && ((internalBeacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_LEGACY.getValue()) != 0)) {
            command = new LegacyFirmwareUpdateCommand(internalBeacon, internalBeacon.getPeripheralIdentifier());
        } else if (internalBeacon.getFeatureBitMask() != null && ((internalBeacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_UNENCRYPTED.getValue()) != 0)) {
            command = new  UnencryptedFirmwareUpdateCommand(internalBeacon, internalBeacon.getPeripheralIdentifier());
        } else if (internalBeacon.getFeatureBitMask() != null && ((internalBeacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_AES128CMAC.getValue()) != 0)) {
        }

        // With no command, the caller hears an error through the completion, when one is given,
        // instead of an enqueue.
        if (command == null) {
            BCError error = new BCError(503, "Firmware update not supported. " + internalBeacon.getSerialNumber());

            if (completion != null) {
                completion.onDidComplete(error);
            }
        } else {
            command.setCallback(completion);

            commandQueue.enqueue(command);
        }
    }

    /**
     * The cached lookup only confirms the beacon is known. The command is built from the passed
     * beacon's own feature mask and peripheral id. The legacy bit takes priority over AES128CMAC.
     * Without a command queue, nothing is enqueued and the completion is not called.
     */
    public void updateSettings(BCBeaconInternal beacon, BCBeaconCommandCallback completion) {

        if (commandQueue != null) {

            BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);
            if (cachedBeacon == null) {
                // err if beacon is nil
                if (completion != null) {
                    completion.onDidComplete(new BCError(-1, "beacon is null."));
                }
            } else {

                BCBeaconCommand command = null;

                if (beacon.getFeatureBitMask() != null && ((beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY.getValue()) != 0)) {
                    command = new BCBeaconSettingsUpdateLegacyCommand(beacon, beacon.getPeripheralIdentifier());
                } else if (beacon.getFeatureBitMask() != null && ((beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC.getValue()) != 0)) {
                    command = new BCBeaconSettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());
                } else {
                    if (completion != null) {
                        completion.onDidComplete(new BCError(-1, "feature flag (" + beacon.getFeatureBitMask() + ") is not allowed."));
                    }

                    return;
                }

                command.setCallback(completion);

                commandQueue.enqueue(command);
            }
        }
    }

    /**
     * -1 always ends up as the default of 5 attempts in writeDataWithOptions.
     */
    public void writeData(BCBeaconInternal beacon, List<ByteBuffer> characteristicDataList, BCBeaconCommandCallback completion) {
        writeDataWithOptions(beacon, characteristicDataList, -1, false, completion);
    }

    public void writeDataWithOptions(BCBeaconInternal beacon, List<ByteBuffer> characteristicDataList, int attemptCount, boolean force, BCBeaconCommandCallback completion) {
        if (commandQueue != null) {
            BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);
            if (cachedBeacon == null) {
                // err if beacon is nil
                if (completion != null) {
                    completion.onDidComplete(new BCError(-1, "beacon is null"));
                }
            } else {

                BeaconRequestDataCommand command = new BeaconRequestDataCommand(cachedBeacon, cachedBeacon.getPeripheralIdentifier());
                command.setCallback(completion);
                command.setDataParts(characteristicDataList);
                // Counts outside 0..5 become 5. For example, -1 and 7 both give 5, while 0 and 3
                // pass unchanged.
                if (attemptCount < 0 || attemptCount > 5) {
                    attemptCount = 5;
                }
                command.setMaxAttempts(attemptCount);
                command.setForce(force);

                commandQueue.enqueue(command);
            }
        }
    }

    /**
     * Asks the queue to cancel rather than clearing it directly. Without a queue it does nothing.
     */
    public void clearCommandQueue() {
        if (commandQueue != null) {
            commandQueue.requestCancel();
        }
    }

    /**
     * Due when app-wide caching is enabled and the last full update is older than 86,400,000 ms
     * (24 hours).
     */
    public boolean isAppSyncDue() {
        return isSyncEnabled() && appStats.isUpdateStale(86400000L);
    }

    /**
     * On top of isAppSyncDue, the last sync must be older than the configured refresh interval.
     * Both must be stale for an incremental refresh.
     */
    public boolean shouldRefreshAppCache() {
        long refreshTimeInterval = ServiceLocator.getInstance().getSettingsStore().getCacheRefreshTimeInterval();
        return (isAppSyncDue() && appStats.isSyncStale(refreshTimeInterval));
    }

    /**
     * A site with no stats yet always counts as due, provided site caching is enabled.
     */
    public boolean shouldSyncSite(String site) {
        BCBeaconTimestamps siteState = siteStats.get(site);
        return isSiteSyncEnabled() && (siteState == null || siteState.isUpdateStale(86400000L));
    }

    /**
     * 300,000 ms is five minutes. A site without stats is always stale.
     */
    public boolean isSiteStale(String site) {
        BCBeaconTimestamps siteState = siteStats.get(site);
        return (siteState == null || siteState.isSyncStale(300000L));
    }

    /**
     * The stats key is chosen in this order: beacon id, Bluetooth address, Eddystone UID, iBeacon
     * key. A missing entry is created on demand, so a lookup alone adds it to the map that is
     * later saved. Once a beacon gains a server id, its stats move to a new key.
     */
    private BCBeaconTimestamps getBeaconStats(BCBeaconInternal beacon) {
        BCBeaconTimestamps beaconStat = null;

        if (beacon != null) {
            String identifier;
            if (!TextUtils2.isBlank(beacon.getBeaconID())) {
                identifier = beacon.getBeaconID();
            } else if (!TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                identifier = beacon.getBluetoothAddress();
            } else if (beacon.getEddystone() != null && !TextUtils2.isBlank(beacon.getEddystone().getUid())) {
                identifier = beacon.getEddystone().getUid();
            } else if (!TextUtils2.isBlank(beacon.getIBeaconKey())) {
                identifier = beacon.getIBeaconKey();
            } else {
                return beaconStat;
            }

            beaconStat = beaconStats.get(identifier);
            if (beaconStat == null) {
                beaconStat = new BCBeaconTimestamps();
                beaconStats.put(identifier, beaconStat);
            }
        }

        return beaconStat;
    }

    /**
     * Returns null for a blank site id. Otherwise it creates the entry on first use, so the
     * caller's updates land in the map that gets saved.
     */
    private BCBeaconTimestamps getOrCreateSiteStats(String site) {
        if (TextUtils2.isBlank(site)) {
            return null;
        }

        BCBeaconTimestamps beaconStat = siteStats.get(site);
        if (beaconStat == null) {
            beaconStat = new BCBeaconTimestamps();
            siteStats.put(site, beaconStat);
        }

        return beaconStat;
    }

    private boolean isSyncEnabled() {
        boolean syncEnabled = ServiceLocator.getInstance().getSettingsStore().isCacheAllBeaconsForApp();
        return syncEnabled;
    }

    private boolean isSiteSyncEnabled() {
        boolean enabled = ServiceLocator.getInstance().getSettingsStore().isCacheAllBeaconsForSite();
        return enabled;
    }

    /**
     * Requires isAppSyncDue and an update older than 604,800,000 ms (7 days). Since seven days
     * implies 24 hours, this reduces to caching enabled plus a week-old update.
     */
    public boolean isFullSyncDue() {
        return (isAppSyncDue() && appStats.isUpdateStale(604800000L));
    }

    private boolean shouldRefreshCache() {
        return shouldRefreshAppCache();
    }

    /**
     * A site with no stats yields true even when site caching is off. syncSite checks that setting
     * before calling this.
     */
    boolean shouldFullSyncSite(String site) {
        boolean shouldFullSync = false;
        BCBeaconTimestamps siteStat = siteStats.get(site);
        if (siteStat != null) {
            shouldFullSync = shouldSyncSite(site) && (siteStat != null) && siteStat.isUpdateStale(604800000L);
        } else {
            shouldFullSync = true;
        }

        return shouldFullSync;
    }

    /**
     * A site with stats needs both the five-minute staleness and the configured refresh interval
     * to have passed. A site without stats always needs a refresh.
     */
    boolean shouldRefreshSite(String site) {
        boolean shouldRefresh = false;
        BCBeaconTimestamps siteStat = siteStats.get(site);
        if (siteStat != null) {
            shouldRefresh = isSiteStale(site) &&
                    (siteStat != null) &&
                    siteStat.isSyncStale(ServiceLocator.getInstance().getSettingsStore().getCacheRefreshTimeInterval());
        } else {
            shouldRefresh = true;
        }

        return shouldRefresh;
    }

    /**
     * Because && binds tighter than ||, the first check skips only null beacons and unauthorized
     * beacons synced within 24 hours. Next, NOT_SYNCED beacons whose stats are active and synced
     * within 24 hours are skipped. After the expiry check, an app sync is tried, then a site sync,
     * then a single-beacon request. lastConfirm is stamped only when none of them made a request.
     */
    private void syncBeacon(BCBeaconInternal beacon) {

        if (beacon == null || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                (beacon.getSyncedAt() != null) && (System.currentTimeMillis() - beacon.getSyncedAt().getTime() <= 24 * 3600 * 1000))
        {
            return;
        }

        BCBeaconTimestamps beaconStat = getBeaconStats(beacon);
        if ((beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) &&
                (beaconStat != null) && beaconStat.getActive() &&
                !beaconStat.isSyncStale(86400000L)) {
            return;
        }

        checkBeaconExpiry(beacon);

        if (!syncAppCache()) {
            if (!syncSite(beacon.getSiteID())) {
                if (!syncBeaconToServer(beacon)) {
                    if (beaconStat != null) {
                        beaconStat.setLastConfirm(new Date());
                    }
                }
            }
        }
    }

    /**
     * A beacon never synced or restored is marked unauthorized when nearby discovery is off. A
     * request is made when the beacon was never synced, when a synced beacon is covered by neither
     * app nor site caching and is older than the refresh interval, or when an unauthorized beacon
     * is older than 24 hours.
     */
    private boolean syncBeaconToServer(BCBeaconInternal beacon) {

        boolean result = false;
        long cacheTimeInterval = ServiceLocator.getInstance().getSettingsStore().getCacheRefreshTimeInterval();
        boolean syncedOrUnauthorized = beacon.isSyncedOrRestored() || (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
        boolean notCachedOrFresh = beacon.isSyncedOrRestored() &&
                !ServiceLocator.getInstance().getSettingsStore().isCacheAllBeaconsForApp() &&
                (TextUtils2.isBlank(beacon.getSiteID()) ||
                        !ServiceLocator.getInstance().getSettingsStore().isCacheAllBeaconsForSite()) &&
                (beacon.getSyncedAt() != null) &&
                (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > cacheTimeInterval);

        boolean cachedNotSyncedForLong = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                beacon.getSyncedAt() != null &&
                (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 24 * 3600 * 1000);


        boolean shouldCacheBeacon = ServiceLocator.getInstance().getSettingsStore().isDiscoverBeaconsNearby();
        if (!syncedOrUnauthorized && !shouldCacheBeacon) {
            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            return result;
        }

        String iBeaconKey = beacon.getIBeaconKey();
        String btAddress = beacon.getBluetoothAddress();

        // The identifier is chosen in this order: address, key, UID. The address and key branches
        // report true even if the request threw. The UID branch leaves result false, so syncBeacon
        // stamps lastConfirm after it.
        if ((!syncedOrUnauthorized || notCachedOrFresh || cachedNotSyncedForLong) && shouldCacheBeacon) {
            if (!TextUtils2.isBlank(btAddress)) {
                try{
                    cacheSyncClient.cacheNearbyBeaconByBluetoothAddress(btAddress);
                }catch (Exception e){
                    Log.d("BCBeaconManagerInternal",e.toString());
                }

                result = true;
            } else if (!TextUtils2.isBlank(iBeaconKey)) {
                try{
                    cacheSyncClient.cacheNearbyBeaconByIBeaconKey(iBeaconKey);
                }catch (Exception e){
                    Log.d("BCBeaconManagerInternal",e.toString());
                }

                result = true;
            } else if (beacon.getEddystone() != null && !TextUtils2.isBlank(beacon.getEddystone().getUid())) {
                try{
                    cacheSyncClient.cacheNearbyBeaconByEddystoneUid(beacon.getEddystone().getUid());
                }catch (Exception e){
                    Log.d("BCBeaconManagerInternal",e.toString());
                }
            }
        }

        return result;
    }

    /**
     * A refresh sends the site's lastRefresh as the modified-since date. Otherwise a full sync
     * passes null. True means a request was attempted, even if it threw and was only logged.
     */
    private boolean syncSite(String site) {
        boolean result = false;
        if (TextUtils2.isBlank(site)) {
            return result;
        }

        if (!ServiceLocator.getInstance().getSettingsStore().isCacheAllBeaconsForSite()) {
            return result;
        }

        if (shouldRefreshSite(site)) {
            BCBeaconTimestamps siteStat = siteStats.get(site);
            try{
            cacheSyncClient.cacheBeaconsInSite(site, (siteStat == null) ? null : siteStat.getLastRefresh());
            }catch (Exception e){
                Log.d("BCBeaconManagerInternal",e.toString());
            }

            result = true;
        } else if (shouldFullSyncSite(site)) {

            try{
                cacheSyncClient.cacheBeaconsInSite(site, null);
            }catch (Exception e){
                Log.d("BCBeaconManagerInternal",e.toString());
            }

            result = true;
        }

        return result;
    }

    /**
     * An incremental refresh is preferred over a full sync. True tells callers that the app-wide
     * request covers this beacon, so no site or single-beacon request follows.
     */
    private boolean syncAppCache() {
        boolean result = false;
        if (isSyncEnabled()) {
            if (shouldRefreshCache()) {

                Log.d("BCBeaconManagerInternal","cache refresh for app...");

                cacheSyncClient.cacheAllBeaconsForApp(appStats.getLastRefresh());
                result = true;
            } else if (isFullSyncDue()) {

                Log.d("BCBeaconManagerInternal","cache full sync for app...");

                cacheSyncClient.cacheAllBeaconsForApp((Date) null);
                result = true;
            }
        }

        return result;
    }

    /**
     * Only synced, access-synced or restored beacons are checked. With no network access they drop
     * to NOT_SYNCED. Role 2 expires at endsAt or after a TTL of maxSecondsBeforeRevalidation times
     * 1000 ms, falling back to 259,200,000 ms (3 days). For example, 3600 seconds gives a 1-hour
     * TTL, so a sync 2 hours old expires.
     */
    private void checkBeaconExpiry(BCBeaconInternal beacon) {

        if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED)
        {
            BCNetworkAccess networkAccess = beacon.getNetworkAccess();
            if (networkAccess == null && beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                Log.d("BCBeaconManagerInternal","updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
                updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
            } else if (networkAccess != null && networkAccess.getOwnerShip() != null) {
                BCNetworkAccessOwnerShip role = networkAccess.getOwnerShip();
                switch (role.getId()) {
                    case 2:
                        long ttl = networkAccess.getMaxSecondsBeforeRevalidation() * 1000L;
                        if (ttl <= 0) {
                            ttl = 259200000;
                        }

                        Date endsAt = networkAccess.getEndsAt();
                        if ((endsAt != null) && (System.currentTimeMillis() - endsAt.getTime() > 0)) {
                            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                        } else if (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > ttl) {
                            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                        }
                        break;
                    case 3:
                        if ((beacon.getSyncedAt() != null) && (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 259200000)) {
                            updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                        }
                        break;
                    // Role 0 depends only on whether the beacon was ever synced: never synced
                    // means NOT_SYNCED, otherwise UNAUTHORIZED. Other role ids leave the status
                    // untouched.
                    case 0:
                        if (beacon.getSyncedAt() == null) {
                            if (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                                updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                            }
                        } else {
                            if (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                                updateSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * syncedAt is stamped for SYNCED, ACCESS_SYNCED and UNAUTHORIZED only. A move into
     * unauthorized from any other status also writes the beacon to the store, when it has a serial
     * number and a store exists. For example, SYNCED to UNAUTHORIZED persists it, while
     * UNAUTHORIZED to UNAUTHORIZED only restamps syncedAt.
     */
    private void updateSyncStatus(BCBeaconInternal beacon, BCBeacon.BCSyncStatus syncStatus) {
        if (beacon != null) {

            boolean unauthorized = (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) && (syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            beacon.setSyncStatus(syncStatus);

            if ((syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) || (syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) || (syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                beacon.setSyncedAt(new Date());
            }

            if (unauthorized && (beacon.getSerialNumber() != null) && (getBeaconStore() != null)) {
                getBeaconStore().replaceBeacon(beacon, beacon.getCacheIdentifier());
            }
        }
    }

    private BCInternalDefinitions.BCCachingStatus cacheBeacon(BCBeaconInternal beacon) {
        return cacheBeacon(beacon, false);
    }

    /**
     * The beacon is skipped unless discovery is on and it has an iBeacon key, an address, or an
     * Eddystone UID or URL. A new beacon is stored under a fresh identifier. A known one gets API
     * properties copied only when checkSync is set or the incoming status is SYNCED. Otherwise it
     * is SKIPPED, though its status is still copied below.
     */
    private BCInternalDefinitions.BCCachingStatus cacheBeacon(BCBeaconInternal beacon, boolean checkSync) {
        BCInternalDefinitions.BCCachingStatus cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        if (!(isDiscovering() && (beacon != null) &&
                (!TextUtils2.isBlank(beacon.getIBeaconKey()) ||
                        !TextUtils2.isBlank(beacon.getBluetoothAddress()) ||
                        beacon.getEddystone() != null &&
                                (!TextUtils2.isBlank(beacon.getEddystone().getUid()) ||
                                        !TextUtils2.isBlank(beacon.getEddystone().getURL()))))) {
            return cachingStatus;
        }

        BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);

        if (cachedBeacon == null) { // new beacon

            cachedBeacon = beacon;
            // The fixed locale keeps the uppercase form of the identifier independent of the
            // device locale.
            cachedBeacon.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));
            beaconsByCacheId.put(cachedBeacon.getCacheIdentifier(), cachedBeacon);
            cachedBeacon.setCachedAt(new Date());

            if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }

        } else if (checkSync || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            Log.d("BCBeaconManagerInternal","synced beacon");
            cachedBeacon.copyApiPropertiesFromBeacon(beacon);

            if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED;
            } else {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
        }

        String identifier = cachedBeacon.getCacheIdentifier();

        // This runs for every status, SKIPPED included, so the cached instance always takes the
        // incoming beacon's sync status.
        updateSyncStatus(cachedBeacon, beacon.getSyncStatus());

        // Only secondary keys are indexed here; the peripheral mapping is left to
        // onBeaconDiscovered. The beacon is saved to the store only for SYNCED results.
        // onBeaconsLost receives the incoming object and onBeaconsRanged the cached instance. For
        // a new beacon these are the same object.
        if ((cachingStatus != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED) && !TextUtils2.isBlank(identifier)) {

            if (!TextUtils2.isBlank(cachedBeacon.getBluetoothAddress())) {
                cacheIdsByBluetoothAddress.put(cachedBeacon.getBluetoothAddress(), identifier);

                Log.d("BCBeaconManagerInternal","cached beacon for bluetooth address");
            }

            if (!TextUtils2.isBlank(cachedBeacon.getIBeaconKey())) {
                cacheIdsByIBeaconKey.put(cachedBeacon.getIBeaconKey(), identifier);

                Log.d("BCBeaconManagerInternal","cached beacon for IBeacon key");
            }

            if (cachedBeacon.getEddystone() != null && !TextUtils2.isBlank(cachedBeacon.getEddystone().getUid())) {
                cacheIdsByEddystoneUid.put(cachedBeacon.getEddystone().getUid(), identifier);

                Log.d("BCBeaconManagerInternal","cached beacon for eddystone uid key");
            }

            if ((cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) ||
                    (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)
                    ) {
                if (getBeaconStore() != null) {
                    getBeaconStore().replaceBeacon(cachedBeacon, identifier);
                }
            }

            for (BeaconCallbacks l : listeners.values()) {
                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED
                        || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    l.onBeaconsLost(Arrays.asList(new BCBeaconInternal[]{beacon}));
                }

                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED
                        || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                    l.onBeaconsRanged(Arrays.asList(new BCBeaconInternal[]{cachedBeacon}));
                }
            }
        }

        return cachingStatus;
    }

    /**
     * For each identifier the beacon carries, the side mapping is removed along with the cache
     * entry it points to. A key that maps to a different cache identifier removes that other entry
     * as well.
     */
    private void removeBeaconFromCaches(BCBeaconInternal beacon) {
        String iBeaconKey;
        String btAddress;
        String identifier;

        if (beacon != null) {
            iBeaconKey = beacon.getIBeaconKey();
            if (!TextUtils2.isBlank(iBeaconKey)) {
                identifier = cacheIdsByIBeaconKey.get(iBeaconKey);
                if (identifier != null) {
                    cacheIdsByIBeaconKey.remove(iBeaconKey);
                    beaconsByCacheId.remove(identifier);
                }
            }

            btAddress = beacon.getBluetoothAddress();
            if (!TextUtils2.isBlank(btAddress)) {
                identifier = cacheIdsByBluetoothAddress.get(btAddress);
                if (identifier != null) {
                    cacheIdsByBluetoothAddress.remove(btAddress);
                    beaconsByCacheId.remove(identifier);
                }
            }

            if (beacon.getEddystone() != null && !TextUtils2.isBlank(beacon.getEddystone().getUid())) {
                identifier = cacheIdsByEddystoneUid.get(beacon.getEddystone().getUid());
                if (identifier != null) {
                    cacheIdsByEddystoneUid.remove(beacon.getEddystone().getUid());
                    beaconsByCacheId.remove(identifier);
                }
            }

            if (!TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                identifier = cacheIdsByPeripheralId.get(beacon.getPeripheralIdentifier());
                if (identifier != null) {
                    cacheIdsByPeripheralId.remove(beacon.getPeripheralIdentifier());
                    beaconsByCacheId.remove(identifier);
                }
            }
        }
    }

    /**
     * Only ever issues an incremental request from lastRefresh; a full sync is left to
     * syncAppCache and startDiscoveringBeacons.
     */
    public void refreshAppCache() {
        if (shouldRefreshCache()) {
            cacheSyncClient.cacheAllBeaconsForApp(appStats.getLastRefresh());
        }
    }

    public Date getLastAppSyncDate() {
        return appStats.getLastSync();
    }

    private void removeBeacons(List<BCBeaconInternal> list) {
        if (list != null && list.size() > 0) {
            for (BCBeaconInternal beacon : list) {
                removeBeaconFromCaches(beacon);
            }
        }
    }

    private void startMonitoringRegions(List<BCBeaconRegion> list) {
        if (list != null && list.size() > 0) {
            for (BCBeaconRegion region : list) {
                startMonitoringRegion(region);
            }
        }
    }

    /**
     * Regions are keyed by identifier, so adding a region with an existing identifier replaces the
     * stored object.
     */
    private void startMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.put(region.getIdentifier(), region);
        Log.d("BCBeaconManagerInternal","STARTED MONITORING beacon region with identifier %s", region.getIdentifier());
    }

    private void stopMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.remove(region.getIdentifier());
    }

    /**
     * Regions to drop are collected first and removed after the scan over values, so the loop
     * never meets its own removals.
     */
    private void stopMonitoringRegionsNotIn(List<BCBeaconRegion> list) {
        if (monitoredRegions == null || monitoredRegions.size() == 0) {
            return;
        }

        List<BCBeaconRegion> stopRegions = new ArrayList<>();
        for (BCBeaconRegion region : monitoredRegions.values()) {
            List<BCBeaconRegion> regions = ListFilters.filterRegionsByIdentifier(list, region.getIdentifier());
            if (regions.size() == 0) {
                stopRegions.add(region);
            }
        }

        if (stopRegions.size() > 0) {
            for (BCBeaconRegion region : stopRegions) {
                stopMonitoringRegion(region);
            }
        }
    }

    /**
     * Nothing is done while a command is running or within 180,000 ms (three minutes) of the last
     * update. Otherwise the first beacon that is cached, has a known status other than
     * unauthorized or expired, reads above -80 dBm, and whose cached copy wants an update gets a
     * settings update. For example, -79 passes and -80 is skipped.
     */
    private void triggerCrowdSourceUpdate(List<BCBeaconInternal> beaconInternals) {

        if (commandQueue.hasCurrentCommand()) {
            return;
        }

        Date now = new Date();
        if (lastCrowdSourceUpdate != null &&
                now.getTime() - lastCrowdSourceUpdate.getTime() < 1000 * 60 * 3) {
            return;
        }

        for (BCBeaconInternal beacon : beaconInternals) {
            BCBeaconInternal cached = findCachedBeacon(beacon);

            if (cached == null) continue;
            if (cached.getSyncStatus() == null) continue;
            if ((cached.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) ||
                    (cached.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED)) {
                continue;
            }

            if (beacon.getRSSI() == null || beacon.getRSSI() <= -80) continue;

            if (cached.shouldUpdateVersionCrowdSourced(true)) {

                // Enqueued without a completion, and the loop stops, so at most one crowd-sourced
                // update is queued per batch.
                updateSettings(beacon, null);
                lastCrowdSourceUpdate = now;

                Log.d("BCBeaconManagerInternal","crowd_source_update:%s, ver:%s", cached.getSerialNumber(), cached.getPendingVersion());
                break;
            }
        }
    }

    /**
     * Sorts a batch into the seven LIST_* lists. When the API setting is on, unsynced beacons are
     * dropped from every list. Beacons that are ValteNor, newborn, iBeacon, Eddystone or synced
     * with role 2 land once in LIST_BEACONS. The devs, unknowns, iBeacon and Eddystone lists add
     * without a duplicate check. For example, a synced ValteNor beacon with roles [2, 3] appears
     * once in VALTENOR, once in BEACONS and once in UNKNOWNS.
     */
    private List<List<BCBeaconInternal>> classifyBeacons(List<? extends BCBeacon> beacons) {
        List<List<BCBeaconInternal>> lists = new ArrayList<>();

        boolean useApi = ServiceLocator.getInstance().getSettingsStore().isUseApi();
        for (int i = 0; i < 7; i++) {
            lists.add(new ArrayList<BCBeaconInternal>());
        }

        for (BCBeacon b : beacons) {

            BCBeaconInternal beacon = (BCBeaconInternal)b;
            BCNetworkAccess access = beacon.getNetworkAccess();

            boolean synced = beacon.isSyncedOrRestored();

            if (useApi && !synced) {
                continue;
            }

            if (beacon.isValteNor()) {
                if (lists.get(LIST_VALTENOR).contains(beacon) == false) {
                    lists.get(LIST_VALTENOR).add(beacon);
                }

                if (lists.get(LIST_BEACONS).contains(beacon) == false) {
                    lists.get(LIST_BEACONS).add(beacon);
                }
            }

            // Role lists are filled only for synced or restored beacons with permitted roles. A
            // beacon listing role 1 twice appears twice in LIST_DEVS.
            if (synced && access != null && access.getPermittedRoles() != null)
            {
                for (BCNetworkAccessRole role : access.getPermittedRoles()) {
                    if (role.getId() == 2) {

                        if (lists.get(LIST_BEACONS).contains(beacon) == false) {
                            lists.get(LIST_BEACONS).add(beacon);
                        }
                    } else if (role.getId() == 1) {
                        lists.get(LIST_DEVS).add(beacon);
                    } else if (role.getId() == 3) {
                        lists.get(LIST_UNKNOWNS).add(beacon);
                    }
                }
            }

            if (beacon.isNewBorn()) {
                if (lists.get(LIST_NEW_BORN).contains(beacon) == false) {
                    lists.get(LIST_NEW_BORN).add(beacon);
                }
            }

            if (beacon.isIBeacon()) {
                lists.get(LIST_IBEACONS).add(beacon);
                if (lists.get(LIST_BEACONS).contains(beacon) == false) {
                    lists.get(LIST_BEACONS).add(beacon);
                }
            }

            if (beacon.isEddystone()) {
                lists.get(LIST_EDDYSTONES).add(beacon);
                if (lists.get(LIST_BEACONS).contains(beacon) == false) {
                    lists.get(LIST_BEACONS).add(beacon);
                }
            }
        }

        return lists;
    }

    /**
     * Keeps the crowd-source gate in onBeaconsDiscovered in step with the settings store without
     * re-reading it for every batch.
     */
    @Override
    public void onConfigChanged() {
        crowdSourceEnabled = ServiceLocator.getInstance().getSettingsStore().isCrowdSourceBeaconUpdates();
    }

    /**
     * Indices into the list returned by classifyBeacons. onBeaconsDiscovered reads the lists by
     * these positions, so the values and the count of seven must stay in step with it.
     */
    private final static int LIST_BEACONS = 0;
    private final static int LIST_DEVS = 1;
    private final static int LIST_UNKNOWNS = 2;
    private final static int LIST_NEW_BORN = 3;
    private final static int LIST_IBEACONS = 4;
    private final static int LIST_EDDYSTONES = 5;
    private final static int LIST_VALTENOR = 6;

}
