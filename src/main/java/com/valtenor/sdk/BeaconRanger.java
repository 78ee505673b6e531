/*
 * Turns per-scan RSSI readings into ranged beacon lists on a background loop. recordReading stores
 * samples in a per-scan snapshot keyed by scan id. onScanStarted and onScanStopped track which id
 * is current and which was previous, and each new snapshot is built with the previous id as its
 * link. A new snapshot also absorbs the previous one's data when that one's timestamp is at most
 * 60 seconds earlier. Roughly once a second the ranging task picks a scan id, builds copies of
 * known beacons with RSSI, accuracy and proximity, and passes them, sorted by accuracy, to the
 * callback. The scan ids and the session map are shared between that thread and the callers, each
 * guarded by its own lock.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranges beacons once a second from the RSSI readings of the current (or previous) scan session and
 * reports copies of the ranged beacons, sorted by accuracy, to the callback.
 */
class BeaconRanger {

    /**
     * Each scan-id field has its own monitor, so reading an id does not contend with the lock on
     * the session map.
     */
    private final Object currentScanLock = new Object();
    private final Object previousScanLock = new Object();
    private final Object lastScanLock = new Object();

    private BeaconCallbacks beaconCallback;

    /**
     * Snapshots keyed by scan id, where a snapshot's getValue() is used as the key of the earlier
     * session it links to; every access is synchronized on the map itself.
     */
    private Map<String,SyncSnapshot> scanSessions;

    /**
     * Id of the scan in progress, set by onScanStarted and cleared to null by onScanStopped.
     */
    private volatile String currentScanId;

    /**
     * Id of the most recently stopped scan; it becomes the link of the next snapshot and the
     * ranging fallback between scans.
     */
    private volatile String previousScanId;

    /**
     * Id the ranging loop settled on during a gap between scans; onScanStarted resets it to null.
     */
    private volatile String lastScanId;

    /**
     * Static, so the thread slot is class-wide; start() only creates a thread when the slot is
     * empty.
     */
    private static Thread rangerThread;

    /**
     * The loop checks this once per pass and exits when it becomes false.
     */
    private volatile Boolean running;

    private BCBeaconManagerInternal beaconStore;

    /**
     * Body of the ranging thread: each pass reports one list, then sleeps for the rest of a
     * one-second period.
     */
    private Runnable rangingTask = new Runnable() {
        @Override
        public void run() {

            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                long start = System.currentTimeMillis();
                List<BCBeacon> bcbeaconArray;

                // Read once per pass, so a scan stopping mid-pass does not change which session
                // this pass ranges.
                String capturedScanId = getCurrentScanId();

                // With no scan running, rank from the session that just stopped so beacons keep
                // being reported between scans; the choice is kept in lastScanId for the rest of
                // the gap, since onScanStarted clears it.
                String lastId = getLastScanId();
                if (TextUtils2.isBlank(capturedScanId) && !TextUtils2.isBlank(lastId)) {
                    capturedScanId = lastId;
                } else if (TextUtils2.isBlank(capturedScanId)) {
                    // On the first pass of a gap, lastScanId is still null, so the previous id is
                    // taken and pinned for the passes that follow.
                    if (!TextUtils2.isBlank(getPreviousScanId())) {
                        capturedScanId = getPreviousScanId();
                        setLastScanId(capturedScanId);
                        BCLog.Log.d("BCBeaconRanger", "Using previous scan %s", capturedScanId);
                    }
                }

                BCLog.Log.d("BCBeaconRanger","app state is background?%s, screenoff:%s",
                        ValteNorSDKService.getBLEScanner().getAdaptiveScanMode(),
                        ValteNorSDKService.getBLEScanner().getScreenOff());

                bcbeaconArray = new ArrayList<BCBeacon>();

                // A blank id skips ranging, so the callback still receives an empty list this
                // pass.
                if (!TextUtils2.isBlank(capturedScanId)) {
                    BCLog.Log.d("BCBeaconRanger", "scanning %s",capturedScanId);
                    // The map lock is held for the whole pass, so recordReading and scan start or
                    // stop cannot change the snapshot while it is iterated.
                    synchronized ( scanSessions ) {
                        final SyncSnapshot sesh = (SyncSnapshot)scanSessions.get(capturedScanId);

                        if (sesh != null) {
                            for (String cacheID : sesh.getEntries().keySet())
                            {
                                RssiFilter filter = (RssiFilter)sesh.getEntries().get(cacheID);
                                // Readings whose cache id the store does not know are dropped.
                                BCBeaconInternal beacon = beaconStore.getBeaconByCacheId(cacheID);

                                if (beacon != null) {
                                    // update beacons last ranged at date.
                                    beacon.setLastRangedAt(new Date());
                                    // The first-ranged date is set only once, on the first pass
                                    // that finds the beacon.
                                    if (beacon.getFirstRangedAt() == null) {
                                        beacon.setFirstRangedAt(new Date());
                                    }

                                    // Ranging values are set on the returned copy; the stored
                                    // beacon only receives the timestamps.
                                    BCBeaconInternal clone = beacon.copy();

                                    // RssiFilter keeps 0 until it gets a valid sample or a
                                    // carried-over value, so a negative RSSI means a reading
                                    // exists for this session.
                                    int channelRssi = filter.getRssi();
                                    // Integer.MAX_VALUE marks a beacon with no known 1 m power;
                                    // such a beacon is left out of the list.
                                    int measuredPower = Integer.MAX_VALUE;
                                    if (channelRssi < 0) {
                                        clone.setRSSI(channelRssi);
                                        measuredPower = resolveMeasuredPower(beacon);
                                        if (measuredPower != Integer.MAX_VALUE) {
                                            // Accuracy comes from the RSSI and the 1 m power, and
                                            // the proximity bucket from that accuracy.
                                            clone.setAccuracy(AdTypeResolver.rssiToDistance(clone.getRSSI(), measuredPower));
                                            clone.setProximity(AdTypeResolver.proximityForDistance(clone.getAccuracy()));
                                            bcbeaconArray.add(clone);
                                        }
                                    } else {
                                        // no reading in this session: look back through up to three earlier sessions
                                        if (!TextUtils2.isBlank(sesh.getValue())) {
                                            // The walk goes back while the earlier session also
                                            // has an entry whose smoothed RSSI is not negative.
                                            // The first earlier session with no entry, or with a
                                            // negative smoothed value, stops the walk and adds the
                                            // beacon as unknown, with RSSI 0 and accuracy -1. For
                                            // example, if the current value is 0 and the
                                            // predecessor holds -70, the beacon is reported as
                                            // unknown. A missing session, a session with a blank
                                            // link, or three steps without a match leaves the
                                            // beacon out.
                                            SyncSnapshot prevSesh = (SyncSnapshot) scanSessions.get(sesh.getValue());
                                            int i = 0;
                                            while (prevSesh != null && !TextUtils2.isBlank(prevSesh.getValue()) && i < 3) {
                                                RssiFilter filter2 = (RssiFilter) prevSesh.getEntries().get(cacheID);
                                                if (filter2 != null && filter2.getSmoothedRssi() >= 0) {
                                                    prevSesh = (SyncSnapshot) scanSessions.get(prevSesh.getValue());
                                                    i++;
                                                }
                                                else {
                                                    clone.setRSSI(0);
                                                    clone.setAccuracy(-1.0);
                                                    clone.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                    bcbeaconArray.add(clone);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                BCLog.Log.medium("BCBeaconRanger","bcbeaconranger ranged %d beacons", bcbeaconArray.size());

                // The callback runs on the ranging thread and outside the map lock.
                beaconCallback.onBeaconsDiscovered(ListFilters.sortBeaconsByAccuracy(bcbeaconArray, true));

                try {
                    // Sleeps only for what is left of the one-second period; for example, a 150 ms
                    // pass sleeps 850 ms, and a pass over 1000 ms starts the next pass at once.
                    long delta = 1000 - (System.currentTimeMillis() - start);
                    if (delta > 0)
                        Thread.sleep(delta);
                } catch (InterruptedException ex) {
                    // stop() interrupts the thread; the flag is restored and the loop is left.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };
    /**
     * The id accessors read and write each field under its matching lock object.
     */
    private String getCurrentScanId() {
        String x;
        synchronized (currentScanLock) {
            x = currentScanId;
        }
        return x;
    }
    private void setCurrentScanId(String id) {
        synchronized (currentScanLock) {
            currentScanId = id;
        }
    }

    private String getPreviousScanId() {
        String x;
        synchronized (previousScanLock) {
            x = previousScanId;
        }
        return x;
    }
    private void setPreviousScanId(String id) {
        synchronized (previousScanLock) {
            previousScanId = id;
        }
    }

    private String getLastScanId() {
        String x;
        synchronized (lastScanLock) {
            x = lastScanId;
        }
        return x;
    }
    private void setLastScanId(String id) {
        synchronized (lastScanLock) {
            lastScanId = id;
        }
    }

    private boolean isRunning() {
        boolean ret;
        synchronized (running) {
            ret = running;
        }
        return ret;
    }
    private void setRunning(boolean val) {
        synchronized (running) { running = val; }
    }

    /**
     * The ranger starts idle, and start() must be called to launch the ranging thread.
     */
    public BeaconRanger(BCBeaconManagerInternal beaconStore, BeaconCallbacks callback) {
        beaconCallback = callback;
        running = false;
        this.beaconStore = beaconStore;

        scanSessions = new HashMap<String,SyncSnapshot>();
    }


    /**
     * Ranging runs only on API 18 and above. Repeated calls while running do nothing.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= 18) {
            if (!isRunning()) {
                setRunning(true);
                if (rangerThread == null) {
                    rangerThread = new Thread(rangingTask, "mBeaconRangerThread");
                    rangerThread.setPriority(Thread.MIN_PRIORITY);
                    rangerThread.start();
                }
            }
        }
    }

    /**
     * Clearing the flag and interrupting wakes a sleeping loop at once, and emptying the static
     * slot lets a later start() create a fresh thread.
     */
    public void stop() {

        if (isRunning())
        {
            setRunning(false);
            if (rangerThread != null) {
                rangerThread.interrupt();
                rangerThread = null;
            }
        }
    }

    /**
     * Makes scanId current and ends any gap fallback, then creates its snapshot once; a repeated
     * start for a known id only changes the current id.
     */
    public void onScanStarted(String scanId, long scanStart) {
        BCLog.Log.d("BCBeaconRanger", "didStartScanning for scanID %s",scanId);
        if (!TextUtils2.isBlank(scanId))
        {
            setCurrentScanId(scanId);
            setLastScanId(null);

            synchronized (scanSessions) {
                SyncSnapshot sesh = (SyncSnapshot) scanSessions.get(scanId);
                if (sesh == null)
                {
                    String prevSeshId = getPreviousScanId();
                    sesh = new SyncSnapshot(scanId, prevSeshId, new Date(scanStart));
                    if (!TextUtils2.isBlank(prevSeshId))
                    {
                        SyncSnapshot prevSesh = (SyncSnapshot) scanSessions.get(prevSeshId);
                        if (prevSesh != null && prevSesh.getTimestamp() != null)
                        {
                            // Example: a previous timestamp of 100000 ms and a start at 150000 ms
                            // give 50000 ≤ 60000, so the old data is merged in. A start at 170000
                            // ms gives 70000, so every stored session is dropped before the new
                            // one is added.
                            if ((scanStart - prevSesh.getTimestamp().getTime()) <= 60000L)
                            {
                                sesh.merge(prevSesh);
                            }
                            else
                            {
                                scanSessions.clear();
                            }
                        }
                    }
                    scanSessions.put(scanId, sesh);
                }
            }
        }
    }

    /**
     * Stamps the stop time on the snapshot, records scanId as previous and clears the current id,
     * then trims the map.
     */
    public void onScanStopped(String scanId, long scanStop) {

        BCLog.Log.d("BCBeaconRanger", "didStopScanning for scanID %s",scanId);
        if (!TextUtils2.isBlank(scanId))
        {
            SyncSnapshot sesh;

            synchronized (scanSessions) {
                sesh = (SyncSnapshot) scanSessions.get(scanId);
                if (sesh != null)
                {
                    sesh.setUpdatedAt(new Date(scanStop));
                }

                setPreviousScanId(scanId);
                setCurrentScanId(null);

                // Follows the links from the stopped session to the first one whose link is blank
                // or points to a removed session, and removes that one; at most one session is
                // removed per call.
                sesh = (SyncSnapshot) scanSessions.get(scanId);
                // trim the oldest session of the chain once more than five are kept
                while (sesh != null && scanSessions.size() > 5)
                {
                    if (TextUtils2.isBlank(sesh.getValue()))
                    {
                        scanSessions.remove(sesh.getKey());
                        break;
                    }
                    else if (scanSessions.get(sesh.getValue()) == null)
                    {
                        scanSessions.remove(sesh.getKey());
                        break;
                    }
                    else
                    {
                        sesh = (SyncSnapshot)scanSessions.get(sesh.getValue());
                    }

                }
            }
        }
    }

    /**
     * A reading for an unknown scan id is treated as the start of a new scan: the previous scan is
     * stopped again and the new one started before the sample is stored. The nested calls re-enter
     * the map lock, which Java monitors allow.
     */
    public void recordReading(String scanId, String cacheId, int rssi) {
        if (!TextUtils2.isBlank(scanId)){
            synchronized (scanSessions) {
                SyncSnapshot sesh = (SyncSnapshot) scanSessions.get(scanId);
                if (sesh == null) {
                    onScanStopped(getPreviousScanId(), System.currentTimeMillis());
                    onScanStarted(scanId, System.currentTimeMillis());
                    sesh = (SyncSnapshot) scanSessions.get(scanId);
                }
                sesh.increment(cacheId, rssi);
            }
        }
    }

    /**
     * Takes the 1 m power from the beacon's own value, then from its loudness setting, then from
     * advertised data, in that order. It returns Integer.MAX_VALUE when none is set or the beacon
     * is null.
     */
    public static int resolveMeasuredPower(BCBeaconInternal beacon)
    {
        int measuredPower = Integer.MAX_VALUE;

        if (beacon != null) {
            if (beacon.getMeasuredPowerAt1Meter() != null) {
                measuredPower = beacon.getMeasuredPowerAt1Meter();

            } else if (beacon.getBeaconLoudness() != null) {
                measuredPower = beacon.getBeaconLoudness().getMeasuredPowerAt1Meter();

            } else {
                Integer beaconNativePower = beacon.getMeasuredPowerAt1MeterFromAdData();
                if (beaconNativePower != null) {
                    measuredPower = beaconNativePower;
                }
            }
        }
        return measuredPower;
    }
}
