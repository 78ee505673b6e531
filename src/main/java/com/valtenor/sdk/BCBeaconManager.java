/*
 * Relays beacon, visit and site events from the SDK's internal services to one app-supplied
 * BCBeaconManagerCallback, posting every delivery to the main thread. The app callback is held
 * through a WeakReference, so this manager does not keep it alive. init() obtains the internal
 * services from ServiceLocator and registers listeners on them; it runs either at once in
 * registerCallback, if the SDK service context already exists, or later when the service reports
 * that it started. Regions handed to startMonitoringBeaconRegion before that point are queued in a
 * map and passed to the region manager during init. The request methods use services that only
 * init assigns, so they depend on attachment having happened.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages the detection of beacons. This can be done either by using the built-in visit and site manager along with callbacks, or the exposed interface for manually registering monitored beacon regions.
 */
public class BCBeaconManager {

    protected static final String TAG = "BCBeaconManager";
    /**
     * Random per instance; used as the key for the internal beacon listener and the service
     * callback, so each instance registers and unregisters under its own key.
     */
    private String uniqueTag = UUID.randomUUID().toString();

    private SiteManagerInternal mSiteManagerInternal;
    private BCVisitTracker mVisitTracker;
    private BCBeaconManagerInternal mBeaconManagerInternal;
    private BCBeaconRegionManager mBeaconRegionManager;
    private WeakReference<BCBeaconManagerCallback> mBeaconManagerCallback;
    /**
     * Set true at the end of init and false by cleanUp or a service stop; onDidStartService checks
     * it so init does not run twice while attached.
     */
    private Boolean bAttached = false;
    /**
     * Guards only the lazy creation of the queued-region map.
     */
    private Object mBeaconRegionsForMonitoringLock = new Object();
    /**
     * Regions keyed by identifier, queued while mBeaconRegionManager is still null; init replays
     * them and does not clear the map.
     */
    private Map<String, BCBeaconRegion> mBeaconRegionsForMonitoring;

    /**
     * Creates the map on first use, then returns the same instance on every later call.
     */
    private Map<String, BCBeaconRegion> getBeaconRegionsForMonitoring() {
        synchronized (mBeaconRegionsForMonitoringLock) {
            if (mBeaconRegionsForMonitoring == null) {
                mBeaconRegionsForMonitoring = new HashMap<>();
            }
            return mBeaconRegionsForMonitoring;
        }
    }

    /**
     * Registers a {@link BCBeaconManagerCallback} as the application's {@link BCBeaconManagerCallback}.
     * This will be used to notify of all significant events from beacon manager.
     *
     * @param beaconManagerCallback Caller's {@link BCBeaconManagerCallback} to register with the SDK.
     */
    public void registerCallback(BCBeaconManagerCallback beaconManagerCallback) {

        // Replaces any earlier callback; events already posted to the main thread reach whichever
        // callback is live when they run.
        mBeaconManagerCallback = new WeakReference<>(beaconManagerCallback);

        //Check if sdk init complete
        if (ValteNorSDKService.getServiceContext() != null) {
            init();
        }

        //register sdk service callbacks
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.uniqueTag, mValteNorSDKServiceCallback);
    }

    /**
     * Detaches all listeners first, then clears the weak reference, so runnables still queued find
     * no callback and deliver nothing.
     */
    public void unregisterCallback(BCBeaconManagerCallback beaconManagerCallback) {
        cleanUp();
        if (mBeaconManagerCallback != null) {
            synchronized (mBeaconManagerCallback) {
                mBeaconManagerCallback.clear();
            }
        }
    }

    /**
     * Bound to the main looper, so every app callback posted through runAsync runs on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps internal beacon events to app callbacks: found goes to didRangeNewbornBeacons, exited
     * to didRangeIBeacons, updated to didRangeEddystoneBeacons, discovered to didRangeBeacons and
     * synced to didRangeValteNorBeacons.
     */
    private BeaconCallbacks mBeaconManagerInternalCallback = new BeaconCallbacks() {

        @Override
        void onBeaconEntered(BCBeacon beacon) {

            // Only entered beacons with a discovered Eddystone URL frame produce a callback; other
            // entries are ignored here.
            if (beacon != null && beacon.hasDiscoveredEddystoneURLFrame() && beacon.getEddystone() != null) {

                try {

                    // Parsed on the calling thread before posting, so a malformed URL string is
                    // only logged and the app receives nothing.
                    final URL url = new URL(beacon.getEddystone().getURL());

                    runAsync(new Runnable() {
                        @Override
                        public void run() {
                            BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                            if (beaconManagerCallback != null) {
                                beaconManagerCallback.didDiscoverEddystoneURL(url);
                            }
                        }
                    });

                } catch (MalformedURLException e) {
                    BCLog.Log.d(TAG, "%s, url: %s", e, beacon.getEddystone().getURL());
                }
            }
        }

        @Override
        void onScanStop() {
            // Removes this instance's listener from the internal manager, so no further beacon
            // events arrive until init registers it again.
            if (mBeaconManagerInternal != null) {
                mBeaconManagerInternal.removeListener(uniqueTag);
            }
        }

        @Override
        void onBeaconsFound(final List<? extends BCBeacon> beacons) {
            // Null or empty lists are dropped; the list object itself is passed to the app without
            // copying.
            if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didRangeNewbornBeacons((List<BCBeacon>) beacons);
                        }
                    }
                });
            }
        }


        @Override
        void onBeaconsExited(final List<? extends BCBeacon> beacons) {

            if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didRangeIBeacons((List<BCBeacon>) beacons);
                        }
                    }
                });
            }
        }


        @Override
        void onBeaconsUpdated(final List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didRangeEddystoneBeacons((List<BCBeacon>) beacons);
                        }
                    }
                });
            }
        }

        @Override
        void onBeaconsDiscovered(final List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {

                // Copied into a new ArrayList before posting, so later changes to the source list
                // by its owner do not reach the app's list.
                final List<BCBeacon> beaconList = new ArrayList<>(beacons);

                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didRangeBeacons(beaconList);
                        }
                    }
                });
            }
        }

        @Override
        void onBeaconsSynced(final List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {

                final List<BCBeacon> beaconList = new ArrayList<>(beacons);

                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didRangeValteNorBeacons(beaconList);
                        }
                    }
                });
            }
        }

    };

    private LocationListener2 mMicroLocationManagerCallback = new LocationListener2() {

        @Override
        public void onStateDetermined(final BCSite.BCSiteState state, final BCSite site) {

            // Forwarded as given, with no null check on state or site.
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                    if (beaconManagerCallback != null) {
                        beaconManagerCallback.didDetermineState(state, site);
                    }
                }
            });
        }

        @Override
        public void didBeginVisits(List<String> barcodeList) {
            // The strings are used as serial numbers; the matching beacons are looked up on the
            // calling thread and the copied list is posted. mBeaconManagerInternal is set, because
            // this listener is only registered by init after assigning it.
            if (barcodeList != null && barcodeList.size() > 0) {

                List<BCBeaconInternal> filteredBeaconList = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(barcodeList));

                final List<BCBeacon> beacons = new ArrayList<>(filteredBeaconList);
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didEnterBeacons(beacons);
                        }
                    }
                });

            }
        }

        @Override
        public void didEndVisits(List<String> barcodeList) {
            if (barcodeList != null && barcodeList.size() > 0) {

                List<BCBeaconInternal> filteredBeaconList = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(barcodeList));

                final List<BCBeacon> beacons = new ArrayList<>(filteredBeaconList);
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                        if (beaconManagerCallback != null) {
                            beaconManagerCallback.didExitBeacons(beacons);
                        }
                    }
                });

            }
        }

        // These four location events are accepted but not forwarded to the app.
        @Override
        public void onSitesDetermined(List<BCSiteInternal> sites) {}


        @Override
        public void onSitesAndBeaconsUpdated(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> beacons) {}

        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onSitesUpdated(List<BCSiteInternal> sites) {}

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            // The internal site is handed to the app as its BCSite supertype.
            final BCSite enteredSite = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                    if (beaconManagerCallback != null) {
                        beaconManagerCallback.didEnterSite(enteredSite);
                    }
                }
            });
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            final BCSite exitedSite = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                    if (beaconManagerCallback != null) {
                        beaconManagerCallback.didExitSite(exitedSite);
                    }
                }
            });
        }

    };

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            // Runs init only when not already attached, so a start after registerCallback has
            // wired the listeners does not add them a second time.
            synchronized (bAttached) {
                if (!bAttached) {
                    init();
                }
            }
        }

        @Override
        public void onDidStopService() {
            synchronized (bAttached) {
                // Only marks the manager detached; listeners stay registered, and the next start
                // runs init again.
                bAttached = false;
            }
        }

        @Override
        public void onDidFailWithError(BCError errorCode) {}

        @Override
        public void onScanStart(String scanID, long epochTime) {}

        @Override
        public void onScanStop(String scanID, long epochTime) {}

        @Override
        public void onScanResult(String scanResult) {}

    };

    private void init() {

        // All four services come from ServiceLocator and are kept in fields after cleanUp, so
        // region calls still reach the region manager later.
        mBeaconManagerInternal = ServiceLocator.getInstance().getSessionManager();
        mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        mVisitTracker = ServiceLocator.getInstance().getSyncScheduler();
        mSiteManagerInternal = ServiceLocator.getInstance().getConfiguration();

        // The beacon listener is keyed by uniqueTag, while the visit and site listeners are keyed
        // by this instance; cleanUp removes them with the same keys.
        mBeaconManagerInternal.addListener(this.uniqueTag, mBeaconManagerInternalCallback);
        mVisitTracker.addVisitListener(this, mMicroLocationManagerCallback);
        mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);

        this.bAttached = true;

        Map<String, BCBeaconRegion> regionsForMonitoring = getBeaconRegionsForMonitoring();

        // Replays every region queued before attachment; the map is kept, so a later init caches
        // them again.
        for (BCBeaconRegion region : regionsForMonitoring.values()) {
            mBeaconRegionManager.cacheRegion(region, true);
        }
    }

    /**
     * Undoes the three registrations made in init, each skipped when init never ran and the field
     * is still null.
     */
    private void cleanUp() {

        if (mBeaconManagerInternal != null) {
            this.mBeaconManagerInternal.removeListener(this.uniqueTag);
        }

        if (mVisitTracker != null) {
            this.mVisitTracker.removeVisitListener(BCBeaconManager.this);
        }

        if (mSiteManagerInternal != null) {
            this.mSiteManagerInternal.removeListener(this);
        }

        this.bAttached = false;

    }

    /**
     * Tests to see whether the ValteNor SDK has been initialized successfully and the application has been properly attached to its scan service.
     *
     * @return A Boolean indicating whether the ValteNor SDK has been initialized successfully and whether the application has been properly attached to its scan service.
     */
    public boolean isAttached() {
        // Reads the flag under the same lock that the service callbacks use to change it.
        synchronized (bAttached) {
            return bAttached;
        }
    }

    public void startMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {

        // A region is accepted only when it has a valid proximity UUID string and a non-blank
        // identifier; anything else is ignored without any error.
        if (beaconRegion != null &&
                (beaconRegion instanceof BCBeaconRegion) &&
                TextUtils2.isValidUuid(beaconRegion.getProximityUUIDString()) &&
                !TextUtils2.isBlank(beaconRegion.getIdentifier())
                ) {

            // Flagging the region as app-managed is what lets getMonitoredBeaconRegions return it
            // later.
            beaconRegion.setIsAppManaged(true);

            // Before attachment the region is queued by identifier, so a second region with the
            // same identifier replaces the first; after attachment it goes straight to the region
            // manager.
            if (mBeaconRegionManager == null) {
                getBeaconRegionsForMonitoring().put(beaconRegion.getIdentifier(), beaconRegion);
            } else {
                mBeaconRegionManager.cacheRegion(beaconRegion, true);
            }
        }
    }

    public void stopMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {

        if (beaconRegion != null) {

            // Removed from the queue as well, so a later init does not cache it again.
            getBeaconRegionsForMonitoring().remove(beaconRegion.getIdentifier());
            if (mBeaconRegionManager != null) {
                mBeaconRegionManager.removeRegion(beaconRegion, true);
            }
        }
    }

    public List<BCBeaconRegion> getMonitoredBeaconRegions() {
        // Before attachment the region manager is null, so the regions queued so far are returned.
        BCBeaconRegionManager beaconRegionManager = mBeaconRegionManager;
        if (beaconRegionManager == null) {
            return new ArrayList<>(getBeaconRegionsForMonitoring().values());
        }
        // Only regions flagged app-managed are returned, which are the ones added through
        // startMonitoringBeaconRegion.
        return ListFilters.filterRegionsByAppManaged(beaconRegionManager.getRegions(), true);
    }

    /**
     * Requests the state of a {@link BCSite}. Results are asynchronously returned via callbacks.
     *
     * @param site {@link BCSite} whose state is to be determined.
     */
    public void requestStateForSite(BCSite site) {

        // Requires a non-blank site ID; the answer arrives later through onStateDetermined, which
        // forwards it to didDetermineState.
        if (site != null && !TextUtils2.isBlank(site.getSiteID())) {
            mSiteManagerInternal.requestSiteState(site);
        }
    }

    /**
     * Requests the state of a {@link BCBeacon}. Results are asynchronously returned via
     * {@link BCBeaconManagerCallback#didDetermineState(BCBeacon.BCBeaconState, BCBeacon)} on the main thread.
     *
     * @param beacon {@link BCBeacon} whose state is to be determined.
     */
    public void requestStateForBeacon(final BCBeacon beacon) {

        // The fallback used when the internal manager does not know this beacon.
        BCBeacon.BCBeaconState beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;

        if (beacon != null) {

            // The one-element list makes the predicate non-null; it matches internal beacons whose
            // serial number equals this one, ignoring case.
            List<BCBeaconInternal> filteredList = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(Arrays.asList(beacon.getSerialNumber())));
            // For example, a known serial with an active visit gives INSIDE, a known serial with
            // no active visit gives OUTSIDE, and a serial absent from the internal manager gives
            // UNKNOWN.
            final BCBeacon.BCBeaconState determinedState = filteredList != null && filteredList.size() > 0 ? mVisitTracker.getActiveVisit(beacon.getSerialNumber()) == null ? BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE : BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE : beaconState;

            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback beaconManagerCallback = getBeaconManagerCallback();
                    if (beaconManagerCallback != null) {
                        beaconManagerCallback.didDetermineState(determinedState, beacon);
                    }
                }
            });
        }
    }

    /**
     * Returns null when no callback was registered, when unregisterCallback cleared it, or when
     * the app's callback has been garbage-collected.
     */
    private BCBeaconManagerCallback getBeaconManagerCallback() {
        BCBeaconManagerCallback beaconManagerCallback = null;

        if (mBeaconManagerCallback != null) {
            synchronized (mBeaconManagerCallback) {
                beaconManagerCallback = mBeaconManagerCallback.get();
            }
        }

        return beaconManagerCallback;
    }

    /**
     * Builds a predicate that is true when a beacon's serial number equals any non-empty entry,
     * ignoring case; for example, the list ["ab12"] matches a beacon with serial "AB12". A null or
     * empty list gives null, and callers here check the size before calling.
     */
    private BCPredicate<BCBeaconInternal> getPredicateForFilteringBySerialNumber(final List<String> serialNumberList) {
        if (serialNumberList != null && serialNumberList.size() > 0) {
            return new BCPredicate<BCBeaconInternal>() {
                @Override
                public boolean apply(BCBeaconInternal object) {
                    return matchesSerialNumber(object);
                }

                public boolean matchesSerialNumber(final BCBeaconInternal beacon) {

                    for (String serialNumber : serialNumberList) {
                        if (!serialNumber.isEmpty() && serialNumber.equalsIgnoreCase(beacon.getSerialNumber())) {
                            return true;
                        }
                    }

                    return false;
                }
            };
        }

        return null;
    }

    /**
     * Posted with no delay, so callbacks run on the main thread in the order they were posted.
     */
    private void runAsync(Runnable aRunnable) {
        mHandler.post(aRunnable);
    }

}
