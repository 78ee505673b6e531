package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCTeamApi {
    //region Properties
    protected static final String TAG = "BCTeamApi";

    protected String id;

    protected BCApp[] mCachedApps;
    protected Date mCachedAppsAt;

    protected BCPerson[] mCachedTeammates;
    protected Date mCachedTeammatesAt;

    protected BCBeaconRegion[] mCachedBeaconRegions;
    protected Date mCachedBeaconRegionsAt;

    protected BCCategory[] mCachedCategories;
    protected Date mCachedCategoriesAt;

    protected Integer mNumberOfBeaconsCached;
    protected Date mCachedBeaconsAt;

    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;

    private List<BCCategory> mCreatedCategories;
    //endregion

    /**
     * Number of sites of this team, adjusted when a site is created or deleted.
     */
    protected Integer siteCount;

    /**
     * Cached site count used to determine if the cached sites are up-to-date
     */
    protected Integer mNumberOfSitesCached = 0;

    protected Date mCachedSitesAt;

    private BCTeamCallback mTeamCallback;

    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    public String getTeamID() {
        return id;
    }

    public void setTeamID(String id) {
        this.id = id;
    }

    public Integer getSiteCount() {
        return siteCount;
    }

    public void setSiteCount(Integer siteCount) {
        this.siteCount = siteCount;
    }


    public List<BCApp> getCachedApps() {
        // Wraps the cached array without copying, so the list has a fixed size and writes through
        // to the cache. It is null until the first fetch.
        return mCachedApps == null ? null : Arrays.asList((BCApp[]) mCachedApps);

    }


    public Date getCachedAppsAt() {
        return mCachedAppsAt;
    }


    public List<BCPerson> getCachedTeammates() {
        return mCachedTeammates == null ? null : Arrays.asList((BCPerson[]) mCachedTeammates);

    }


    public Date getCachedTeammatesAt() {
        return mCachedTeammatesAt;
    }


    public Integer getNumberOfSitesCached() {
        return mNumberOfSitesCached;
    }


    public Date getCachedSitesAt() {
        return mCachedSitesAt;
    }


    public List<BCBeaconRegion> getCachedBeaconRegions() {
        return mCachedBeaconRegions == null ? null : Arrays.asList((BCBeaconRegion[]) mCachedBeaconRegions);
    }


    public Date getCachedBeaconRegionsAt() {
        return mCachedBeaconRegionsAt;
    }


    public List<BCCategory> getCachedCategories() {
        return mCachedCategories == null ? null : Arrays.asList((BCCategory[]) mCachedCategories);

    }


    public Date getCachedCategoriesAt() {
        return mCachedCategoriesAt;
    }


    public Integer getNumberOfBeaconsCached() {
        return mNumberOfBeaconsCached;
    }


    public Date getCachedBeaconsAt() {
        return mCachedBeaconsAt;
    }


    public List<BCTeamInvite> getCachedTeamInvites() {
        return mCachedTeamInvites == null ? null : Arrays.asList((BCTeamInvite[]) mCachedTeamInvites);

    }


    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    //region BCApp fetching
    /**
     * Determine whether the cached apps for the current team has expired.
     *
     * @return YES if the cached apps has expired.
     */
    public boolean hasAppsCacheExpired() {
        return DateUtils.isExpired(mCachedAppsAt);
    }

    /**
     * Create a new app within this team on the ValteNor servers.
     *
     * @param app The app to be created.
     */
    public void createApp(BCApp app, final BCTeamCallback callback) {
        // Every public request replaces the shared callback. Any response still pending is
        // delivered to this callback from now on.
        this.mTeamCallback = callback;
        // The cast requires callers to pass the SDK's internal implementation. Any other BCApp
        // throws ClassCastException.
        final BCAppInternal appInternal = (BCAppInternal) app;
        try {
            // The team ID is set on the model before serialization so the created app belongs to
            // this team. The model passed in is modified.
            appInternal.setTeamID(id);
            final Gson gson = GsonProvider.getGson();
            final JSONObject jsonObject = new JSONObject(gson.toJson(appInternal, BCAppInternal.class));
            final PostObjectsOperation postObjectsOperation = new PostObjectsOperation();
            postObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
            postObjectsOperation.setPath("apps");
            postObjectsOperation.setBody(jsonObject);
            postObjectsOperation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void deleteApp(BCApp app, final BCTeamCallback callback) {
        mTeamCallback = callback;
        final BCAppInternal appInternal = (BCAppInternal) app;
        final DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
        deleteObjectsOperation.setPath("apps/" + appInternal.getAppID());
        deleteObjectsOperation.execute(mOperationCallback);

    }

    /**
     * Fetch all apps within this team.
     *
     * @param preferCached YES to return cached apps if apps have been previously loaded.
     */
    public void getApps(final boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;

        // Returns the cached list only when the caller asks for it and the cache hasn't expired.
        // Otherwise it fetches every page from the server.
        if (preferCached && !hasAppsCacheExpired()) {
            // The cached list can be null if apps were never fetched but the expiry check still
            // passes; it is handed on as is.
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadApps(getCachedApps());
        } else {
            final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
            requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS);
            requestOperation.setPath("teams/" + id + "/apps");
            requestOperation.execute(mOperationCallback, null);
        }
    }
    //endregion

    //region BCTeammate fetching
    /**
     * Determine whether the cached teammates for the current team has expired.
     *
     * @return YES if the cached teammates has expired.
     */
    public boolean hasTeammatesCacheExpired() {
        return DateUtils.isExpired(mCachedTeammatesAt);
    }

    /**
     * Update a team on the Valtenor servers.
     *
     * @param callback Callback method.
     */
    public void updateTeam(final BCTeam team, final BCTeamCallback callback) {
        mTeamCallback = callback;

        try {
            final Gson gson = GsonProvider.getGson();
            final JSONObject jsonObject = new JSONObject(gson.toJson(team, BCTeam.class));
            final PutObjectsOperation objectsOperation = new PutObjectsOperation();
            objectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
            objectsOperation.setPath("teams/" + id);
            objectsOperation.setBody(jsonObject);
            objectsOperation.execute(mOperationCallback);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }


    /**
     * Fetch all teammates within this team.
     *
     * @param preferCached YES to return cached teammates if teammates have been previously loaded.
     */
    public void getTeammates(final boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;

        if (preferCached && !hasTeammatesCacheExpired()) {
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadTeammates(getCachedTeammates());
        } else {
            final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
            requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
            requestOperation.setPath("teams/" + id + "/teammates");
            requestOperation.execute(mOperationCallback, null);
        }
    }
    //endregion

    //region BCSite fetching
    /**
     * Returns whether the cached sites for the current team have expired, based on the last successful sites fetch or if the expected number of sites has changed.
     *
     * @return YES if the sites has expired.
     */
    public boolean hasSitesCacheExpired() {
        // Unboxes mNumberOfSitesCached, which starts at 0. Before the first fetch the cache is
        // already expired by date. After a fetch, the cache also counts as expired when the number
        // of team sites in the shared configuration no longer matches the number last fetched, for
        // example after a site is added or removed elsewhere.
        return DateUtils.isExpired(mCachedSitesAt) || mNumberOfSitesCached.intValue() != getCachedSites().size();
    }

    /**
     * Returns the cached sites for the current team.
     *
     * @return a list of cached sites.
     */
    public List<BCSiteInternal> getCachedSites() {
        // Reads from the shared site store, which holds sites of all teams. Only this team's sites
        // are kept.
        final SiteManagerInternal siteManagerInternal = ServiceLocator.getInstance().getConfiguration();
        final List<BCSiteInternal> allSites = siteManagerInternal.getSites();

        return ListFilters.filterByTeamId(allSites, id);
    }

    /*
     * Get the first cached site with a site ID that matches *siteId*
     */

    public BCSiteInternal getCachedSiteWithSiteID(String siteID) {
        // A blank ID returns null before any lookup.
        if (TextUtils2.isBlank(siteID)) return null;
        List<BCSiteInternal> allSites = getCachedSites();
        for (BCSiteInternal bcSite : allSites) {
            // Calls getSiteID() on each cached site, so a cached site with a null ID throws here.
            if (bcSite.getSiteID().equals(siteID)) return bcSite;
        }
        return null;
    }

    /**
     * Save a new site to the ValteNor servers.
     *
     * @param newSite  A site model to create.
     * @param callback Callback method.
     */
    public void createSite(BCSite newSite, final BCTeamCallback callback) {
        final BCSiteInternal bcSiteInternal = (BCSiteInternal) newSite;
        this.mTeamCallback = callback;
        try {
            bcSiteInternal.setTeamID(id);
            final Gson gson = GsonProvider.getGson();
            final JSONObject jsonObject = new JSONObject(gson.toJson(bcSiteInternal, BCSiteInternal.class));
            final PostObjectsOperation postObjectsOperation = new PostObjectsOperation();
            postObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
            postObjectsOperation.setPath("sites");
            postObjectsOperation.setBody(jsonObject);
            postObjectsOperation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void deleteSite(BCSite site, final BCTeamCallback callback) {
        final BCSiteInternal bcSiteInternal = (BCSiteInternal) site;
        mTeamCallback = callback;
        final Bundle bundle = new Bundle();
        // The site travels with the delete request so the completion handler can remove that same
        // object from the local site store.
        bundle.putParcelable("ValteNorSDK_SITE", bcSiteInternal);
        final DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
        deleteObjectsOperation.setPath("sites/" + bcSiteInternal.getSiteID());
        deleteObjectsOperation.setBundle(bundle);
        deleteObjectsOperation.execute(mOperationCallback);
    }

    /**
     * Fetch all sites for the current team.
     *
     * @param preferCached YES to return cached sites if the sites have been previously loaded.
     * @param callback     A block to be called when site fetching is complete.
     */
    public void getSites(boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;
        if (preferCached && !hasSitesCacheExpired()) {
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadSites((List) getCachedSites());
        } else {
            final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
            requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            requestOperation.setPath("teams/" + id + "/sites");
            requestOperation.execute(mOperationCallback, null);
        }
    }

    /**
     * Determine whether the cached beacon regions for the current team has expired.
     *
     * @return YES if the cached beacon regions has expired.
     */
    public boolean hasCachedBeaconRegionsCacheExpired() {
        return DateUtils.isExpired(mCachedBeaconRegionsAt);
    }

    //region BCCategory
    /**
     * Determine whether the cached categories for the current team has expired.
     *
     * @return YES if the cached categories has expired.
     */
    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isExpired(mCachedCategoriesAt);
    }

    /**
     * Create a new category under the current team on the ValteNor servers.
     *
     * @param newCategory A new category object to be saved.
     * @param callback    Callback method.
     */
    public void createCategory(BCCategory newCategory, final BCTeamCallback callback) {
        createCategory(newCategory, callback, null);
    }

    /**
     * Create a list of categories for this team.
     *
     * @param categories The array of categories to be created.
     */
    public void createCategories(List<BCCategory> categories, final BCTeamCallback callback) {
        // Starts a fresh tally for this batch. A second batch started before the first finishes
        // resets the tally both batches share.
        mCreatedCategories = new ArrayList<BCCategory>();
        Bundle bundle = new Bundle();
        // Every create in the batch carries this same bundle. The completion handler reads the
        // full list back from it to know how many results to wait for.
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(categories));
        for (BCCategory category : categories) {
            createCategory(category, callback, bundle);
        }
    }

    public void deleteCategory(BCCategory category, final BCTeamCallback callback) {
        mTeamCallback = callback;
        final DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
        deleteObjectsOperation.setPath("categories/" + category.getCategoryID());
        deleteObjectsOperation.execute(mOperationCallback);
    }

    /**
     * Get all categories of the current team.
     *
     * @param preferCached YES to return cached categories if categories have been previously loaded.
     */

    public void getCategories(final boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;

        if (preferCached && !hasCategoriesCacheExpired()) {
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadCategories(getCachedCategories());
        } else {
            final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
            requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            // Categories are queried through a teamID parameter rather than a team path.
            requestOperation.setPath("categories");
            Map<String, String> parameterList = new HashMap<String, String>();
            parameterList.put("teamID", id);
            requestOperation.setParameters(parameterList);
            requestOperation.execute(mOperationCallback, null);
        }
    }
    //endregion

    //region BCBeacon
    /**
     * Determine whether the cached beacons for the current team have expired or their expected number has changed.
     *
     * @return YES if the cached beacons has expired.
     */
    public boolean hasBeaconsCacheExpired() {
        // Unboxes mNumberOfBeaconsCached with no default. If it is still null, this throws unless
        // the date check has already returned true. While mCachedBeaconsAt is unset, the
        // short-circuit on the date keeps the count check from running.
        return DateUtils.isExpired(mCachedBeaconsAt) || !mNumberOfBeaconsCached.equals(getCachedBeacons().size());
    }

    /**
     * Returns the cached beacons for the current team.
     *
     * @return List of cached beacons of this team.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        BCBeaconManagerInternal beaconManagerInternal = ServiceLocator.getInstance().getSessionManager();
        return beaconManagerInternal.filterBeacons(new BCPredicate() {
            @Override
            public boolean apply(Object object) {
                return isBeaconOnTeam((BCBeaconInternal) object);
            }

            public boolean isBeaconOnTeam(BCBeaconInternal beaconInternal) {
                // Beacons with no team ID never match, so they are left out of the team's cached
                // beacons.
                return beaconInternal != null && beaconInternal.getTeamID() != null ? beaconInternal.getTeamID().equals(id) : false;
            }
        });
    }
    //endregion

    /* Get all beacons for the team.
     *
     * @param preferCached YES to return locally cached beacons (if applicable).
     * @param callback Callback method.
     */

    public void getBeacons(final boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;
        if (preferCached && !hasBeaconsCacheExpired()) {
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
        } else {
            final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
            requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            requestOperation.setPath("teams/" + id + "/beacons");
            requestOperation.execute(mOperationCallback, null);
        }
    }

    //region BCTeamInvite

    /**
     * Determine whether the cached team invites for the current team has expired.
     *
     * @return YES if the cached team invites has expired.
     */
    public boolean hasTeamInvitesCacheExpired() {
        return DateUtils.isExpired(mCachedTeamInvitesAt);
    }

    /**
     * Fetch all team invites for this team.
     *
     * @param preferCached YES to return cached team invites if team invites have been previously loaded.
     */
    public void getTeamInvites(final boolean preferCached, final BCTeamCallback callback) {
        mTeamCallback = callback;

        if (preferCached && !hasTeamInvitesCacheExpired()) {
            if (mTeamCallback != null)
                mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
        } else {
            // Invites are fetched as a single cached object operation, not through paginated
            // requests.
            final CacheObjectOperation cacheObjectOperation = new CacheObjectOperation();
            cacheObjectOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
            cacheObjectOperation.setPath("teaminvites");
            Map<String, String> params = new HashMap<String, String>();
            params.put("teamID", id);
            cacheObjectOperation.setParams(params);
            cacheObjectOperation.execute(mOperationCallback);
        }
    }

    /**
     * Save a team invite to the ValteNor servers.
     *
     * @param teamInvite A team invite object to create.
     * @param callback   Callback method.
     */
    public void sendTeamInvite(BCTeamInvite teamInvite, final BCTeamCallback callback) {
        mTeamCallback = callback;

        try {
            teamInvite.setTeamID(id);
            final Gson gson = GsonProvider.getGson();
            final JSONObject jsonObject = new JSONObject(gson.toJson(teamInvite, BCTeamInvite.class));
            final PostObjectsOperation postObjectsOperation = new PostObjectsOperation();
            postObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            postObjectsOperation.setPath("teaminvites");
            postObjectsOperation.setBody(jsonObject);
            postObjectsOperation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void getAlertsFromDate(Date fromDate, Date toDate, final BCTeamCallback callback) {
        mTeamCallback = callback;
        final PaginatedRequestOperation requestOperation = new PaginatedRequestOperation();
        requestOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);
        requestOperation.setPath("teams/" + id + "/alerts");
        // Both dates go out as formatted UTC strings and are passed straight to the formatter.
        String fromDateString = BCDateFormatter.format(fromDate);
        String toDateString = BCDateFormatter.format(toDate);
        Map<String, String> parameterList = new HashMap<String, String>();
        parameterList.put("fromUtcDate", fromDateString);
        parameterList.put("toUtcDate", toDateString);
        requestOperation.setParameters(parameterList);
        requestOperation.execute(mOperationCallback, null);
    }

    /**
     * Fetch insights for current team
     *
     * @param endDate       The end date for the period.
     * @param period        The period for the insights.
     * @param duration      How far back the insights will be calculated for.
     * @param callback      Callback method to be called upon completion.
     */

    public void getTeamInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, final BCTeamCallback callback) {

        mTeamCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        // Boxes the primitive duration, so mDuration is never null after any insights request.
        mDuration = duration;

        final CacheObjectOperation cacheObjectOperation = new CacheObjectOperation();
        cacheObjectOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        cacheObjectOperation.setPath("teams/" + id + "/insights");
        String endDateString = BCDateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // Sends the device's time zone offset along with the request.
        String offsetString = BCTimeZoneOffset.getOffset();
        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        cacheObjectOperation.setParams(params);
        cacheObjectOperation.execute(mOperationCallback);

    }
    //endregion

    private void createCategory(BCCategory category, final BCTeamCallback callback, Bundle bundle) {
        mTeamCallback = callback;
        BCOperation.BCOperationType operationType = BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;
        // A non-null bundle marks the create as part of a batch. This routes the completion to the
        // batch branch, which waits for all results, instead of the single-create branch.
        if (bundle != null) operationType = BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES;
        try {
            category.setTeamID(id);
            final Gson gson = GsonProvider.getGson();
            final JSONObject jsonObject = new JSONObject(gson.toJson(category, BCCategory.class));
            final PostObjectsOperation postObjectsOperation = new PostObjectsOperation();
            postObjectsOperation.setOperationType(operationType);
            postObjectsOperation.setPath("categories");
            if (bundle != null)
                postObjectsOperation.setBundle(bundle);
            postObjectsOperation.setBody(jsonObject);
            postObjectsOperation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * A single handler serves every request this object starts. It dispatches on the operation
     * type and reports to whichever callback was registered most recently, so overlapping requests
     * with different callbacks all report to the last one.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle bundle) {

            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM) {
                if (mTeamCallback != null)
                    mTeamCallback.onDidUpdateTeam();
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                BCAppInternal bcApp = bundle.getParcelable("ValteNorSDK_APP");
                // Clearing the timestamp makes the apps cache count as expired, so the next
                // preferCached fetch goes to the server and picks up the new app. The same pattern
                // applies to the other null assignments after create, delete and send.
                mCachedAppsAt = null;
                if (mTeamCallback != null)
                    mTeamCallback.onDidCreateApp(bcApp);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                List<BCAppInternal> bcApps = bundle.getParcelableArrayList("ValteNorSDK_APPS");
                // Replaces the whole cached array and stamps the time, which restarts the expiry
                // window checked by hasAppsCacheExpired.
                mCachedApps = bcApps.toArray(new BCAppInternal[bcApps.size()]);
                mCachedAppsAt = new Date();
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadApps(getCachedApps());
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                List<BCPerson> bcPeople = bundle.getParcelableArrayList("ValteNorSDK_TEAMMATES");
                mCachedTeammates = bcPeople.toArray(new BCPerson[bcPeople.size()]);
                mCachedTeammatesAt = new Date();
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadTeammates(getCachedTeammates());
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                BCSiteInternal newSite = bundle.getParcelable("ValteNorSDK_SITE");
                try {
                    ServiceLocator.getInstance().getConfiguration().addSite(newSite);
                } catch (Exception e) {
                    BCLog.Log.e(TAG, e.toString());
                }
                // Unboxes siteCount, so a site created before setSiteCount was ever called throws
                // here. The count is bumped even when adding the site to the local configuration
                // failed above.
                siteCount++;
                if (mTeamCallback != null)
                    mTeamCallback.onDidCreateSite(newSite);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                List<BCSiteInternal> bcSites = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                // When the response has no site list, nothing is cached and no callback is made,
                // so the caller hears nothing.
                if (bcSites != null) {
                    SiteManagerInternal siteManagerInternal = ServiceLocator.getInstance().getConfiguration();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    // Wraps the fetched sites as a successful sync, so the shared site manager
                    // merges them the same way it handles its own sync results.
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(bcSites);
                    siteManagerInternal.handleSyncResult(siteSyncResult);
                    // The null branch can't be taken here, since the enclosing block only runs for
                    // a non-null list. The count records what this fetch returned, for later
                    // comparison against the shared site store.
                    mNumberOfSitesCached = bcSites != null ? bcSites.size() : 0;
                    mCachedSitesAt = new Date();
                    if (mTeamCallback != null)
                        mTeamCallback.onDidLoadSites((List) bcSites);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                BCCategory bcCategory = bundle.getParcelable("ValteNorSDK_CATEGORY");
                mCachedCategoriesAt = null;
                if (mTeamCallback != null)
                    mTeamCallback.onDidCreateCategory(bcCategory);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                List<BCCategory> bcCategories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                BCCategory bcCategory = bundle.getParcelable("ValteNorSDK_CATEGORY");
                mCachedCategoriesAt = null;
                mCreatedCategories.add(bcCategory);
                // Fires the callback once, when the number of created categories reaches the size
                // of the batch carried in the bundle. With three categories, the first two
                // completions only record the result and the third one calls back. A failed create
                // never adds to the list, so the callback never fires for that batch.
                if (mCreatedCategories.size() == bcCategories.size())
                    if (mTeamCallback != null)
                        mTeamCallback.onDidCreateCategory(bcCategory);// Just call one when all are created.
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                List<BCCategory> bcCategories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                mCachedCategories = bcCategories.toArray(new BCCategory[bcCategories.size()]);
                mCachedCategoriesAt = new Date();
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadCategories(getCachedCategories());
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeaconInternal> beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                // When the response has no beacon list, neither the cache nor the callback is
                // touched.
                if (beacons != null) {
                    BCBeaconManagerInternal beaconManagerInternal = ServiceLocator.getInstance().getSessionManager();
                    BCBeaconUpdateRecord bcBeaconUpdateRecord = new BCBeaconUpdateRecord();
                    // The HTTP OK code is stored through the record's retry-count setter.
                    bcBeaconUpdateRecord.setRetryCount(HttpURLConnection.HTTP_OK);
                    bcBeaconUpdateRecord.setBeacons(beacons);
                    beaconManagerInternal.handleSyncResult(bcBeaconUpdateRecord);
                    // Records how many beacons the server returned for this team.
                    // hasBeaconsCacheExpired compares it with the beacons currently held by the
                    // session manager.
                    mNumberOfBeaconsCached = beacons != null ? beacons.size() : 0;
                    mCachedBeaconsAt = new Date();
                    if (mTeamCallback != null)
                        mTeamCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
                }
                // Load Team Invites
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                List<BCTeamInvite> bcTeamInvites = bundle.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
                mCachedTeamInvites = bcTeamInvites.toArray(new BCTeamInvite[bcTeamInvites.size()]);
                mCachedTeamInvitesAt = new Date();
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
                // Send Team Invites
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                BCTeamInvite bcTeamInvite = bundle.getParcelable("ValteNorSDK_TEAM_INVITE");
                // A sent invite changes both the invite list and possibly the teammate list, so
                // both caches are marked expired.
                mCachedTeamInvitesAt = null;
                mCachedTeammatesAt = null;
                if (mTeamCallback != null)
                    mTeamCallback.onDidSendTeamInvite(bcTeamInvite);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                // The raw list is passed straight through and nothing is cached.
                ArrayList alerts = bundle.getParcelableArrayList("ValteNorSDK_ALERTS");
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadAlerts(alerts);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = bundle.getParcelable("ValteNorSDK_TEAM_INSIGHTS");
                // Values saved from the last insights request override what the response carries.
                // Only the fields that were set are applied. If two requests overlap, both results
                // get the parameters of the later one.
                if (mEndDate != null)
                    insights.setEndDate(mEndDate);
                if (mPeriod != null)
                    insights.setPeriod(mPeriod);
                if (mDuration != null)
                    insights.setDuration(mDuration);
                if (mTeamCallback != null)
                    mTeamCallback.onDidLoadTeamInsights(insights);
            }
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle bundle) {
            // Deletions are told apart by a type stored in the result bundle, not by
            // operation.getOperationType() as in onSuccess.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_APP) {
                mCachedAppsAt = null;
                if (mTeamCallback != null)
                    mTeamCallback.onDidDeleteApp();
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_SITE) {
                BCSiteInternal site = bundle.getParcelable("ValteNorSDK_SITE");
                SiteManagerInternal siteManagerInternal = ServiceLocator.getInstance().getConfiguration();
                siteManagerInternal.removeSite(site);
                // Unboxes siteCount, so it must have been set before a delete completes. It is
                // decremented after the site is removed from the shared configuration.
                siteCount--;
                if (mTeamCallback != null)
                    mTeamCallback.onDidDeleteSite();
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY) {
                // Expiring the cache makes the next preferCached fetch reload without the deleted
                // category.
                mCachedCategoriesAt = null; // So that it will retrieve from server
                if (mTeamCallback != null)
                    mTeamCallback.onDidDeleteCategory();
            }
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // Any failure is passed to the current callback. No cache state is changed and any
            // pending category batch is not reset.
            if (mTeamCallback != null)
                mTeamCallback.onDidFailWithError(error);
        }
    };

}
