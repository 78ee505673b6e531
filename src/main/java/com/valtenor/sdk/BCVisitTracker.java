package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns ranging and exit callbacks into begin and end beacon visits keyed by serial number, stores
 * them through visitStore, and hands each begin and end to the upload manager.
 */
class BCVisitTracker {

    private BeaconCallbacks beaconListener = new BeaconCallbacks() {
        @Override
        public void onBeaconsChanged(List<? extends BCBeacon> beacons) {
            // did range beacons during session - note we still need to check for null
            if ((beacons != null) && (beacons.size() > 0) && isStarted()) {
                // The cast assumes the dispatcher only delivers BCBeaconInternal instances.
                Map<String, BCBeaconInternal> rangedBeaconsBySerialNumber = processRangedBeacons((List<BCBeaconInternal>) beacons);
                updateVisitsFromRanging(rangedBeaconsBySerialNumber);
            }
        }
    };

    private BCExitMonitorCallback beaconRemovalListener = new BCExitMonitorCallback() {
        @Override
        public void onBeaconsExited(List<String> removedBeaconUUIDStrings) {
            endVisitsForBeacons(removedBeaconUUIDStrings);
        }
    };

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onScanStart(String method, long scanStartTimestamp) {
            // do nothing for now
        }

        @Override
        public void onScanStop(String method, long scanStopTimestamp) {
            // do nothing for now
        }

        @Override
        public void onScanResult(String result) {
            // do nothing for now
        }


        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCVisitTracker", "onDidStartService");
            // Three days in milliseconds is 259,200,000, which fits in int arithmetic. The 2000
            // passed with it goes to purgeBeaconVisits unchanged.
            Date date = new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000);
            visitStore.purgeBeaconVisits(date, 2000);
            // Rebuilds the in-memory active visits from storage before re-queuing unposted visits
            // for upload.
            loadStoredVisits();
            postUnpostedVisits();
        }

        @Override
        public void onDidStopService() {
            // do nothing for now
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // do nothing for now
        }

    };

    /**
     * As in the upload manager, the monitor is the current Boolean instance. The volatile modifier
     * provides visibility.
     */
    private volatile Boolean started = false;

    private boolean isStarted() {
        synchronized (started) {
            return started;
        }
    }

    public void setStarted(boolean value) {
        synchronized (started) {
            started = value;
        }
    }

    /***
     * Returns whether the app is currently backgrounded.
     *
     * @return true if app is backgrounded, false otherwise
     */
    private boolean isBackgrounded() {
        // Reported from the scanner's mode if there is a scanner. Otherwise,
        // it is true. This affects two fields in the BCBeaconVisit object.
        BLEScanner scanner = ValteNorSDKService.getBLEScanner();
        // With no scanner, the app is treated as backgrounded.
        return (scanner != null) ? scanner.getAdaptiveScanMode() : true;
    }

    /***
     * Returns the time window for last ranged visits to still be considered
     * relevant for now: 40 seconds plus the scanner's last scan value.
     *
     * @return millis marking the window of the last valid scan
     */
    private long getRecentScanWindowMillis() {
        long recentScanWindowMillis = 40000;

        BLEScanner scanner = ValteNorSDKService.getBLEScanner();
        if (scanner != null) {
            long lastScanned = scanner.getLastScanTime();
            if (lastScanned > 0) {
                BCLog.Log.d("BCVisitTracker", "last scanned at %s", new Date(lastScanned));
                recentScanWindowMillis += System.currentTimeMillis() - lastScanned;
            }
        }

        return recentScanWindowMillis;
    }

    private Map<String, BCBeaconVisit> activeVisits = new ConcurrentHashMap<String, BCBeaconVisit>();
    private DeviceIdentityProvider deviceIdentifier;
    private BCUploadOperationManager uploadManager;
    private LocationManagerClient locationProvider;
    private LocalStorageManager visitStore;
    private WeakHashMap<Object, LocationListener2> visitListeners;
    private BCBeaconManagerInternal beaconDispatcher;

    public BCVisitTracker() {
        this.visitListeners = new WeakHashMap<Object, LocationListener2>();

        this.beaconDispatcher = ServiceLocator.getInstance().getSessionManager();
        this.deviceIdentifier = ServiceLocator.getInstance().getEventLogger();
        // Field names and getters do not line up. The upload manager comes from getBeaconCache and
        // the visit store from getBeaconScanner.
        this.uploadManager = ServiceLocator.getInstance().getBeaconCache();
        this.locationProvider = ServiceLocator.getInstance().getLocationClient();
        this.visitStore = ServiceLocator.getInstance().getBeaconScanner();

        // add listeners
        this.beaconDispatcher.addListener(this.getClass().getName(), beaconListener);
        ServiceLocator.getInstance().getConnectionMonitor().addListener(this.getClass().getName(), beaconRemovalListener);
    }

    public void addVisitListener(Object object, LocationListener2 listener) {
        synchronized (visitListeners) {
            visitListeners.put(object, listener);
        }
    }

    public void removeVisitListener(Object object) {
        synchronized (visitListeners) {
            visitListeners.remove(object);
        }
    }

    public void registerServiceCallback() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), serviceCallback);
    }

    /**
     * Returns an active visit if current actively ranging beacon
     *
     * @param serialNumber
     * @return the active visit or null if no active beacon visitation
     */
    public BCBeaconVisit getActiveVisit(String serialNumber) {
        final BCBeaconVisit visit;
        if (TextUtils2.isBlank(serialNumber)) {
            visit = null;
        } else {
            visit = activeVisits.get(serialNumber);
        }
        return visit;
    }

    // Private/internal

    private Map<String, BCBeaconInternal> processRangedBeacons(List<BCBeaconInternal> rangedBeacons) {
        List<BCBeaconVisit> startedVisits = new ArrayList<BCBeaconVisit>();
        List<String> startedVisitBeaconUUIDs = new ArrayList<String>();

        Date now = new Date();

        Map<String, BCBeaconInternal> bcBeaconMap = new HashMap<String, BCBeaconInternal>();

        synchronized (activeVisits) {
            // update tracking data for beacon visits
            // add new visits
            for (BCBeaconInternal apiBeacon : rangedBeacons) {

                BCBeacon.BCProximity currentProximity = apiBeacon.getProximity();
                BCBeaconVisit activeVisit = activeVisits.get(apiBeacon.getSerialNumber());

                // beacon visit exists - update the visit tracking data
                if (activeVisit != null) {
                    // A visit loaded from storage or paused is marked visiting again on its next
                    // ranging and saved at once.
                    if (!activeVisit.isCurrentlyVisiting()) {
                        activeVisit.setIsCurrentlyVisiting(true);
                        visitStore.saveBeaconVisit(activeVisit);
                        BCLog.Log.d("BCVisitTracker", "did resume beacon visit %s", activeVisit.getSerialNumber());
                    }

                    // update the beacon mode changes if there
                    if (apiBeacon.getBeaconMode() != null) {
                        activeVisit.setBeaconModeID(apiBeacon.getBeaconMode().getBeaconModeID());
                    }

                    // update the closest visit data if there
                    if ((apiBeacon.getAccuracy() > -0.5) && ((activeVisit.getCDist() == null) || (apiBeacon.getAccuracy() < activeVisit.getCDist()))) {
                        activeVisit.setCDist(apiBeacon.getAccuracy());
                        activeVisit.setDeviceWasClosestAt(now);
                        activeVisit.setRSSIWhenDeviceWasClosest(apiBeacon.getRSSI());
                    }

                    // update closest proximity change data
                    if ((currentProximity.getValue() < activeVisit.getCProx().getValue()) && (currentProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                        activeVisit.setEnteredCProxAt(now);
                        activeVisit.setExitedCProxAt(null);
                        activeVisit.setCProx(currentProximity);
                        activeVisit.setRSSIWhenCProxEntered(apiBeacon.getRSSI());
                    } else if ((activeVisit.getExitedCProxAt() == null) && ((currentProximity.getValue() > activeVisit.getCProx().getValue()) || (currentProximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN))) {
                        activeVisit.setExitedCProxAt(now);
                        activeVisit.setRSSIWhenCProxExited(apiBeacon.getRSSI());
                    }
                }
                // beacon visit doesn't yet exist - create one with default data
                else {
                    // do not create a beacon visit for a beacon in an unknown proximity
                    // or missing serial numbers
                    if ((currentProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) && (apiBeacon.getSerialNumber() != null)) {
                        BCBeaconVisit visit = createVisit(apiBeacon);
                        startedVisits.add(visit);
                        // Despite its name, this list holds serial numbers. Listeners are notified
                        // even when it is empty.
                        startedVisitBeaconUUIDs.add(apiBeacon.getSerialNumber());
                        BCLog.Log.d("BCVisitTracker", "did begin beacon visit %s", visit.getSerialNumber());
                    }
                }

                // Beacons with no serial number still take part above but are left out of the
                // returned map.
                if(apiBeacon.getSerialNumber() != null) {
                    bcBeaconMap.put(apiBeacon.getSerialNumber(), apiBeacon);
                }
            }
        }

        // write to visit store
        if (startedVisits.size() > 0) {
            // write changes to database
            visitStore.saveBeaconVisits(startedVisits);
        }

        // notify listeners
        List<LocationListener2> visitListenersCopy;
        synchronized (visitListeners) {
            // Listeners are called from a copy, outside the lock, so a listener can add or remove
            // itself during the callback. The map holds its keys weakly, so collected owners
            // vanish from it.
            visitListenersCopy = new ArrayList<LocationListener2>(visitListeners.values());
        }

        for (LocationListener2 listener : visitListenersCopy) {
            if (listener != null) {
                listener.didBeginVisits(startedVisitBeaconUUIDs);
            }
        }

        return bcBeaconMap;
    }

    private void updateVisitsFromRanging(Map<String, BCBeaconInternal> bcBeaconMap) {
        for (BCBeaconVisit visit : activeVisits.values()) {
            if (visit.isCurrentlyVisiting()) {
                BCBeaconInternal bcBeacon = bcBeaconMap.get(visit.getSerialNumber());
                // Clearing lastPostedAt marks the visit as changed since its last upload, which
                // the unposted-visit query in postUnpostedVisits compares against.
                visit.setLastPostedAt(null);
                if (bcBeacon != null) {
                    visit.setLastRangedAt(bcBeacon.getLastDiscoveredAt());
                    visit.setEndedInBackground(isBackgrounded());
                    visitStore.saveBeaconVisit(visit);
                }
            }
        }
    }

    private BCBeaconVisit createVisit(BCBeaconInternal apiBeacon) {
        Date now = new Date();
        String version = apiBeacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_VERSION_KEY");
        String firmwareVersion = apiBeacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
        String batteryLevel = apiBeacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

        BCBeaconVisit visit = new BCBeaconVisit();

        // Create visit unique ID
        visit.setBeaconVisitID(UUID.randomUUID().toString());

        // Associate beacon identification data
        visit.setProximityUUIDString(apiBeacon.getProximityUUIDString());
        visit.setBluetoothAddress(apiBeacon.getBluetoothAddress());
        visit.setMajor(apiBeacon.getMajor());
        visit.setMinor(apiBeacon.getMinor());
        visit.setVersion(version);
        visit.setSerialNumber(apiBeacon.getSerialNumber());

        // Associate Android SDK versioning info
        visit.setSDKVersion("2.1.2");
        visit.setFirmwareVersion(firmwareVersion);

        // Associate last known status information
        if (!TextUtils2.isBlank(batteryLevel)) {
            // parseInt throws NumberFormatException if the ad data value is not an integer. That
            // exception is not caught here.
            visit.setBatteryLevel(Integer.parseInt(batteryLevel));
        }

        // Associate Device-related info
        visit.setSiteID(apiBeacon.getSiteID());
        visit.setLocation(locationProvider.getLocation());
        visit.setDeviceUUID(deviceIdentifier.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        visit.setSessionUUID(deviceIdentifier.getSessionUUID());

        // Initialize visit tracking properties
        visit.setBeganAt(now);
        visit.setRSSIWhenVisitBegan(apiBeacon.getRSSI());
        visit.setRSSIWhenVisitEnded(null);
        visit.setCProx(apiBeacon.getProximity());
        visit.setEnteredCProxAt(now);
        visit.setRSSIWhenCProxEntered(apiBeacon.getRSSI());
        visit.setExitedCProxAt(null);
        visit.setRSSIWhenCProxExited(null);
        visit.setDeviceWasClosestAt(now);
        visit.setCDist(apiBeacon.getAccuracy());
        visit.setRSSIWhenDeviceWasClosest(apiBeacon.getRSSI());
        visit.setLastRangedAt(apiBeacon.getLastDiscoveredAt());
        visit.setEndedAt(null);
        visit.setBeganInBackground(isBackgrounded());
        if(apiBeacon.getBeaconMode() != null){
            visit.setBeaconModeID(apiBeacon.getBeaconMode().getBeaconModeID());
        }
        visit.setIsCurrentlyVisiting(true);

        // The visit is registered before the upload is queued, so getActiveVisit sees it at once.
        activeVisits.put(visit.getSerialNumber(), visit);

        saveVisitBegin(visit);

        return visit;
    }

    private void loadStoredVisits() {
        synchronized (activeVisits) {
            Long validVisitsTimestamp = System.currentTimeMillis() - getRecentScanWindowMillis();

            List<BCBeaconVisit> visitsToInvalidate = new ArrayList<BCBeaconVisit>();

            // Return all actively ranging beacon visits or visits that have ended more recently than this recent scan window.
            List<BCBeaconVisit> storedVisits = BCBeaconVisit.getStoredVisitsForSelection("endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc", new String[]{validVisitsTimestamp.toString()});
            if (storedVisits != null) {
                BCLog.Log.d("BCVisitTracker", "loaded %d visits from local store", storedVisits.size());
                // loaded all active visit store visits from disk - so lets rebuild our data structures
                for (BCBeaconVisit dbVisit : storedVisits) {
                    if (dbVisit.getSerialNumber() != null) {
                        BCBeaconVisit activeVisit = activeVisits.get(dbVisit.getSerialNumber());
                        if (activeVisit != null) {
                            BCLog.Log.d("BCVisitTracker", "visit %s exists", dbVisit.getSerialNumber());
                            // This measures now minus the in-memory visit's start. It is
                            // non-negative for any visit that began in the past, so the else
                            // branch only runs when beganAt is in the future.
                            long timeBetween = ((System.currentTimeMillis()) - activeVisit.getBeganAt().getTime());

                            if (timeBetween >= 0L) {
                                // active visit began in the past: end the stored visit at the start
                                // time of the active visit
                                dbVisit.setEndedAt(activeVisit.getBeganAt());
                                visitsToInvalidate.add(dbVisit);
                            } else {
                                // otherwise end the active visit and replace it with the stored one
                                activeVisit.setEndedAt(dbVisit.getBeganAt());
                                visitsToInvalidate.add(activeVisit);
                                activeVisits.put(dbVisit.getSerialNumber(), dbVisit);
                            }
                        } else {
                            BCLog.Log.d("BCVisitTracker", "visit %s does not exist", dbVisit.getSerialNumber());
                            // Ended stored visits within the window are revived as current visits,
                            // so the next ranging or exit callback handles them.
                            if (dbVisit.getEndedAt() != null) {
                                dbVisit.setIsCurrentlyVisiting(true);
                            }
                            activeVisits.put(dbVisit.getSerialNumber(), dbVisit);
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads stored visits that have not been posted yet and queues them for upload.
     */
    private void postUnpostedVisits() {
        // Visits that began more than three days ago and have ended, or that ended after their
        // last post, are uploaded again.
        long validVisitsTimestamp = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000);

        // Get all stored visits that have ended but have not been posted to the API yet.
        List<BCBeaconVisit> unpostedVisits = BCBeaconVisit.getStoredVisitsForSelection("(beganAt < ? and endedAt is not null) or (endedAt > lastPostedAt)", new String[]{Long.valueOf(validVisitsTimestamp).toString()});
        if (unpostedVisits != null) {
            BCLog.Log.d("BCVisitTracker", "posting %d unposted visits from local store", unpostedVisits.size());
            for (BCBeaconVisit visit : unpostedVisits) {
                if (visit.getSerialNumber() != null) {
                    uploadManager.addBeaconVisit(visit);
                }
            }
        }
    }

    /**
     * Expire visits that have not been ranged for more than two minutes
     */
    public void expireStaleVisits() {
        synchronized (activeVisits) {
            // If there are any active visits:
            if (activeVisits.size() > 0) {
                List<BCBeaconVisit> expiredVisits = new ArrayList<BCBeaconVisit>();

                for (BCBeaconVisit visit : activeVisits.values()) {
                    // Visits with no lastRangedAt never expire here.
                    if ((visit.getLastRangedAt() != null) && (System.currentTimeMillis() - visit.getLastRangedAt().getTime() > 120000L)) {
                        expiredVisits.add(visit);
                    }
                }

                if (expiredVisits.size() > 0) {
                    // Visits are ended and saved first, then removed from the map, all under the
                    // same lock as ranging and exit handling.
                    endVisits(expiredVisits);

                    for (BCBeaconVisit visit : expiredVisits) {
                        activeVisits.remove(visit.getSerialNumber());
                    }
                }
            }
        }
    }

    /**
     * When a beacon goes out of range, end its beacon visit.
     * If the settings flag is enabled, visits last ranged within the past minute are skipped.
     *
     * @param removedBeaconSerialNumbers
     */
    private void endVisitsForBeacons(List<String> removedBeaconSerialNumbers) {
        List<BCBeaconVisit> endedVisits = new ArrayList<BCBeaconVisit>();
        List<String> endedVisitBeaconUUIDs = new ArrayList<String>();

        // When the setting is on, exits for visits ranged within the last 60 s are ignored and the
        // visit stays active. This also applies to visits with no lastRangedAt.
        boolean enteredEnabled = ServiceLocator.getInstance().getSettingsStore().isPostOnVisitBeginsEnabled();

        synchronized (activeVisits) {
            for (String beaconSerial : removedBeaconSerialNumbers) {
                BCBeaconVisit visit = activeVisits.get(beaconSerial);

                // if enabled, only end visits not ranged for more than a minute
                if (enteredEnabled && visit != null && visit.getLastRangedAt() != null && (System.currentTimeMillis() - visit.getLastRangedAt().getTime()) > 60000) {

                    // A visit that is already not visiting is removed without ending it a second
                    // time. Its serial is still reported to listeners.
                    if (visit.isCurrentlyVisiting()) {
                        endedVisits.add(visit);
                    }
                    endedVisitBeaconUUIDs.add(beaconSerial);


                } else {
                    // ignore this beacon visit if entered events are enabled, since it was too short
                    if (enteredEnabled) {
                        BCLog.Log.d("BCVisitTracker", "beacon visit for beacon " + beaconSerial + " ends too soon since " + (visit != null ? visit.getBeganAt() : "UNKNOWN") + ", skipping.");
                        continue;
                    }

                    // With the setting off, an exit for an unknown serial is dropped silently and
                    // not reported.
                    if (visit != null) {
                        if (visit.isCurrentlyVisiting()) {
                            endedVisits.add(visit);
                        }
                        endedVisitBeaconUUIDs.add(beaconSerial);
                    }
                }
            }

            // post data
            endVisits(endedVisits);

            // clean up tracking data
            for (String beaconSerial : endedVisitBeaconUUIDs) {
                BCLog.Log.d("BCVisitTracker", "did end beacon visit %s", beaconSerial);
                activeVisits.remove(beaconSerial);
            }
        }

        // notify our visit listeners
        List<LocationListener2> visitListenersCopy;
        synchronized (visitListeners) {
            visitListenersCopy = new ArrayList<LocationListener2>(visitListeners.values());
        }
        for (LocationListener2 listener : visitListenersCopy) {
            if (listener != null) {
                listener.didEndVisits(endedVisitBeaconUUIDs);
            }
        }
    }


    private void saveVisitBegin(BCBeaconVisit visit) {
        // Each begin is queued for upload right away. The same visit is queued again when it ends.
        visit.setIsCurrentlyVisiting(true);
        visit.setEndedAt(null);
        visit.setEndedInBackground(isBackgrounded());
        visit.setDeviceUUID(deviceIdentifier.getDeviceUUID(ValteNorSDKService.getServiceContext()));

        BCLog.Log.d("BCVisitTracker", "posting beacon visit on begin %s", visit.getSerialNumber());

        uploadManager.addBeaconVisit(visit);
    }

    private void saveVisitEnd(BCBeaconVisit visit) {
        visit.setIsCurrentlyVisiting(false);
        // The end time is the moment of processing, not the last ranging time.
        visit.setEndedAt(new Date());
        visit.setEndedInBackground(isBackgrounded());
        visit.setDeviceUUID(deviceIdentifier.getDeviceUUID(ValteNorSDKService.getServiceContext()));

        BCLog.Log.d("BCVisitTracker", "posting beacon visit on end %s", visit.getSerialNumber());

        uploadManager.addBeaconVisit(visit);
    }

    private void endVisits(List<BCBeaconVisit> visits) {
        for (BCBeaconVisit visit : visits) {
            saveVisitEnd(visit);
        }

        // bulk write changes to database
        visitStore.saveBeaconVisits(visits);
    }
}
