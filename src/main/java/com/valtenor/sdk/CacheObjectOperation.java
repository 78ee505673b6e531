/*
 * Runs one HTTP GET for a given operation type and turns the JSON reply into a Bundle for the
 * operation callback. createForSiteId or the setters configure the path, query params and
 * identifiers. execute then builds the URL with buildUrl, hands it to an HttpGetTask and registers
 * the inner listener. That listener picks the Bundle keys from getOperationType(), and on certain
 * HTTP failures updates the locally held beacon or site before passing the error on. cancel stops
 * the running task and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Fetches one object or list from the ValteNor API with an HTTP GET and hands the parsed result to
 * the operation callback as a Bundle keyed by the operation type.
 */
class CacheObjectOperation extends BCOperation
{

    /**
     * Set by execute before the task starts; both listener branches call it, so execute must run
     * before any reply can be delivered.
     */
    protected OperationCallback callback;
    /**
     * The task started by the most recent execute call; cancel reads it and skips cancelling the
     * task while it is still null.
     */
    protected HttpGetTask task;
    /**
     * Optional query parameters; buildUrl appends each entry to the path, and null means no query
     * string at all.
     */
    private Map<String, String> params;
    private String bluetoothAddress;
    /**
     * Read only by the failure handler for the site-caching type, to find the cached site to
     * stamp.
     */
    private String siteId;
    /**
     * Receives the task's result on the task's background thread, since HttpGetTask invokes it
     * from doInBackground. Any exception thrown here, including one from callback.onSuccess, is
     * caught by HttpGetTask and reported again through onFailure.
     */
    private DownloadCallback listener = new DownloadCallback()
    {
        @Override
        public void onSuccess(String json)
        {
            // A reply that is not a JSON object makes getAsJsonObject throw; the task catches that
            // and turns it into onFailure carrying the response's status code.
            final JsonParser parser = new JsonParser();
            final JsonObject object = parser.parse(json).getAsJsonObject();

            final Bundle bundle = new Bundle();
            // The type goes into every Bundle so readers can tell which keys to expect, since
            // several types share the same keys.
            bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", getOperationType());

            if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {

                // Gson returns null when "beacon" is absent, so the next call throws and the reply
                // ends in onFailure instead of onSuccess.
                final BCBeaconInternal beacon = GsonProvider.getGson().fromJson(object.get("beacon"), BCBeaconInternal.class);
                // A freshly fetched beacon is stamped with the current time and marked synced, and
                // its address and proximity UUID are then normalized to upper case.
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                beacon.setBluetoothAddressUpperCase();
                beacon.setProximityUUIDStringUpperCase();

                bundle.putParcelable("ValteNorSDK_BEACON", beacon);

            } else if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

                // The site is stamped and marked synced like the beacon above, but it gets no case
                // normalization.
                final BCSiteInternal site = GsonProvider.getGson().fromJson(object.get("site"), BCSiteInternal.class);
                site.setSyncedAt(new Date());
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_SITE", site);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {

                final BCPerson person = GsonProvider.getGson().fromJson(object.get("user"), BCPerson.class);
                bundle.putParcelable("ValteNorSDK_PERSON", person);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {

                final BCAppInternal app = GsonProvider.getGson().fromJson(object.get("app"), BCAppInternal.class);
                bundle.putParcelable("ValteNorSDK_APP", app);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {

                final JsonArray results = object.getAsJsonArray("platformTypes");
                // Gson yields an array and Arrays.asList only wraps it, so it is copied into an
                // ArrayList, the type putParcelableArrayList requires.
                final java.util.List<BCPlatformType> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCPlatformType[].class));

                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES",
                        new ArrayList<BCPlatformType>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {

                final JsonArray results = object.getAsJsonArray("beaconLoudnesses");
                final java.util.List<BCBeaconLoudness> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCBeaconLoudness[].class));

                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES",
                        new ArrayList<BCBeaconLoudness>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {

                final JsonArray results = object.getAsJsonArray("targetSpeeds");
                final java.util.List<BCTargetSpeed> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCTargetSpeed[].class));

                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS",
                        new ArrayList<BCTargetSpeed>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {

                final JsonArray results = object.getAsJsonArray("siteAccessTypes");
                final java.util.List<BCSiteAccessType> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCSiteAccessType[].class));

                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES",
                        new ArrayList<BCSiteAccessType>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {

                final JsonArray results = object.getAsJsonArray("beaconModes");
                final java.util.List<BCBeaconMode> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCBeaconMode[].class));

                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES",
                        new ArrayList<BCBeaconMode>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID
                                                    || getOperationType() == BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {

                // Handled the same way as the caching branch above: stamped, marked synced,
                // address and UUID upper-cased, and stored under the same "ValteNorSDK_BEACON"
                // key.
                final BCBeaconInternal beacon = GsonProvider.getGson().fromJson(object.get("beacon"), BCBeaconInternal.class);
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                beacon.setBluetoothAddressUpperCase();
                beacon.setProximityUUIDStringUpperCase();

                bundle.putParcelable("ValteNorSDK_BEACON", beacon);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {

                final JsonArray results = object.getAsJsonArray("teamInvites");
                final java.util.List<BCTeamInvite> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCTeamInvite[].class));

                bundle.putParcelableArrayList("ValteNorSDK_TEAM_INVITES",
                        new ArrayList<BCTeamInvite>(list));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {

                // If "appToken" is absent, get returns null and getAsString throws, so the reply
                // ends in onFailure.
                final String appToken = object.get("appToken").getAsString();
                bundle.putString("ValteNorSDK_APP_TOKEN", appToken);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {

                final BCBeaconInsights beaconInsights = GsonProvider.getGson().fromJson(object.get("beaconInsights"), BCBeaconInsights.class);
                // All five insights branches share the "ValteNorSDK_TEAM_INSIGHTS" key, so readers
                // tell them apart only by the operation type.
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", beaconInsights);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {

                final BCTeamInsights teamInsights = GsonProvider.getGson().fromJson(object.get("teamInsights"), BCTeamInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", teamInsights);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {

                final BCSiteInsights siteInsights = GsonProvider.getGson().fromJson(object.get("siteInsights"), BCSiteInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", siteInsights);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {

                final BCCategoryInsights categoryInsights = GsonProvider.getGson().fromJson(object.get("categoryInsights"), BCCategoryInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", categoryInsights);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {

                final BCAppInsights appInsights = GsonProvider.getGson().fromJson(object.get("appInsights"), BCAppInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", appInsights);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {

                // getAsJsonArray returns null if "events" is absent, so results.getAsJsonArray()
                // throws and the reply is reported through onFailure.
                final JsonArray results = object.getAsJsonArray("events");
                final java.util.List<BCEvent> list =
                        Arrays.asList(GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCEvent[].class));

                // The events array may be empty; in that case no "ValteNorSDK_EVENT" entry is
                // added, and callers must handle its absence.
                if(list.size() > 0) {
                    // Only element 0 is stored. For example, with three events in the array the
                    // other two are dropped.
                    bundle.putParcelable("ValteNorSDK_EVENT", list.get(0));
                }

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION
                        || getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {

                // A missing "version" gives null from Gson. The null check then skips the
                // upper-casing, and null is still stored under "EXTRA_BEACON_VERSION", a key
                // without the prefix the other keys use.
                final BCBeaconVersion beaconVersion = GsonProvider.getGson().fromJson(object.get("version"), BCBeaconVersion.class);
                if (beaconVersion != null) {
                    beaconVersion.setProximityUUIDUpperCase();
                }
                bundle.putParcelable("EXTRA_BEACON_VERSION", beaconVersion);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_MILK) {

                // The string is stored as its raw bytes in the platform default charset, without
                // the Base64 decoding the settings branch below applies.
                final String beaconMilkString = GsonProvider.getGson().fromJson(object.get("milk"), String.class);
                byte[] beaconMilkBytesArray = beaconMilkString.getBytes();
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY", beaconMilkBytesArray);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS) {

                final String beaconSettingsString = GsonProvider.getGson().fromJson(object.get("settings"), String.class);
                // The settings string is decoded from Base64 into the stored bytes; a string that
                // is not valid Base64 makes decode throw, which ends in onFailure.
                byte[] beaconSettingsBytesArray = Base64.decode(beaconSettingsString, Base64.NO_WRAP);
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", beaconSettingsBytesArray);

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON ) {

                final JsonArray results = object.getAsJsonArray("beaconModes");
                // Unlike the list branches above, these per-beacon types store a plain Parcelable
                // array under the same key names, so readers must use getParcelableArray for them.
                bundle.putParcelableArray("ValteNorSDK_BEACON_MODES", GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCBeaconMode[].class));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON ) {

                final JsonArray results = object.getAsJsonArray("beaconLoudnesses");
                bundle.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCBeaconLoudness[].class));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON ) {

                final JsonArray results = object.getAsJsonArray("targetSpeeds");
                bundle.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCTargetSpeed[].class));

            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {

                final JsonArray results = object.getAsJsonArray("beaconRegions");
                bundle.putParcelableArray("ValteNorSDK_BEACON_REGIONS", GsonProvider.getGson().fromJson(results.getAsJsonArray(), BCBeaconRegion[].class));

            } else {

                // Types with no branch of their own get the raw reply string, which leaves the
                // parsing to the caller.
                bundle.putString("ValteNorSDK_JSON_DATA", json);
            }

            // returns caching result
            callback.onSuccess(CacheObjectOperation.this, bundle);
        }

        @Override
        public void onFailure(BCError response)
        {
            // Only 400, 401, 403, 404 and codes of 500 or more touch local state. Other codes go
            // straight to the callback: 0 for a missing client, -1 for an exception before any
            // status, or a success code carried by a parse failure.
            if(response.getStatusCode() == 400
                    || response.getStatusCode() == 401
                    || response.getStatusCode() == 403
                    || response.getStatusCode() == 404
                    || response.getStatusCode() >= 500){

                if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS){

                    // Looks up the cached beacon by the address this operation holds and marks it
                    // unauthorized; when the lookup finds nothing, nothing changes.
                    final BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().
                            getBeaconByBluetoothAddress(CacheObjectOperation.this.getBluetoothAddress());

                    if(beacon != null){
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                }else if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID){

                    final BCSiteInternal site = ServiceLocator.getInstance().getConfiguration().
                            getSiteById(CacheObjectOperation.this.getSiteId());

                    if(site != null){
                        // On failure the site is still stamped with the current time, but its sync
                        // status is left as it was, unlike the beacon branch.
                        site.setSyncedAt(new Date());
                        BCLog.Log.d("BCGetObjectsRequestOperation", "site %s sync fails with code %d", site.getSiteID(), response.getStatusCode());
                    }
                }
            }

            // returns caching result
            callback.onFailure(CacheObjectOperation.this, response);
        }
    };

    public CacheObjectOperation()
    {
        super();
    }

    /**
     * Builds a site-caching operation with the path "sites/<id>", e.g. "sites/42" for id "42". A
     * null id throws a plain Exception before anything is created, and no params are set, so
     * buildUrl returns the path unchanged.
     */
    public static CacheObjectOperation createForSiteId(String siteId) throws Exception
    {
        if (siteId == null)
        {
            throw new Exception("Expected String is null");
        }

        final CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        operation.setPath(String.format("sites/%s", siteId));
        operation.setSiteId(siteId);

        BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingSiteWithSiteID %s", operation.getSiteId());

        return operation;
    }

    /**
     * Must be called once the type and path are set, because buildUrl reads them here. Each call
     * replaces callback and task with new ones and starts the request on the shared ExecutorHolder
     * executor.
     */
    public void execute(OperationCallback operationCallback) {

        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation %s", getOperationType());

        callback = operationCallback;

        task = new HttpGetTask();

        task.setPath(buildUrl());
        task.setListener(listener);
        task.executeOnExecutor(ExecutorHolder.EXECUTOR);
    }


    public void setParams(Map<String, String> params)
    {
        this.params = params;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Passes true to interrupt a running task, and sets the cancelled state even when execute was
     * never called and no task exists.
     */
    @Override
    public synchronized void cancel()
    {
        if (task != null)
        {
            task.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    /**
     * Appends URL-encoded params to getPath(). For path "sites/42" and params {"q": "a b"} the
     * result is "sites/42?q=a+b". With several keys, their order follows the map's iteration
     * order.
     */
    protected String buildUrl()
    {
        final String result = getPath();
        String queryString = "";

        if (params != null) {
            for (String key : params.keySet()) {
                try
                {
                    // Checking the growing string for blankness makes the separator "?" only for
                    // the first pair and "&" for each later one.
                    queryString += TextUtils2.isBlank(queryString) ? "?" : "&";
                    // Keys and values are URL-encoded as UTF-8, and a null value throws
                    // NullPointerException, which this catch does not handle.
                    queryString += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");

                } catch (UnsupportedEncodingException exception) {
                    // The error is logged and the loop moves on to the next key.
                    final String errorMessage = exception.toString();
                    BCLog.Log.e("BCGetObjectsRequestOperation", errorMessage);
                }
            }
        }

        return result + queryString;
    }
}
