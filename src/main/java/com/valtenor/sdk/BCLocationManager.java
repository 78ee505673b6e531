/*
 * Tracks the device location through the fused provider for SDK code, after checking that a
 * location permission is granted. startUpdatingLocation seeds the last known fix and registers a
 * listener. The first fix received while updating is passed to the callback, and then the listener
 * is removed for ten minutes before it registers again. stopUpdatingLocation clears the updating
 * flag, so a pending re-registration does nothing. getLocation returns whatever fix was stored
 * last, which may be a placeholder.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

class BCLocationManager {
	private final static String TAG = "BCLocationManager";

	private Location lastLocation;
	private LocationCallback callback;
	/**
	 * Only stored through the setter; no other code here reads it.
	 */
	private double accuracy;

	private LocationManager locationManager;
	private volatile Boolean isUpdating;
	private static final long ONE_MINUTE = 1 * 60 * 1000;
	/**
	 * 10 × 60,000 ms = 600,000 ms, used both as the minimum update interval and as the pause after
	 * each delivered fix.
	 */
	public static final long RECYCLE_TIME = 10 * ONE_MINUTE;
	public static final float RECYCLE_DISTANCE_METERS = 2000;

	public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

	public enum BCAuthorizationStatus{
		/** The status when ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted */
		AUTHORIZED,
		/** The default status */
		NOT_DETERMINED
	}

	public Location getLocation(){
		 BCLog.Log.d(TAG, "getLocation");
		 
		Location location;
		// Returns the stored object without copying it, so callers share it with the listener.
		if (lastLocation == null) {
			location = null;
		} else {
			synchronized (lastLocation) {
				location = lastLocation;
			}
		}
		return location;
	}
	
	private boolean isUpdating(){
		synchronized (isUpdating){
			return isUpdating;
		}
	}
	
	private void setUpdating(boolean value){
		synchronized (isUpdating){
			isUpdating = value;
		}
	}

	public BCLocationManager(LocationCallback callback) {

         this.callback = callback;
		 isUpdating = false;
		 // A newly constructed Location has latitude and longitude 0, so this check holds and the
		 // placeholder becomes a GPS-provider Location with no real fix.
		 this.lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
		 if(lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)
		 {
			 lastLocation = new Location(LocationManager.GPS_PROVIDER);
		 }
	}
	
	/**
	 * Authorized if either the fine or the coarse permission is granted; a missing service context
	 * or any exception yields NOT_DETERMINED.
	 */
	public BCAuthorizationStatus getAuthorizationStatus(){
        PackageManager pm = null;
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                pm = ValteNorSDKService.getServiceContext().getPackageManager();
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();

                int permCheckFine = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName);
                int permCheckCoarse = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
                if (permCheckFine == PackageManager.PERMISSION_GRANTED || permCheckCoarse == PackageManager.PERMISSION_GRANTED) {
                    return BCAuthorizationStatus.AUTHORIZED;

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

		return BCAuthorizationStatus.NOT_DETERMINED;
	}

    public boolean isLocationServiceEnabled() {

        if (ValteNorSDKService.getServiceContext() == null) {
            return false;
        }

        // From KitKat the single location-mode setting is read; earlier versions count location as
        // on when the allowed-providers string is non-empty. Read errors mean disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {

                int locationMode = Settings.Secure.getInt(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            } catch (Exception ex) {

                return false;
            }

        } else {

            try {

                String locationProviders = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);

            } catch (Exception ex) {

                return false;
            }
        }

    }
	
	public boolean startUpdatingLocation(Context context){
		// Permission is checked before the context, so a missing permission logs an error even
		// when the context is null.
		if(getAuthorizationStatus() != BCAuthorizationStatus.AUTHORIZED){
			Log.e(TAG, "Location Service Permission is not granted.");
			return false;
		}
		 BCLog.Log.d(TAG, "startUpdatingLocation");

		if (context == null)
            return false;

        if (locationManager == null){
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }

		if(locationManager == null)
			return false;
		
		// need to get an initial location otherwise getLocation could be stuck with an old location
		Location lastKnownLocation = locationManager.getLastKnownLocation(getProvider());
				
		// A null last-known fix keeps the previous value, which may still be the constructor's
		// placeholder.
		if(lastKnownLocation != null)
		{
			lastLocation = lastKnownLocation;
			BCLog.Log.d(TAG, "mLastKnownLocation:%s, %s", lastLocation.getProvider(), lastLocation.toString());
		}

		registerLocationUpdates();
		// The flag is set after registering and is read by the listener and by the delayed
		// re-registration.
		setUpdating(true);

		return true;
	}
	
	private String getProvider(){
		return "fused";
	}
	
	public void stopUpdatingLocation(){

		BCLog.Log.d(TAG, "stopUpdatingLocation");
		 
		unregisterLocationUpdates();
		setUpdating(false);
	}

	private void registerLocationUpdates(){

		BCLog.Log.d(TAG, "registerLocationChanged");
		 
		try{
			// Asks for updates no more often than every ten minutes and only after 2,000 m of
			// movement; a missing provider or other failure is only logged, while start still
			// reports true.
			locationManager.requestLocationUpdates(getProvider(),RECYCLE_TIME,RECYCLE_DISTANCE_METERS,locationListener);
		}catch(Exception e){
			
			BCLog.Log.d(TAG, "%s does not exist.", getProvider());
		}
	}

    private LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location l) {
        	if(l != null ){
        		BCLog.Log.d(TAG, "location_change:%s, %s", l.getProvider(), l);
        		
        		// The null check gives the synchronized block a lock object before the first fix
        		// is stored.
        		if(lastLocation == null)
        			lastLocation = l;
                synchronized(lastLocation) {
                	lastLocation = l;
                }
        		
        		// Only while updating: deliver this fix, stop listening, then re-register after
        		// RECYCLE_TIME unless stopUpdatingLocation has run in the meantime.
        		if(isUpdating()){
        			callback.onLocationUpdate(l);
        			unregisterLocationUpdates();
        			// The Handler is tied to the Looper of the thread that delivers the fix, so
        			// the delayed re-registration runs there.
        			Handler handler = new Handler();
        			handler.postDelayed(new Runnable() {
        				public void run() {
        					if(isUpdating())
        						registerLocationUpdates();
        			  }
        			}, RECYCLE_TIME);


        		}
        	}
        }
    };

	private void unregisterLocationUpdates(){
		try{
			// Exceptions, for example when no LocationManager has been obtained yet, are only
			// logged.
			locationManager.removeUpdates(locationListener);
			BCLog.Log.d(TAG, "unregisterLocationChanged");
		}catch(Exception e){
			BCLog.Log.d(TAG, "unregisterLocationChanged fails.");
		}	
	}
}
