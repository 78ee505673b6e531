/*
 * Gathers an API list across pages into one list. Each page is parsed with Gson into the item type
 * that the operation selects, and beacons and sites are stamped as synced. start builds the URL
 * for the current page and runs an HttpGetTask on the shared executor. pageListener then ends the
 * run, hands the operation to the data source, or starts the next page. The page counter and item
 * list survive cancel and later starts, so one instance covers one whole fetch.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches a list from the API page by page: GET path?...&amp;page=N&amp;pageSize=100, with the
 * items under the list's key in the response object (for example {"beacons":[...]}). A page with
 * fewer than pageSize items is the last one. The whole list goes to the callback's onSuccess. Given a data source, a request with more pages is handed back to it
 * once, after its first page; the next start fetches the remaining pages. The results of the
 * caching operations are also handed to the beacon, site or beacon region manager.
 */
public class BCBeaconVersionPaginator {

    private static final String TAG = "BCBeaconVersionPaginator";
    private static final int PAGE_SIZE = 100;

    /**
     * Null for the public constructor: then listKey gives "versions", itemClass gives
     * BCBeaconVersion[], and deliverToManagers does nothing.
     */
    private final PaginatedRequestOperation operation;
    private final String path;
    private final Map<String, String> parameters;
    private final OperationCallback callback;
    /**
     * Not final because it is cleared after the one handback.
     */
    private OperationDataSource dataSource;
    /**
     * Grows across pages and is never cleared; the same list object goes into the bundle and to
     * the managers.
     */
    private final ArrayList<Parcelable> items = new ArrayList<Parcelable>();
    /**
     * One-based; it advances only after a page has been parsed, so a cancelled or failed page is
     * asked for again.
     */
    private int page = 1;
    private HttpGetTask task;
    /**
     * Volatile because pageListener reads it without taking the lock that cancel holds.
     */
    private volatile boolean cancelled;

    /**
     * A paginator for requestPath, such as the versions of a beacon, that reports to no callback.
     */
    public BCBeaconVersionPaginator(String requestPath) {
        this(null, requestPath, null, null, null);
    }

    BCBeaconVersionPaginator(PaginatedRequestOperation operation, String path, Map<String, String> parameters,
                             OperationCallback callback, OperationDataSource dataSource) {
        this.operation = operation;
        this.path = path;
        // A copy, so later changes to the caller's map do not reach the requests.
        this.parameters = parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
        this.callback = callback;
        this.dataSource = dataSource;
    }

    /**
     * Fetches the next page not yet received; after cancel the fetch goes on from there.
     */
    public synchronized void start() {
        // Cleared so that a start after cancel delivers its results again.
        cancelled = false;
        // Page keys go into a copy, so parameters never holds page or pageSize.
        Map<String, String> query = new HashMap<String, String>(parameters);
        query.put("page", String.valueOf(page));
        query.put("pageSize", String.valueOf(PAGE_SIZE));

        StringBuilder url = new StringBuilder(path);
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // HashMap order is arbitrary. Example: path "/v/5" becomes
                // "/v/5?page=1&pageSize=100" in some key order; a path that already has '?' gets
                // '&'. Only values are URL-encoded.
                url.append(url.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The error is only logged, and the request still goes out with the URL built so far.
            BCLog.Log.e(TAG, e.toString());
        }

        task = new HttpGetTask();
        task.setPath(url.toString());
        task.setListener(pageListener);
        // Runs on the shared ExecutorHolder executor rather than AsyncTask's default.
        task.executeOnExecutor(ExecutorHolder.EXECUTOR);
    }

    public synchronized void cancel() {
        cancelled = true;
        if (task != null) {
            // Interrupts the running request; a late result is still dropped by the cancelled
            // checks.
            task.cancel(true);
        }
    }

    private final DownloadCallback pageListener = new DownloadCallback() {
        @Override
        public void onSuccess(String json) {
            // Returns before page++, so this page is fetched again on the next start.
            if (cancelled) {
                return;
            }
            // A response without the list's key gives null here, and the page counts as empty.
            JsonArray results = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray(listKey());
            // Gson builds the whole page as an array of the type that itemClass picks for this
            // operation.
            Parcelable[] pageItems = results == null ? new Parcelable[0] : GsonProvider.getGson().fromJson(results, itemClass());
            // Every item of one page gets the same synced time.
            Date now = new Date();
            for (Parcelable item : pageItems) {
                if (item instanceof BCBeaconInternal) {
                    BCBeaconInternal beacon = (BCBeaconInternal) item;
                    beacon.setSyncedAt(now);
                    beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    // Addresses and proximity UUIDs are upper-cased as they arrive.
                    beacon.setBluetoothAddressUpperCase();
                    beacon.setProximityUUIDStringUpperCase();
                } else if (item instanceof BCSiteInternal) {
                    ((BCSiteInternal) item).setSyncedAt(now);
                    ((BCSiteInternal) item).setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                }
            }
            items.addAll(Arrays.asList(pageItems));
            page++;

            // Example: 250 items take three requests (100, 100, 50). Exactly 200 items take a
            // third request that returns 0 items and ends the run.
            if (pageItems.length < PAGE_SIZE) {
                deliverToManagers(HttpURLConnection.HTTP_OK);
                if (callback != null) {
                    callback.onSuccess(operation, bundleOf(items));
                }
            } else if (dataSource != null) {
                // The field is cleared before the call, so the handback happens once; the next
                // full page starts the next request directly.
                OperationDataSource source = dataSource;
                dataSource = null;
                source.onOperationReady(operation);
            } else {
                // Start is called from inside the listener; it takes the lock and asks for the
                // next page.
                start();
            }
        }

        @Override
        public void onFailure(BCError error) {
            if (cancelled) {
                return;
            }
            // The managers get the items from the pages fetched so far, with the error's status
            // code.
            deliverToManagers(error.getStatusCode());
            if (callback != null) {
                callback.onFailure(operation, error);
            }
        }
    };

    private BCOperation.BCOperationType operationType() {
        return operation == null ? null : operation.getOperationType();
    }

    private boolean isBeaconList() {
        return operation != null && operation.isBeaconCacheOperation();
    }

    private boolean isSiteList() {
        return operation != null && operation.isSiteOperation();
    }

    /**
     * Beacon and site operations are checked first, so they win over the type checks. Any other
     * type, including a null operation, falls back to "versions".
     */
    private String listKey() {
        BCOperation.BCOperationType type = operationType();
        if (isBeaconList()) {
            return "beacons";
        } else if (isSiteList()) {
            return "sites";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
            return "beaconRegions";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
            return "teams";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
            return "apps";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
            return "teammates";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
            return "categories";
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
            return "alerts";
        }
        return "versions";
    }

    /**
     * Branches mirror listKey so that each key is parsed into its matching item class.
     */
    private Class<? extends Parcelable[]> itemClass() {
        BCOperation.BCOperationType type = operationType();
        if (isBeaconList()) {
            return BCBeaconInternal[].class;
        } else if (isSiteList()) {
            return BCSiteInternal[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
            return BCBeaconRegion[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
            return BCTeam[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
            return BCAppInternal[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
            return BCPerson[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
            return BCCategory[].class;
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
            return BCAlert[].class;
        }
        return BCBeaconVersion[].class;
    }

    /**
     * The bundle carries the operation type and the items under the ValteNorSDK.EXTRA_* key of
     * the list, for example "ValteNorSDK_BEACONS".
     */
    private Bundle bundleOf(ArrayList<Parcelable> list) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", operationType());
        String key = listKey();
        // Handled on its own because upper-casing would give "BEACONREGIONS"; other keys become,
        // for example, "ValteNorSDK_TEAMS".
        if ("beaconRegions".equals(key)) {
            bundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", list);
        } else {
            bundle.putParcelableArrayList("ValteNorSDK_" + key.toUpperCase(java.util.Locale.US), list);
        }
        return bundle;
    }

    /**
     * Hands the outcome of a caching operation to its manager; GET_BEACONS and GET_SITES are left
     * to their callers, which do this themselves.
     */
    @SuppressWarnings("unchecked")
    private void deliverToManagers(int statusCode) {
        BCOperation.BCOperationType type = operationType();
        // The record gets the status code, all items, the app-cache flag and the modified-after
        // date of the operation.
        if (isBeaconList() && type != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
            BCBeaconUpdateRecord record = new BCBeaconUpdateRecord();
            record.setRetryCount(statusCode);
            record.setBeacons((List<BCBeaconInternal>) (List<?>) items);
            record.setEnabled(operation.isAppCacheOperation());
            record.setUpdatedDate(operation.getModifiedAfter());
            // Nearby-beacon caches carry the identifier that they searched by; the other beacon
            // caches carry the site ID as data.
            if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                record.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                record.setIdentifier(operation.getBluetoothAddress());
            } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                record.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY);
                record.setIdentifier(operation.getPath2());
            } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                record.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID);
                record.setIdentifier(operation.getEddystoneUid());
            } else {
                record.setData(operation.getSiteId());
            }
            ServiceLocator.getInstance().getSessionManager().handleSyncResult(record);
        } else if (isSiteList() && type != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
            // The result gets the status code, all items, whether this was the all-sites-for-app
            // cache, and the modified-after date.
            BCSiteSyncResult result = new BCSiteSyncResult();
            result.setHttpStatusCode(statusCode);
            result.setSites((List<BCSiteInternal>) (List<?>) items);
            result.setIsIncludeLatestForApp(type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
            result.setModifiedAfter(operation.getModifiedAfter());
            ServiceLocator.getInstance().getConfiguration().handleSyncResult(result);
        } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
            // Region caches go to the region manager with the status code and the items as beacon
            // regions.
            ServiceLocator.getInstance().getBeaconRegionManager()
                    .handleResponse(new BeaconRegionResponse(statusCode, (List<BCBeaconRegion>) (List<?>) items));
        }
    }
}
