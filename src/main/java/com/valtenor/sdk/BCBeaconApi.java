/*
 * BCBeaconApi holds one beacon's identity and placement (id, team, site, name, categories, custom
 * values) and sends REST requests whose paths are built from that id. Each request method first
 * stores the caller's callback in the single mBeaconCallback field, then runs an operation with
 * the shared mOperationCallback, which picks a callback method by operation type. Because there is
 * one callback slot, a result is delivered to whichever callback was stored last. switchToTeam
 * maps categories into the destination team, changes the fields, and PUTs the beacon; on success
 * it adjusts cached beacon counts, and on failure it restores the old fields.
 */
package com.valtenor.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.valtenor.sdk.BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR;
import static com.valtenor.sdk.BCOperation.BCOperationType.*;

/**
 * This class provides information on what is returned when calling the BCBeacon API.
 */
class BCBeaconApi {

    /**
     * Log tag used by the BCLog calls in moveBeaconToTeam and updateBeacon.
     */
    private static final String TAG = "BCBeaconApi";

    // write locks to ensure atomicity of variable operations
    private final Object mBeaconIDLock = new Object();
    /**
     * Each field has its own lock, and the getters and setters take only their own lock. Updating
     * teamID and siteID through two setters is therefore two separate steps. switchToTeam and the
     * request paths read and write the fields directly without these locks, so only the volatile
     * modifier makes those accesses visible across threads.
     */
    private final Object TeamIDLock = new Object();
    private final Object mSiteIDLock = new Object();
    private final Object mSiteNameLock = new Object();
    private final Object mSiteLock = new Object();
    private final Object mCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    /**
     * The request arguments of the last getBeaconInsightsForEndDate call are kept here so
     * onSuccess can stamp them onto the returned insights. A second insights request overwrites
     * them before the first one completes.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    /**
     * Long rather than long so onSuccess can tell unset (null) from a real duration.
     */
    private Long mDuration;

    /**
     * Single slot for the caller's callback, overwritten by every request method and read by
     * mOperationCallback when any operation finishes.
     */
    protected BCBeaconCallback mBeaconCallback;

    /**
     * Request paths concatenate id directly, so it must be set before any request method is
     * called.
     */
    protected volatile String id;
    protected volatile String teamID;
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile BCSite site;
    /**
     * Replaced as a whole array by setCategories and switchToTeam, never edited in place here, and
     * may be null (switchToTeam stores null when categories are not kept).
     */
    protected volatile BCCategory[] categories;
    protected volatile BCCustomValue[] customValues;

    /**
     * Gets the beacon identifier
     */
    public String getBeaconID() {
        // Returns the id under its lock; a racing setBeaconID is seen either fully before or fully
        // after.
        synchronized (mBeaconIDLock) {return id;}
    }

    /**
     * Sets the beacon identifier
     */
    public void setBeaconID(String value) {
        synchronized (mBeaconIDLock) {id = value;}
    }

    /**
     * Gets the team identifier
     */
    public String getTeamID() {
        synchronized (TeamIDLock) {return teamID;}
    }

    /**
     * Sets the team identifier
     */
    public void setTeamID(String value) {
        synchronized (TeamIDLock) {teamID = value;}
    }

    /**
     * Gets the site identifier
     */
    public String getSiteID() {
        synchronized (mSiteIDLock) {return siteID;}
    }

    /**
     * Sets the site identifier
     */
    public void setSiteID(String value) {
        synchronized (mSiteIDLock) {siteID = value;}
    }

    /**
     * Gets the site name
     */
    public String getSiteName() {
        synchronized (mSiteNameLock) {return siteName;}
    }

    /**
     * Sets the site name
     */
    public void setSiteName(String value) {
        synchronized (mSiteNameLock) {siteName = value;}
    }

    /**
     * Site object under its own lock, independent of siteID and siteName; switchToTeam changes
     * siteID and siteName but leaves this field as it was.
     */
    public BCSite getSite() {
        synchronized (mSiteLock) {return site;}
    }

    public void setSite(BCSite value) {
        synchronized (mSiteLock) {site = value;}
    }

    public BCCategory[] getCategories() {
        synchronized (mCategoriesLock) {return categories;}
    }

    public void setCategories(BCCategory[] value) {
        synchronized (mCategoriesLock) {categories = value;}
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {return customValues;}
    }

    public void setCustomValues(BCCustomValue[] value) {
        synchronized (mCustomValuesLock) {customValues = value;}
    }

    /**
     * Initializes a new instance of the BCBeaconApi class.
     */
    public BCBeaconApi() {
    }

    /**
     * Loads insights for this beacon
     *
     * @param endDate  used as the end date of a date range
     * @param period   the insights period
     * @param duration the number of periods to return
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback callback) {
        // Saved before the request so the onSuccess insights branch can copy them onto the parsed
        // result.
        mBeaconCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;
        // Reads id directly rather than through getBeaconID.
        String requestUrl = String.format("beacons/%s/insights", id);
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        operation.setPath(requestUrl);
        String endDateString = BCDateFormatter.format(endDate);
        // The period enum travels as the integer from BCInsights.getPeriodAsInt, not as its name.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device's current time-zone offset is sent so the server can group the insight
        // periods in local time.
        String currentOffset = BCTimeZoneOffset.getOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", currentOffset);

        operation.setParams(params);
        // The result comes back through onSuccess with type BC_OPERATION_TYPE_GET_BEACON_INSIGHTS.
        operation.execute(mOperationCallback);
    }

    /**
     * Moves Beacon to Team
     */
    public void moveBeaconToTeam(BCTeam team, BCSite site, boolean shouldKeepCategories, BCBeaconCallback callback) {
        // A later request on this instance replaces this callback before the move result arrives.
        mBeaconCallback = callback;

        // A raw map is built and then passed through Gson to JSON text and back into a JSONObject,
        // because the operation body is an org.json object.
        Map map = new HashMap<String, Object>();
        map.put("teamID", team.getTeamID());
        map.put("siteID", site.getSiteID());
        // beaconIDs is a one-element list because the transfer endpoint takes a list of ids; only
        // this beacon is sent.
        map.put("beaconIDs", Arrays.asList(getBeaconID()));
        // Sent as an integer flag: true becomes 1, false becomes 0.
        map.put("keepCategories", shouldKeepCategories ? 1 : 0);

        try {
            String json = GsonProvider.getGson().toJson(map);
            BCLog.Log.d(TAG, "moveBeaconToTeam map: %s", json);
            JSONObject json1 = new JSONObject(json);
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            operation.setPath("beacontransfer");
            operation.setBody(json1);
            // On success, onSuccess treats BC_OPERATION_TYPE_MOVE_BEACON like a refresh and calls
            // onDidRefreshBeacon.
            operation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            // Only the JSON reparse can throw here; the error is logged and no callback method is
            // called.
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Does a PUT request to update changes made to an existing beacon
     *
     * @param beacon   The beacon to update
     * @param callback The callback (responseObject -> NULL)
     */
    public void updateBeacon(BCBeaconApi beacon, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        try {
            // Serializing as BCBeaconInternal means Gson writes that class's fields, so the
            // request body reflects whatever fields the given object holds at this moment;
            // switchToTeam relies on this by changing fields first.
            String json = GsonProvider.getGson().toJson(beacon, BCBeaconInternal.class);
            JSONObject json1 = new JSONObject(json);
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            // The path uses this instance's id even when another beacon object is passed in.
            operation.setPath("beacons/" + id);
            operation.setBody(json1);
            operation.execute(mOperationCallback);
        } catch (JSONException e) {
            // As in moveBeaconToTeam, a parse failure is only logged and the callback is never
            // told.
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Switches this beacon to the given, or "no" team and site.
     * If beacon has categories that are not in the given team, shouldKeepCategories lets the
     * app decide to create the same categories in the destination team or delete them.
     */
    public void switchToTeam(final BCTeam toTeam, final BCSiteInternal toSite, final boolean shouldKeepCategories, final BCBeaconCallback callback) {
        // Works in two stages: an optional asynchronous category mapping against toTeam, then the
        // seven-argument switchToTeam that performs the PUT.
        mBeaconCallback = callback;
        final BCSiteInternal fromSite;
        // The source team comes from the logged-in person's cached teams by the current teamID;
        // the source site and teamID are captured now so a failed update can restore them.
        final BCTeam fromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);
        // A null or empty siteID both mean the beacon has no source site.
        if (this.siteID != null && this.siteID.length() > 0) {
            fromSite = fromTeam.getCachedSiteWithSiteID(this.siteID);
        } else {
            fromSite = null;
        }

        // Categories are mapped only when the caller asks to keep them and the beacon has at least
        // one; otherwise the beacon moves with null categories.
        if (shouldKeepCategories && this.categories != null && this.categories.length > 0) {
            toTeam.getCategories(true, new NoOpTeamCallback() {
                @Override
                public void onDidLoadCategories(List<BCCategory> toCategories) {
                    List<BCCategory> keepCategories = new ArrayList<BCCategory>();
                    List<BCCategory> newCategories = new ArrayList<BCCategory>();
                    // Each category is mapped into the destination team. ValteNor categories pass
                    // through unchanged. Other categories reuse a destination category with the
                    // same type and a case-insensitive name match, or are queued for creation in
                    // toTeam.
                    for (BCCategory fromCategory : BCBeaconApi.this.categories) {
                        // The inner search stops at the first destination category whose type is
                        // equal and whose name matches ignoring case. For example, a source
                        // category of the same type named "lobby" reuses a destination category
                        // named "Lobby" instead of creating one.
                        if (fromCategory.getCategoryType() != BC_CATEGORY_TYPE_VALTENOR) {
                            BCCategory toCategory = null;
                            for (BCCategory x : toCategories) {
                                if (x.getCategoryType() == fromCategory.getCategoryType()
                                        && x.getName().equalsIgnoreCase(fromCategory.getName())) {
                                    toCategory = x;
                                    break;
                                }
                            }
                            if (toCategory != null) {
                                keepCategories.add(toCategory);
                            } else {
                                // The new category copies the source type ID and name but gets the
                                // destination team ID; it has no server identity until
                                // createCategories returns.
                                BCCategory newCategory = new BCCategory();
                                newCategory.setCategoryTypeID(fromCategory.getCategoryTypeID());
                                newCategory.setName(fromCategory.getName());
                                newCategory.setTeamID(toTeam.getTeamID());
                                newCategories.add(newCategory);
                            }
                        } else {
                            // ValteNor categories are kept unchanged
                            keepCategories.add(fromCategory);
                        }
                    }// for-each

                    // When nothing needs creating, the switch proceeds immediately with the reused
                    // and ValteNor categories.
                    if (newCategories.size() <= 0) {
                        // keepCategories becomes the new array, while the current categories array
                        // is passed as fromCategories so a failed PUT can put it back.
                        BCBeaconApi.this.switchToTeam(toTeam, toSite, keepCategories.toArray(new BCCategory[keepCategories.size()]), fromTeam, fromSite, BCBeaconApi.this.categories, callback);
                    } else {
                        // Only the missing categories are created, in one batch call on the
                        // destination team.
                        toTeam.createCategories(newCategories, new NoOpTeamCallback() {
                            @Override
                            public void onDidCreateCategories(List<BCCategory> categories) {
                                // Created categories are appended after the reused and ValteNor
                                // ones, so the final array holds both.
                                keepCategories.addAll(categories);
                                BCBeaconApi.this.switchToTeam(toTeam, toSite, keepCategories.toArray(new BCCategory[keepCategories.size()]), fromTeam, fromSite, BCBeaconApi.this.categories, callback);
                            }

                            @Override
                            public void onDidFailWithError(BCError error) {
                                // A failed creation reports to the callback argument directly; the
                                // switch is not attempted and no fields have changed yet.
                                callback.onDidFailWithError(error);
                            }
                        });
                    }
                }// onDidLoadCategories

                @Override
                public void onDidFailWithError(BCError error) {
                    // A failed category load reports through mBeaconCallback, which holds this
                    // call's callback unless another request on this instance has replaced it
                    // since.
                    BCBeaconApi.this.mBeaconCallback.onDidFailWithError(error);
                }
            });

        } else {
            // With null toCategories the beacon's categories are cleared by the update that
            // follows.
            BCBeaconApi.this.switchToTeam(toTeam, toSite, null, fromTeam, fromSite, BCBeaconApi.this.categories, callback);
        }
    }

    /**
     * Switches this beacon to the given, or "no" team and site.
     * <p>
     * If team is changing, category changes can be made in the same operation.
     */
    public void switchToTeam(final BCTeam toTeam,
                             final BCSiteInternal toSite,
                             final BCCategory[] toCategories,
                             final BCTeam fromTeam,
                             final BCSiteInternal fromSite,
                             final BCCategory[] fromCategories,
                             final BCBeaconCallback callback) {
        // Overwritten again at once by updateBeacon with the no-op callback below, which then
        // forwards to callback itself.
        mBeaconCallback = callback;

        // Fields are changed before the PUT because updateBeacon serializes this object; a null
        // toTeam or toSite moves the beacon to no team or site.
        this.teamID = toTeam != null ? toTeam.getTeamID() : null;
        this.siteID = toSite != null ? toSite.getSiteID() : null;
        this.siteName = toSite != null ? toSite.getName() : null;
        this.categories = toCategories;

        // Passing this makes the body the beacon's new state; onSuccess calls onDidUpdateBeacon on
        // this anonymous callback when the PUT succeeds.
        this.updateBeacon(this, new NoOpBeaconCallback() {
            @Override
            public void onDidUpdateBeacon() {
                // Cached counts are adjusted only after server success. For example, moving from a
                // team showing 5 beacons to one showing 2 leaves 4 and 3. When both are the same
                // cached team object, the decrease and increase cancel out.
                if (fromTeam != null) {
                    fromTeam.setBeaconCount(fromTeam.getBeaconCount() - 1);
                    // A site count is changed only when its team is non-null, because site changes
                    // sit inside the team checks.
                    if (fromSite != null) {
                        fromSite.setBeaconCount(fromSite.getBeaconCount() - 1);
                    }
                }
                if (toTeam != null) {
                    toTeam.setBeaconCount(toTeam.getBeaconCount() + 1);
                    if (toSite != null) {
                        toSite.setBeaconCount(toSite.getBeaconCount() + 1);
                    }
                }
                callback.onDidUpdateBeacon();
            }

            @Override
            public void onDidFailWithError(BCError error) {
                // Rolls back all four fields to the values captured before the switch so the
                // object matches the server again, then reports the error.
                BCBeaconApi.this.teamID = fromTeam != null ? fromTeam.getTeamID() : null;
                BCBeaconApi.this.siteID = fromSite != null ? fromSite.getSiteID() : null;
                BCBeaconApi.this.siteName = fromSite != null ? fromSite.getName() : null;
                BCBeaconApi.this.categories = fromCategories;
                callback.onDidFailWithError(error);
            }
        });
    }

    /**
     * Returns BCBeaconVersionPaginator object with beacons/:beacon-id/versions path
     */
    public BCBeaconVersionPaginator getBeaconVersionPaginator() {
        // The paginator receives the base versions path and does its own paging requests.
        String requestUrl = String.format("beacons/%s/versions", id);
        return new BCBeaconVersionPaginator(requestUrl);
    }

    /**
     * Get details about the specified version of the beacon.
     *
     * @param version  The version of the beacon you wish to see.
     * @param callback The callback (responseObject -> BCBeaconVersion)
     */
    public void getBeaconVersion(Integer version, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        // The version is concatenated into the path, so null or non-positive values go to the
        // server as given.
        operation.setPath("beacons/" + id + "/versions/" + version);
        operation.execute(mOperationCallback);
    }

    /**
     * Get details about the feature set and versions of software that should be running on the beacon.
     *
     * @param callback The callback (responseObject -> BCBeaconVersion)
     */
    public void getLatestBeaconVersion(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        // Result arrives through onDidGetLatestBeaconVersion.
        operation.setPath("beacons/" + id + "/versions/latest");
        operation.execute(mOperationCallback);
    }

    /**
     * Get details about the settings of the latest version of the beacon.
     *
     * @param callback The callback (responseObject -> BCBeaconVersion)
     */
    public void getLatestBeaconSettings(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        // Uses the same operation type as getLatestBeaconVersion, so the settings result is read
        // from the same EXTRA_BEACON_VERSION key and delivered through
        // onDidGetLatestBeaconVersion.
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/latest/settings");
        operation.execute(mOperationCallback);
    }

    /**
     * Used to confirm that you've consumed (or successfully updated the beacon to) a particular version of the beacon.
     *
     * @param version  The version of the beacon you've consumed / updated the beacon to.
     * @param callback The callback (responseObject -> NULL)
     */
    public void confirmBeaconVersion(Integer version, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        PutObjectsOperation operation = new PutObjectsOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/" + version + "/confirm");
        // The PUT carries an empty JSON object; the version in the path is what is confirmed.
        operation.setBody(new JSONObject());
        operation.execute(mOperationCallback);
    }

    /**
     * Confirms a beacon update, sending the raw beacon status data base64 encoded.
     *
     * @param rawBeaconStatusData byte[]
     * @param callback            The callback (responseObject -> NULL)
     */
    public void confirmBeaconUpdateWithStatusData(byte[] rawBeaconStatusData, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        // NO_WRAP keeps the Base64 text on one line, because line breaks would corrupt the query
        // value.
        final String base64StatusString = Base64.encodeToString(rawBeaconStatusData, Base64.NO_WRAP);
        // Uri.encode escapes the Base64 characters '+', '/' and '=' so they survive as a query
        // parameter; Locale.US keeps the formatting independent of the device locale.
        final String requestUrl = String.format(Locale.US, "beacons/%s/versions/confirm?status=%s", id, Uri.encode(base64StatusString));
        PutObjectsOperation operation = new PutObjectsOperation();
        // Shares the confirm operation type with confirmBeaconVersion, so success is reported
        // through onDidConfirmBeaconVersion.
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setPath(requestUrl);
        operation.setBody(new JSONObject());
        operation.execute(mOperationCallback);
    }

    /**
     * Refreshes beacon
     */
    public void refreshBeacon(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        // The refreshed beacon is handed to the session manager in onSuccess, not to the callback.
        operation.setPath("beacons/" + id);
        operation.execute(mOperationCallback);
    }

    /**
     * Get the specified latest version of the beacon
     *
     * @param callback The callback (responseObject -> BCBeacon)
     */
    public void getLatestBeacon(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        // Same path as refreshBeacon; the version=latest parameter and a different operation type
        // make onSuccess pass the parsed beacon to onDidGetLatestBeacon instead.
        operation.setPath("beacons/" + id);
        Map<String, String> params = new HashMap<>();
        params.put("version", "latest");
        operation.setParams(params);
        operation.execute(mOperationCallback);
    }

    /**
     * Get the beacon regions belonging to the team from API
     */
    public void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
        // Uses the team ID, not the beacon id, so teamID must be set before this is called.
        operation.setPath("teams/" + this.getTeamID() + "/beaconRegions");
        operation.execute(mOperationCallback);
    }

    /**
     * Get any beacon modes that the beacon has now or will have in the future
     *
     * @param mode     request parameters, may be null
     * @param callback The callback (responseObject -> BCBeaconMode[])
     */
    public void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> mode) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);
        operation.setPath("beacons/" + id + "/beaconModes");
        // A null map sends the request with no query parameters.
        if (mode != null) {
            operation.setParams(mode);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Get any beacon loudnesses that the beacon has now or will have in the future
     *
     * @param loadUnessess request parameters, may be null
     * @param callback     The callback (responseObject -> BCBeaconLoudness[])
     */
    public void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> loadUnessess) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);
        operation.setPath("beacons/" + id + "/beaconLoudnesses");
        // Same rule as the modes request: parameters are sent only when a map is given.
        if (loadUnessess != null) {
            operation.setParams(loadUnessess);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Get any beacon targetSpeeds that the beacon has now or will have in the future
     *
     * @param targetSpeeds request parameters, may be null
     * @param callback     The callback (responseObject -> BCTargetSpeed[])
     */
    public void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> targetSpeeds) {
        mBeaconCallback = callback;
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);
        operation.setPath("beacons/" + id + "/targetspeeds");
        // Null means no query parameters; otherwise the map is sent unchanged.
        if (targetSpeeds != null) {
            operation.setParams(targetSpeeds);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Dispatches operation results and errors to mBeaconCallback
     */
    protected OperationCallback mOperationCallback = new OperationCallback() {

        // onSuccess compares the finished operation's type against each known type in turn, reads
        // the matching parcelable from resultData, and calls one mBeaconCallback method; types
        // that match no branch produce no callback.
        @Override
        public void onSuccess(BCOperation operation, Bundle resultData) {
            if (operation.getOperationType() == BC_OPERATION_TYPE_UPDATE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidUpdateBeacon();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // Read without a null check, so the insights branch needs the operation to have
                // put a parcelable under this key.
                BCBeaconInsights beaconInsights = resultData.getParcelable("ValteNorSDK_BEACON_INSIGHTS");

                // Overrides values parsed from the response with the arguments of the request, so
                // the insights carry exactly the range the caller asked for.
                if (mEndDate != null) {
                    beaconInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    beaconInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    beaconInsights.setDuration(mDuration);
                }

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidLoadBeaconInsights(beaconInsights);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                BCBeaconVersion beaconVersion = resultData.getParcelable("EXTRA_BEACON_VERSION");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconVersion(beaconVersion);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                BCBeaconVersion beaconVersion = resultData.getParcelable("EXTRA_BEACON_VERSION");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidConfirmBeaconVersion();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                // Unlike the other branches, nothing is reported when no beacon is in the result,
                // so the caller's callback is not called at all.
                BCBeaconInternal beacon = resultData.getParcelable("ValteNorSDK_BEACON");

                if (beacon != null) {
                    BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getSessionManager();
                    // The single beacon is wrapped in an update record with retry count 200 and
                    // enabled set to false, and passed to the session manager's sync handler,
                    // which stores it the same way as a sync result.
                    BCBeaconUpdateRecord batch = new BCBeaconUpdateRecord();
                    batch.setRetryCount(200);
                    batch.setBeacons(Arrays.asList(beacon));
                    batch.setEnabled(false);
                    beaconManager.handleSyncResult(batch);

                    if (mBeaconCallback != null) {
                        mBeaconCallback.onDidRefreshBeacon();
                    }
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_MOVE_BEACON) {
                // A successful team transfer is reported as a refresh; callers get no separate
                // move callback.
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_LATEST_BEACON) {
                BCBeaconInternal beacon = resultData.getParcelable("ValteNorSDK_BEACON");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeacon(beacon);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                // getParcelableArray returns Parcelable[], so this cast needs the operation to
                // have stored an array of this exact element type.
                BCBeaconMode[] beaconModes = (BCBeaconMode[])resultData.getParcelableArray("ValteNorSDK_BEACON_MODES");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconModes(beaconModes);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[])resultData.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                // Results go to onDidGetTargetSpeeds; a null array is passed through as is.
                BCTargetSpeed[] targetSpeeds = (BCTargetSpeed[]) resultData.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetTargetSpeeds(targetSpeeds);
                }
            }  else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                // Team beacon regions requested by getBeaconRegionsInTeamFromApi arrive here.
                BCBeaconRegion[] beaconRegions = (BCBeaconRegion[])resultData.getParcelableArray("ValteNorSDK_BEACON_REGIONS");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconRegions(beaconRegions);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE) {
                // the firmware is only read here; no callback is made for it
                BCBeaconFirmware beaconFirmware = resultData.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
                if (beaconFirmware != null) {
                    return;
                }
            }
        }//onSuccess

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle resultData) {

        }

        // Every failed operation, whatever its type, is reported through the callback stored last;
        // switchToTeam's no-op callback turns an update failure into a field rollback.
        @Override
        public void onFailure(BCOperation operation, BCError error) {
            if (mBeaconCallback != null) {
                mBeaconCallback.onDidFailWithError(error);
            }
        }

    };// callback

    /**
     * An empty implementation of the {@link com.valtenor.sdk.BCBeaconCallback} interface
     * used internally; subclasses override only the methods they need.
     */
    private class NoOpBeaconCallback implements BCBeaconCallback {
        /**
         * Every method does nothing; switchToTeam overrides only onDidUpdateBeacon and
         * onDidFailWithError.
         */
        @Override
        public void onDidUpdateBeacon() {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion ver) {
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion ver) {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] modes) {
        }

        @Override
        public void onDidConfirmBeaconVersion() {
        }

        @Override
        public void onDidRefreshBeacon() {
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon latestBeacon) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses) {
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {
        }
    }

    /**
     * Team callback whose methods all do nothing; switchToTeam overrides onDidLoadCategories,
     * onDidCreateCategories and onDidFailWithError so it can chain the category mapping into the
     * beacon update.
     */
    private class NoOpTeamCallback implements BCTeamCallback {
        @Override
        public void onDidUpdateTeam() {
        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {
        }

        @Override
        public void onDidCreateApp(BCApp app) {
        }

        @Override
        public void onDidDeleteApp() {
        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {
        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
        }

        @Override
        public void onDidCreateSite(BCSite site) {
        }

        @Override
        public void onDidDeleteSite() {
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {
        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidCreateCategory(BCCategory category) {
        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidDeleteCategory() {
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {
        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> bcAlerts) {
        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights insights) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    }
}
