/*
 * Holds the SDK's account state: the app token, the credentials, the logged-in person, the
 * verified app with its token status, and lookup lists fetched from the API. Each network call
 * builds a CacheObjectOperation with an operation type and a relative path. On success it reads
 * parcelables from the returned Bundle under fixed keys and stores them in fields. The verified
 * app is cached as encrypted JSON in SharedPreferences and is reused only when its stored code
 * matches the SHA-256 hex of the presented token. Credential checks need the SDK service context;
 * without it, the request waits for the service to start.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to manage users accounts.
 */
public class BCAccountManager {

    protected static final String TAG = "BCAccountManager";
    /**
     * SharedPreferences key under which the encrypted JSON of the verified app is stored;
     * saveCachedApp, clearCachedApp and restoreCachedApp all read or write this one entry.
     */
    private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";


    /**
     * Returns the instance held by ServiceLocator rather than creating one, so every caller reads
     * and writes the same account state.
     */
    public static BCAccountManager getInstance() {
        return ServiceLocator.getInstance().getAccountManager();
    }

    // app token

    private String mAppToken;

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String value) {
        mAppToken = value;
    }

    // user name

    private String mUserName;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String value) {
        mUserName = value;
    }

    // password

    private String mPassword;

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String value) {
        mPassword = value;
    }

    // logged in person

    private BCPerson mLoggedInPerson;

    public BCPerson getLoggedInPerson() {
        return mLoggedInPerson;
    }

    /**
     * Private because the person is only assigned from a successful credentials operation and
     * cleared by logOff; isLoggedIn depends on it.
     */
    private void setLoggedInPerson(BCPerson value) {
        mLoggedInPerson = value;
    }

    // app

    private BCAppInternal mVerifiedApp;

    public BCApp getVerifiedApp() {
        return mVerifiedApp;
    }

    /**
     * Assigned either from a restored cache entry or from the app returned by a successful
     * verify-app operation.
     */
    private void setVerifiedApp(BCAppInternal value) {
        mVerifiedApp = value;
    }

    // status when verifying app token

    private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;

    /**
     * verifyAppWithToken sets a provisional value at once, then overwrites it when its network
     * operation succeeds or fails; attemptAppRestoreAndVerifyWithToken sets VERIFIED when the
     * cache matches.
     */
    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
        return mAppTokenStatus;
    }

    private void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus value) {
        mAppTokenStatus = value;
    }

    // app service callback

    private BCAccountManagerCallback mVerifyCredentialsCallback;

    /**
     * verifyCredentials registers this listener with the SDK service when no service context
     * exists yet. Only onDidStartService acts: it replays the credential check with the callback
     * parked in mVerifyCredentialsCallback. The other service events are ignored here.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");

            // The field is null until verifyCredentials has had to wait, so a service start before
            // any such request does nothing here.
            if (mVerifyCredentialsCallback != null) {
                doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
            }
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanStart(String scanID, long timestamp) {

        }

        @Override
        public void onScanStop(String scanID, long timestamp) {

        }

        @Override
        public void onScanResult(String scanResult) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    };

    // platform types

    private volatile List<BCPlatformType> mPlatformTypes;

    /**
     * The list fields are volatile and reached through synchronized accessors; the getter hands
     * back the stored list itself, which is null until its loader has succeeded.
     */
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return mPlatformTypes;
    }

    private synchronized void setPlatformTypes(List<BCPlatformType> value) {
        mPlatformTypes = value;
    }

    // beacon loudnesses

    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;

    /**
     * loadBeaconLoudnesses, loadTargetSpeeds and loadBeaconModes are not part of
     * reloadLookupModels, so these three lists stay null until a caller invokes those loaders
     * directly.
     */
    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return mBeaconLoudnesses;
    }

    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> value) {
        mBeaconLoudnesses = value;
    }

    // targets speeds

    private volatile List<BCTargetSpeed> mTargetSpeeds;

    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return mTargetSpeeds;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> value) {
        mTargetSpeeds = value;
    }

    // site access types

    private volatile List<BCSiteAccessType> mSiteAccessTypes;

    /**
     * Filled by loadSiteAccessTypes, which reloadLookupModels runs after each successful
     * credential check.
     */
    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return mSiteAccessTypes;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> value) {
        mSiteAccessTypes = value;
    }

    // beacon modes

    private volatile List<BCBeaconMode> mBeaconModes;

    public synchronized List<BCBeaconMode> getBeaconModes() {
        return mBeaconModes;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> value) {
        mBeaconModes = value;
    }

    // auth

    public boolean isLoggedIn() {
        // Logged-in state means only that a person object is held; nothing here checks again with
        // the server.
        return mLoggedInPerson != null;
    }

    /**
     * If the SDK service has no context yet, the callback is stored and the check resumes when the
     * service reports that it started; otherwise the operation runs at once. Only one pending
     * callback is kept, so a second call before the service starts replaces the first.
     */
    public void verifyCredentials(BCAccountManagerCallback callback) {
        BCLog.Log.d(TAG, "verifyCredentials");

        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");

            mVerifyCredentialsCallback = callback;
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
        } else {
            doOperationForVerifyingCredentials(callback);
        }
    }

    /**
     * Serializes the app to JSON with the shared Gson, encrypts the text with SecurityUtils and
     * writes it under the cache key, in preferences named after the package. Without a service
     * context it only logs, and nothing is cached.
     */
    private void saveCachedApp(BCAppInternal bcApp) {
        Context serviceContext = ValteNorSDKService.getServiceContext();

        if (serviceContext == null) {
            BCLog.Log.d(TAG, "saveCachedApp - service is null");
        } else {
            SharedPreferences sharedPref = serviceContext.getSharedPreferences(serviceContext.getPackageName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, SecurityUtils.encrypt(GsonProvider.getGson().toJson(bcApp, BCAppInternal.class)));

            // commit writes synchronously, so the entry is stored before the verify success
            // handler goes on to apply options and call back.
            editor.commit();

            BCLog.Log.d(TAG, "saveCachedApp - saved");
        }
    }

    /**
     * Called when a restore finds no matching entry and when a verify operation fails. Without a
     * service context it only logs, and nothing is removed.
     */
    public void clearCachedApp() {
        Context serviceContext = ValteNorSDKService.getServiceContext();

        if (serviceContext == null) {
            BCLog.Log.d(TAG, "clearCacheApp - service is null");
        } else {
            SharedPreferences sharedPref = serviceContext.getSharedPreferences(serviceContext.getPackageName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
            editor.commit();

            BCLog.Log.d(TAG, "clearCacheApp - cleared");
        }
    }

    /**
     * Reverses saveCachedApp: it reads the stored string, decrypts it, parses it as JSON and maps
     * it to BCAppInternal. Returns null when there is no service context or when decrypting,
     * parsing or mapping throws; callers treat null as no cache.
     */
    private BCAppInternal restoreCachedApp() {
        Context serviceContext = ValteNorSDKService.getServiceContext();
        if (serviceContext == null) {
            BCLog.Log.d(TAG, "restoreAppVerificationStatus-" + "service is null");
            return null;
        }

        SharedPreferences sharedPref = serviceContext.getSharedPreferences(serviceContext.getPackageName(), Context.MODE_PRIVATE);
        String appData = sharedPref.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);
        BCAppInternal bcApp = null;
        try {
            String appJson = SecurityUtils.decrypt(appData);

            JsonParser jsonParser = new JsonParser();

            JsonElement jsonElement = jsonParser.parse(appJson);
            bcApp = GsonProvider.getGson().fromJson(jsonElement, BCAppInternal.class);
        } catch (Exception e) {
            BCLog.Log.d(TAG, "restore bcapp fail. %s", e);
        }

        return bcApp;
    }

    /**
     * Restores verification without a network call. A blank token returns at once and touches
     * neither the cache nor the status. The cached app is accepted only if its verification code
     * equals sha256Hex of the token, ignoring case; otherwise the cache is cleared, so an entry
     * saved for another token is not reused.
     */
    public void attemptAppRestoreAndVerifyWithToken(String appToken) {
        if (TextUtils2.isBlank(appToken)) {
            return;
        }

        BCAppInternal bcApp = restoreCachedApp();

        if (bcApp == null || bcApp.getVerificationCode() == null || !bcApp.getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {
            clearCachedApp();
            return;
        }

        // If an app object is already held, it is kept and copyApiPropertiesFromApp is applied to
        // it from the restored one, so references returned by earlier getVerifiedApp calls stay
        // the same object.
        if (getVerifiedApp() == null) {
            setVerifiedApp(bcApp);
        } else {
            getVerifiedApp().copyApiPropertiesFromApp(bcApp);
        }

        setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
    }

    /**
     * Does nothing, and never calls the callback, when the settings store disables API use.
     * Otherwise it first sets a provisional status from the in-memory app: VERIFIED only when that
     * app's code matches the token's hash. It then requests apps/<token>, and the result replaces
     * that status.
     */
    public void verifyAppWithToken(String appToken, final BCAccountManagerCallback callback) {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        BCLog.Log.d(TAG, "verifyAppWithToken");

        if (getVerifiedApp() == null
                || getVerifiedApp().getVerificationCode() == null
                || !getVerifiedApp().getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        } else {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        // The raw token becomes part of the path, for example token abc requests apps/abc.
        operation.setPath("apps/" + appToken);

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                BCLog.Log.d(TAG, "Operation succeeded for %s.", bcOperation.getOperationType());

                // The fetched app is stamped with the token's hash and the current time before it
                // is stored and cached; later restores and provisional checks compare against that
                // stored hash.
                BCAppInternal app = bundle.getParcelable("ValteNorSDK_APP");

                app.setVerificationCode(SecurityUtils.sha256Hex(appToken));
                app.setVerifiedAt(new Date());

                setVerifiedApp(app);

                setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);

                saveCachedApp(app);

                // Options carried by the app are applied to the settings store before the callback
                // runs, so the callback already sees them in effect.
                ServiceLocator.getInstance().getSettingsStore().applyOptions(app.getRemoteOptions());

                if (callback != null) {
                    callback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {
                BCLog.Log.d(TAG, "Operation failed with error %s.", error.toString());

                // A 401 status code marks the token INVALID and sets the service's invalid-token
                // flag; any other status code only yields NOT_VERIFIED.
                if (error.getStatusCode() == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
                    ValteNorSDKService.setWasAppTokenInvalid(true);
                } else {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                // The cache is cleared on every failure, so a later
                // attemptAppRestoreAndVerifyWithToken finds nothing to restore.
                clearCachedApp();

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * Clears the person and the request dispatcher's headers but leaves the app token,
     * credentials, verified app and lookup lists as they are.
     */
    public void logOff(BCAccountManagerCallback callback) {
        BCLog.Log.d(TAG, "logOff");

        // identity management
        mLoggedInPerson = null;

        ServiceLocator.getInstance().getRequestDispatcher().clearHeaders();

        if (callback != null) {
            callback.onDidLogOff();
        }
    }

    // load models

    public void reloadLookupModels() {
        // Reloads only platform and site access types; each starts its own operation, and neither
        // waits for the other.
        loadPlatformTypes();
        loadSiteAccessTypes();
    }

    /**
     * Starts its operation whether or not API use is enabled; a failure is ignored and leaves the
     * previous list in place.
     */
    public void loadPlatformTypes() {
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        operation.setPath("platformtypes");

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                ArrayList<BCPlatformType> platformTypes = bundle
                        .getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");

                // Replaces the whole list with what the bundle holds under this key, without
                // merging with earlier values.
                setPlatformTypes(platformTypes);
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    /**
     * Skipped when API use is off; on success the list is replaced, and a failure leaves it
     * unchanged.
     */
    public void loadBeaconLoudnesses() {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        operation.setPath("beaconloudnesses");

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                ArrayList<BCBeaconLoudness> beaconLoudnesses = bundle
                        .getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");

                setBeaconLoudnesses(beaconLoudnesses);
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    public void loadTargetSpeeds() {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        operation.setPath("targetspeeds");

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                ArrayList<BCTargetSpeed> BCTargetSpeed = bundle
                        .getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");

                setTargetSpeeds(BCTargetSpeed);
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    public void loadSiteAccessTypes() {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        operation.setPath("siteaccesstypes");

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                ArrayList<BCSiteAccessType> siteAccessTypes = bundle
                        .getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");

                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    public void loadBeaconModes() {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        operation.setPath("beaconmodes");

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                ArrayList<BCBeaconMode> beaconModes = bundle
                        .getParcelableArrayList("ValteNorSDK_BEACON_MODES");

                setBeaconModes(beaconModes);
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    /**
     * Requests beacons/<id> with the version as a string parameter, for example id B1 and version
     * 3 gives path beacons/B1 with version set to "3".
     */
    public void loadBeaconWithBeaconID(String beaconID, int version) {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setPath("beacons/" + beaconID);

        Map<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(version));
        operation.setParams(params);

        operation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {

            }
        });
    }

    /**
     * Used by both the immediate and the deferred path of verifyCredentials. With API use disabled
     * it reports a BCError with code -1 to the callback, where verifyAppWithToken returns
     * silently.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            if (callback != null) {
                callback.onDidFailWithError(new BCError(-1, "API optoin is disabled."));
            }
            return;
        }

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        operation.setPath("account/verifycredentials");

        operation.execute(new OperationCallback() {

            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                // The person is stored before the callback runs, so isLoggedIn already reflects it
                // inside onDidLogInPerson; the lookup models reload only after the callback
                // returns.
                BCPerson person = bundle.getParcelable("ValteNorSDK_PERSON");
                setLoggedInPerson(person);

                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }

                reloadLookupModels();
            }

            @Override
            public void onOperationCompleted(BCOperation bcOperation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {
                BCLog.Log.d(TAG, "Response operation failed with error %s.", error.toString());

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }
}
