/*
 * Contract for hearing which beacons, by serial number, have exited.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Told by ExitMonitor which beacons, by serial number, have exited.
 */
interface BCExitMonitorCallback {
    void onBeaconsExited(List<String> serialNumbers);
}
