/*
 * Implements site operations: it holds the site and team ids, the cache times, and cached
 * categories and custom values, and it sends update, fetch, team-switch and insights requests as
 * operation objects. Every operation reports back to the single mOperationCallback, which branches
 * on the operation type, updates the caches, and then calls mSiteCallback. Each public request
 * overwrites mSiteCallback, and the insights request also overwrites its stored parameters, so a
 * result is delivered with whatever callback and parameters the latest request set. Beacons are
 * not stored here; they are read from the session manager and selected by this site's id whenever
 * needed.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BCSiteApi {

    private static final String TAG = BCSiteApi.class.getSimpleName();

    /**
     * Each cached field pairs a volatile field with its own lock object, and its getter and setter
     * synchronize on that lock.
     */
    private final Object mSiteIDLock = new Object();
    protected volatile String id;
    public String getSiteID() {
        synchronized ( mSiteIDLock ) {
            return id;
        }
    }

    public void setSiteID(String value) {
        synchronized ( mSiteIDLock ) {
            id = value;
        }
    }

    private final Object mTeamIDLock = new Object();
    protected volatile String teamID;

    public String getTeamID() {
        synchronized ( mTeamIDLock ) {
            return teamID;
        }
    }

    public void setTeamID(String value) {
        synchronized ( mTeamIDLock ) {
            teamID = value;
        }
    }

    private final Object mCachedBeaconsAtLock = new Object();
    protected volatile Date cachedBeaconsAt;
    public Date getCachedBeaconsAt() {
        synchronized ( mCachedBeaconsAtLock ) {
            return cachedBeaconsAt;
        }
    }

    public void setCachedBeaconsAt(Date value) {
        synchronized ( mCachedBeaconsAtLock ) {
            cachedBeaconsAt = value;
        }
    }

    private final Object mNumberOfBeaconsCachedLock = new Object();
    /**
     * Set to the size of the beacon list from the latest successful GET_BEACONS result.
     */
    protected volatile int mNumberOfBeaconsCached;
    public int getNumberOfBeaconsCached() {
        synchronized ( mNumberOfBeaconsCachedLock ) {
            return mNumberOfBeaconsCached;
        }
    }

    public void setNumberOfBeaconsCached(int value) {
        synchronized ( mNumberOfBeaconsCachedLock ) {
            mNumberOfBeaconsCached = value;
        }
    }

    private final Object mCachedCategoriesAtLock = new Object();
    protected volatile Date cachedCategoriesAt;
    public Date getCachedCategoriesAt() {
        synchronized ( mCachedCategoriesAtLock ) {
            return cachedCategoriesAt;
        }
    }

    public void setCachedCategoriesAt(Date value) {
        synchronized ( mCachedCategoriesAtLock ) {
            cachedCategoriesAt = value;
        }
    }

    private final Object mCachedCategoriesLock = new Object();
    protected volatile BCCategory[] cachedCategories;
    /**
     * Arrays.asList returns a fixed-size view backed by the cached array, so set() on the result
     * writes into the cache while add() and remove() throw UnsupportedOperationException; null
     * means categories were never cached.
     */
    public List<BCCategory> getCachedCategories() {
        synchronized ( mCachedCategoriesLock ) {
            return cachedCategories == null ? null : Arrays.asList(cachedCategories);
        }
    }

    public void setCachedCategories(BCCategory[] value) {
        synchronized ( mCachedCategoriesLock ) {
            cachedCategories = value;
        }
    }

    private final Object mCustomValuesLock = new Object();
    protected volatile BCCustomValue[] customValues;
    public BCCustomValue[] getCustomValues() {
        synchronized ( mCustomValuesLock ) {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized ( mCustomValuesLock ) {
            this.customValues = customValues;
        }
    }

    /**
     * Each call asks the session manager for its current beacons and passes them, with this site's
     * id, to ListFilters.filterBySiteId, so the result follows the session manager's state rather
     * than a local copy.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        List<BCBeaconInternal> beacons = ServiceLocator.getInstance().getSessionManager().getBeacons();
        return ListFilters.filterBySiteId(beacons, this.id);
    }

    /**
     * Set by switchToTeam and read by the SWITCH_TO_TEAM branch to move one site's worth of count
     * between the two teams.
     */
    private BCTeam mFromTeam;
    private BCTeam mToTeam;
    protected BCSiteCallback mSiteCallback;

    /**
     * These three are set by getSiteInsightsForEndDate and copied onto the insights result when it
     * arrives.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    public BCSiteApi() {}

    //region Operation Callbacks
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle args) {
            // The branch is chosen by the operation's type, and results whose type matches none of
            // the branches are ignored.
            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {
                if (mSiteCallback != null) {
                    mSiteCallback.onDidUpdateSite();
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                // The fetched list replaces the cached categories as an array, and the cache time
                // is set to now so hasCategoriesCacheExpired treats the new data as fresh.
                List<BCCategory> categories = args.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                setCachedCategories(categories.toArray(new BCCategory[categories.size()]));
                setCachedCategoriesAt(new Date());

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadCategories(getCachedCategories());
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeaconInternal> beacons = args.getParcelableArrayList("ValteNorSDK_BEACONS");

                // With a null beacon list nothing is cached and the callback is not called.
                if (beacons != null) {
                    BCBeaconManagerInternal beaconManager =  ServiceLocator.getInstance().getSessionManager();
                    BCBeaconUpdateRecord record = new BCBeaconUpdateRecord();
                    record.setRetryCount(200);
                    record.setBeacons(beacons);
                    record.setData(id);
                    // Sync handling runs before cacheSiteCategoriesFromCachedBeacons because that
                    // method reads beacons back from this same session manager.
                    beaconManager.handleSyncResult(record);

                    setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
                    setCachedBeaconsAt(new Date());
                    // This overwrites any separately fetched category cache with the categories
                    // derived from the site's beacons, and resets the category cache time.
                    cacheSiteCategoriesFromCachedBeacons();

                    if (mSiteCallback != null) {
                        mSiteCallback.onDidLoadBeacons((List) getCachedBeacons());
                    }
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                BCSiteInternal updatedSite = args.getParcelable("ValteNorSDK_SITE");

                // Counts move by one, so a source team with 5 sites drops to 4 and a target team
                // with 2 rises to 3.
                mFromTeam.setSiteCount(mFromTeam.getSiteCount() - 1);
                mToTeam.setSiteCount(mToTeam.getSiteCount() + 1);

                if (mSiteCallback != null) {
                    mSiteCallback.onDidSwitchToTeam(updatedSite);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights siteInsights = args.getParcelable("ValteNorSDK_SITE_INSIGHTS");

                // The request parameters come from instance fields, so a second insights request
                // made before this result arrives replaces the values applied here.
                if (mEndDate != null) {
                    siteInsights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    siteInsights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    siteInsights.setDuration(mDuration);
                }

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadSiteInsights(siteInsights);
                }
            }
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle args) {}

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidFailWithError(error);
            }
        }
    };
    //endregion

    //region Private Functions
    private void cacheSiteCategoriesFromCachedBeacons() {
        // Keying on category id removes duplicates across beacons; if two beacons carry category
        // "c1", one entry remains, taken from the beacon met last.
        Map<String, BCCategory> cachedCategories = new HashMap<String, BCCategory>();

        for (BCBeaconInternal beacon : (List<BCBeaconInternal>) (List) getCachedBeacons()) {
            if (beacon.getCategories() != null) {
                for (BCCategory category : beacon.getCategories()) {
                    cachedCategories.put(category.getCategoryID(), category);
                }
            }
        }

        setCachedCategories(cachedCategories.values().toArray(new BCCategory[cachedCategories.size()]));
        setCachedCategoriesAt(new Date());
    }

    /**
     * Serializes the whole site through Gson into a JSON body and sends it with
     * PutObjectsOperation to "sites/<id>"; a bundle, when given, is attached to the operation. On
     * JSONException the error is logged and no callback is called.
     */
    private void updateSite(BCSiteInternal site, BCSiteCallback siteCallback, Bundle bundle) {

        this.mSiteCallback = siteCallback;

        try {
            JSONObject siteDictionary = new JSONObject(GsonProvider.getGson().toJson(site, BCSiteInternal.class));
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            operation.setPath("sites/" + id);
            if (bundle != null) {
                operation.setBundle(bundle);
            }
            operation.setBody(siteDictionary);
            operation.execute(mOperationCallback);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }
    //endregion

    //region Public Functions

    /**
     * Returns true if the cached categories have expired
     */
    public boolean hasCategoriesCacheExpired() {
        // Reads the field directly rather than through its locked getter.
        return DateUtils.isExpired(this.cachedCategoriesAt);
    }

    public void getCategories(boolean preferCache, BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;

        // With preferCache true and the cache not expired, the callback runs on the calling thread
        // before this method returns; otherwise a paginated fetch is started and the result
        // arrives through mOperationCallback.
        if (preferCache && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadCategories(getCachedCategories());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setPath("sites/" + this.id + "/categories");
            operation.execute(mOperationCallback, null);
        }
    }

    /**
     * Returns true if the cached beacons have expired
     */
    public boolean hasBeaconsCacheExpired() {
        return DateUtils.isExpired(this.cachedBeaconsAt);
    }

    public void getBeacons(boolean preferCache, BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;

        // Uses the same decision as getCategories, but based on cachedBeaconsAt, which only a
        // successful GET_BEACONS result sets.
        if (preferCache && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadBeacons((List) getCachedBeacons());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            // The path includes teamID, so after switchToTeam the beacons are requested under the
            // new team.
            operation.setPath("teams/" + this.teamID + "/sites/" + this.id + "/beacons");
            operation.execute(mOperationCallback, null);
        }
    }

    public void updateSite(final BCSite site, final BCSiteCallback siteCallback) {
        // Only BCSiteInternal instances are accepted; the cast throws ClassCastException for any
        // other BCSite implementation.
        updateSite((BCSiteInternal)site, siteCallback, null);
    }

    public void switchToTeam(BCSiteInternal site, BCTeam team, BCSiteCallback siteCallback) {
        // The old team is looked up among the logged-in person's cached teams before teamID is
        // overwritten on the next line; reversing these lines would look up the target team
        // instead.
        this.mFromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);
        this.mToTeam = team;
        this.teamID = this.mToTeam.getTeamID();

        Bundle args = new Bundle();
        // The site travels in the operation's bundle under the same key the SWITCH_TO_TEAM branch
        // reads.
        args.putParcelable("ValteNorSDK_SITE", site);
        updateSite(site, siteCallback, args);
    }

    public void getSiteInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;
        mEndDate = endDate;
        mPeriod = period;
        // The long is boxed into mDuration, so once this method has run mDuration is never null.
        mDuration = duration;

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        operation.setPath("teams/" + this.teamID + "/sites/" + this.id + "/insights");

        // Query values are sent as strings, so a duration of 7 becomes "7", and the period is
        // first mapped to a number by BCInsights.getPeriodAsInt.
        String formattedDate = BCDateFormatter.format(endDate);
        String numericPeriodValue = String.valueOf(BCInsights.getPeriodAsInt(period));
        String theDuration = String.valueOf(duration);
        String timeZoneOffsetInterval = BCTimeZoneOffset.getOffset();

        Map<String, String> theParams = new HashMap<>();
        theParams.put("endDate", formattedDate);
        theParams.put("period", numericPeriodValue);
        theParams.put("duration", theDuration);
        theParams.put("offset", timeZoneOffsetInterval);
        operation.setParams(theParams);

        operation.execute(mOperationCallback);
    }
    //endregion
}
