/*
 * Wraps a BCLocationManager so that each location fix goes to
 * getLocationHistory().cacheNearbySites, when the nearby-site caching setting is on, and then to
 * an optional LocationListener2. The constructor reads that setting and registers for config
 * changes, so onConfigChanged keeps trackingEnabled in step with the settings store. start and
 * stop check a started flag, so updates begin or end only on a real change of state.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

class LocationManagerClient implements Configurator.ConfigListener  {
    private BCLocationManager locationManager;

    private LocationListener2 locationListener;

    private boolean trackingEnabled;
    /**
     * Errors from caching or from the listener are caught and logged, so a failing fix never
     * escapes into the location manager's callback.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationUpdate(Location location) {
            try {
            if (trackingEnabled)
                ServiceLocator.getInstance().getLocationHistory().cacheNearbySites(location);

            if (locationListener != null)
                locationListener.onLocationChanged(location);
            }
            catch (Exception ex){
                BCLog.Log.e("BCLocationManagerClient", ex.toString());
            }

        }
    };

    private Boolean started;

    private boolean isStarted(){
        synchronized (this){
            // started is a boxed Boolean and is unboxed here, so the constructor must assign it
            // before start or stop can run.
            return started;
        }
    }

    private void setStarted(boolean started){
        synchronized (this){
            this.started = started;
        }
    }

    public LocationManagerClient() {
        this.locationManager = new BCLocationManager(locationCallback);

        locationManager.setAccuracy(DownloadOperationManager.getDefaultRadius());
        started = false;
        trackingEnabled = ServiceLocator.getInstance().getSettingsStore().isCacheSitesNearbyByLocation();
        ServiceLocator.getInstance().getSettingsStore().addListener(this);
    }

    public void setLocationListener(LocationListener2 locationListener) {
        this.locationListener = locationListener;
    }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManager.getAuthorizationStatus();
    }

    public Location getLocation() {
        return locationManager.getLocation();
    }

    public synchronized void start(Context context) {
        if (!isStarted()){
            // The flag is set only when startUpdatingLocation reports success, so a failed start
            // leaves the client stopped and a later start tries again.
            if (locationManager.startUpdatingLocation(context)){
                setStarted(true);
            }
        }
    }

    public synchronized void stop() {
        if (isStarted()){
            locationManager.stopUpdatingLocation();
            setStarted(false);
        }
    }

    /**
     * Both must hold: the device's location service is enabled and the permission status is
     * AUTHORIZED.
     */
    public boolean isAuthorized() {
        return locationManager.isLocationServiceEnabled() && locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }

    @Override
    public void onConfigChanged() {
        trackingEnabled = ServiceLocator.getInstance().getSettingsStore().isCacheSitesNearbyByLocation();
    }
}
