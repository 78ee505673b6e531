/*
 * Keeps every SDK option as a string in one concurrent map, seeded with defaults by the
 * constructor, and exposes typed getters that parse the string on each call, falling back to a
 * default or clamping when the key is missing, unparseable or out of range. Options arrive through
 * addOptions, which only merges, or applyOptions, which merges, writes the keys in
 * persistedOptionKeys to SharedPreferences, starts or stops the sync scheduler and notifies
 * listeners. restoreFromPreferences reads that same key set back as a map for the caller to merge.
 * The class also holds the app token and client credentials and hands them to the request
 * dispatcher. configureSdk pushes credentials, looks up services, applies visit tracking,
 * registers callbacks and sets the configured flag last, which setClientCredentials checks before
 * forwarding new credentials.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage all SDK options.
 * Handles applying, saving, and restoring all SDK options.
 *
 */
class Configurator {
    private static String TAG = "BCConfigurator";
    private static String syncedAtPrefKey = "PREF_REMOTE_CONFIG_SYNCED_AT";
    private static String lastAttemptAtPrefKey = "PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT";

    /**
     * These are the only keys saveToPreferences writes and restoreFromPreferences reads. Any
     * option outside this list, such as BC_OPTION_POST_ON_VISIT_BEGINS or
     * BC_OPTION_USE_VENDOR_IDENTIFIER, lives in memory only and is lost with this instance.
     */
    private static String[] persistedOptionKeys = new String[]{
            "BC_OPTION_USE_STAGE_API",
            "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",
            "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",
            "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",
            "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES",
            "BC_OPTION_USE_LOCAL_STORAGE",
            "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP",
            "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE",
            "BC_OPTION_DISCOVER_BEACONS_NEARBY",
            "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_RSSI_SMOOTHING",
            "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES",
            "BC_OPTION_API_BASE_URL",
            "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",
            "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_API",
            "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY",
            "BC_OPTION_ENCRYPTED_TOKEN",
            "BC_OPTION_SCAN_TIME",
            "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY",
            "BC_OPTION_SCANNER_FALLBACK",
            "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS",
    };

    /**
     * Listeners are weak keys, so registering one does not keep it alive; once the listener is
     * otherwise unreachable its entry drops out and it is no longer notified. The Boolean value
     * carries no meaning.
     */
    private WeakHashMap<ConfigListener, Boolean> listeners = new WeakHashMap<ConfigListener, Boolean>();

    /**
     * Set true only at the end of configureSdk; setClientCredentials reads it to decide whether to
     * forward credentials at once.
     */
    private Boolean configured = false;

    /**
     * Starts empty rather than null so the blank checks in setAppToken, verifyApp and
     * applyCredentials treat an unset token as absent.
     */
    private String appToken = "";

    /**
     * Both must be non-blank for the dispatcher to receive full credentials; if either is blank,
     * only the app token is sent.
     */
    private String clientId = "";
    private String clientSecret = "";

    /**
     * Gets the app token.
     */
    public String getAppToken() {
        synchronized (appToken) {
            return appToken;
        }
    }

    /**
     * Gets the client id.
     */
    public String getClientId() {
        synchronized (clientId) {
            return clientId;
        }
    }

    private void setClientId(String clientId) {
        synchronized (this.clientId) {
            this.clientId = clientId;
        }
    }

    /**
     * Gets the client secret.
     */
    public String getClientSecret() {
        synchronized (clientSecret) {
            return clientSecret;
        }
    }

    private void setClientSecret(String clientSecret) {
        synchronized (this.clientSecret) {
            this.clientSecret = clientSecret;
        }
    }

    /**
     * Values are kept as text and parsed on every getter call, so an option merged by addOptions
     * takes effect at the next read without any apply step. As a ConcurrentHashMap it rejects null
     * keys and values, so a map holding a null makes putAll throw.
     */
    private Map<String, String> options = new ConcurrentHashMap<>();

    /*
     * Getters for all extracted options.
     */
    public boolean isUseStageApi() {
        // Boolean.parseBoolean yields true only for "true" in any letter case; "1", "yes" or a
        // blank string all read as false. The constructor seeds this key, so the false fallback
        // covers only a key absent from the map.
        try {
            if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }

    /**
     * When true, beacons are told apart by their API beacon ID rather than by their peripheral
     * identifier (BCBeaconInternal.equals); off unless the option is set.
     */
    public boolean isUsingVendorIdentifier() {
        return Boolean.parseBoolean(options.get("BC_OPTION_USE_VENDOR_IDENTIFIER"));
    }

    /**
     * Visit tracking gates this flag: with tracking off the result is false whatever the option
     * says. The option is not seeded, so with tracking on and no value set the result is true.
     */
    public boolean isPostOnVisitBeginsEnabled() {
        if (!isBeaconVisitTrackingEnabled()) {
            return false;
        }
        try {
            if (options.containsKey("BC_OPTION_POST_ON_VISIT_BEGINS")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_POST_ON_VISIT_BEGINS"));
            }
        } catch (Exception e) {
            // nothing
        }
        return true;
    }

    /**
     * The constructor seeds "true", so tracking is on by default even though the fallback for an
     * absent key is false. applyVisitTracking passes this value to the sync scheduler.
     */
    public boolean isBeaconVisitTrackingEnabled() {
        try {
            if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Seeded "true" by the constructor, so the false fallback applies only when the key is
     * missing.
     */
    public boolean isMonitorValteNorRegionOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isMonitorAllAvailableRegionsOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isCrowdSourceBeaconUpdates() {
        try {
            if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isUseLocalStorage() {
        try {
            if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_LOCAL_STORAGE"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Seeded "false", so this is off by default. verifyApp reads it to decide whether to refresh
     * the app cache after a successful verification.
     */
    public boolean isCacheAllBeaconsForApp() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isCacheAllBeaconsForSite() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Seeded "true", like several other flags here, so it is on by default despite its false
     * fallback.
     */
    public boolean isDiscoverBeaconsNearby() {
        try {
            if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isUseRssiSmoothing() {
        try {
            if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_RSSI_SMOOTHING"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Unlike most flags here, an absent key reads as true; the constructor also seeds "true".
     */
    public boolean isEnergySaverScanStrategy() {
        try {
            if (options.containsKey("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY"));
            }
        } catch (Exception e) {
            // nothing
        }

        return true;
    }

    public boolean isCacheSitesNearbyByLocation() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Not seeded, so false unless set. It is in persistedOptionKeys and so survives a save and
     * restore.
     */
    public boolean isEncryptedToken() {
        try {
            if (options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENCRYPTED_TOKEN"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    public boolean isScannerFallback() {
        try {
            if (options.containsKey("BC_OPTION_SCANNER_FALLBACK")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_SCANNER_FALLBACK"));
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * Not seeded, yet an absent key reads as true, so the behaviour stays on until the option is
     * set to something other than "true".
     */
    public boolean isUpdateAppStateWhenSyncResultReturns() {
        try {
            if (options.containsKey("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"));
            }
        } catch (Exception e) {
            // nothing
        }

        return true;
    }

    /**
     * A missing, non-positive or unparseable value returns the caller's defaultValue, so "0" or
     * "-5" gives the default. An unparseable value is also logged as an error.
     */
    public long getScanTime(long defaultValue) {
        if (options.containsKey("BC_OPTION_SCAN_TIME")) {
            try {
                long scanTime = Long.parseLong(options.get("BC_OPTION_SCAN_TIME"));
                return scanTime > 0 ? scanTime : defaultValue;
            } catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return defaultValue;
    }

    /**
     * Same rules as getScanTime: "250" returns 250, while "abc" is logged and returns
     * defaultValue.
     */
    public long getTimeBetweenScansHighFrequency(long defaultValue) {
        if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
            try {
                long scanTime = Long.parseLong(options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
                return scanTime > 0 ? scanTime : defaultValue;
            } catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return defaultValue;
    }

    /**
     * The key is not seeded, so the result is 3600000 until set. A parsed value below 300000 is
     * raised to 300000, so "120000" returns 300000. An unparseable value falls through to 3600000
     * rather than to the floor.
     */
    public long getCacheRefreshTimeInterval() {
        if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                long refreshTimeInterval = Long.parseLong(options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                return refreshTimeInterval >= 300000L ? refreshTimeInterval : 300000L;
            } catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }

        return 3600000L;
    }

    /**
     * Seeded with 86400000. Zero or negative also returns 86400000, and a parse failure is logged
     * at debug level, not error level, before falling back.
     */
    public long getRemoteConfigRefreshInterval() {
        if (options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                long configRefreshInterval = Long.parseLong(options.get("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                return configRefreshInterval > 0 ? configRefreshInterval : 86400000L;
            } catch (NumberFormatException e) {
                BCLog.Log.d(TAG, e.toString());
            }

        }
        return 86400000L;
    }

    /**
     * The constructor seeds an empty string, so this returns "" rather than null until a URL is
     * set.
     */
    public String getApiBaseUrl() {
        if (options.containsKey("BC_OPTION_API_BASE_URL")) {
            return options.get("BC_OPTION_API_BASE_URL");
        } else {
            return null;
        }
    }

    /**
     *
     * @return - a non-null string representing the current API base URL
     */
    public String getEffectiveApiBaseUrl() {
        String url;
        // The stage flag takes precedence over any configured base URL. When it is off, a blank
        // configured URL (the seeded default) falls back to the fixed production host.
        if (isUseStageApi()) {
            url = "https://stage.api.sdkvendor.example";
        } else {
            url = getApiBaseUrl();
            if (TextUtils2.isBlank(url)) {
                url = "https://api.sdkvendor.example";
            }
        }
        return url;
    }

    /**
     * Parsed as an int, so a value beyond int range fails to parse and gives the unset default of
     * 5. Values below 1, such as "0" or "-3", become 1.
     */
    public long getDeepSleepWakeupIntervalMinutes() {
        if (options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
            try {
                int minutes = Integer.parseInt(options.get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
                return minutes >= 1 ? minutes : 1;
            } catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return 5;
    }

    public boolean isUseApi() {
        if (options.containsKey("BC_OPTION_USE_API")) {
            return Boolean.parseBoolean(options.get("BC_OPTION_USE_API"));
        } else {
            return false;
        }
    }

    /**
     * Written by configureSdk through setConfigured and read by setClientCredentials.
     */
    public Boolean getConfigured() {
        synchronized (configured) {
            return configured;
        }
    }

    private void setConfigured(boolean value) {
        synchronized (configured) {
            configured = value;
        }
    }
    /**
     * Default values for available options.
     */
    public Configurator() {
        // Seeded values take priority over the getters' own fallbacks, which apply only to keys
        // missing from the map; where they disagree, for example visit tracking seeded "true"
        // against a false fallback, the seed wins. Keys left out here, such as the scan timings
        // and cache refresh interval, use the getter fallbacks.
        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
        options.put("BC_OPTION_USE_LOCAL_STORAGE", "true");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE", "false");
        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
        options.put("BC_OPTION_USE_API", "true");
        options.put("BC_OPTION_USE_RSSI_SMOOTHING", "true");
        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        options.put("BC_OPTION_API_BASE_URL", "");
        options.put("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY", "true");
        options.put("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(259200000L));
        options.put("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(86400000L));
    }

    /**
     * Adds a map of options without applying them.
     */
    public void addOptions(Map<String, String> options) {
        // Later values overwrite earlier ones key by key, and a null or empty map is ignored.
        // Nothing is persisted and listeners are not notified.
        if (options != null && options.size() != 0) {
            this.options.putAll(options);
        }
    }

    /**
     * Applies the options, persists them to disk and notifies listeners.
     */
    public void applyOptions(Map<String, String> options) {
        // The merge comes first so that the saved values, the visit-tracking state and whatever
        // listeners read in onConfigChanged all reflect the new options. If no service context is
        // available, saveToPreferences returns without writing but the remaining steps still run.
        if (options != null && options.size() != 0) {
            this.options.putAll(options);
            saveToPreferences(ValteNorSDKService.getServiceContext());
            applyVisitTracking();
            notifyListeners();
        }
    }

    /**
     * Set application token.
     */
    public void setAppToken(String token) {
        RequestDispatcher requestDispatcher;
        synchronized (appToken) {
            // A null token is stored as "" so later blank checks and getAppToken never see null.
            if (token == null) token = "";
            appToken = token;
        }

        requestDispatcher = ServiceLocator.getInstance().getRequestDispatcher();

        // Sends to the dispatcher immediately, whether or not configureSdk has run. The dispatcher
        // gets full credentials when both client id and secret are non-blank and the token alone
        // otherwise.
        if (!TextUtils2.isBlank(getClientId()) && !TextUtils2.isBlank(getClientSecret())) {
            requestDispatcher.setCredentials(token, getClientId(), getClientSecret());
        } else {
            requestDispatcher.setAuthToken(token);
        }
    }

    /**
     * Set the client id and client secret.
     * @param clientId the client id credential
     * @param clientSecret the client secret credential
     */
    public void setClientCredentials(String clientId, String clientSecret) {
        setClientId(clientId);
        setClientSecret(clientSecret);

        // Before configureSdk, or without a token, the credentials are only stored;
        // applyCredentials in configureSdk or a later setAppToken passes them on.
        if (!TextUtils2.isBlank(getAppToken()) && getConfigured()) {
            // already configured with an app token, so pass the new credentials on
            ServiceLocator.getInstance().getRequestDispatcher().setCredentials(getAppToken(), getClientId(), getClientSecret());
        }
    }

    /**
     * Verify the app token with the account manager, if an app token is set.
     */
    public void verifyApp(String token, final BCAccountManagerCallback callback) {
        // The guard checks the stored app token, but the token verified is the parameter. With no
        // stored token nothing is sent and the callback is never invoked.
        if (!TextUtils2.isBlank(getAppToken())) {
            BCLog.Log.d(TAG, "verifyAppWithToken with callback");
            ServiceLocator.getInstance().getAccountManager().verifyAppWithToken(token, new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp bcApp) {
                    // When cache-all-beacons-for-app is on, the wrapper refreshes the app cache
                    // before forwarding success. Every wrapper method tolerates a null callback.
                    if (isCacheAllBeaconsForApp())
                        ServiceLocator.getInstance().getSessionManager().refreshAppCache();
                    if (callback != null) callback.onDidVerifyApp(bcApp);
                }

                @Override
                public void onDidLogOff() {
                    if (callback != null) callback.onDidLogOff();
                }

                @Override
                public void onDidLogInPerson(BCPerson bcPerson) {
                    if (callback != null) callback.onDidLogInPerson(bcPerson);
                }

                @Override
                public void onDidFailWithError(BCError bcError) {
                    if (callback != null) callback.onDidFailWithError(bcError);
                }
            });
        }
    }

    /**
     * Configure SDK services based on the current state.
     */
    public void configureSdk() {
        BCLog.Log.d(TAG, "configureValteNorSDK");

        //configure Resource Server credentials
        applyCredentials();

        //init services
        ServiceLocator.getInstance().getLocationClient();
        ServiceLocator.getInstance().getEventLogger();
        ServiceLocator.getInstance().getSessionManager();
        ServiceLocator.getInstance().getConfiguration();
        ServiceLocator.getInstance().getBeaconCache();
        ServiceLocator.getInstance().getLocationHistory();

        // Runs after the service lookups and starts or stops the sync scheduler to match the
        // current visit-tracking flag.
        applyVisitTracking();

        // Register to receive events.
        registerCallbacks();

        // Set last, so setClientCredentials forwards credentials directly only once the whole
        // sequence above has completed.
        setConfigured(true);
    }

    private void applyCredentials() {
        // Reads the use-API flag from the settings store obtained through ServiceLocator. When
        // that flag is off, or the stored app token is blank, the dispatcher receives nothing.
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            RequestDispatcher requestDispatcher = ServiceLocator.getInstance().getRequestDispatcher();
            if (!TextUtils2.isBlank(getAppToken())) {
                if (!TextUtils2.isBlank(getClientId()) && !TextUtils2.isBlank(getClientSecret())) {
                    requestDispatcher.setCredentials(getAppToken(), getClientId(), getClientSecret());
                } else {
                    requestDispatcher.setAuthToken(getAppToken());
                }
            }
        }
    }

    /**
     * Called from configureSdk and from every applyOptions with a non-empty map, so the scheduler
     * follows each change to the visit-tracking option.
     */
    private void applyVisitTracking() {
        ServiceLocator.getInstance().getSyncScheduler().setStarted(isBeaconVisitTrackingEnabled());
    }

    private void registerCallbacks() {
        BCEventManager.getInstance().registerValteNorSDKServiceCallback();
        BCEventManager.getInstance().registerValteNorSDKCallback();

        ServiceLocator.getInstance().getSyncScheduler().registerServiceCallback();
        ServiceLocator.getInstance().getConnectionMonitor().register();
        ServiceLocator.getInstance().getBeaconRegionManager().register();
    }

    /**
     * Save all current options to disk that are flagged to be persisted.
     */
    public void saveToPreferences(Context context) {
        if (context == null) return;
        // Options share the preferences file named after the app's package, opened in private
        // mode; restoreFromPreferences opens the same file.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : persistedOptionKeys) {
            // Blank values are skipped rather than removed. A key set back to "", such as the
            // seeded base URL, therefore keeps whatever value was saved earlier, and that older
            // value comes back on restore.
            if (options.containsKey(key) && !TextUtils2.isBlank(options.get(key))) {
                editor.putString(key, options.get(key));
                BCLog.Log.d(TAG, "saving %s:%s", key, options.get(key));
            }
        }
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * Restore any persisted options written to disk.
     * @return the restored options, or null without a service context.
     */
    public Map<String, String> restoreFromPreferences() {
        // Uses the service context rather than a parameter. A null context gives null, while a
        // context with nothing saved gives an empty map.
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String value;

        Map<String, String> recoveredOptions = new HashMap<String, String>();

        for (String key : persistedOptionKeys) {
            // Missing and blank stored values are both left out of the result, so the caller's
            // merge keeps the current values for those keys.
            value = prefs.getString(key, "");
            if (!TextUtils2.isBlank(value)) {
                recoveredOptions.put(key, value);
                BCLog.Log.d(TAG, "restoring %s: %s", key, value);
            }
        }

        // The map is only returned, not merged; the caller must pass it to addOptions or
        // applyOptions for it to take effect.
        return recoveredOptions;
    }

    /**
     * Adding the same listener again just replaces its entry, so it is still notified once per
     * change.
     */
    public void addListener(ConfigListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.put(listener, Boolean.TRUE);
            }
        }
    }

    /**
     * Listeners run synchronously on the thread that called applyOptions, while the listener map's
     * lock is held.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ConfigListener listener : listeners.keySet()) {
                if (listener != null) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    /**
     * onConfigChanged is called after applyOptions has merged and saved the new options and
     * updated visit tracking.
     */
    interface ConfigListener {
        public void onConfigChanged();
    }
}
