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

@TargetApi(18)
public class ValteNorSDKService extends JobIntentService {

    private static final Object mServiceContextLock = new Object();
    private static Context mServiceContext;

    private static final Object mValteNorSDKServiceIDLock = new Object();
    private static UUID mValteNorSDKServiceID;
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<>();
    private static WeakHashMap<String, ValteNorSDKCallback> mValteNorSDKCallbacks = new WeakHashMap<>();
    private static final Object mValteNorBLEScannerLock = new Object();
    private static BLEScanner mValteNorBLEScanner;
    private static Boolean mIsRunning = false;

    private static final Object mPendingEnteringOperationLock = new Object();
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    private static Boolean mIsVerifyingApp = false;
    private static Boolean mIsStartingToPurr = false;
    private static Boolean mWasAppTokenInvalid = false;
    private static Boolean mIsStoppingPurring = false;


    static {
        System.loadLibrary("valtenor_sdk");
    }

    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    public static UUID getValteNorSDKServiceID() {
        synchronized (mValteNorSDKServiceIDLock) {
            if (mValteNorSDKServiceID == null) {
                mValteNorSDKServiceID = UUID.randomUUID();
            }
            return mValteNorSDKServiceID;
        }
    }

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

    static boolean isStoppingPurring() {
        synchronized (mIsStoppingPurring) {
            return mIsStoppingPurring;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onCreate: %s", getValteNorSDKServiceID());

        setIsStartingToPurr(true);
        setIsStoppingPurring(false);

        synchronized (mValteNorBLEScannerLock) {
            mServiceContext = this;
        }

        // Register network status receiver
        registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(didCacheSite, new IntentFilter(String.format(Locale.US, "%s_%s",
                "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())));

        registerReceiver(didRemoveCachedSite, new IntentFilter(String.format(Locale.US, "%s_%s",
                "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())));

        synchronized (mValteNorBLEScannerLock) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (ServiceLocator.getInstance().getConfigurator().useLegacyScanner()) {
                    // use legacy scanner
                    mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
                } else {
                    mValteNorBLEScanner = new LollipopBLEScanner(mValteNorBLEScannerCallback);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
            } else {
                Log.e("ValteNorSDKService", "Android Api < 18.");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onStartCommand: %s", getValteNorSDKServiceID());
        Log.d("ValteNor", "ValteNor_SDK_Version:2.1.2, hash:2b6fce2");

        if (intent != null && intent.hasExtra(BLEScanner.EXTRA_RESTART_SCANNER) && intent.getBooleanExtra(BLEScanner.EXTRA_RESTART_SCANNER, false)) {
            if (mValteNorBLEScanner != null) {
                mValteNorBLEScanner.restart();
            }
        }

        if (getIsRunning()) {
            BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService already running");

            return Service.START_STICKY;
        } else {
            ServiceLocator.getInstance().getContextManager().setContext(this);

            Configurator configurator = ServiceLocator.getInstance().getConfigurator();

            // Retrieve app token to use with SDK - first check intent, then configurator, then saved preferences
            String appToken;
            if (intent != null && !TextUtils2.isEmpty(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
                BCLog.Log.d("ValteNorSDKService", "Retrieving app token from intent");
                appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
                if (configurator.isAppTokenEncrypted()) {
                    appToken = SecurityUtils.decrypt(appToken);
                }
            } else {
                if (!TextUtils2.isEmpty(configurator.getAppToken())) {
                    BCLog.Log.d("ValteNorSDKService", "Retrieving app token from configurator");
                    appToken = configurator.getAppToken();
                } else {
                    BCLog.Log.d("ValteNorSDKService", "Retrieving app token from storage");
                    appToken = restoreAppToken();
                }
                if (!configurator.isConfigured()) {
                    BCLog.Log.d("ValteNorSDKService", "Configure SDK with options");
                    configureValteNorSDKWithOptions();
                }
            }

            if (!configurator.isUsingApi()) { // Not using API
                startPurringWithoutApiWithAppToken(appToken);
                return Service.START_STICKY;

            } else {
                // SDK is using API, null app token is not valid
                if (TextUtils2.isEmpty(appToken)) {
                    if (getIsRunning()) {
                        stopSelf();
                        BCLog.Log.d("ValteNorSDKService", "App token is empty, stopping SDK.");
                    }
                    BCLog.Log.d("ValteNorSDKService", "oncommandstart return not sticky");
                    return Service.START_NOT_STICKY;
                } else {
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
        stopRunning();

        synchronized (mServiceContextLock) {
            mServiceContext = null;
        }
        synchronized (mValteNorSDKServiceIDLock) {
            mValteNorSDKServiceID = null;
        }

        WeakHashMap<String, IValteNorSDKServiceCallback> serviceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>(getValteNorSDKServiceCallbacks());
        for (String key : serviceCallbacks.keySet()) {
            IValteNorSDKServiceCallback callback = serviceCallbacks.get(key);
            if (callback != null) {
                callback.onDidStopService();
            }
        }

        ServiceLocator.getInstance().release();
        getValteNorSDKCallbacks().clear();

        DatabaseHelper.requestUpgrade();
        DatabaseHelper.release();

        clearAppToken();

        synchronized (mServiceContextLock) {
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
                result = onStartCommand(intent, 0, 0);
            } else {
                result = Service.START_STICKY;
            }

            synchronized (mServiceContextLock) {
                if (result == Service.START_STICKY) {
                    mServiceContextLock.wait();
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService onHandleWork finished: %s", getValteNorSDKServiceID());
    }

    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityChecker.isConnected(getServiceContext())) {
                ServiceLocator.getInstance().getNetworkManager().onNetworkConnected();

                reverifyApp();
            }
        }
    };

    private static final BLEScannerCallback mValteNorBLEScannerCallback = new BLEScannerCallback() {

        @Override
        public void onScanRecord(ScanRecord scanRecord) {

            Map<String, Object> adData = null;

            // parse manufacturer data
            if (scanRecord.getManufacturerData() != null && scanRecord.getManufacturerData().size() > 0) {
                adData = AdvertisementParser.parse(scanRecord.getManufacturerData());
            }

            // if manufacturer data is empty parse natively
            if (adData == null) {

                byte[] advFrame = scanRecord.getAdvertisingFrame();
                if (advFrame != null && advFrame.length > 0) {

                    adData = (Map<String, Object>) nativeMagic(scanRecord.getRawData(), ServiceLocator.getInstance().getBeaconManager().getKnownIds().toArray());
                }
            }


            if (adData != null) {

                int rssi = scanRecord.getRssi();
                final String uuid = scanRecord.getUuid().toString();
                final String address = scanRecord.getAddress();

                if (!adData.containsKey("getBC_AD_DATA_LOCAL_NAME_KEY")) {

                    adData.put("getBC_AD_DATA_LOCAL_NAME_KEY", scanRecord.getLocalName());
                }

                ServiceLocator.getInstance().getBeaconManager().processAdvertisementData(address, adData, rssi, uuid);
            }
        }

        @Override
        public void onAdvertisementInterval(String address, long interval) {
            ServiceLocator.getInstance().getBeaconManager().onAdvertisementInterval(address, interval);
        }

        @Override
        public void onScanInterval(String address, long interval) {
            ServiceLocator.getInstance().getBeaconManager().onScanInterval(address, interval);
        }

        @Override
        public void onScanStarted() {
            ServiceLocator.getInstance().getBeaconManager().onScanStarted();
        }

        @Override
        public void onScanStopped() {
            ServiceLocator.getInstance().getBeaconManager().onScanStopped();
        }
    };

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

    static void didEnterBackground() {
        if (ValteNorSDKService.getServiceContext() == null) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringBackground = true;
                mPendingEnteringForeground = false;
            }
        } else {
            BCLog.Log.d("ValteNorSDKService", "didEnterBackground");
            if (ValteNorSDKService.getBLEScanner() != null) {

                // tell scanner we have entered background
                ValteNorSDKService.getBLEScanner().setInBackground(true);

                // refresh the scanner with new scan settings for background operation
                ValteNorSDKService.getBLEScanner().refresh();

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
                if (ValteNorSDKService.getBLEScanner().isInBackground()) {

                    ServiceLocator.getInstance().getScanManager().forceRescan();
                    // tell scanner we have entered foreground
                    ValteNorSDKService.getBLEScanner().setInBackground(false);
                }

                ValteNorSDKService.getBLEScanner().refresh();

                // notify SDK callbacks
                for (String key : new WeakHashMap<>(ValteNorSDKService.getValteNorSDKServiceCallbacks()).keySet()) {
                    ValteNorSDKCallback callback = ValteNorSDKService.getValteNorSDKCallbacks().get(key);
                    if (callback != null) {
                        callback.onDidEnterForeground();
                    }
                }
            }
        }
    }

    static void pauseBLEScanner() {
        if (getIsRunning() && getBLEScanner() != null) {
            getBLEScanner().pause();
        }
    }

    static void resumeBLEScanner() {
        if (getIsRunning() && getBLEScanner() != null) {
            getBLEScanner().resume();
        }
    }

    static void refreshBLEScanner() {
        if (getBLEScanner() != null) {
            getBLEScanner().refresh();
        }
    }

    static void handleBeaconData(String uuid, String address, int rssi, byte[] advData) {
        if (getBLEScanner() != null) {
            getBLEScanner().processBeaconData(uuid, address, rssi, advData);
        }
    }

    private String restoreAppToken() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        return SecurityUtils.decrypt(preferences.getString("ValteNorSDK_APP_TOKEN", ""));
    }

    private void saveAppToken(String appToken) {
        String encryptedKey = SecurityUtils.encrypt(appToken);
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putString("ValteNorSDK_APP_TOKEN", encryptedKey).commit();
    }

    private void clearAppToken() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().remove("ValteNorSDK_APP_TOKEN").apply();
    }

    // Start without any backend integration
    private void startPurringWithoutApiWithAppToken(String appToken) {
        Configurator configurator = ServiceLocator.getInstance().getConfigurator();

        BCLog.Log.d("ValteNorSDKService", "startPurringWithoutApiWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.isConfigured());

        setIsVerifyingApp(false);
        setWasAppTokenInvalid(false);

        Map<String, String> temp = new HashMap<>();
        temp.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
        temp.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        temp.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");

        configurator.setOptions(temp);
        configurator.setAppToken(appToken);

        if (!configurator.isConfigured())
            configurator.configure();

        String encAppToken = SecurityUtils.encrypt(appToken);
        this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("ValteNorSDK_APP_TOKEN",
                encAppToken).apply();

        if (TextUtils2.isEmpty(appToken) && configurator.isUsingApi()) { // Using API and token is missing
            BCLog.Log.less("ValteNorSDKService", "Stopping SDK: app token is null and sdk is using api.");
            stopRunning();
            setIsStartingToPurr(false);
        } else {
            runSDK();
        }
    }

    // Start with additional BC application integration
    private void startPurringWithAppToken(String appToken) {
        Configurator configurator = ServiceLocator.getInstance().getConfigurator();

        BCLog.Log.d("ValteNorSDKService", "startPurringWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.isConfigured());

        configurator.setAppToken(appToken);

        if (!configurator.isConfigured()) {
            configurator.configure();
        }

        saveAppToken(appToken);

        // check if app has been verified before
        BCAccountManager accountManager = ServiceLocator.getInstance().getAccountManager();
        accountManager.attemptAppRestoreAndVerifyWithToken(appToken);

        if ((ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED)) {

            setIsVerifyingApp(false);
            runSDK();

            if (accountManager.getVerifiedApp() != null &&
                    accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(configurator.getAppVerificationInterval())) {
                return;
            }
        }

        verifyApp();
    }

    private void verifyApp() {
        BCLog.Log.d("ValteNorSDKService", "app verifying. ");

        if (isVerifyingApp()) {
            BCLog.Log.d("ValteNorSDKService", "app is verifying");
            return;
        }

        setIsVerifyingApp(true);
        setWasAppTokenInvalid(false);

        final Configurator configurator = ServiceLocator.getInstance().getConfigurator();
        if (configurator.isUsingApi()) {

            configurator.verifyApp(configurator.getAppToken(), new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp app) {
                    BCLog.Log.d("ValteNorSDKService", "app verified.");

                    setIsVerifyingApp(false);
                    BCLog.Log.d("ValteNorSDKService", "runSDK 515");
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

                    if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED ||
                            ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {

                        BCLog.Log.d("ValteNorSDKService", "app verified failure. %s", ValteNorSDK.getAppTokenVerificationStatus());
                        stopRunning();
                        setIsStartingToPurr(false);
                    }

                }
            });

        }
    }


    private void reverifyApp() {
        Configurator configurator = ServiceLocator.getInstance().getConfigurator();

        if (configurator.isUsingApi() &&
                ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED &&
                !isVerifyingApp()) {

            BCLog.Log.d("ValteNorSDKService", "re-verify app.");
            verifyApp();
        }
    }

    private void runSDK() {
        if (!getIsRunning()) {

            Configurator configurator = ServiceLocator.getInstance().getConfigurator();

            retrieveLocalNotifications();

            startRunning();

            configurator.setContext(getServiceContext());

            // Iterate over a copy of the keys
            for (String key : new HashSet<>(getValteNorSDKServiceCallbacks().keySet())) {
                IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
                if (callback != null) {
                    callback.onDidStartService();
                }
            }

            if (getBLEScanner() != null)
                BCLog.Log.d("ValteNorSDKService", "ValteNorSDKService running in %s", getBLEScanner().isInBackground() ? "background" : "foreground");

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

    private void startRunning() {
        BCLog.Log.d("ValteNorSDKService", "startRunning");

        Configurator configurator = ServiceLocator.getInstance().getConfigurator();
        if ((!TextUtils2.isEmpty(configurator.getAppToken()) || !configurator.isUsingApi()) && configurator.isConfigured()) {
            BCLog.Log.d("ValteNorSDKService", "configured and token stored.");

            ServiceLocator.getInstance().getRuntimeManager().start(getServiceContext());

            BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManager();

            beaconManager.registerObservers();

            if (getBLEScanner() != null) {
                getBLEScanner().start();
            }

            beaconManager.startMonitoring();

            if (configurator.isSiteCachingEnabled()) {
                beaconManager.startSiteCaching();
            }

            if (configurator.isVisitTrackingEnabled()) {
                beaconManager.startVisitTracking();
            }

            ServiceLocator.getInstance().getTaskScheduler().start();

            ServiceLocator.getInstance().getNetworkManager().start();

            nativeStartRunning();

            setIsRunning(true);
        }

        setIsStartingToPurr(false);
    }

    private void stopRunning() {
        if (getIsRunning()) {
            setIsVerifyingApp(false);
            setIsRunning(false);

            BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManager();

            beaconManager.unregisterObservers();

            if (getBLEScanner() != null) {
                getBLEScanner().stop();
            }


            Configurator configurator = ServiceLocator.getInstance().getConfigurator();
            beaconManager.stopMonitoring();
            if (configurator.isSiteCachingEnabled()) {
                beaconManager.stopSiteCaching();
            }

            if (configurator.isVisitTrackingEnabled()) {
                beaconManager.stopVisitTracking();
            }

            ServiceLocator.getInstance().getTaskScheduler().stop();

            ServiceLocator.getInstance().getNetworkManager().stop();

            ServiceLocator.getInstance().getRuntimeManager().stop();
            BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
            BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

            nativeStopRunning();
        }
    }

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

        Set<String> localNotifications = preferences.getStringSet(BC_PREFS_LOCAL_NOTIFICATIONS_SET, new HashSet<String>());

        for (String localNotificationId : localNotifications) {

            BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationId));

            String fireInSiteId = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_FORMAT, localNotificationId), "");

            String fireInSiteName = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_BEFORE_BUILDING_INFO_NAME_FORMAT, localNotificationId), "");

            if (!TextUtils2.isEmpty(fireInSiteId) || !TextUtils2.isEmpty(fireInSiteName)) {
                BCSiteInternal fireInSite = (BCSiteInternal) localNotification.getFireInSite();
                if (fireInSite == null) {
                    fireInSite = new BCSiteInternal();
                }

                if (!TextUtils2.isEmpty(fireInSiteId)) {
                    fireInSite.setSiteID(fireInSiteId);
                }

                if (!TextUtils2.isEmpty(fireInSiteName)) {
                    fireInSite.setName(fireInSiteName);
                }

                localNotification.setFireInSite(fireInSite);
            }

            long fireAfter = preferences.getLong(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_FIRE_AFTER_FORMAT, localNotificationId), 0);
            if (fireAfter > 0) {
                localNotification.setFireAfter(new Date(fireAfter));
            }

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
            if (!TextUtils2.isEmpty(fireInProximityString)) {
                localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(fireInProximityString));
            }

            String alertContentTitle = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TITLE_FORMAT, localNotificationId), "");
            if (!TextUtils2.isEmpty(alertContentTitle)) {
                localNotification.setAlertContentTitle(alertContentTitle);
            }

            String alertContentText = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_CONTENT_TEXT_FORMAT, localNotificationId), "");
            if (!TextUtils2.isEmpty(alertContentText)) {
                localNotification.setAlertContentText(alertContentText);
            }

            String alertSmallIconString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_SMALL_ICON_FORMAT, localNotificationId), "");
            if (!TextUtils2.isEmpty(alertSmallIconString)) {
                localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIconString));
            }

            String alertSoundUriString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_ALERT_SOUND_FORMAT, localNotificationId), "");
            if (!TextUtils2.isEmpty(alertSoundUriString)) {
                localNotification.setAlertSound(Uri.parse(alertSoundUriString));
            }

            String contentIntentClassNameString = preferences.getString(String.format(Locale.US, BC_PREFS_LOCAL_NOTIFICATION_CONTENT_INTENT_CLASS_NAME_FORMAT, localNotificationId), "");
            if (!TextUtils2.isEmpty(contentIntentClassNameString)) {
                try {
                    localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassNameString)));
                } catch (Exception ex) {
                    BCLog.Log.e("ValteNorSDKService", ex.toString());
                }
            }

            if (!localNotificationList.contains(localNotification)) {
                localNotificationList.add(localNotification);
            }

            BCLog.Log.d("ValteNorSDKService", "retrieved localNotification %s", localNotificationId);
        }

        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        for (BCLocalNotification localNotification : localNotificationList) {
            BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
        }
    }

    private void configureValteNorSDKWithOptions() {
        Configurator configurator = ServiceLocator.getInstance().getConfigurator();
        if (configurator != null) {
            configurator.setOptions(configurator.getDefaultOptions());
        }
    }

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

    public class LocalBinder extends Binder {
        public ValteNorSDKService getService() {
            return ValteNorSDKService.this;
        }
    }


    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BCSiteInternal site = intent.getParcelableExtra("ValteNorSDK_SITE");
            BCLog.Log.d("ValteNorSDKService", "didCacheSite %s: %s", getPackageName(), site);
            if (site != null) {
                ServiceLocator.getInstance().getBeaconManager().didCacheSite(site.getSiteID());
            }

        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String siteId = (String) (Object) intent.getParcelableExtra("ValteNorSDK_SITE_ID");
            ServiceLocator.getInstance().getBeaconManager().didRemoveCachedSite(siteId);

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
