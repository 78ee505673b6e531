/*
 * Start and stop events each carry a scan ID and a timestamp, and every scanned advertisement
 * arrives as a ScanRecord.
 */
package com.valtenor.sdk;

/**
 * Events of a BLEScanner: Bluetooth switched on or off, scans started and stopped, and each
 * advertisement scanned.
 */
interface BLEScannerCallback {

    void onBluetoothEnabled();

    void onBluetoothDisabled();

    void onScanStarted(String scanId, long timestamp);

    void onScanStopped(String scanId, long timestamp);

    void onScanRecord(ScanRecord scanRecord);
}
