/*
 * Runs a Bluetooth LE beacon-scanning SDK as a JobIntentService that stays alive until it is
 * destroyed. onCreate picks a scanner implementation by API level and settings and registers
 * receivers for network changes and site-cache broadcasts. onStartCommand resolves an app token,
 * then either starts directly or first goes through app verification, and both paths end in runSDK
 * and startRunning. Runtime state lives in static fields so that static entry points such as
 * didEnterForeground or pauseBLEScanner can reach the live instance: the service context, the
 * scanner, the running and verifying flags and the callback maps. Scan results flow from the
 * shared scanner callback, through manufacturer-data or native parsing, into the session manager.
 * stopRunning and onDestroy tear everything down, and onDestroy finally releases the worker thread
 * that onHandleWork keeps parked.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Instance methods reach most state through the static accessors below, so a second instance
 * created after onDestroy starts from cleared context, ID, callbacks and token.
 */
@TargetApi(18)
public class ValteNorSDKService extends JobIntentService {

    /**
     * Guards mServiceContext and also serves as the monitor that onHandleWork waits on and
     * onDestroy notifies, which ties the job's lifetime to the service's lifetime.
     */
    private static final Object mServiceContextLock = new Object();
    /**
     * Set to the service in onCreate and reset to null in onDestroy; null means no live instance,
     * and didEnterBackground, didEnterForeground and getToken all test for it.
     */
    private static Context mServiceContext;

    private static final Object mValteNorSDKServiceIDLock = new Object();
    /**
     * Created lazily on first request and reset in onDestroy, so each service instance logs under
     * a fresh random UUID.
     */
    private static UUID mValteNorSDKServiceID;
    /**
     * Observers of service start and stop, keyed by a caller-chosen string; registering again
     * under the same key replaces the earlier callback. WeakHashMap holds keys weakly, so an entry
     * can vanish once nothing else references its key string.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<>();
    /**
     * Observers of foreground and background transitions; onDestroy clears the whole map, so they
     * must register again for the next service instance.
     */
    private static WeakHashMap<String, ValteNorSDKCallback> mValteNorSDKCallbacks = new WeakHashMap<>();
    private static final Object mValteNorBLEScannerLock = new Object();
    /**
     * Chosen once in onCreate and never replaced; it stays null below API 18, which is why every
     * static helper null-checks it.
     */
    private static BLEScanner mValteNorBLEScanner;
    /**
     * Becomes true only at the end of a successful startRunning and false at the start of
     * stopRunning; runSDK tests it so that startup happens once per instance.
     */
    private static Boolean mIsRunning = false;

    private static final Object mPendingEnteringOperationLock = new Object();
    /**
     * These two pending flags record a transition that arrived before the service could act on it.
     * Each setter clears the other flag, so at most one is true, and runSDK replays whichever one
     * is set.
     */
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    /**
     * True while a verification request is outstanding, so that verifyApp and reverifyApp do not
     * send a second one.
     */
    private static Boolean mIsVerifyingApp = false;
    /**
     * Set in onCreate and cleared when startRunning finishes, when startup is abandoned after a
     * failed verification or a missing token, or in onDestroy.
     */
    private static Boolean mIsStartingToPurr = false;
    /**
     * verifyApp resets this to false whenever a verification starts.
     */
    private static Boolean mWasAppTokenInvalid = false;
    private static Boolean mIsStoppingPurring = false;


    static {
        // Loads the native library behind nativeMagic, nativeStartRunning and nativeStopRunning
        // when the class initialises; if the library is missing, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("valtenor_sdk");
    }

    /**
     * Returns null when no service instance exists, so callers must check before using the
     * context.
     */
    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    /**
     * Creates the ID on first call after each reset; the lock makes concurrent first calls agree
     * on a single UUID.
     */
    public static UUID getValteNorSDKServiceID() {
        synchronized (mValteNorSDKServiceIDLock) {
            if (mValteNorSDKServiceID == null) {
                mValteNorSDKServiceID = UUID.randomUUID();
            }
            return mValteNorSDKServiceID;
        }
    }

    /**
     * Returns the shared map itself, not a copy; the lock is held only for the return, so a
     * caller's later get or put happens outside it.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }

    private static WeakHashMap<String, ValteNorSDKCallback> getValteNorSDKCallbacks() {
        synchronized (mValteNorSDKCallbacks) {
            return mValteNorSDKCallbacks;
        }
    }

    static BLEScanner getBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }

    /**
     * Read by runSDK, stopRunning, the pause and resume helpers and didEnterForeground to decide
     * whether they may act.
     */
    static Boolean getIsRunning() {
        synchronized (mIsRunning) {
            return mIsRunning;
        }
    }

    private static void setIsRunning(Boolean isRunning) {
        synchronized (mIsRunning) {
            mIsRunning = isRunning;
        }
    }

    private static void setIsVerifyingApp(boolean isVerifyingApp) {
        synchronized (mIsVerifyingApp) {
            mIsVerifyingApp = isVerifyingApp;
        }
    }

    private static boolean isVerifyingApp() {
        synchronized (mIsVerifyingApp) {
            return mIsVerifyingApp;
        }
    }

    private static void setIsStartingToPurr(boolean isStartingToPurr) {
        synchronized (mIsStartingToPurr) {
            mIsStartingToPurr = isStartingToPurr;
        }
    }

    /**
     * Read outside this class; it tells callers that startup has begun but has not yet finished or
     * been abandoned.
     */
    static boolean isStartingToPurr() {
        synchronized (mIsStartingToPurr) {
            return mIsStartingToPurr;
        }
    }

    static void setWasAppTokenInvalid(boolean wasAppTokenInvalid) {
        synchronized (mWasAppTokenInvalid) {
            mWasAppTokenInvalid = wasAppTokenInvalid;
        }
    }

    static boolean wasAppTokenInvalid() {
        synchronized (mWasAppTokenInvalid) {
            return mWasAppTokenInvalid;
        }
    }

    static void setIsStoppingPurring(boolean isStoppingPurring) {
        synchronized (mIsStoppingPurring) {
            mIsStoppingPurring = isStoppingPurring;
        }
    }

    /**
     * didEnterForeground defers a transition while this is true instead of touching the scanner.
     */
    static boolean isStoppingPurring() {
        synchronized (mIsStoppingPurring) {
            return mIsStoppingPurring;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onCreate: %s", getValteNorSDKServiceID());

        // Marks startup as in progress until startRunning clears it, or until a failed
        // verification or a missing token abandons it.
        setIsStartingToPurr(true);
        setIsStoppingPurring(false);

        synchronized (mValteNorBLEScannerLock) {
            // Publishes the instance, which lets the static accessors and the pending-transition
            // logic act on it.
            mServiceContext = this;
        }

        // Register network status receiver
        registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The action name ends with this app's package name, so for a package "com.example.app"
        // the filter matches "<action>_com.example.app" and ignores broadcasts meant for other
        // apps.
        registerReceiver(didCacheSite, new IntentFilter(String.format(Locale.US, "%s_%s",
                "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())));

        registerReceiver(didRemoveCachedSite, new IntentFilter(String.format(Locale.US, "%s_%s",
                "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())));

        synchronized (mValteNorBLEScannerLock) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // On Lollipop and later the settings store can still force the legacy scanner.
                if (ServiceLocator.getInstance().getSettingsStore().isScannerFallback()) {
                    // use legacy scanner
                    mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
                } else {
                    mValteNorBLEScanner = new LollipopBLEScanner(mValteNorBLEScannerCallback);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // On API 18 to 20 the legacy scanner is the only option.
                mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
            } else {
                // No scanner is created here; the service keeps running without scanning, and
                // every scanner helper skips its work.
                Log.e("ValteNorSDKService", "Android Api < 18.");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onStartCommand: %s", getValteNorSDKServiceID());
        Log.d("ValteNor", "ValteNor_SDK_Version:2.1.2, hash:2b6fce2");

        // A restart request is honoured even when the service is already running, because it is
        // handled before the running check.
        if (intent != null && intent.hasExtra(BLEScanner.EXTRA_RESTART_SCANNER) && intent.getBooleanExtra(BLEScanner.EXTRA_RESTART_SCANNER, false)) {
            if (mValteNorBLEScanner != null) {
                mValteNorBLEScanner.forceRestartScanning();
            }
        }

        // A repeat start leaves the running SDK untouched and does not read a new token.
        if (getIsRunning()) {
            BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService already running");

            return Service.START_STICKY;
        } else {
            Configurator configurator = ServiceLocator.getInstance().getSettingsStore();

            // Retrieve app token to use with SDK - first check intent, then configurator, then saved preferences
            String appToken;
            // The token comes from the first non-blank source in this order: the intent extra,
            // then the settings store, then encrypted shared preferences.
            if (intent != null && !TextUtils2.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
                BCLog.Log.d("ValteNorSDKService", "Retrieving app token from intent");
                appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
                // Intent tokens may arrive encrypted; the settings store decides whether to
                // decrypt them.
                if (configurator.isEncryptedToken()) {
                    appToken = SecurityUtils.decrypt(appToken);
                }
            } else {
                if (!TextUtils2.isBlank(configurator.getAppToken())) {
                    BCLog.Log.d("ValteNorSDKService", "Retrieving app token from configurator");
                    appToken = configurator.getAppToken();
                } else {
                    BCLog.Log.d("ValteNorSDKService", "Retrieving app token from storage");
                    // Falls back to the token that saveAppToken or
                    // startPurringWithoutApiWithAppToken stored encrypted on an earlier start.
                    appToken = restoreAppToken();
                }
                // Saved options are restored from preferences only on this non-intent path, and
                // only if the store is not yet configured.
                if (!configurator.getConfigured()) {
                    BCLog.Log.d("ValteNorSDKService", "Configure SDK with options");
                    configureValteNorSDKWithOptions();
                }
            }

            // Without the API the SDK starts at once; a blank token does not stop it here.
            if (!configurator.isUseApi()) { // Not using API
                startPurringWithoutApiWithAppToken(appToken);
                return Service.START_STICKY;

            } else {
                // SDK is using API, null app token is not valid
                if (TextUtils2.isBlank(appToken)) {
                    if (getIsRunning()) {
                        stopSelf();
                        BCLog.Log.d("ValteNorSDKService", "App token is empty, stopping SDK.");
                    }
                    BCLog.Log.d("ValteNorSDKService", "oncommandstart return not sticky");
                    // START_NOT_STICKY keeps the system from restarting the service without a
                    // token, and onHandleWork does not wait on this result, so the job ends.
                    return Service.START_NOT_STICKY;
                } else {
                    // Returning sticky here makes onHandleWork park its thread while startup or
                    // verification continues.
                    startPurringWithAppToken(appToken);
                    return Service.START_STICKY;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onDestroy: %s", getValteNorSDKServiceID());

        unregisterReceiver(mNetworkStatusReceiver);
        unregisterReceiver(didCacheSite);
        unregisterReceiver(didRemoveCachedSite);

        setIsStartingToPurr(false);
        // Stops the running components while the context and service locator are still available
        // to them.
        stopRunning();

        synchronized (mServiceContextLock) {
            mServiceContext = null;
        }
        synchronized (mValteNorSDKServiceIDLock) {
            mValteNorSDKServiceID = null;
        }

        // Iterates over a copy so that an observer which unregisters itself inside
        // onDidStopService does not change the map during iteration.
        WeakHashMap<String, IValteNorSDKServiceCallback> serviceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>(getValteNorSDKServiceCallbacks());
        for (String key : serviceCallbacks.keySet()) {
            IValteNorSDKServiceCallback callback = serviceCallbacks.get(key);
            if (callback != null) {
                callback.onDidStopService();
            }
        }

        // Drops all shared components, so the next instance gets a fresh settings store, session
        // manager and so on from the service locator.
        ServiceLocator.getInstance().clear();
        getValteNorSDKCallbacks().clear();

        DatabaseHelper.requestUpgrade();
        DatabaseHelper.release();

        // Removes the stored token, so the next start must get it from the intent or the settings
        // store.
        clearAppToken();

        synchronized (mServiceContextLock) {
            // Wakes the thread parked in onHandleWork; it comes after all teardown, so the job
            // finishes only once the service is fully stopped.
            mServiceContextLock.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onHandleWork: %s", getValteNorSDKServiceID());

        try {
            int result;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later JobIntentService runs through the job scheduler and does
                // not call onStartCommand, so the start logic is invoked here.
                result = onStartCommand(intent, 0, 0);
            } else {
                // Before O the system has already called onStartCommand for this start, so the
                // thread simply waits.
                result = Service.START_STICKY;
            }

            synchronized (mServiceContextLock) {
                if (result == Service.START_STICKY) {
                    // Blocks the worker thread until onDestroy calls notifyAll.
                    mServiceContextLock.wait();
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait early and the job completes while the service may still
            // be running.
            ex.printStackTrace();
        }

        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onHandleWork finished: %s", getValteNorSDKServiceID());
    }

    /**
     * When connectivity returns it schedules pending cache uploads and retries verification if an
     * earlier attempt left the app not verified.
     */
    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityChecker.isConnected(getServiceContext())) {
                ServiceLocator.getInstance().getBeaconCache().scheduleUploads();

                reverifyApp();
            }
        }
    };

    /**
     * One static callback serves whichever scanner onCreate built and forwards every event to the
     * session manager.
     */
    private static final BLEScannerCallback mValteNorBLEScannerCallback = new BLEScannerCallback() {

        @Override
        public void onScanRecord(ScanRecord scanRecord) {

            Map<String, Object> adData = null;

            // parse manufacturer data
            if (scanRecord.getManufacturerData() != null && scanRecord.getManufacturerData().length > 0) {
                adData = AdvertisementParser.parse(scanRecord.getManufacturerData());
            }

            // if manufacturer data is empty parse natively
            if (adData == null) {

                byte[] advFrame = scanRecord.getRawBytes();
                if (advFrame != null && advFrame.length > 0) {

                    // Falls back to the native parser on the whole raw frame, passing the known
                    // proximity UUIDs as an array; the result is cast to a map.
                    adData = (Map<String, Object>) nativeMagic(scanRecord.getRawBytes(), ServiceLocator.getInstance().getSessionManager().getProximityUuids().toArray());
                }
            }


            // A frame that neither parser recognises is dropped without reaching the session
            // manager.
            if (adData != null) {

                int rssi = scanRecord.getRssi();
                final String uuid = scanRecord.getUuid().toString();
                final String address = scanRecord.getAddress();

                // Adds the advertised device name under the local-name key only when the parser
                // did not already supply one.
                if (!adData.containsKey("getBC_AD_DATA_LOCAL_NAME_KEY")) {

                    adData.put("getBC_AD_DATA_LOCAL_NAME_KEY", scanRecord.getName());
                }

                // Passes address, parsed data, signal strength and UUID to the session manager,
                // which handles discovery from there.
                ServiceLocator.getInstance().getSessionManager().onBeaconDiscovered(address, (Map) adData, rssi, uuid);
            }
        }

        @Override
        public void onBluetoothEnabled() {
            // Bluetooth state changes start or stop scanning in the session manager rather than in
            // the scanner directly.
            ServiceLocator.getInstance().getSessionManager().startScanning();
        }

        @Override
        public void onBluetoothDisabled() {
            ServiceLocator.getInstance().getSessionManager().stopScanning();
        }

        @Override
        public void onScanStarted(String scanId, long timestamp) {
            // The scan ID and timestamp let the session manager time each scan window.
            ServiceLocator.getInstance().getSessionManager().startScanTimer(scanId, timestamp);
        }

        @Override
        public void onScanStopped(String scanId, long timestamp) {
            ServiceLocator.getInstance().getSessionManager().stopScanTimer(scanId, timestamp);
        }
    };

    /**
     * Callers use a class name or similar string as the key; a later registration under the same
     * key replaces the earlier one.
     */
    static void registerValteNorSDKServiceCallback(String clazz, IValteNorSDKServiceCallback callback) {
        BCLog.Log.d("ValteNorSDKService", "registerValteNorSDKServiceCallback: %s", clazz);
        getValteNorSDKServiceCallbacks().put(clazz, callback);
    }

    static void unregisterValteNorSDKServiceCallback(String clazz) {
        BCLog.Log.d("ValteNorSDKService", "unregisterValteNorSDKServiceCallback: %s", clazz);
        getValteNorSDKServiceCallbacks().remove(clazz);
    }

    static void registerValteNorSDKCallback(String clazz, ValteNorSDKCallback callback) {
        BCLog.Log.d("ValteNorSDKService", "registerValteNorSDKCallback: %s", clazz);
        getValteNorSDKCallbacks().put(clazz, callback);
    }

    /**
     * With no live instance the transition is only recorded for runSDK to replay. Otherwise it
     * switches the scanner to adaptive mode, refreshes it and notifies SDK callbacks. Unlike
     * didEnterForeground, it does not check the running or stopping flags.
     */
    static void didEnterBackground() {
        if (ValteNorSDKService.getServiceContext() == null) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringBackground = true;
                mPendingEnteringForeground = false;
            }
        } else {
            BCLog.Log.d("ValteNorSDKService", "didEnterBackground");
            // SDK callbacks are notified only when a scanner exists, so below API 18 they never
            // hear about backgrounding.
            if (ValteNorSDKService.getBLEScanner() != null) {

                // tell scanner we have entered background
                ValteNorSDKService.getBLEScanner().setAdaptiveScanMode(true);

                // refresh the scanner with new scan settings for background operation
                ValteNorSDKService.getBLEScanner().refreshState();

                // notify SDK callbacks
                for (String key : ValteNorSDKService.getValteNorSDKCallbacks().keySet()) {
                    ValteNorSDKCallback callback = ValteNorSDKService.getValteNorSDKCallbacks().get(key);
                    if (callback != null) {
                        callback.onDidEnterBackground();
                    }
                }
            }
        }
    }

    /**
     * The transition is also deferred while the SDK is not running or is stopping, so that runSDK
     * can apply it once startup completes.
     */
    static void didEnterForeground() {
        if (ValteNorSDKService.getServiceContext() == null || !getIsRunning() || isStoppingPurring()) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringForeground = true;
                mPendingEnteringBackground = false;
            }
        } else {
            BCLog.Log.d("ValteNorSDKService", "didEnterForeground");
            if (ValteNorSDKService.getBLEScanner() != null) {

                // check whether we are transitioning from background to foreground
                if (ValteNorSDKService.getBLEScanner().getAdaptiveScanMode()) {

                    ValteNorSDKService.getBLEScanner().forceRestartScanning();
                    // tell scanner we have entered foreground
                    ValteNorSDKService.getBLEScanner().setAdaptiveScanMode(false);
                }

                ValteNorSDKService.getBLEScanner().refreshState();

                // notify SDK callbacks
                for (String key : new WeakHashMap<>(ValteNorSDKService.getValteNorSDKCallbacks()).keySet()) {
                    ValteNorSDKCallback callback = ValteNorSDKService.getValteNorSDKCallbacks().get(key);
                    if (callback != null) {
                        callback.onDidEnterForeground();
                    }
                }
            }
        }
    }

    /**
     * Has an effect only while the SDK is running and a scanner exists; otherwise the call does
     * nothing.
     */
    static void pauseBLEScanner() {
        if (getIsRunning() && getBLEScanner() != null) {
            getBLEScanner().pauseScanning();
        }
    }

    /**
     * Resumes by calling startScanning again, under the same running and scanner checks as
     * pauseBLEScanner.
     */
    static void resumeBLEScanner() {
        if (getIsRunning() && getBLEScanner() != null) {
            getBLEScanner().startScanning();
        }
    }

    /**
     * Unlike pause and resume, a refresh does not require the SDK to be running.
     */
    static void refreshBLEScanner() {
        if (getBLEScanner() != null) {
            getBLEScanner().refreshState();
        }
    }

    /**
     * Lets frames obtained outside the scanner enter the same pipeline as live scan results.
     */
    static void handleBeaconData(String uuid, String address, int rssi, byte[] advData) {
        if (getBLEScanner() != null) {
            getBLEScanner().deliverScanResult(uuid, address, rssi, advData);
        }
    }

    /**
     * Reads the encrypted token stored under the package-named preferences file, with an empty
     * string when none is stored, and decrypts it.
     */
    private String restoreAppToken() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        return SecurityUtils.decrypt(preferences.getString("ValteNorSDK_APP_TOKEN", ""));
    }

    /**
     * commit writes synchronously, so the token is on disk before verification starts.
     */
    private void saveAppToken(String appToken) {
        String encryptedKey = SecurityUtils.encrypt(appToken);
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putString("ValteNorSDK_APP_TOKEN", encryptedKey).commit();
    }

    /**
     * apply writes asynchronously; onDestroy does not wait for the removal to land.
     */
    private void clearAppToken() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().remove("ValteNorSDK_APP_TOKEN").apply();
    }

    // Start without any backend integration
    private void startPurringWithoutApiWithAppToken(String appToken) {
        // Forces three backend features off before storing the token, because without the API
        // there is nothing to sync, cache or crowd-source.
        Configurator configurator = ServiceLocator.getInstance().getSettingsStore();

        BCLog.Log.d("ValteNorSDKService", "startPurringWithoutApiWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.getConfigured());

        setIsVerifyingApp(false);
        setWasAppTokenInvalid(false);

        Map<String, String> temp = new HashMap<>();
        temp.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
        temp.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        temp.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");

        configurator.applyOptions(temp);
        configurator.setAppToken(appToken);

        // configureSdk runs only the first time, so the forced options are applied before any
        // configuration happens.
        if (!configurator.getConfigured())
            configurator.configureSdk();

        // Stores the token encrypted, using the same key that restoreAppToken and getToken read,
        // with an asynchronous write.
        String encAppToken = SecurityUtils.encrypt(appToken);
        this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("ValteNorSDK_APP_TOKEN",
                encAppToken).apply();

        // Abandons startup by stopping and clearing the starting flag, so isStartingToPurr stops
        // reporting a startup in progress.
        if (TextUtils2.isBlank(appToken) && configurator.isUseApi()) { // Using API and token is missing
            BCLog.Log.less("ValteNorSDKService", "Stopping SDK: app token is null and sdk is using api.");
            stopRunning();
            setIsStartingToPurr(false);
        } else {
            runSDK();
        }
    }

    // Start with additional BC application integration
    private void startPurringWithAppToken(String appToken) {
        // Stores and persists the token, restores any earlier verification, and starts the SDK at
        // once if the app is already verified. It skips the network check when that verification
        // is recent enough, and verifies otherwise.
        Configurator configurator = ServiceLocator.getInstance().getSettingsStore();

        BCLog.Log.d("ValteNorSDKService", "startPurringWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.getConfigured());

        configurator.setAppToken(appToken);

        if (!configurator.getConfigured()) {
            configurator.configureSdk();
        }

        // The token is persisted before verification so that a later restart without an intent
        // token can still find it.
        saveAppToken(appToken);

        // check if app has been verified before
        BCAccountManager accountManager = ServiceLocator.getInstance().getAccountManager();
        // Sets the status that getAppTokenVerificationStatus reports just below.
        accountManager.attemptAppRestoreAndVerifyWithToken(appToken);

        // An app that is already verified starts scanning right away, without waiting for the
        // network round trip.
        if ((ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED)) {

            setIsVerifyingApp(false);
            runSDK();

            // If the app was verified within the remote-config refresh interval, the method stops
            // here; otherwise it falls through and verifies again while already running.
            if (accountManager.getVerifiedApp() != null &&
                    accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(configurator.getRemoteConfigRefreshInterval())) {
                return;
            }
        }

        // Reached either when the app is not yet verified or when its verification is stale; in
        // the second case a successful answer makes runSDK do nothing, since the SDK is already
        // running.
        verifyApp();
    }

    /**
     * Sends at most one verification at a time and, when the API is used, starts the SDK on
     * success. On failure it stops the SDK only if the status says the token is not verified or is
     * invalid.
     */
    private void verifyApp() {
        BCLog.Log.d("ValteNorSDKService", "app verifying. ");

        if (isVerifyingApp()) {
            BCLog.Log.d("ValteNorSDKService", "app is verifying");
            return;
        }

        // The flag is set before the asynchronous request, so a second call arriving before the
        // callback returns early.
        setIsVerifyingApp(true);
        setWasAppTokenInvalid(false);

        final Configurator configurator = ServiceLocator.getInstance().getSettingsStore();
        if (configurator.isUseApi()) {

            configurator.verifyApp(configurator.getAppToken(), new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp app) {
                    BCLog.Log.d("ValteNorSDKService", "app verified.");

                    setIsVerifyingApp(false);
                    BCLog.Log.d("ValteNorSDKService", "runSDK 515");
                    // Does nothing if the SDK already started through the cached-verification
                    // path.
                    runSDK();
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {

                }

                @Override
                public void onDidLogOff() {

                }

                @Override
                public void onDidFailWithError(BCError error) {
                    BCLog.Log.d("ValteNorSDKService", "app verified failure.");

                    setIsVerifyingApp(false);

                    // Other failure statuses leave the SDK as it is; reverifyApp retries on the
                    // next connectivity change only while the status is NOT_VERIFIED.
                    if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED ||
                            ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {

                        BCLog.Log.d("ValteNorSDKService", "app verified failure. %s", ValteNorSDK.getAppTokenVerificationStatus());
                        stopRunning();
                        // Clears the starting flag because startup was abandoned rather than
                        // completed.
                        setIsStartingToPurr(false);
                    }

                }
            });

        }
    }


    /**
     * Retries only when the API is used, the status is NOT_VERIFIED and no request is outstanding,
     * so repeated connectivity broadcasts do not stack requests.
     */
    private void reverifyApp() {
        Configurator configurator = ServiceLocator.getInstance().getSettingsStore();

        if (configurator.isUseApi() &&
                ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED &&
                !isVerifyingApp()) {

            BCLog.Log.d("ValteNorSDKService", "re-verify app.");
            verifyApp();
        }
    }

    /**
     * Runs once per running period: it reschedules saved notifications, starts the components,
     * saves the configuration, notifies service observers and then replays any pending foreground
     * or background transition.
     */
    private void runSDK() {
        if (!getIsRunning()) {

            Configurator configurator = ServiceLocator.getInstance().getSettingsStore();

            // Saved local notifications are restored before scanning starts, so they are scheduled
            // when the first beacons arrive.
            retrieveLocalNotifications();

            startRunning();

            configurator.saveToPreferences(getServiceContext());

            // Iterate over a copy of the keys
            for (String key : new HashSet<>(getValteNorSDKServiceCallbacks().keySet())) {
                IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
                if (callback != null) {
                    callback.onDidStartService();
                }
            }

            if (getBLEScanner() != null)
                BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService running in %s", getBLEScanner().getAdaptiveScanMode() ? "background" : "foreground");

            // A pending foreground transition wins over a pending background one; the replayed
            // call re-checks the running flag, which startRunning has set by now if startup
            // succeeded.
            synchronized (mPendingEnteringOperationLock) {
                if (mPendingEnteringForeground) {
                    mPendingEnteringForeground = false;

                    didEnterForeground();

                } else if (mPendingEnteringBackground) {
                    mPendingEnteringBackground = false;

                    didEnterBackground();
                }
            }
        }
    }

    /**
     * Starts every component only when the SDK is configured and either a token is present or the
     * API is not used. For example, API off, blank token and configured gives true, so it starts;
     * API on with a blank token gives false, so nothing starts.
     */
    private void startRunning() {
        BCLog.Log.d("ValteNorSDKService", "startRunning");

        Configurator configurator = ServiceLocator.getInstance().getSettingsStore();
        if ((!TextUtils2.isBlank(configurator.getAppToken()) || !configurator.isUseApi()) && configurator.getConfigured()) {
            BCLog.Log.d("ValteNorSDKService", "configured and token stored.");

            ServiceLocator.getInstance().getLocationClient().start(getServiceContext());

            BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getSessionManager();

            beaconManager.startDiscoveringBeacons();

            // Scanning begins only after discovery has started in the beacon manager, so the first
            // results have somewhere to go.
            if (getBLEScanner() != null) {
                getBLEScanner().startScanning();
            }

            beaconManager.startMonitoring();

            beaconManager.startCommandQueue();

            // The same two settings are checked again in stopRunning, so that only features that
            // were started get stopped.
            if (configurator.isCacheSitesNearbyByLocation()) {
                ServiceLocator.getInstance().getConfiguration().startSiteCaching();
            }

            if (configurator.isBeaconVisitTrackingEnabled()) {
                ServiceLocator.getInstance().getSyncScheduler().setStarted(true);
            }

            ServiceLocator.getInstance().getLocationHistory().startProcessing();

            ServiceLocator.getInstance().getBeaconCache().start();

            // The native start hook runs after all Java components are up and before the running
            // flag is raised.
            nativeStartRunning();

            setIsRunning(true);
        }

        // Cleared even when the start condition failed, so the starting flag never stays set after
        // this call.
        setIsStartingToPurr(false);
    }

    /**
     * Does nothing unless the SDK is running. It clears the flags first, so that the pause and
     * resume helpers and didEnterForeground stop acting while components shut down.
     */
    private void stopRunning() {
        if (getIsRunning()) {
            setIsVerifyingApp(false);
            setIsRunning(false);

            BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getSessionManager();

            beaconManager.stopDiscoveringBeacons();

            if (getBLEScanner() != null) {
                getBLEScanner().stopScanning();
            }


            Configurator configurator = ServiceLocator.getInstance().getSettingsStore();
            beaconManager.stopMonitoring();
            beaconManager.stopCommandQueue();
            if (configurator.isCacheSitesNearbyByLocation()) {
                ServiceLocator.getInstance().getConfiguration().stopSiteCaching();
            }

            if (configurator.isBeaconVisitTrackingEnabled()) {
                ServiceLocator.getInstance().getSyncScheduler().setStarted(false);
            }

            ServiceLocator.getInstance().getLocationHistory().stopProcessing();

            ServiceLocator.getInstance().getBeaconCache().stop();

            ServiceLocator.getInstance().getLocationClient().stop();
            // Also stops micro-location updates and cancels every scheduled local notification;
            // runSDK restores the notifications on the next start.
            BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
            BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

            nativeStopRunning();
        }
    }

    /**
     * Merges the notifications stored in preferences with those the manager already holds, then
     * cancels everything and schedules the merged list again.
     */
    private void retrieveLocalNotifications() {
        BCLog.Log.d("ValteNorSDKService", "retrieveLocalNotifications");

        List<BCLocalNotification> localNotificationList = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();

        SharedPreferences preferences = ValteNorSDKService.this.getSharedPreferences(ValteNorSDKService.this.getPackageName(), Context.MODE_PRIVATE);

        String BC_PREFS_LOCAL_NOTIFICATIONS_SET = "BCLocalNotification_LocalNotificationsSet";
        String BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_FORMAT = "BCLocalNotification_%s_FireInSiteID";
        String BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_NAME_FORMAT = "BCLocalNotification_%s_FireInSiteName";
        String BC_PREFS_LOCAL_NOTIFICATION_FIRE_AFTER_FORMAT = "BCLocalNotification_%s_FireAfter";
        String BC_PREFS_LOCAL_NOTIFICATION_FIRE_IN_CATEGORIES_FORMAT = "BCLocalNotification_%s_FireInCategories";
        String BC_PREFS_LOCAL_NOTIFICATION_FIRE_IN_PROXIMITY_FORMAT = "BCLocalNotification_%s_FireInProximity";
        String BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TITLE_FORMAT = "BCLocalNotification_%s_AlertContentTitle";
        String BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TEXT_FORMAT = "BCLocalNotification_%s_AlertContentText";
        String BC_PREFS_LOCAL_NOTIFICATION_ALERT_SMALL_ICON_FORMAT = "BCLocalNotification_%s_AlertSmallIcon";
        String BC_PREFS_LOCAL_NOTIFICATION_ALERT_SOUND_FORMAT = "BCLocalNotification_%s_AlertSound";
        String BC_PREFS_LOCAL_NOTIFICATION_CONTENT_INTENT_CLASS_NAME_FORMAT = "BCLocalNotification_%s_ContentIntentClassName";

        // Notification IDs are stored as strings; Integer.parseInt below throws
        // NumberFormatException for a non-numeric ID, which aborts the whole restore.
        Set<String> localNotifications = preferences.getStringSet(BC_PREFS_LOCAL_NOTIFICATIONS_SET, new HashSet<String>());

        for (String localNotificationId : localNotifications) {

            BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationId));

            String fireInSiteId = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_FORMAT, localNotificationId), "");

            String fireInSiteName = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_NAME_FORMAT, localNotificationId), "");

            // A site is attached only when either its ID or its name was stored, and it fills the
            // notification's existing site if it has one.
            if (!TextUtils2.isBlank(fireInSiteId) || !TextUtils2.isBlank(fireInSiteName)) {
                BCSiteInternal fireInSite = (BCSiteInternal) localNotification.getFireInSite();
                if (fireInSite == null) {
                    fireInSite = new BCSiteInternal();
                }

                if (!TextUtils2.isBlank(fireInSiteId)) {
                    fireInSite.setSiteID(fireInSiteId);
                }

                if (!TextUtils2.isBlank(fireInSiteName)) {
                    fireInSite.setName(fireInSiteName);
                }

                localNotification.setFireInSite(fireInSite);
            }

            // Zero, the default when nothing is stored, means no fire-after date; stored values
            // are epoch milliseconds passed to Date.
            long fireAfter = preferences.getLong(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_AFTER_FORMAT, localNotificationId), 0);
            if (fireAfter > 0) {
                localNotification.setFireAfter(new Date(fireAfter));
            }

            // Each stored category name becomes a BCCategory that holds only its name; an empty
            // set leaves the categories unset.
            Set<String> fireInCategories = preferences.getStringSet(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_IN_CATEGORIES_FORMAT, localNotificationId), new HashSet<String>());
            List<BCCategory> categories = new ArrayList<>();
            for (String category : fireInCategories) {
                BCCategory bcCategory = new BCCategory();
                bcCategory.setName(category);
                categories.add(bcCategory);
            }

            if (categories.size() > 0) {
                localNotification.setFireInCategories(categories);
            }

            String fireInProximityString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_IN_PROXIMITY_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(fireInProximityString)) {
                // Enum valueOf throws IllegalArgumentException when the stored string is not an
                // exact BCProximity constant name.
                localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(fireInProximityString));
            }

            String alertContentTitle = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TITLE_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(alertContentTitle)) {
                localNotification.setAlertContentTitle(alertContentTitle);
            }

            String alertContentText = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TEXT_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(alertContentText)) {
                localNotification.setAlertContentText(alertContentText);
            }

            String alertSmallIconString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_SMALL_ICON_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(alertSmallIconString)) {
                // The icon is stored as a decimal string and parsed back to an int resource value.
                localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIconString));
            }

            String alertSoundUriString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_SOUND_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(alertSoundUriString)) {
                localNotification.setAlertSound(Uri.parse(alertSoundUriString));
            }

            String contentIntentClassNameString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_CONTENT_INTENT_CLASS_NAME_FORMAT, localNotificationId), "");
            if (!TextUtils2.isBlank(contentIntentClassNameString)) {
                try {
                    // A class that cannot be loaded is logged, and the notification is kept
                    // without a content intent.
                    localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassNameString)));
                } catch (Exception ex) {
                    BCLog.Log.e("ValteNorSDKService", ex.toString());
                }
            }

            // Skips notifications the manager already holds, as judged by the equals of
            // BCLocalNotification, so they are not duplicated.
            if (!localNotificationList.contains(localNotification)) {
                localNotificationList.add(localNotification);
            }

            BCLog.Log.d("ValteNorSDKService", "retrieved localNotification %s", localNotificationId);
        }

        // Cancelling first and then rescheduling the merged list leaves exactly one scheduled copy
        // of each notification.
        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        for (BCLocalNotification localNotification : localNotificationList) {
            BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
        }
    }

    /**
     * Applies the options saved in preferences to the settings store; it is called only when the
     * store is not yet configured.
     */
    private void configureValteNorSDKWithOptions() {
        Configurator configurator = ServiceLocator.getInstance().getSettingsStore();
        if (configurator != null) {
            configurator.applyOptions(configurator.restoreFromPreferences());
        }
    }

    /**
     * Returns the stored encrypted token as it is, without decrypting it, and returns null when no
     * service instance exists or no token was saved.
     */
    public static String getToken() {
        if (ValteNorSDKService.getServiceContext() != null) {
            SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(ValteNorSDKService.getServiceContext().getPackageName(), Context.MODE_PRIVATE);
            return preferences.getString("ValteNorSDK_APP_TOKEN", null);
        }
        return null;
    }

    //
    // binding below
    //
    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return super.onBind(intent);
        } else {
            return mValteNorSDKServiceBinder;
        }
    }

    /**
     * Lets a client in the same process that binds before Android O get the running service
     * instance.
     */
    public class LocalBinder extends Binder {
        public ValteNorSDKService getService() {
            return ValteNorSDKService.this;
        }
    }


    /**
     * Refreshes the session manager's site cache for the site whose ID arrives in the broadcast; a
     * broadcast without a site is only logged.
     */
    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BCSiteInternal site = intent.getParcelableExtra("ValteNorSDK_SITE");
            BCLog.Log.d("ValteNorSDKService", "didCacheSite %s: %s", getPackageName(), site);
            if (site != null) {
                ServiceLocator.getInstance().getSessionManager().refreshSiteCache(site.getSiteID());
            }

        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the site ID from the broadcast extra and tells the session manager to drop
            // that site's beacons.
            String siteId = (String) (Object) intent.getParcelableExtra("ValteNorSDK_SITE_ID");
            ServiceLocator.getInstance().getSessionManager().removeSiteBeacons(siteId);

        }
    };


    /**
     * A native method that is implemented by the 'valtenor_sdk' native library.
     */
    private static native Object nativeMagic(Object rawBytes, Object knownIds);

    /**
     * A native method that is implemented by the 'valtenor_sdk' native library.
     */
    private native void nativeStopRunning();

    /**
     * A native method that is implemented by the 'valtenor_sdk' native library.
     */
    private native void nativeStartRunning();
}
