package com.valtenor.sdk;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ValteNor app.
 */
public class BCAppApi {
	/**************************************************************************/
	// region - Constants
    /**************************************************************************/
    /*                               Constants                                */
	/**************************************************************************/

    private static final String TAG = "BCAppApi";

	// endregion

	/**************************************************************************/
	// region - Public properties
	/**************************************************************************/

	public String getAppID() {
		return id;
	}
	public void setAppID(String value) {
		this.id = value;
	}
	protected String id;

	public String getTeamID() {
		return teamID;
	}
	public void setTeamID(String value) {
		this.teamID = value;
	}
	protected String teamID;

	// endregion

	/**************************************************************************/
	// region - Members
	/**************************************************************************/

	protected BCAppCallback mAppCallback;
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    // endregion

    /**************************************************************************/
    // region - Private methods
    /**************************************************************************/

    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle bundle) {
            // Results are routed by the type of the finished operation. The bundle keys read below
            // must match the ones the operations write.
            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            }
            else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                String responseApptoken = bundle.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(responseApptoken);
                }
            }
            else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // A missing list is treated as nothing to report: neither the cache nor the
                // callback hears about it.
                ArrayList<BCBeaconInternal> tmpBeacons =
                        bundle.getParcelableArrayList("ValteNorSDK_BEACONS");

                if (tmpBeacons != null) {
                    // The beacon cache is updated before the caller is notified, so a caller that
                    // reads getCachedBeacons() inside onDidLoadBeacons sees the new list.
                    BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getSessionManager();
                    BCBeaconUpdateRecord updateRecord = new BCBeaconUpdateRecord();
                    updateRecord.setRetryCount(HttpURLConnection.HTTP_OK);
                    updateRecord.setBeacons(tmpBeacons);
                    updateRecord.setEnabled(true);
                    beaconManager.handleSyncResult(updateRecord);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadBeacons(tmpBeacons);
                    }
                }
            }
            else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

                // The same ordering as beacons applies here: the site configuration takes the sync
                // result first, then the callback is told.
                ArrayList<BCSiteInternal> sites =
                        bundle.getParcelableArrayList("ValteNorSDK_SITES");

                if (sites != null) {
                    SiteManagerInternal configuration = ServiceLocator.getInstance().getConfiguration();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    siteSyncResult.setSites(sites);
                    // Marks this result as coming from an app-wide sites request.
                    siteSyncResult.setIsIncludeLatestForApp(true);
                    configuration.handleSyncResult(siteSyncResult);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadSites(sites);
                    }
                }
            }
            else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                // The request values saved by getAppInsightsForEndDate are copied onto the
                // returned insights. Each one is applied only if it was set, so any value already
                // in the response is kept otherwise.
                BCAppInsights insights = bundle.getParcelable("ValteNorSDK_APP_INSIGHTS");

                if (mEndDate != null) {
                    insights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    insights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    insights.setDuration(mDuration);
                }

                if (mAppCallback != null) {
                    mAppCallback.onDidLoadAppInsights(insights);
                }
            }
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(error);
            }
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle bundle) {}
    };

    // endregion

	/**************************************************************************/
	// region - Public methods
	/**************************************************************************/

	/**
	 * Return the date on which the beacons was last fetched.
	 * @return the date
	 */
	public Date getCachedBeaconsAt() {
		return ServiceLocator.getInstance().getSessionManager().getLastAppSyncDate();
	}

	/**
	 * Return all currently known beacons.
	 * @return all cached beacons
	 */
	public List<? extends BCBeacon> getCachedBeacons() {
        // A null predicate is passed to ask for beacons without filtering.
        return ServiceLocator.getInstance().getSessionManager().filterBeacons((BCPredicate)null);
	}

	/**
	 * Return true if the cached beacons have expired.
	 * @return true if the beacon cache has expired
	 */
	public boolean hasBeaconsCacheExpired() {
		return ServiceLocator.getInstance().getSessionManager().isFullSyncDue();
	}

	/**
	 * Return the date that the sites were last fetched.
	 * @return the date
	 */
	public Date getCachedSitesAt() {
		return ServiceLocator.getInstance().getConfiguration().getSitesSyncedAt();
	}

	/**
	 * Return all sites associated with the app.
	 * @return the list of sites
	 */
	public List<BCSiteInternal> getCachedSites() {
		// Only sites flagged as synced are returned, so sites held locally but never synced are
		// left out.
		return ListFilters.filterBySynced(ServiceLocator.getInstance().getConfiguration().getSites(), true);
	}

	/**
	 * Returns true if the cached sites have expired.
	 * @return true if the site cache has expired
	 */
	public boolean hasSitesCacheExpired() {
		return ServiceLocator.getInstance().getConfiguration().isCacheExpired();
	}

	/**
	 * Update the app on the server.
	 * @param app a copy of the BCApp
	 * @param callback the app delegate
	 */
	public void updateApp(BCApp app, BCAppCallback callback) {
		// Replaces the callback used by any request still in flight from this instance.
		mAppCallback = callback;

		JSONObject params = null;
		try {
			// The app is serialized through its internal type. A BCApp implementation that is not
			// a BCAppInternal fails this cast with a ClassCastException before any request is
			// made.
			params = new JSONObject(GsonProvider.getGson().toJson((BCAppInternal) app,BCAppInternal.class));
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            // The path is built from this instance's id, not from the app argument. If id is null,
            // the path becomes "apps/null".
            operation.setPath("apps/" + id);
			operation.setBody(params);
			operation.execute(mOperationCallback);
		} catch (JSONException exception) {
			// A JSON failure is only logged. No callback is made, so the caller is never told.
			BCLog.Log.e(TAG, exception.toString());
		}
	}

	/**
	 * Retrieve an array of beacons for this app. If the <i>preferCached</i>
	 * property is true and the cache has not expired, then the cache will be
	 * returned. Otherwise the beacons are fetched from the server and the
	 * <i>callback</i> is called when they have been fetched. If the fetch
	 * resulted in an error, the <i>callback</i> is called with an error, and
	 * the cache will not be updated.
	 * @param preferCached true if the caller wants cache first
	 * @param callback a BCAppCallback
	 */
	public void getBeacons(boolean preferCached, final BCAppCallback callback) {
		mAppCallback = callback;

		// The cache answers only when the caller asks for it and it has not expired. Otherwise the
		// server is asked and the cache is refreshed in the success handler.
		if (preferCached && !hasBeaconsCacheExpired()) {
			// we are able to return the last cached beacons
			if (mAppCallback != null) {
				// The callback is invoked synchronously on the calling thread here, unlike the
				// server path.
				mAppCallback.onDidLoadBeacons((List<BCBeaconInternal>)getCachedBeacons());
			}
		}
		else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setPath("beacons");
            operation.execute(mOperationCallback, null);
		}
	}

	/**
	 * Retrieve the sites for this app.
	 * @param preferCached true if the caller wants cache first
	 * @param callback a BCAppCallback
	 */
	public void getSites(boolean preferCached, final BCAppCallback callback) {
		mAppCallback = callback;

		if (preferCached && !hasSitesCacheExpired()) {
			// we are able to return the last cached sites
			if (mAppCallback != null) {
				// The cached result is delivered synchronously; the server path instead delivers
				// through mOperationCallback.
				mAppCallback.onDidLoadSites((List<BCSiteInternal>)getCachedSites());
			}
		}
		else {
			PaginatedRequestOperation operation = new PaginatedRequestOperation();
			operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
			operation.setPath("sites");

			// Only request those changed since the last request.
			Date modifiedAfter = ServiceLocator.getInstance().getConfiguration().getModifiedAfter();
			// With no previous sync date the parameter is left out, and the request fetches every
			// site.
			if (modifiedAfter != null) {
				Map<String, String> params = new HashMap<>();
				params.put("modifiedAfter", BCDateFormatter.format(modifiedAfter));
				operation.setParameters(params);
			}

			operation.execute(mOperationCallback, null);
		}
	}

	/**
	 * Request an app token for this app.
	 *
	 * @param app the BCApp
	 * @param appToken the app token (not sent with the request)
	 * @param callback the interface that will be notified
	 */
	public void getAppToken(BCApp app, String appToken, BCAppCallback callback) {
		// The app and appToken arguments are not used to build the request. Only this instance's
		// id is used.
		mAppCallback = callback;

		CacheObjectOperation operation = new CacheObjectOperation();
		operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
		operation.setPath("apps/" + id + "/requestapptoken");
		operation.execute(mOperationCallback);
	}

    /**
     * Return insights for this app.
     * @param endDate the requested end date
     * @param period the insights period
     * @param duration the number of <i>period</i> blocks (using <i>endDate</i> as the end)
     * @param callback the interface that will be notified
     */
    public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCAppCallback callback) {
        mAppCallback = callback;
        // These values are kept for the success handler, which stamps them onto the insights. A
        // second request issued before the first completes overwrites them.
        mEndDate = endDate;
        mPeriod = period;
        // The long is autoboxed, so mDuration is never null after this call.
        mDuration = duration;

        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        // Both teamID and id must be set. If either is null, the path contains "null".
        operation.setPath("teams/" + teamID + "/apps/" + id + "/insights");

        String endDateString = BCDateFormatter.format(endDate);
        // The period is sent as its integer code, not as the enum name.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device's time zone offset is sent so the server can place period boundaries in local
        // time.
        String offsetString = BCTimeZoneOffset.getOffset();

        HashMap<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        operation.setParams(params);

        operation.execute(mOperationCallback);
    }

    // endregion
}
