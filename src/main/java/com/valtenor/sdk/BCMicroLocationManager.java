/*
 * Forwards site, visit, beacon-ranging and location events from the SDK's internal components to
 * registered public callbacks, and builds micro location snapshots from them. Public start calls
 * store callbacks in weak maps. When the SDK service has no context yet, the work waits on a
 * service callback that resumes it once the service starts. The private startUpdatingMicroLocation
 * connects the site manager, visit tracker and location client to one internal listener. That
 * listener's events update per-site activity monitors keyed by site ID, and then
 * updateMicroLocation compares a fresh snapshot with the last stored one before notifying
 * callbacks.
 */
package com.valtenor.sdk;

import android.location.Location;

import com.valtenor.sdk.BCSite.BCSiteState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is DEPRECATED.
 */
@Deprecated
public class BCMicroLocationManager {

    /**
     * Initial value of mDistanceFilter, which every nearby-sites query passes to the site manager
     * until setDistanceFilter replaces it.
     */
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69; // default of 2 miles
    protected static final String TAG = "BCMicroLocationManager";
    /**
     * These three stay null until the private startUpdatingMicroLocation fetches them from the
     * ServiceLocator. Public getters check for null and return empty sets, false, null or
     * NOT_DETERMINED until then.
     */
    private SiteManagerInternal mSiteManagerInternal;
    private BCVisitTracker mVisitTracker;
    private LocationManagerClient mLocationManagerClient;
    /**
     * Written only inside updateMicroLocation, and only after a callback has been notified, so it
     * stays null until the first delivered update.
     */
    private BCMicroLocation mMicroLocation;

    /**
     * mMicroLocationManagerCallback listens for state changes that occur in BCSiteManager.
     * BCMicroLocationManager also listens for enter/exit events.
     */
    private LocationListener2 mMicroLocationManagerCallback = new LocationListener2() {
        // A cache event and a sync event both just re-check the nearby set. Callbacks hear nothing
        // unless that set changed and is non-empty.
        @Override
        public void onSitesDetermined(List<BCSiteInternal> sites) {
            BCLog.Log.d(TAG, "Did cache %d sites", sites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSitesUpdated(List<BCSiteInternal> sites) {
            BCLog.Log.d(TAG, "Did sync  %d sites", sites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        // site state -------------------------------------------------------------------------------------------------

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            // enteredSite ignores the event when the site's monitor already reports inside, so a
            // repeated enter produces no second notification.
            BCLog.Log.d(TAG, "Did ENTER site %s:%s", site.getName(), site.getSiteID());
            enteredSite(site);
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            BCLog.Log.d(TAG, "Did EXIT site %s:%s", site.getName(), site.getSiteID());
            exitedSite(site);
        }

        // Ignored; site state here comes only from enter/exit events, ranged proximities and the
        // replay in requestStateForAllCachedSites.
        @Override
        public void onStateDetermined(BCSite.BCSiteState state, BCSite changedSite) {
        }

        // beacon ranging ---------------------------------------------------------------------------------------------

        @Override
        public void onSitesAndBeaconsUpdated(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> rangedBeacons) {

            BCLog.Log.d(TAG, "ranged %d beacons for %d sites", rangedBeacons.size(), sites.size());

            // Cleared when the ranged map has a key that TextUtils2.isBlank reports as blank. If
            // no such key appeared, the empty-ID monitor's beacons are reset after the loop.
            boolean uncategorizedBeaconsWereRanged = true;

            for (Map.Entry<String, List<BCBeaconInternal>> entry : rangedBeacons.entrySet()) {
                String siteID = entry.getKey();
                if (TextUtils2.isBlank(siteID)) {
                    uncategorizedBeaconsWereRanged = false;
                }
                // Looking up the monitor creates it on first sight of an ID, so every ranged site
                // ID, including the blank one, gains a map entry. That ID then appears in
                // getMonitoredSites and getRangedSites.
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID(siteID);

                List<BCBeaconInternal> rangedBeaconsForSite = entry.getValue();
                sam.setRangedBeacons(rangedBeaconsForSite);

                // One beacon with a known proximity is enough to count as entering. For example,
                // [UNKNOWN, NEAR] clears the flag at the second beacon and enters the site. An
                // empty list leaves the flag true and enters nothing.
                boolean allBeaconsWithUnknownProximity = true;
                for (BCBeaconInternal beacon : rangedBeaconsForSite) {
                    if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                        allBeaconsWithUnknownProximity = false;
                        break;
                    }
                }
                if (!allBeaconsWithUnknownProximity) {
                    // getSiteById may return null for an ID the site manager does not know;
                    // enteredSite(BCSite) skips null.
                    enteredSite(mSiteManagerInternal.getSiteById(siteID));
                }

                // Per-site ranging results reach callbacks only when startRangingBeaconsInSite
                // started ranging on this monitor. They also need a site in the passed list whose
                // ID matches.
                if (sam.isRangingBeacons()) {
                    for (BCSite site : sites) {
                        if (site.getSiteID().equals(siteID)) {

                            // Callback iteration holds the map's own lock, the same lock
                            // registration uses. A null key, which the public registration methods
                            // accept, is removed instead of being called.
                            synchronized (mMicroLocationManagerCallbacks) {
                                for (Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator(); iterator.hasNext(); ) {
                                    BCMicroLocationManagerCallback callback = iterator.next();
                                    if (callback != null) {
                                        callback.onDidRangeBeaconsForSiteID(site, rangedBeaconsForSite);
                                    } else {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // With no blank key in this pass, the empty-ID monitor gets an empty list.
            // updateMicroLocation then stops carrying unassigned beacons from an earlier pass.
            if (uncategorizedBeaconsWereRanged) {
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID("");
                if (sam != null) {
                    sam.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                }
            }

            // Runs after every monitor has its new ranged beacons, because the snapshot reads
            // getLastRangedBeacons from the monitors.
            updateMicroLocation();
        }

        @Override
        public void didBeginVisits(List<String> visitIdentifiers) {
            // A null or empty identifier list is dropped here, unlike didEndVisits, which forwards
            // whatever it gets.
            if ((visitIdentifiers == null) || (visitIdentifiers.size() < 1)) return;

            synchronized (mMicroLocationManagerCallbacks) {
                for (Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator(); iterator.hasNext(); ) {
                    BCMicroLocationManagerCallback callback = iterator.next();
                    if (callback != null) {
                        callback.didBeginVisitForBeaconsWithSerialNumbers(visitIdentifiers);
                    } else {
                        iterator.remove();
                    }

                }
            }
        }

        @Override
        public void didEndVisits(List<String> visitIdentifiers) {
            synchronized (mMicroLocationManagerCallbacks) {
                for (Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator(); iterator.hasNext(); ) {
                    BCMicroLocationManagerCallback callback = iterator.next();
                    if (callback != null) {
                        callback.didEndVisitForBeaconsWithSerialNumbers(visitIdentifiers);
                    } else {
                        iterator.remove();
                    }

                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // A location change only rebuilds the snapshot, which picks up the client's latest
            // location. In proximity-only mode, unchanged sites and beacons produce no
            // notification.
            updateMicroLocation();
        }


    };
    /**
     * Registered under the class name whenever a start request arrives before ValteNorSDKService
     * has a context; only onDidStartService acts.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // A site queued by startRangingBeaconsInSite before the service was up is ranged first,
            // then micro location updating starts if any callback requested it. It is cleared so
            // the deferred ranging runs only once.
            if (mSiteToRange != null) {
                startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
                if (!mUpdatingMicroLocationEnabled.isEmpty()) {
                    startUpdatingMicroLocation();
                }
            } else {
                // With no queued site, updating starts unconditionally, even if no callback asked
                // for micro location updates.
                startUpdatingMicroLocation();
            }
        }

        // Other service lifecycle and scan events are not used by this manager.
        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanStart(String identifier, long timestamp) {
        }

        @Override
        public void onScanStop(String identifier, long timestamp) {
        }

        @Override
        public void onScanResult(String message) {
        }
    };
    /**
     * Defaults to false. When true, updateMicroLocation notifies a callback only if
     * microLocationsAreDifferent reports a change in sites, beacons or proximities.
     */
    private volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges = false;
    /**
     * Set true by the private startUpdatingMicroLocation after wiring its listeners and false by
     * stopUpdatingMicroLocation. While true, a later start skips re-wiring.
     */
    private volatile Boolean mIsUpdatingMicroLocation = false;
    /**
     * Radius in meters handed to getNearbySites on the site manager.
     */
    private double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;
    /**
     * Used as a weak set: each callback maps to itself. Callbacks held nowhere else can be
     * collected and drop out. Every registered callback gets nearby-site, ranging and visit
     * notifications.
     */
    private WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback> mMicroLocationManagerCallbacks = new WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback>();
    /**
     * Holds only callbacks registered through startUpdatingMicroLocation(callback), with value
     * true. These receive enter/exit and micro location updates.
     */
    private WeakHashMap<BCMicroLocationManagerCallback, Boolean> mUpdatingMicroLocationEnabled = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>();
    /**
     * Only one pending site is kept; a second deferred startRangingBeaconsInSite call before the
     * service starts replaces the first.
     */
    private BCSite mSiteToRange;
    /**
     * Keyed by site ID, with "" for beacons that have no site. Entries are created on first
     * lookup, and this class removes none.
     */
    private Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID = new ConcurrentHashMap<>();

    /**
     * Last nearby set reported, compared by elements to decide whether a new set is worth
     * reporting.
     */
    private Set<BCSite> mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());

    /**
     * Returns the shared instance of the BCMicroLocationManager.
     *
     * @return the microLocationManager object
     */
    public static BCMicroLocationManager getInstance() {
        // Holder idiom: the JVM builds INSTANCE on first use of InstanceHolder, with the thread
        // safety of class initialization.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates a new instance of BCMicroLocationManager
     *
     * @return a new instance of microLocationManager object
     */
    public static BCMicroLocationManager newInstance() {
        // A separate instance with its own maps and monitors. It still registers its service
        // callback under the same class-name key as the shared instance.
        return new BCMicroLocationManager();
    }


    /**
     * Indicates whether or not only updates should be forwarded with the Micro Location Manager callback
     * when there are only proximity changes.
     *
     * @return true if micro location is updating only for proximity change, false otherwise
     */
    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        // Reads under a lock on the current Boolean object; the setter assigns a new object to the
        // same field.
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Allows setting whether or not only formards updates with the Micro Location Manager callback
     * when there are only proximity changes.
     *
     * @param updatingMicroLocationOnlyOnProximityChanges whether or not to only formard updates when there are only proximity changes
     */
    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean updatingMicroLocationOnlyOnProximityChanges) {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            mUpdatingMicroLocationOnlyOnProximityChanges = updatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Indicates whether or not the Micro Location Manager is updating locations, either through
     * callbacks or from a call to getMicroLocation.
     *
     * @return true if currently updating
     */
    public boolean isUpdatingMicroLocation() {
        // Reports only the flag. It does not check that listeners are actually attached.
        synchronized (mIsUpdatingMicroLocation) {
            return mIsUpdatingMicroLocation;
        }
    }

    /**
     * Allows setting whether or not the Micro Location Manager is updating locations, either through
     * callbacks or from a call to getMicroLocation.
     *
     * @param isUpdatingMicroLocation whether or not the manager is updating locations, can be set to false to pause updating
     */
    public void setIsUpdatingMicroLocation(boolean isUpdatingMicroLocation) {
        // Setting false does not detach listeners, but the next start call re-fetches components
        // and adds listeners again. Setting true beforehand makes that start skip wiring.
        synchronized (mIsUpdatingMicroLocation) {
            mIsUpdatingMicroLocation = isUpdatingMicroLocation;
        }
    }

    /**
     * Returns a micro location object if it has been determined with current beacon and site info.
     *
     * @return most recent microLocation object if it has been determined, null otherwise
     */
    public BCMicroLocation getMicroLocation() {
        // May be null, and lags behind the monitors when proximity-only mode suppressed the latest
        // snapshot.
        return mMicroLocation;
    }


    /**
     * Instantiates a new bC micro location manager.
     */
    private BCMicroLocationManager() {
    }

    /**
     * Allows you to get the BCSite.BCSiteState as a human readable string.
     *
     * @param siteState the site state
     * @return the human readable string value for the site state
     */
    public static String stringForSiteState(BCSite.BCSiteState siteState) {
        // A null state throws NullPointerException from the switch; any state other than inside or
        // outside maps to "Unknown".
        switch (siteState) {
            case BC_SITE_STATE_INSIDE:
                return "Inside";
            case BC_SITE_STATE_OUTSIDE:
                return "Outside";
            default:
                return "Unknown";
        }

    }

    /**
     * Allows you to know if Location Services are enabled
     *
     * @return true, if is location services enabled
     */
    public boolean isLocationServicesEnabled() {
        // False until updating has started and obtained the location client.
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.isAuthorized();
        }

        return false;
    }

    /**
     * @return authorization status for location services
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getAuthorizationStatus();
        }

        return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
    }

    /**
     * Allows you to know if Micro Location Updating is Available.
     *
     * @return true, if is micro location updating available
     */
    public boolean isMicroLocationUpdatingAvailable() {
        // Same test as isLocationServicesEnabled: micro location is only available once the
        // location client exists and is authorized.
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.isAuthorized();
        }
        return false;
    }

    /**
     * @return the current location, or null if the location client has not been started
     */
    public Location getLocation() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getLocation();
        }
        return null;
    }

    /**
     * Sets the distance filter of what counts as nearby for your site.
     * <p/>
     * Default is 2 miles.
     *
     * @param distanceFilterInMeters the new distance filter in meters
     */
    public void setDistanceFilter(double distanceFilterInMeters) {
        // Re-checks nearby sites at once with the new radius; callbacks hear only if the resulting
        // set differs and is non-empty.
        mDistanceFilter = distanceFilterInMeters;
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * start updating micro location.
     *
     * @param callback the object to send callbacks to for updating in a regular loop of microLocation
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        BCLog.Log.d(TAG, "startUpdatingMicroLocation");

        synchronized (mMicroLocationManagerCallbacks) {
            // The callback enters both maps, so it gets every notification kind; a null callback
            // is stored too.
            mMicroLocationManagerCallbacks.put(callback, callback);
        }

        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.put(callback, true);
        }

        // Without a service context, the start waits for onDidStartService; otherwise wiring and
        // state replay happen on this thread now.
        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
        } else {
            startUpdatingMicroLocation();
        }
    }

    /**
     * Stops updating microlocations and removes the listener from the list of listeners to receive updates
     */
    public void stopUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        // Removes the deferred service callback regardless of other callbacks, so a start still
        // waiting for the service will not resume.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(getClass().getName());

        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }

        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.remove(callback);
        }


        // The internal listener is detached from the site manager and visit tracker on every call,
        // even if other callbacks are still registered.
        if (mSiteManagerInternal != null) {
            mSiteManagerInternal.removeListener(this);
        }

        if (mVisitTracker != null) {
            mVisitTracker.removeVisitListener(this);
        }

        // Clearing the flag makes the next startUpdatingMicroLocation fetch components and add
        // listeners again.
        if (isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "stop updating micro location");
            setIsUpdatingMicroLocation(false);
        }
    }

    /**
     * Creates the monitor if needed and starts monitoring only once. A monitored site's enter/exit
     * events go to every enabled-map entry, even with forwarding turned off.
     */
    public void startMonitoringSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if (!sam.isMonitoringSite()) {
                sam.startMonitoringSite();
            }
        }
    }

    public void stopMonitoringSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if (sam.isMonitoringSite()) {
                sam.stopMonitoringSite();
            }
        }
    }

    /**
     * getMonitoredSites returns sites for every monitor ID, so stopMonitoringSite runs on some
     * sites that are not monitoring and does nothing for them.
     */
    public void stopMonitoringAllSites() {
        for (BCSite site : getMonitoredSites()) {
            stopMonitoringSite(site);
        }
    }

    /**
     * A null site is ignored entirely; the callback is then not registered.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if (site != null) {
            synchronized (mMicroLocationManagerCallbacks) {
                mMicroLocationManagerCallbacks.put(callback, callback);
            }


            if (ValteNorSDKService.getServiceContext() == null) {
                BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
                // Picked up by onDidStartService, which ranges it and clears the field.
                mSiteToRange = site;
                ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
            } else {
                BCLog.Log.d(TAG, "startRangingBeaconsInSite");
                startRangingBeaconsInSite(site);
            }
        }
    }

    /**
     * Ranging for the site stops even when other callbacks registered for it still exist.
     */
    public void stopRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if (site != null) {
            ValteNorSDKService.unregisterValteNorSDKServiceCallback(getClass().getName());

            BCLog.Log.d(TAG, "stopRangingBeaconsInSite");

            synchronized (mMicroLocationManagerCallbacks) {
                mMicroLocationManagerCallbacks.remove(callback);
            }

            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if (sam.isRangingBeacons()) {
                sam.stopRangingBeacons();
            }
        }
    }

    /**
     * Empty set before updating starts; afterwards the site manager filters by mDistanceFilter.
     */
    public Set<BCSite> getNearbySites() {
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        } else {
            return mSiteManagerInternal.getNearbySites(mDistanceFilter);
        }
    }

    /**
     * The result comes from all monitor IDs, including blank and ranged-only ones, without
     * checking isMonitoringSite. Unknown IDs depend on what getSitesForIds returns.
     */
    public Set<BCSite> getMonitoredSites() {
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        }

        Set<String> siteIds = mSiteActivityMonitorForSiteID.keySet();
        if (siteIds == null || siteIds.size() <= 0) {
            return new HashSet<>();
        }

        Set<BCSite> monitoredSites = mSiteManagerInternal.getSitesForIds(siteIds);
        if (monitoredSites == null || monitoredSites.size() <= 0) {
            monitoredSites = new HashSet<>();
        }

        return monitoredSites;
    }

    /**
     * Creates a monitor for the site as a side effect, so its ID joins the map; a null site throws
     * when reading its ID.
     */
    public boolean isMonitoringSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        return sam.isMonitoringSite();
    }

    /**
     * Same lookup as getMonitoredSites: every site with a monitor entry is returned, whether or
     * not it is ranging.
     */
    public Set<BCSite> getRangedSites() {
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        }

        Set<String> siteIds = mSiteActivityMonitorForSiteID.keySet();
        if (siteIds == null || siteIds.size() <= 0) {
            return new HashSet<>();
        }

        Set<BCSite> monitoredSites = mSiteManagerInternal.getSitesForIds(siteIds);
        if (monitoredSites == null || monitoredSites.size() <= 0) {
            monitoredSites = new HashSet<>();
        }

        return monitoredSites;
    }

    // private methods

    private void startUpdatingMicroLocation() {
        // Wiring happens only while the flag is false. The forced nearby-sites notice and the
        // state replay run on every call, so a late registrant also gets the current picture.
        if (!isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "start updating micro location");

            mSiteManagerInternal = ServiceLocator.getInstance().getConfiguration();
            mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);
            mVisitTracker = ServiceLocator.getInstance().getSyncScheduler();
            mVisitTracker.addVisitListener(this, mMicroLocationManagerCallback);
            mLocationManagerClient = ServiceLocator.getInstance().getLocationClient();
            mLocationManagerClient.setLocationListener(mMicroLocationManagerCallback);
            setIsUpdatingMicroLocation(true);
        }

        // Forced, so callbacks get the nearby list even when unchanged, as long as it has at least
        // one site.
        fireDidUpdateNearbySitesIfNeeded(true);

        requestStateForAllCachedSites();
    }

    private void startRangingBeaconsInSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        // Idempotent: a site already ranging is not started again.
        if (!sam.isRangingBeacons()) {
            sam.startRangingBeacons();
        }

    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site) {
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID) {
        // Lazily creates and stores a monitor. Callers never get null, and the blank ID "" gets a
        // monitor like any other.
        BCSiteActivityMonitor sam = mSiteActivityMonitorForSiteID.get(siteID);
        if (sam == null) {
            sam = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, sam);
        }

        return sam;
    }

    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState siteState) {
        // Filters a copy of the monitors, so concurrent additions to the map do not disturb the
        // filter.
        List<BCSiteActivityMonitor> allSiteActivityMonitors = new ArrayList<>(mSiteActivityMonitorForSiteID.values());
        return ListFilters.filterBySiteState(allSiteActivityMonitors, siteState);
    }

    private void fireDidUpdateNearbySitesIfNeeded() {
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    private void fireDidUpdateNearbySitesIfNeeded(boolean forceUpdate) {
        if (mSiteManagerInternal != null) {
            Set<BCSite> nearbySites = mSiteManagerInternal.getNearbySites(mDistanceFilter);
            // Order does not matter: a previous set {A, B} and a new set {B, A} count as equal and
            // return early unless forced.
            if (TextUtils2.haveSameElements(mLastNearbySites, nearbySites) && !forceUpdate) {
                return;
            }
            // Stored even when empty, so a later non-empty set counts as a change and is reported.
            mLastNearbySites = nearbySites;
            List<BCSite> nearbySitesAsList = new ArrayList<>(nearbySites);
            if (nearbySitesAsList.size() > 0) {
                synchronized (mMicroLocationManagerCallbacks) {
                    for (Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator(); iterator.hasNext(); ) {
                        BCMicroLocationManagerCallback callback = iterator.next();
                        if (callback != null) {
                            callback.onDidUpdateNearbySites(nearbySitesAsList);
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    private void requestStateForAllCachedSites() {
        if (mSiteManagerInternal != null) {
            // Replays each cached site's current state: inside sends onDidEnterSite, outside sends
            // onDidExitSite, and other states are skipped. An exception for one site is logged and
            // the loop continues.
            Set<BCSite> cachedSites = mSiteManagerInternal.getCachedSites();
            for (BCSite site : cachedSites) {
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);

                try {
                    if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                        enteredSite(sam, site);
                    } else if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE) {
                        exitedSite(sam, site);
                    }
                } catch (Exception e) {
                    BCLog.Log.d(TAG, e.toString());
                }
            }


            // Refreshes the BLE scanner after the replay, and only when the site manager is
            // present.
            ValteNorSDKService.refreshBLEScanner();
        }
    }

    private void enteredSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            // Only a change to inside notifies. Repeated ranging hits for a site already inside
            // change nothing.
            if (sam.getSiteState() != BCSiteState.BC_SITE_STATE_INSIDE) {
                sam.enteredSite();
                try {
                    enteredSite(sam, site);
                } catch (Exception e) {
                    BCLog.Log.d(TAG, e.toString());
                }
            }
        }
    }

    private void exitedSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        // Only a site currently inside can exit; exit events for outside or unknown sites are
        // ignored.
        if (sam.getSiteState() == BCSiteState.BC_SITE_STATE_INSIDE) {
            sam.exitedSite();
            try {
                exitedSite(sam, site);
            } catch (Exception e) {
                BCLog.Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Each enabled-map entry receives site.copy() rather than the cached object. Every
     * notification triggers updateMicroLocation, which re-enters the same lock on this thread.
     */
    private void enteredSite(BCSiteActivityMonitor sam, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Set<Entry<BCMicroLocationManagerCallback, Boolean>> entrySet = mUpdatingMicroLocationEnabled.entrySet();

            for (Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();
                BCMicroLocationManagerCallback callback = entry.getKey();
                boolean forwardMicrolocationUpdates = entry.getValue();

                // Monitoring the site forces delivery to each entry in the enabled map, whatever
                // its flag. Otherwise a non-null callback needs its flag set, and null keys are
                // removed.
                if (sam.isMonitoringSite() || ((callback != null) && forwardMicrolocationUpdates)) {
                    callback.onDidEnterSite(site.copy());
                    updateMicroLocation();
                } else if (callback == null) {
                    iterator.remove();
                }
            }
        }
    }

    private void exitedSite(BCSiteActivityMonitor sam, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Set<Entry<BCMicroLocationManagerCallback, Boolean>> entrySet = mUpdatingMicroLocationEnabled.entrySet();

            for (Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();
                BCMicroLocationManagerCallback callback = entry.getKey();
                boolean forwardMicrolocationUpdates = entry.getValue();

                // Same delivery rule as the enter case, with a fresh site copy per callback
                // followed by a snapshot rebuild.
                if (sam.isMonitoringSite() || ((callback != null) && forwardMicrolocationUpdates)) {
                    callback.onDidExitSite(site.copy());
                    updateMicroLocation();
                } else if (callback == null) {
                    iterator.remove();
                }
            }
        }
    }

    private void updateMicroLocation() {
        synchronized (mUpdatingMicroLocationEnabled) {
            WeakHashMap<BCMicroLocationManagerCallback, Boolean> mClone;
            // Iterates over a copy of the enabled map, so callbacks that re-enter this method do
            // not change the collection being walked.
            mClone = new WeakHashMap<>(mUpdatingMicroLocationEnabled);
            // Captured once before the loop, so every callback compares against the same earlier
            // snapshot even after mMicroLocation changes inside the loop.
            BCMicroLocation previousMicroLocation = mMicroLocation;
            Set<Entry<BCMicroLocationManagerCallback, Boolean>> entrySet = mClone.entrySet();
            for (Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();
                BCMicroLocationManagerCallback callback = entry.getKey();
                boolean forwardMicrolocationUpdates = entry.getValue();

                if ((callback != null) && forwardMicrolocationUpdates) {
                    List<BCSite> sites = new ArrayList<>();
                    Map<String, List<BCBeaconInternal>> beaconsForSiteId = new HashMap<>();

                    // The snapshot is rebuilt for each callback from monitors currently inside.
                    // Sites the site manager cannot resolve are left out.
                    for (BCSiteActivityMonitor monitor : getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE)) {
                        if (mSiteManagerInternal != null) {
                            BCSite siteWithID = mSiteManagerInternal.getSiteById(monitor.getSiteID());
                            if (siteWithID != null) {
                                sites.add(siteWithID.copy());

                                // A site with no ranged beacons gets no map entry, which
                                // microLocationsAreDifferent treats as null.
                                if (monitor.getLastRangedBeacons() != null && monitor.getLastRangedBeacons().size() > 0) {
                                    beaconsForSiteId.put(siteWithID.getSiteID(), monitor.getLastRangedBeacons());
                                }
                            }
                        }
                    }

                    // piggyback on the last ranged beacons call back and get any beacons that do not have a site
                    BCSiteActivityMonitor monitor = getSiteActivityMonitorForSiteID("");
                    if (monitor != null && monitor.getLastRangedBeacons().size() > 0) {
                        beaconsForSiteId.put("", monitor.getLastRangedBeacons());
                    }

                    BCMicroLocation microLocation = new BCMicroLocation();
                    microLocation.setSites(sites);
                    microLocation.setBeaconsForSiteID(beaconsForSiteId);
                    microLocation.setTimestamp(new Date());
                    if (mLocationManagerClient != null) {
                        Location lastLocation = mLocationManagerClient.getLocation();
                        microLocation.setLocation(lastLocation);
                    }

                    // Holds [previous, new], or just [new] before any snapshot has been stored.
                    List<BCMicroLocation> microLocations = new ArrayList();

                    if (previousMicroLocation == null) {
                        microLocations.add(microLocation);
                    } else {
                        microLocations.add(previousMicroLocation);
                        microLocations.add(microLocation);
                    }

                    // In proximity-only mode, a previous snapshot with site S and beacon B NEAR
                    // against a new one with B FAR counts as a change. The callback is notified
                    // and the new snapshot stored. Identical snapshots notify nothing and keep the
                    // old one.
                    if (microLocationsAreDifferent(microLocations) || !isUpdatingMicroLocationOnlyOnProximityChanges()) {
                        callback.onDidUpdateMicroLocation(microLocations);
                        mMicroLocation = microLocation;
                    }
                } else if (callback == null) {
                    iterator.remove();
                }
            }
        }
    }

    private boolean microLocationsAreDifferent(List<BCMicroLocation> locations) {
        // Null or empty input means no change; a single snapshot is the first update.
        if (locations == null || (locations.size() == 0)) {
            return false;
        }

        if (locations.size() == 1) {
            // first update, so return true
            return true;
        }

        // Compares the first and last snapshots; with two entries these are the previous and the
        // new one.
        BCMicroLocation microLocationA = locations.get(0);
        BCMicroLocation microLocationB = locations.get(locations.size() - 1);

        List<BCSite> sitesA = microLocationA.getSites();
        List<BCSite> sitesB = microLocationB.getSites();

        if ((sitesA == null) && (sitesB == null)) {
            return false;
        } else if ((sitesA == null) && (sitesB != null)) {
            return true;
        } else if ((sitesA != null) && (sitesB == null)) {
            return true;
        }

        // A differing site count is a change, whatever the beacons.
        if (sitesA.size() != sitesB.size()) {
            return true;
        }

        if ((sitesA.size() == 0) && (sitesB.size() == 0)) {
            return false;
        }

        // With equal counts, each new site needs an ID match among the previous sites; one
        // unmatched site is a change.
        for (BCSite siteB : sitesB) {

            BCSite correspondingSiteA = null;

            for (BCSite siteA : sitesA) {
                if (siteA.getSiteID().equals(siteB.getSiteID())) {
                    correspondingSiteA = siteA;
                    break;
                }
            }

            if (correspondingSiteA == null) {
                // different sites for microLocation so done.
                return true;
            }

            List<BCBeacon> beaconsForSiteA = (List) microLocationA.getBeaconsForSiteID().get(correspondingSiteA.getSiteID());
            List<BCBeacon> beaconsForSiteB = (List) microLocationB.getBeaconsForSiteID().get(siteB.getSiteID());


            // Neither snapshot has beacons for this site, so it counts as unchanged.
            if ((beaconsForSiteA == null) && (beaconsForSiteB == null)) {
                continue;
            }
            if ((beaconsForSiteA == null) && (beaconsForSiteB != null)) {
                return true;
            }

            if ((beaconsForSiteA != null) && (beaconsForSiteB == null)) {
                return true;
            }
            if (beaconsForSiteA.size() != beaconsForSiteB.size()) {
                return true;
            }

            if ((sitesA.size() == 0) && (sitesB.size() == 0)) {
                continue;
            }
            // Beacons are matched by ID, and a later duplicate ID overrides an earlier one. For
            // example, B2 IMMEDIATE before and B2 NEAR now returns true.
            for (BCBeacon beaconB : beaconsForSiteB) {

                BCBeacon correspondingBeaconA = null;

                for (BCBeacon beaconA : beaconsForSiteA) {
                    if (beaconA.getBeaconID().equals(beaconB.getBeaconID())) {
                        correspondingBeaconA = beaconA;
                    }
                }

                if (correspondingBeaconA == null) {
                    // different beacons for site so done.
                    return true;
                }

                if (beaconB.getProximity() != correspondingBeaconA.getProximity()) {
                    return true;
                }
            }
        }

        // Same sites, the same beacons per site and the same proximities throughout.
        return false;
    }

    // private classes

    private static class InstanceHolder {
        /**
         * Uses the private constructor; its fields start in their declared states.
         */
        static final BCMicroLocationManager INSTANCE = new BCMicroLocationManager();
    }
}
