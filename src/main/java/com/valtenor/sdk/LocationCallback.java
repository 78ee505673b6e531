/*
 * Single method receiving each new device Location.
 */
package com.valtenor.sdk;

import android.location.Location;

/**
 * Receives the locations BCLocationManager gets from the system.
 */
interface LocationCallback {

    void onLocationUpdate(Location location);
}
