/*
 * Tracks which beacons stay present across scans and reports those that drop out. processBeacons
 * receives each scan's beacons: records that were seen are reset to state 1, unseen ones count
 * missed scans and move to state 2 once the count exceeds a threshold chosen from the scanner's
 * state. New serials get a record that is also saved to storage. Listeners receive the serials
 * that exited in that call. Once register has been called, the SDK service's start loads saved
 * records into the map and then clears storage.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ExitMonitor {

    /**
     * Fetched from the SDK service the first time a threshold is needed, and kept once it is
     * non-null.
     */
    private BLEScanner settings;

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {

            BCLog.Log.d("BCExitMonitor", "onDidStartService");
            // Restore the cached beacon statuses.
            LocalStorageManager beaconScanner = ServiceLocator.getInstance().getBeaconScanner();

            // Records are keyed by serial number; if two share a serial, the later one wins.
            List<BeaconRecord> statuses = beaconScanner.getVisitStatuses("", null);
            synchronized (beaconRecords) {
                for (BeaconRecord status : statuses) {
                    beaconRecords.put(status.getSerialNumber(), status);
                }
            }

            //Clear the cached beaconstatus
            beaconScanner.clearVisitStatuses();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanStart(String scanID, long timestamp) {
        }

        @Override
        public void onScanStop(String scanID, long timestamp) {
        }

        @Override
        public void onScanResult(String result) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    /**
     * Records keyed by serial; updated in place by processBeacons and filled at service start.
     */
    private Map<String, BeaconRecord> beaconRecords = new ConcurrentHashMap<String, BeaconRecord>();
    private Map<String, BCExitMonitorCallback> exitListeners = new ConcurrentHashMap<String, BCExitMonitorCallback>();

    public ExitMonitor() {

    }

    public void register() {

        ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);

    }

    public void addListener(String key, BCExitMonitorCallback listener) {
        synchronized (exitListeners) {
            exitListeners.put(key, listener);
        }
    }

    public void removeListener(String key) {
        synchronized (exitListeners) {
            exitListeners.remove(key);
        }
    }

    public void processBeacons(List<? extends BCBeacon> beacons) {
        Map<String, BCBeaconInternal> currentBeacons = new HashMap<String, BCBeaconInternal>();
        List<String> exitedREGSerials = new ArrayList<String>();

        for (BCBeacon beacon : beacons) {

            if (beacon.getSerialNumber() != null) {
                // Every beacon must be a BCBeaconInternal or the cast throws; beacons without a
                // serial are skipped, and for a repeated serial the last one wins.
                currentBeacons.put(beacon.getSerialNumber(), (BCBeaconInternal) beacon);
            }
        }


        Set<String> currentBeaconsKeys = currentBeacons.keySet();

        synchronized (beaconRecords) {
            Date currentDate = new Date();

            for (Map.Entry<String, BeaconRecord> entry : beaconRecords.entrySet()) {
                String serial = entry.getKey();
                BeaconRecord record = entry.getValue();

                if (currentBeaconsKeys.contains(serial)) {
                    record.setMissedScans(0);
                    record.setLastSeen(currentDate);
                    record.setState(1);

                } else {
                    // Records already in state 2 stop counting until the beacon is seen again.
                    // With a threshold of 20, the 20th missed scan does not expire a record, and
                    // the 21st does.
                    if (record.getState() != 2) {
                        long time = record.getMissedScans() + 1;
                        record.setMissedScans(time);
                        if (isExpired(record, currentDate)) {
                            exitedREGSerials.add(serial);
                            record.setState(2);
                            BCLog.Log.d("BCExitMonitor", "exiting beacon %s", serial);
                        }
                    }
                }
            }

            //Add new beacon
            Set<String> previousKeys = new HashSet<String>(beaconRecords.keySet());
            for (String serial : currentBeaconsKeys) {
                if (!previousKeys.contains(serial)) {
                    BeaconRecord record = new BeaconRecord(currentDate, serial);
                    beaconRecords.put(serial, record);
                    ServiceLocator.getInstance().getBeaconScanner().saveVisitStatus(record);
                    BCLog.Log.d("BCExitMonitor", "First heard %s", serial);
                }
            }
        }

        //Notify the exit listeners which beacons have exited.
        if (exitedREGSerials.size() > 0) {
            // Each listener is called once per scan with the same list, after the records lock has
            // been released.
            synchronized (exitListeners) {
                for (BCExitMonitorCallback listener : exitListeners.values()) {
                    listener.onBeaconsExited(exitedREGSerials);
                }
            }
        }

    }


    /**
     * The threshold is in missed scans. Scanner state 2 gives 3; states 1, 3 and 4 give 20; state
     * 0 and unknown states give 40. With no scanner available it stays 3.
     */
    private long exitThreshold() {
        long threshold = 3;
        if (settings == null) {
            settings = ValteNorSDKService.getBLEScanner();
        }

        if (settings != null) {
            switch (settings.getState()) {
                case 0:
                    threshold = 40;
                    break;
                case 1:
                case 3:
                case 4:
                    threshold = 20;
                    break;
                case 2:
                    threshold = 3;
                    break;
                default:
                    threshold = 40;
                    break;
            }
        }
        return threshold;
    }

    private boolean isExpired(BeaconRecord beacon, Date date) {
        // Expiry is a strict comparison, so a record needs one more miss than the threshold.
        boolean expired = beacon != null && beacon.getMissedScans() > exitThreshold();
        return expired;
    }
}
