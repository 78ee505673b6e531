/*
 * Static entry point that configures the SDK and starts, stops and reports on ValteNorSDKService.
 * Options, the app token and client credentials go into the settings store from ServiceLocator,
 * and replacing an already stored token or credentials first clears cached beacon data.
 * startPurring and startPurringWithAppToken keep the caller's context in a weak reference.
 * stopPurring and getApplicationContext read that reference back, and stopPurring falls back to
 * the service's own context. getStatus combines the settings store, service flags, token
 * verification and network, location and Bluetooth checks into one BCStatus value.
 */
package com.valtenor.sdk;

import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ValteNorSDK {
    /**
     * State values that getStatus derives from configuration, service flags, token verification
     * and device checks.
     */
    public enum BCStatus {
        BC_STATUS_NEVER_PURRED,
        BC_STATUS_STARTING_TO_PURR,
        BC_STATUS_PURRING,
        BC_STATUS_PURRING_WITH_ERRORS,
        BC_STATUS_STOPPED_PURRING,

    }

    /**
     * Result of getAppTokenVerificationStatus: INVALID comes from the service having rejected the
     * token, and NOT_PROVIDED from an API-enabled setup with a blank stored token.
     */
    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }

    public static final String BC_SDK_VERSION = "2.1.2";
    public static final String BC_SDK_GITHASH = "2b6fce2";

    public static final boolean DBG = false;
    public static final boolean DBG_LOG_TO_FILE = false;

    /**
     * Keys for the map given to setOptions, which hands the map straight to the settings store's
     * addOptions; values are strings, so numeric and boolean options must be written as text.
     */
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE = "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE";
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";

    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";

    /**
     * The same job id is used to enqueue work here and in ValteNorSDKServiceReceiver, and to
     * cancel it in stopPurring, so it must stay identical in all three places.
     */
    public static final int BC_VALTENOR_SDK_SERVICE_JOB_ID = 25923;

    // Extras
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";
    /**
     * Intent extra keys; of these, this class itself sets only EXTRA_APP_TOKEN, in
     * startPurringWithAppToken.
     */
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";

    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";
    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";
    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";

    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public static final String EXTRA_APP = "ValteNorSDK_APP";
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_START_PURRING = "ValteNorSDK_START_PURRING";
    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";

    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";

    public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";
    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";

    public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";

    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";

    public static final String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY";
    public static final String EXTRA_FIRMWARE_HEX_BYTES_ARRAY = "ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY";
    public static final String EXTRA_FIRMWARE_HEADER_LEN = "ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN";
    public static final String EXTRA_BEACON_MILK_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY";
    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";

    /**
     * This is a getter for application context
     *
     * @return The application context
     */
    public static Context getApplicationContext() {
        // Null when no start method has run yet or the referenced context has been collected; the
        // stored context is whatever the caller passed, not necessarily an application context.
        return mWeakApplicationContext != null ? mWeakApplicationContext.get() : null;
    }

    public static void setOptions(Map<String, String> options) {
        ServiceLocator.getInstance().getSettingsStore().addOptions(options);
    }

    public static void setAppToken(String appToken) {
        Configurator config = ServiceLocator.getInstance().getSettingsStore();

        // Decrypting first means both the comparison below and the stored value use the decrypted
        // token.
        if (config.isEncryptedToken()) {
            appToken = SecurityUtils.decrypt(appToken);
        }

        // clear old token(s) only if we are changing token(s) not setting it for the first time
        if (!TextUtils2.isBlank(config.getAppToken()) && !config.getAppToken().equals(appToken)) {
            // Runs only when a non-blank token is already stored and differs from the new one;
            // e.g. stored "A", new "B" clears beacons, the cached app and the region cache before
            // "B" is saved, while a first-time set or re-setting "A" clears nothing.
            ServiceLocator.getInstance().getSessionManager().clearBeacons();
            ServiceLocator.getInstance().getAccountManager().clearCachedApp();
            ServiceLocator.getInstance().getBeaconRegionManager().clearCache();
        }

        config.setAppToken(appToken);
    }

    public static String getInstallationIdentifier(Context context) {
        // Both identifiers are read through the event logger, which needs a context to look them
        // up.
        return ServiceLocator.getInstance().getEventLogger()
                .getInstallationIdentifier(context);
    }

    public static String getDeviceIdentifier(Context context) {
        return ServiceLocator.getInstance().getEventLogger()
                .getDeviceUUID(context);
    }

    public static void setDeviceIdentifier(Context context, String userDefinedIdentifier) {
        // Hands the caller's identifier to the same event logger that getDeviceIdentifier reads
        // from.
        ServiceLocator.getInstance().getEventLogger().setDeviceIdentifier(context, userDefinedIdentifier);
    }

    public static void setCredentialsWithUserName(String userName, String password) {
        Configurator config = ServiceLocator.getInstance().getSettingsStore();

        // clear old token(s) only if we are changing credentials not setting it for the first time
        if (!TextUtils2.isBlank(config.getClientId()) &&
                !config.getClientId().equals(userName) &&
                !TextUtils2.isBlank(config.getClientSecret()) &&
                !config.getClientSecret().equals(password)) {
            // Clears cached beacons only when a client id and secret are already stored and both
            // differ from the new pair; changing just the user name or just the password leaves
            // the beacons in place.
            ServiceLocator.getInstance().getSessionManager().clearBeacons();
        }

        config.setClientCredentials(userName, password);
    }

    public static void startPurring(Context context) {
        // Overwrites any earlier reference, so stopPurring and getApplicationContext use the
        // context from the most recent start call.
        mWeakApplicationContext = new WeakReference<>(context);

        BCLog.Log.less("ValteNorSDK", "startPurring");

        // The service is started without an app token
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the work is also enqueued as a job under the shared job id;
            // this intent carries no app token extra.
            JobIntentService.enqueueWork(context, ValteNorSDKService.class, BC_VALTENOR_SDK_SERVICE_JOB_ID, new Intent());
        }
        // startService is called on every API level, including O and later where the job was just
        // enqueued.
        Intent intent = new Intent(context, ValteNorSDKService.class);
        context.startService(intent);
    }

    /**
     * This will start ValteNor SDK using the provided app token.
     *
     * @param context  Any valid Context to create the BlueCat's Service
     * @param appToken The app token to authenticate with
     */
    public static void startPurringWithAppToken(Context context, String appToken) {
        mWeakApplicationContext = new WeakReference<>(context);

        BCLog.Log.less("ValteNorSDK", "startPurringWithAppToken");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent jobIntent = new Intent();
            // The token goes into both the job intent and the service intent, so whichever start
            // path the service takes carries it.
            jobIntent.putExtra(EXTRA_APP_TOKEN, appToken);
            JobIntentService.enqueueWork(context, ValteNorSDKService.class, BC_VALTENOR_SDK_SERVICE_JOB_ID, jobIntent);
        }
        Intent intent = new Intent(context, ValteNorSDKService.class);
        intent.putExtra(EXTRA_APP_TOKEN, appToken);
        context.startService(intent);
    }

    /**
     * This will stop ValteNor SDK entirely
     */
    public static void stopPurring() {
        // Prefers the context from the last start call and falls back to the running service's own
        // context when that reference is empty or cleared.
        Context context = null;
        if (mWeakApplicationContext != null) {
            context = mWeakApplicationContext.get();
        }
        if (context == null) {
            context = ValteNorSDKService.getServiceContext();
        }

        // If neither context is available, nothing is stopped or cancelled, but the stopping flag
        // below is still set.
        if (context != null) {
            Intent intent = new Intent(context, ValteNorSDKService.class);
            context.stopService(intent);
            BCLog.Log.less("ValteNorSDK", "stopPurring");

            // Cancels the job enqueued by the start methods and by the boot receiver, using the
            // shared job id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(BC_VALTENOR_SDK_SERVICE_JOB_ID);
            }
        }
        ValteNorSDKService.setIsStoppingPurring(true);
    }

    /**
     * Notify BC SDK when app goes to foreground
     */
    public static void didEnterForeground() {
        // Only forwards to the service's static handler; the log line is written after the call.
        ValteNorSDKService.didEnterForeground();
        BCLog.Log.medium("ValteNorSDK", "didEnterForeground");
    }

    /**
     * Notify BC SDK when app goes to background
     */
    public static void didEnterBackground() {
        ValteNorSDKService.didEnterBackground();
        BCLog.Log.medium("ValteNorSDK", "didEnterBackground");
    }

    /**
     * Get current status of ValteNor SDK
     *
     * @return BCStatus object
     */
    public static BCStatus getStatus() {
        // The branches are tested in order and the first match wins, so earlier conditions
        // override later ones.
        BCStatus status;
        Configurator config = ServiceLocator.getInstance().getSettingsStore();

        if (config.getConfigured()) {
            BCAppTokenVerificationStatus verificationStatus = getAppTokenVerificationStatus();
            // Startup in progress outranks every other state, even an invalid token.
            if (ValteNorSDKService.isStartingToPurr()) {
                status = BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.getIsRunning() && verificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                status = BCStatus.BC_STATUS_STOPPED_PURRING;
            } else if (verificationStatus != BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED && verificationStatus != BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED) {
                status = BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
            } else if (!isNetworkReachable(ValteNorSDKService.getServiceContext()) || !isLocationAuthorized(ValteNorSDKService.getServiceContext()) || !isBluetoothEnabled()) {
                status = BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
            } else {
                status = BCStatus.BC_STATUS_PURRING;
            }
        } else {
            // Without configuration, device checks are skipped: a starting service reports
            // STARTING_TO_PURR, a stopped one STOPPED_PURRING, and a running one NEVER_PURRED.
            if (ValteNorSDKService.isStartingToPurr()) {
                status = BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.getIsRunning()) {
                status = BCStatus.BC_STATUS_STOPPED_PURRING;
            } else {
                status = BCStatus.BC_STATUS_NEVER_PURRED;
            }
        }

        return status;
    }

    /**
     * get current app token verification status.
     */
    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        BCAppTokenVerificationStatus appTokenVerificationStatus;

        // A rejection recorded by the service overrides everything else, including any status the
        // account manager holds.
        if (ValteNorSDKService.wasAppTokenInvalid()) {
            appTokenVerificationStatus = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        } else {
            Configurator config = ServiceLocator.getInstance().getSettingsStore();
            // A blank token matters only when the API is in use; with isUseApi false the account
            // manager's status is read even without a token.
            if (config.isUseApi() && TextUtils2.isBlank(config.getAppToken())) {
                if (ValteNorSDKService.wasAppTokenInvalid()) {
                    appTokenVerificationStatus = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
                } else {
                    appTokenVerificationStatus = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
                }
            } else {
                appTokenVerificationStatus = ServiceLocator.getInstance().getAccountManager().getAppTokenStatus();

                // No status yet from the account manager is treated as not verified rather than
                // invalid, which getStatus accepts alongside VERIFIED.
                if (appTokenVerificationStatus == null) {
                    appTokenVerificationStatus = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
                }
            }
        }

        return appTokenVerificationStatus;
    }

    public static boolean isNetworkReachable(Context context) {
        boolean isOnline = false;
        // A null context, such as a missing service context passed from getStatus, yields false.
        if (context != null) {
            isOnline = ConnectivityChecker.isConnected(context);
        }

        BCLog.Log.more("ValteNorSDK", "isNetworkReachable? %s", isOnline);

        return isOnline;
    }

    public static boolean isLocationAuthorized(Context context) {
        boolean isLocationAuthorized = false;
        if (context != null) {
            // From KitKat on, the secure LOCATION_MODE setting is read; any mode other than off
            // counts as authorized, and an exception while reading leaves the result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    isLocationAuthorized = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Exception ex) {
                }
            } else {
                // check that location service is enabled
                try {
                    // Before KitKat, location counts as enabled when the allowed-providers string
                    // is non-empty; a null or empty value, or an exception, leaves the result
                    // false.
                    String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    isLocationAuthorized = !TextUtils.isEmpty(locationProviders);
                } catch (Exception ex) {
                }
            }
        }

        BCLog.Log.more("ValteNorSDK", "isLocationAuthorized? %s", isLocationAuthorized);

        return isLocationAuthorized;
    }

    public static boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;
        // On a device with no Bluetooth adapter this returns null, and Bluetooth is reported as
        // disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            isBluetoothEnabled = bluetoothAdapter.isEnabled();
        }

        BCLog.Log.more("ValteNorSDK", "isBluetoothEnabled? %s", isBluetoothEnabled);

        return isBluetoothEnabled;
    }

    /**
     * get current application.
     */
    public static BCApp getCurrentApp() {
        return ServiceLocator.getInstance().getAccountManager().getVerifiedApp();
    }

    // factory methods

    /**
     * Creates an empty BCBeacon instance
     */
    public static BCBeacon createEmptyBeacon() {
        // The factory methods return blank internal implementations typed as the public BCBeacon,
        // BCSite and BCApp, so callers never name the internal classes.
        return new BCBeaconInternal();
    }

    /**
     * Creates an empty BCSite instance
     */
    public static BCSite createEmptySite() {
        return new BCSiteInternal();
    }

    /**
     * Creates an empty BCApp instance.
     */
    public static BCApp createEmptyApp() {
        return new BCAppInternal();
    }

    /**
     * pass in non-valtenor scan results to SDK
     *
     * @param deviceName the device's name
     * @param address    the device's address
     * @param rssi       the signal strength
     * @param hex        the hex string representing the BLE advertising packet
     */
    public static void onBLEScanResult(String deviceName, String address, int rssi, String hex) {
        // only process non-blue cats results if we are running
        if (ValteNorSDKService.getServiceContext() != null) {
            // Results are dropped while the service has no context; otherwise the hex advertising
            // string is converted to bytes before reaching the service's beacon handler.
            ValteNorSDKService.handleBeaconData(deviceName, address, rssi, HexUtils.fromHexString(hex));
        }
    }

    // This is a static context.
    private static WeakReference<Context> mWeakApplicationContext;
}
