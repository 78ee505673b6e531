/*
 * Caches sites for the manager layer and tracks whether the device is inside each. Site data
 * enters through addSite and handleSyncResult, both ending in cacheSite. Ranging from the session
 * manager goes to rangeBeacons, and exit reports from the connection monitor go to exitBeacons;
 * both update a per-site BCSiteActivityMonitor and fan out through notifySiteState. Listeners are
 * held weakly by owner, and the synchronized methods serialize ranging, exits and fetch
 * throttling.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sites of the app: the cached sites (in memory and in local storage), the time of the
 * last site sync, and whether the device is inside each site. A site is entered when one of its
 * beacons is ranged, and exited once the exit monitor has reported every beacon last ranged in it.
 * Ranging and exits are observed only after the first listener registers.
 */
class SiteManagerInternal {

    private static final String TAG = "BCSiteManagerInternal";
    private static final String LISTENER_KEY = "SiteManagerInternal";

    /**
     * Site ID to cached site; ConcurrentHashMap takes no null keys or values, so a site with a
     * null ID fails with NullPointerException when cached.
     */
    private final Map<String, BCSiteInternal> sites = new ConcurrentHashMap<String, BCSiteInternal>();
    /**
     * Site ID to entered or exited state; created on first ranging and the only source of
     * requestSiteState.
     */
    private final Map<String, BCSiteActivityMonitor> monitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
    private final Map<String, Date> siteRequestedAt = new ConcurrentHashMap<String, Date>();
    /**
     * An entry vanishes once its owner key is collected; single calls are locked by the wrapper,
     * and iteration goes through listenersCopy.
     */
    private final Map<Object, LocationListener2> listeners = Collections.synchronizedMap(new WeakHashMap<Object, LocationListener2>());
    /**
     * Copy-on-write lists can be iterated while callbacks register, without locking.
     */
    private final List<SiteChangeCallback> siteChangeCallbacks = new CopyOnWriteArrayList<SiteChangeCallback>();
    private final List<SiteRangingCallback> rangingCallbacks = new CopyOnWriteArrayList<SiteRangingCallback>();
    /**
     * Set only by an app-wide sync; null, before one or after reset, makes isCacheExpired true.
     */
    private volatile Date sitesSyncedAt;
    /**
     * Newest modifiedAt of any successful sync, passed to the next app-wide request.
     */
    private volatile Date modifiedAfter;
    private boolean observing;

    private final BeaconCallbacks beaconCallbacks = new BeaconCallbacks() {
        @Override
        public void onBeaconsDiscovered(List<? extends BCBeacon> beacons) {
            rangeBeacons(beacons);
        }
    };

    private final BCExitMonitorCallback exitCallback = new BCExitMonitorCallback() {
        @Override
        public void onBeaconsExited(List<String> serialNumbers) {
            exitBeacons(serialNumbers);
        }
    };

    /**
     * Looks in memory first, then in local storage (only while the service runs).
     */
    public BCSiteInternal getSiteById(String siteID) {
        // Needed because ConcurrentHashMap.get throws on a null key.
        if (siteID == null) {
            return null;
        }
        BCSiteInternal site = sites.get(siteID);
        // Without a service context, a site missing from memory returns null even if it is stored.
        if (site == null && ValteNorSDKService.getServiceContext() != null) {
            site = ServiceLocator.getInstance().getBeaconScanner().getSite(siteID);
            if (site != null) {
                sites.put(siteID, site);
            }
        }
        return site;
    }

    public List<BCSiteInternal> getSites() {
        return new ArrayList<BCSiteInternal>(sites.values());
    }

    public Set<BCSite> getCachedSites() {
        return new HashSet<BCSite>(sites.values());
    }

    /**
     * Cached sites within radius meters of the last known device location; none without a location.
     */
    public Set<BCSite> getNearbySites(double radius) {
        Location location = ServiceLocator.getInstance().getLocationClient().getLocation();
        if (location == null) {
            return new HashSet<BCSite>();
        }
        return new HashSet<BCSite>(ListFilters.filterSitesNear(getSites(), location, radius));
    }

    public Set<BCSite> getSitesForIds(Set<String> siteIDs) {
        Set<BCSite> result = new HashSet<BCSite>();
        for (String siteID : siteIDs) {
            // Unknown IDs are dropped, and stored sites found this way are loaded into memory.
            BCSiteInternal site = getSiteById(siteID);
            if (site != null) {
                result.add(site);
            }
        }
        return result;
    }

    public void addSite(BCSiteInternal site) {
        cacheSite(site);
        // Each callback gets a one-element list; LocationListener2 listeners are not told of sites
        // added here.
        for (SiteChangeCallback callback : siteChangeCallbacks) {
            callback.onSitesAdded(Collections.singletonList(site));
        }
    }

    public void removeSite(BCSiteInternal site) {
        // Dropping the monitor means this site is never exited later; the removal itself notifies
        // no one.
        sites.remove(site.getSiteID());
        monitors.remove(site.getSiteID());
        if (ValteNorSDKService.getServiceContext() != null) {
            ServiceLocator.getInstance().getBeaconScanner().deleteSite(site);
        }
    }

    /**
     * Merges the sites of a successful sync into the cache: new sites are added, known ones take
     * the API properties of the received copy. An app-wide result also stamps the sync time, and
     * the newest modifiedAt becomes the lower bound of the next request. Other statuses are only
     * logged.
     */
    public void handleSyncResult(BCSiteSyncResult result) {
        // A 200 without a site list counts as failure, so nothing changes, modifiedAfter included.
        if (result.getHttpStatusCode() != HttpURLConnection.HTTP_OK || result.getSites() == null) {
            BCLog.Log.d(TAG, "site sync failed with code %d", result.getHttpStatusCode());
            return;
        }

        List<BCSiteInternal> added = new ArrayList<BCSiteInternal>();
        List<BCSiteInternal> changed = new ArrayList<BCSiteInternal>();
        for (BCSiteInternal site : result.getSites()) {
            // getSiteById can load the site from storage, so a site known only on disk counts as
            // changed, not added.
            BCSiteInternal cached = getSiteById(site.getSiteID());
            if (cached == null) {
                cacheSite(site);
                added.add(site);
            } else {
                cached.copyApiPropertiesFromSite(site);
                cacheSite(cached);
                changed.add(cached);
            }
            // Keeps the maximum: with stored T2, a batch of T3 and T1 leaves T3, and a batch of
            // only T1 keeps T2; sites without modifiedAt are ignored.
            if (site.getModifiedAt() != null && (modifiedAfter == null || site.getModifiedAt().after(modifiedAfter))) {
                modifiedAfter = site.getModifiedAt();
            }
        }
        // Any other result leaves sitesSyncedAt, and so the expiry clock, unchanged.
        if (result.isIncludingLatestForApp()) {
            sitesSyncedAt = new Date();
        }

        for (SiteChangeCallback callback : siteChangeCallbacks) {
            callback.onSitesAdded(added);
            callback.onSitesChanged(changed);
        }
        for (LocationListener2 listener : listenersCopy()) {
            listener.onSitesDetermined(added);
            // Gets the received copies, which for changed sites are not the cached objects passed
            // to onSitesChanged.
            listener.onSitesUpdated(result.getSites());
        }
    }

    public Date getSitesSyncedAt() {
        return sitesSyncedAt;
    }

    public Date getModifiedAfter() {
        return modifiedAfter;
    }

    /**
     * True before the first app-wide sync and once the cache refresh interval has passed since it.
     */
    public boolean isCacheExpired() {
        // Read once into a local so a concurrent reset cannot null it between the check and
        // getTime.
        Date syncedAt = sitesSyncedAt;
        // The interval is compared in milliseconds: with 3600000, a sync 61 minutes ago is expired
        // and one 59 minutes ago is not.
        return syncedAt == null || System.currentTimeMillis() - syncedAt.getTime()
                > ServiceLocator.getInstance().getSettingsStore().getCacheRefreshTimeInterval();
    }

    /**
     * Allows a fetch of the site and records its time; false while the previous fetch of the same
     * site is less than 30 minutes old.
     */
    public synchronized boolean setClientId(String siteID) {
        // Check and put happen under one lock, so two callers for the same site cannot both be
        // allowed.
        if (!DateUtils.isExpired(siteRequestedAt.get(siteID))) {
            return false;
        }
        // Stamped only when allowed, so a refused call does not push the window back.
        siteRequestedAt.put(siteID, new Date());
        return true;
    }

    /**
     * Forgets the cached sites, their states and the sync times; stored sites stay in storage.
     */
    public void reset() {
        // Listeners, callbacks and observation survive, so ranging keeps arriving; sites cleared
        // here can still be reloaded from storage by getSiteById.
        sites.clear();
        monitors.clear();
        siteRequestedAt.clear();
        sitesSyncedAt = null;
        modifiedAfter = null;
    }

    /**
     * Queues the download of the app's sites when their cache has expired, and of the sites near
     * the last known device location.
     */
    public void startSiteCaching() {
        DownloadOperationManager downloads = ServiceLocator.getInstance().getLocationHistory();
        if (isCacheExpired()) {
            downloads.cacheAllSitesForApp(modifiedAfter);
        }
        Location location = ServiceLocator.getInstance().getLocationClient().getLocation();
        if (location != null) {
            // A failure to queue the nearby request is logged and dropped, and does not undo the
            // app-wide request queued above.
            try {
                downloads.cacheNearbySites(location);
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Forgets the site states, which go stale without ranging; the next ranging enters the sites
     * again.
     */
    public void stopSiteCaching() {
        // Sites and sync times stay cached; with no monitors, requestSiteState reports UNKNOWN and
        // exitBeacons has nothing to exit until sites are ranged again.
        monitors.clear();
    }

    public void addListener(Object owner, LocationListener2 listener) {
        // A second listener for the same owner replaces the first.
        listeners.put(owner, listener);
        // Observation starts with the first listener and is not stopped when listeners are
        // removed.
        startObserving();
    }

    public void removeListener(Object owner) {
        listeners.remove(owner);
    }

    public void addSiteChangeCallback(SiteChangeCallback callback) {
        siteChangeCallbacks.add(callback);
        startObserving();
    }

    public void registerCallback(SiteRangingCallback callback) {
        rangingCallbacks.add(callback);
        startObserving();
    }

    /**
     * Reports the current state of the site (UNKNOWN if it was never ranged) to the listeners.
     */
    public void requestSiteState(BCSite site) {
        BCSiteActivityMonitor monitor = monitors.get(site.getSiteID());
        BCSite.BCSiteState state = monitor == null ? BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN : monitor.getSiteState();
        for (LocationListener2 listener : listenersCopy()) {
            listener.onStateDetermined(state, site);
        }
    }

    /**
     * The flag is never cleared, so the session and connection listeners are added once and stay
     * for this object's lifetime.
     */
    private synchronized void startObserving() {
        if (!observing) {
            observing = true;
            ServiceLocator.getInstance().getSessionManager().addListener(LISTENER_KEY, beaconCallbacks);
            ServiceLocator.getInstance().getConnectionMonitor().addListener(LISTENER_KEY, exitCallback);
        }
    }

    private void cacheSite(BCSiteInternal site) {
        site.setCachedAt(new Date());
        sites.put(site.getSiteID(), site);
        if (ValteNorSDKService.getServiceContext() != null) {
            ServiceLocator.getInstance().getBeaconScanner().saveSite(site);
        }
    }

    private List<LocationListener2> listenersCopy() {
        // Iterating a synchronizedMap view needs its lock; copying under it lets listeners run
        // unlocked, so they can add or remove listeners without ConcurrentModificationException.
        synchronized (listeners) {
            return new ArrayList<LocationListener2>(listeners.values());
        }
    }

    /**
     * Groups the ranged beacons by their cached site, enters the sites not yet inside and tells
     * the ranging callbacks and listeners. Beacons of unknown sites are skipped.
     */
    private synchronized void rangeBeacons(List<? extends BCBeacon> beacons) {
        Map<String, List<BCBeaconInternal>> beaconsBySite = new HashMap<String, List<BCBeaconInternal>>();
        for (BCBeacon beacon : beacons) {
            // getSiteById may load the site from storage into memory, which lets the second loop
            // find it with sites.get.
            if (beacon instanceof BCBeaconInternal && getSiteById(beacon.getSiteID()) != null) {
                List<BCBeaconInternal> siteBeacons = beaconsBySite.get(beacon.getSiteID());
                if (siteBeacons == null) {
                    siteBeacons = new ArrayList<BCBeaconInternal>();
                    beaconsBySite.put(beacon.getSiteID(), siteBeacons);
                }
                siteBeacons.add((BCBeaconInternal) beacon);
            }
        }

        List<BCSiteInternal> rangedSites = new ArrayList<BCSiteInternal>();
        for (Map.Entry<String, List<BCBeaconInternal>> entry : beaconsBySite.entrySet()) {
            BCSiteInternal site = sites.get(entry.getKey());
            rangedSites.add(site);
            BCSiteActivityMonitor monitor = monitors.get(entry.getKey());
            if (monitor == null) {
                // Sites ranged for the first time, or after reset or stopSiteCaching, get a fresh
                // monitor.
                monitor = new BCSiteActivityMonitor(entry.getKey());
                monitors.put(entry.getKey(), monitor);
            }
            // Copied so the monitor's list is not the one handed to callbacks and listeners below.
            monitor.setRangedBeacons(new ArrayList<BCBeaconInternal>(entry.getValue()));
            for (SiteRangingCallback callback : rangingCallbacks) {
                callback.onSiteRanged(site, entry.getValue());
            }
            // Only the change to inside notifies: three rangings of one site give three
            // onSiteRanged calls but one enter.
            if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                monitor.enteredSite();
                notifySiteState(site, BCSite.BCSiteState.BC_SITE_STATE_INSIDE);
            }
        }

        // Listeners get one call per ranging with all ranged sites and the full grouping, and none
        // if no known site was ranged.
        if (!rangedSites.isEmpty()) {
            for (LocationListener2 listener : listenersCopy()) {
                listener.onSitesAndBeaconsUpdated(rangedSites, beaconsBySite);
            }
        }
    }

    /**
     * Drops the exited beacons from each inside site; a site left with none is exited.
     */
    private synchronized void exitBeacons(List<String> serialNumbers) {
        for (BCSiteActivityMonitor monitor : monitors.values()) {
            if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                continue;
            }
            Iterator<BCBeaconInternal> iterator = monitor.getLastRangedBeacons().iterator();
            while (iterator.hasNext()) {
                // Example: last ranged S1 and S2, exited S2 and S9, leaves S1, so the site stays
                // inside.
                if (serialNumbers.contains(iterator.next().getSerialNumber())) {
                    iterator.remove();
                }
            }
            BCSiteInternal site = sites.get(monitor.getSiteID());
            // Without a cached site nothing is reported, and the monitor stays inside with no
            // beacons.
            if (monitor.getLastRangedBeacons().isEmpty() && site != null) {
                monitor.exitedSite();
                notifySiteState(site, BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE);
            }
        }
    }

    private void notifySiteState(BCSiteInternal site, BCSite.BCSiteState state) {
        boolean entered = state == BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
        BCLog.Log.d(TAG, "site %s is now %s", site.getSiteID(), state);
        for (LocationListener2 listener : listenersCopy()) {
            // Each listener gets the state, then enter or exit, before any SiteChangeCallback is
            // told.
            listener.onStateDetermined(state, site);
            if (entered) {
                listener.onSiteEntered(site);
            } else {
                listener.onSiteExited(site);
            }
        }
        for (SiteChangeCallback callback : siteChangeCallbacks) {
            if (entered) {
                callback.onSiteEntered(site);
            } else {
                callback.onSiteExited(site);
            }
        }
    }
}
