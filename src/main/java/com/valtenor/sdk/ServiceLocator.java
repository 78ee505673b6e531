/*
 * Holds one instance per service class, built by reflection on first request and returned from
 * then on until clear empties the registry. Each named getter calls getOrCreate for one class.
 * getRequestDispatcher also re-applies the settings store's effective API base URL on every call.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

/** Encapsulates/manages SDK services */
class ServiceLocator {
    /**
     * Keyed by Class objects; every read and write is synchronized on this map.
     */
    private Map<Object, Object> instances = new HashMap<Object, Object>();
    public static ServiceLocator getInstance() {
        return InstanceHolder.instance;
    }

    private ServiceLocator() {

    }

    @SuppressWarnings({ "unchecked" })
    public  < T > T getOrCreate(Class<T> clazz) {
        // The lock is held while a constructor runs. Java monitors are reentrant, so a constructor
        // that asks this locator for another service on the same thread does not deadlock.
        synchronized (instances) {
            T obj = (T) instances.get(clazz);
            if (obj == null) {
                try {
                    // Needs an accessible no-argument constructor. On InstantiationException or
                    // IllegalAccessException the stack trace is printed, null is returned and
                    // nothing is cached, so the next call tries again.
                    obj = (T) clazz.newInstance();
                    instances.put(clazz, obj);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return obj;
        }
    }

    /**
     * After this, getters build fresh instances instead of returning the ones dropped here.
     */
    public void clear() {
        synchronized (instances) {
            this.instances.clear();
        }
    }

    public BCBeaconManagerInternal getSessionManager() {
        return getOrCreate(BCBeaconManagerInternal.class);
    }


    public SiteManagerInternal getConfiguration() {
        return getOrCreate(SiteManagerInternal.class);
    }

    public DeviceIdentityProvider getEventLogger() {
        return getOrCreate(DeviceIdentityProvider.class);
    }


    public LocationManagerClient getLocationClient() {
        return getOrCreate(LocationManagerClient.class);
    }

    public RequestDispatcher getRequestDispatcher() {
        RequestDispatcher dispatcher = getOrCreate(RequestDispatcher.class);
        // Because the URL is set on each retrieval, a changed setting applies the next time the
        // dispatcher is fetched.
        dispatcher.setBaseUrl(getSettingsStore().getEffectiveApiBaseUrl());

        return dispatcher;
    }

    public BCUploadOperationManager getBeaconCache() {
        return getOrCreate(BCUploadOperationManager.class);
    }

    public DownloadOperationManager getLocationHistory() {
        return getOrCreate(DownloadOperationManager.class);
    }

    public BCAccountManager getAccountManager() {
        return getOrCreate(BCAccountManager.class);
    }

    public Configurator getSettingsStore() {
        return getOrCreate(Configurator.class);
    }

    public BCVisitTracker getSyncScheduler() {
        return getOrCreate(BCVisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getOrCreate(BCBeaconRegionManager.class);
    }

    public LocalStorageManager getBeaconScanner() {
        return getOrCreate(LocalStorageManager.class);
    }

    public BCSharedPreferencesManager getSharedPreferencesManager() {
        return getOrCreate(BCSharedPreferencesManager.class);
    }

    public ExitMonitor getConnectionMonitor() {
        return getOrCreate(ExitMonitor.class);
    }

    /**
     * The holder class is initialized only on the first getInstance, and JVM class initialization
     * guarantees a single ServiceLocator.
     */
    private static class InstanceHolder {
        static final ServiceLocator instance = new ServiceLocator();
    }
}
