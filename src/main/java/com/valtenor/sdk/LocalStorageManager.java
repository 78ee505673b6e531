package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as a settings listener so the storage flag follows setting changes; it keeps only a cached
 * helper reference, not an open connection.
 */
class LocalStorageManager implements Configurator.ConfigListener {

    /**
     * Filled lazily by the open methods once a service context exists, and replaced in
     * openWritableDatabase when the database turns out to be locked.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Checked by both open methods before anything else; while it is false they return null, so
     * every public data method returns early with nothing written, an empty result or null.
     */
    private volatile Boolean useLocalStorage = ServiceLocator.getInstance().getSettingsStore().isUseLocalStorage();

    /**
     * Column order is the contract for queryBeacon, which reads by index: beaconID is 0, major 3,
     * mapID 12, the network access fields 15 to 18, the Eddystone fields 19 and 20 and
     * wireframeURL 21. Inserting a column mid-list shifts every later index. syncStatus is written
     * by insertBeacon but not listed here; it is used only in selections and is reset to restored
     * on read.
     */
    private static String[] beaconColumns = new String[]{
            "beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor",
            "proximityUUIDString", "siteID", "siteName", "name", "serialNumber",
            "syncedAt", "measuredPowerAt1Meter", "mapID", "mapPointX", "mapPointY",
            "networkAccessOwnershipID", "networkAccessPermittedRoleIDs", "networkAccessBeginsAt", "networkAccessEndsAt",
            "eddystoneUID", "eddystoneURL", "wireframeURL"
    };
    /**
     * readBeaconVisit reads indexes 0 to 33 in exactly this order, so a new column belongs at the
     * end, or every later index in the reader has to move with it.
     */
    private static String[] beaconVisitColumns = new String[]{
            "beaconVisitID", "SDKVersion", "firmwareVersion", "proximityUUIDString",
            "bluetoothAddress", "major", "minor", "serialNumber", "siteID", "deviceUUID",
            "sessionUUID", "beganAt", "rssiWhenVisitBegan",
            "endedAt", "rssiWhenVisitEnded", "batteryLevel", "latitude", "longitude",
            "deviceWasClosestAt", "cDist", "rssiWhenDeviceWasClosest", "enteredCProxAt", "rssiWhenCProxEntered",
            "exitedCProxAt", "rssiWhenCProxExited", "cProxID", "verificationStatusID", "lastRangedAt",
            "lastPostedAt", "beganInBackground", "endedInBackground", "version",
            "beaconModeID", "currentlyVisiting"};
    /**
     * querySite reads indexes 0 to 11 in this order; the last three columns hold JSON strings
     * produced and parsed with the shared Gson instance.
     */
    private static String[] siteColumns = new String[]{
            "beaconCount", "createdAt", "modifiedAt", "cachedAt",
            "siteID", "name", "teamID", "notes", "syncedAt", "siteAccessTypeInJson",
            "mapsInJson", "addressInJson"
    };
    /**
     * readCacheState reads indexes 0 to 5 as timestamp fields and index 6, cacheTypeKey, as the
     * map key; the cacheType column is only used as a filter and is not read back.
     */
    private static String[] cacheStateColumns = new String[]{
            "isUnauthorized", "lastCompletedFullSync",
            "lastCompletedRefresh", "latestModifiedAt", "lastValidatedWithNoActionRequired",
            "objectCountAfterLastSync", "cacheTypeKey"
    };
    /**
     * queryBeaconCategories reads only indexes 1 and 2; the beaconID column serves as the filter.
     */
    private static String[] beaconCategoryColumns = new String[]{
            "beaconID", "categoryID", "name"
    };
    /**
     * queryCustomValues reads the first three columns; parentID holds the ID of the beacon, site
     * or category that owns the value.
     */
    private static String[] customValueColumns = new String[]{
            "customValueID", "key", "value", "parentID"
    };
    private static String[] customValueBeaconColumns = new String[]{
            "customValueID", "beaconID"
    };
    private static String[] customValueSiteColumns = new String[]{
            "customValueID", "siteID"
    };
    private static String[] customValueCategoryColumns = new String[]{
            "customValueID", "categoryID"
    };
    /**
     * readEvent maps indexes 0 to 23 in this order, with lastPostedAt last at 23.
     */
    private static String[] eventColumns = new String[]{
            "eventID", "eventIdentifier", "eventName", "customDeviceIdentifier", "sessionUUID",
            "siteID", "siteName", "beaconID", "beaconName", "categoryID", "categoryName",
            "beganAt", "endedAt", "rssi", "accuracy", "mapID", "mapX", "mapY",
            "beganInBackground", "endedInBackground", "value1", "value2", "value3", "lastPostedAt"
    };
    /**
     * Order matches readEventSummary: identifier 0, name 1, count 2, first and last trigger times
     * 3 and 4.
     */
    private static String[] eventSummaryColumns = new String[]{
            "eventIdentifier", "eventName", "triggeredCount", "firstTriggeredAt", "lastTriggeredAt"
    };
    /**
     * Order matches readVisitStatus; status and missesCounter hold the BeaconRecord state and
     * missed-scan count.
     */
    private static String[] visitStatusColumns = new String[]{
            "serialNumber", "status", "missesCounter", "lastRangedAt"
    };

    /**
     * Reports the current storage flag; both open methods call it first, so a disabled store never
     * touches SQLite.
     */
    public boolean isEnabled() {
        synchronized (useLocalStorage) {
            return useLocalStorage;
        }
    }

    /**
     * Returns null instead of throwing when storage is off, when no service context has allowed
     * the helper to be fetched, when the database is locked, or on any other error. On a lock it
     * closes the helper and requests an upgrade from DatabaseHelper, but still returns null, so
     * that caller gets no data on this attempt.
     */
    private SQLiteDatabase openReadableDatabase() {
        try {
            if (!isEnabled()) {
                return null;
            }
            // The helper is fetched only once a service context exists; until then each call
            // returns null and tries the fetch again next time.
            if (databaseHelper == null && ValteNorSDKService.getServiceContext() != null) {
                databaseHelper = DatabaseHelper.getInstance();
            }
            if (databaseHelper == null) {
                return null;
            }
            try {
                return databaseHelper.getReadableDatabase();
            } catch (SQLiteDatabaseLockedException e1) {
                databaseHelper.close();
                DatabaseHelper.requestUpgrade();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Unlike the readable path, a locked database gets one retry: the helper is closed, fetched
     * again from DatabaseHelper.getInstance and asked for a writable database. A failure on that
     * second attempt, or any other exception, yields null.
     */
    private SQLiteDatabase openWritableDatabase() {
        try {
            if (!isEnabled()) {
                return null;
            }
            if (databaseHelper == null && ValteNorSDKService.getServiceContext() != null) {
                databaseHelper = DatabaseHelper.getInstance();
            }
            if (databaseHelper == null) {
                return null;
            }
            try {
                return databaseHelper.getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e1) {
                // locked: reopen the database below
            }
            // Reached only after the lock exception, because the first attempt returns directly
            // when it succeeds.
            try {
                databaseHelper.close();
                databaseHelper = DatabaseHelper.getInstance();
                BCLog.Log.d("BCLocalStorageManager", "reopen sqlite db.");
                return databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                // keep silent
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Registers with the settings store so onConfigChanged keeps useLocalStorage current; the
     * starting value comes from the field initializer.
     */
    public LocalStorageManager() {
        ServiceLocator.getInstance().getSettingsStore().addListener(this);
    }

    /**
     * Deletes the beacon with its categories and custom values, then inserts the new rows, inside
     * one transaction, so a failure in either step rolls back both and the previously stored
     * beacon stays as it was.
     */
    public void replaceBeacon(BCBeaconInternal beacon, String serialNumberToStop) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteBeacon(beacon, db);
            insertBeacon(beacon, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran and rolls back
            // otherwise; its own exceptions are swallowed so the method never throws to the
            // caller.
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only removes the beacon, its categories and the custom values of both; nothing is inserted
     * afterwards.
     */
    public void replaceBeacon(BCBeaconInternal beacon) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteBeacon(beacon, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Looks up by iBeaconKey while skipping rows whose syncStatus equals the unauthorized value,
     * and returns the first match, or null when nothing matches, storage is off or reading fails.
     * The transaction wraps the several queries queryBeacon issues (beacon, categories, custom
     * values) into one read.
     */
    public BCBeaconInternal getBeaconByIBeaconKey(String iBeaconKey) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;

        db.beginTransaction();
        try {
            beacon = queryBeacon(
                    "iBeaconKey = ? and not syncStatus = ?",
                    new String[] {iBeaconKey, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())},
                    db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            beacon = null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return beacon;
    }

    /**
     * Same flow as getBeaconByIBeaconKey, keyed by Bluetooth address.
     */
    public BCBeaconInternal getBeaconByBluetoothAddress(String bluetoothAddress) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            beacon = queryBeacon("bluetoothAddress = ? and not syncStatus = ?",
                    new String[]{bluetoothAddress, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())},
                    db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            beacon = null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return beacon;
    }

    /**
     * Same flow again, keyed by the Eddystone UID that insertBeacon stores.
     */
    public BCBeaconInternal getBeaconByEddystoneUID(String eddystoneUID) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            beacon = queryBeacon("eddystoneUID = ? and not syncStatus = ?",
                    new String[]{eddystoneUID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())},
                    db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            beacon = null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return beacon;
    }

    /**
     * Writes one visit through upsertBeaconVisit; a visit with a null beganAt makes
     * beaconVisitValues throw, which is caught here and leaves the transaction uncommitted.
     */
    public void saveBeaconVisit(BCBeaconVisit beaconVisit) {
        SQLiteDatabase db = null;
        try {
            db = openWritableDatabase();
        } catch (Exception e) {

        }
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            upsertBeaconVisit(beaconVisit, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The database is opened before the list check, so a null or empty list returns without
     * writing. All visits share one transaction: if any single visit throws, for example one with
     * a null beganAt, none of the list is stored.
     */
    public void saveBeaconVisits(List<BCBeaconVisit> beaconVisitList) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        if (beaconVisitList == null || beaconVisitList.size() <= 0) {
            return;
        }

        db.beginTransaction();
        try {
            for (BCBeaconVisit bv : beaconVisitList) {
                upsertBeaconVisit(bv, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Trims the visit table in two separately committed steps. Step one removes finished visits
     * that began before nonPurgeDate and were posted at or after they ended. Step two, only when
     * maxCount is above zero, keeps at most maxCount of the visits posted strictly after ending by
     * deleting the oldest by beganAt. A failure in step one, such as a null nonPurgeDate, is
     * logged and step two still runs.
     */
    public void purgeBeaconVisits(Date nonPurgeDate, int maxCount) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // Example with nonPurgeDate at 1000 ms: a visit with beganAt 900, endedAt 950 and
            // lastPostedAt 960 is removed; one with lastPostedAt 940 was last posted before it
            // ended and stays, as does any visit still open with a null endedAt.
            db.delete("BCBeaconVisit",
                    "beganAt < ? and endedAt is not null and lastPostedAt is not null and lastPostedAt >= endedAt",
                    new String[]{String.valueOf(nonPurgeDate.getTime())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }

        if (maxCount > 0) {

            db.beginTransaction();
            try {
                // Example: 120 matching rows and maxCount 100 give a limit of 20, so the 20
                // earliest-begun posted visits go. The count uses the same condition as the
                // subquery, so the limit is measured against the rows the subquery chooses from.
                int count = countRows("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", db);
                if (count > maxCount) {
                    // The limit is formatted into the SQL with Locale.US so the number is written
                    // with ASCII digits whatever the device locale; the nested select picks IDs so
                    // the delete can apply an ordered limit.
                    int deletedCount = db.delete("BCBeaconVisit", String.format(Locale.US, "beaconVisitID in (select beaconVisitID from BCBeaconVisit where endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt order by beganAt asc limit %d)", count - maxCount), null);
                    BCLog.Log.d("BCLocalStorageManager", "BCBeaconVisit deleted %d rows", deletedCount);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns an empty list when storage is off or reading throws; when the query itself fails
     * inside queryBeaconVisits, the null it returns is passed through to the caller unchanged.
     */
    public List<BCBeaconVisit> getBeaconVisits(String selection, String[] selectionArgs) {
        SQLiteDatabase db = null;
        try {
            db = openReadableDatabase();
        } catch (Exception e) {

        }
        if (db == null) {
            return new ArrayList<>();
        }

        List<BCBeaconVisit> beaconVisits = new ArrayList<>();
        db.beginTransaction();
        try {
            beaconVisits = queryBeaconVisits(selection, selectionArgs, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            beaconVisits = new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return beaconVisits;
    }

    /**
     * Replaces a site by removing its custom values and row, then inserting fresh ones, as one
     * transaction so both steps commit or neither does.
     */
    public void saveSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            insertSite(site, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the site unless its syncStatus is the unauthorized value. The return inside try
     * still runs the finally block, so endTransaction commits after setTransactionSuccessful.
     * querySite yields null on its own failures, such as unreadable JSON, and that null is
     * returned.
     */
    public BCSiteInternal getSite(String siteID) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }

        db.beginTransaction();
        try {
            BCSiteInternal site = querySite(
                    "siteID = ? and not syncStatus = ?",
                    new String[]{siteID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())},
                    db);
            db.setTransactionSuccessful();
            return site;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Stores one row per map entry, tagged with cacheType; only types 0 to 3 are accepted, and
     * other types or a null map write nothing. db.replace issues an insert-or-replace, so a row
     * that collides with a unique constraint is overwritten rather than duplicated.
     */
    public void saveCacheStates(Map<String, BCBeaconTimestamps> dicCacheInfos, int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        if (dicCacheInfos != null && cacheType <= 3 && cacheType >= 0) {
            db.beginTransaction();
            try {
                for (String key : dicCacheInfos.keySet()) {
                    ContentValues values = cacheStateValues(key, dicCacheInfos.get(key));
                    // cacheType is added after cacheStateValues builds the row, because that
                    // helper only knows the key and the timestamps.
                    values.put("cacheType", cacheType);
                    db.replace("BCCacheState", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Rebuilds the map written by saveCacheStates for one cache type; types outside 0 to 3 or a
     * disabled store give an empty map. Rows whose cacheTypeKey is null are skipped rather than
     * stored under a null key.
     */
    public Map<String, BCBeaconTimestamps> getCacheStates(int cacheType) {
        Map<String, BCBeaconTimestamps> beaconTimestamps = new HashMap<>();
        if (cacheType <= 3 && cacheType >= 0) {

            SQLiteDatabase db = openReadableDatabase();
            if (db == null) {
                return beaconTimestamps;
            }

            db.beginTransaction();
            try {
                Cursor cursor = db.query("BCCacheState", cacheStateColumns, "cacheType = ?", new String[]{String.valueOf(cacheType)}, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        BCBeaconTimestamps timestamp = new BCBeaconTimestamps();
                        String key = readCacheState(timestamp, cursor);
                        if (key != null) {
                            beaconTimestamps.put(key, timestamp);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Marked successful only when a cursor came back; with a null cursor the map
                    // stays empty.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
            }

        }

        return beaconTimestamps;
    }

    /**
     * Removes only the rows of one cache type in the range 0 to 3; other values are ignored.
     */
    public void deleteCacheStates(int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        if (cacheType <= 3 && cacheType >= 0) {
            db.beginTransaction();
            try {
                db.delete("BCCacheState", " cacheType = ?", new String[]{String.valueOf(cacheType)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Removes every cache-state row regardless of type.
     */
    public void clearCacheStates() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.delete("BCCacheState", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Ignores null events and events with a blank ID, since eventID is the upsert key; the
     * database is opened before this check.
     */
    public void saveEvent(BCEvent event) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || event == null || TextUtils2.isBlank(event.getEventID())) {
            return;
        }

        db.beginTransaction();
        try {
            upsertEvent(event, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * One transaction for the whole list: a null list or a failing event throws inside the try,
     * and nothing from the batch is committed.
     */
    public void saveEvents(List<BCEvent> events) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            for (BCEvent event : events) {
                upsertEvent(event, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same two-step trim as purgeBeaconVisits, except step one drops any finished, posted event
     * older than nonPurgeDate without comparing post and end times, and the trim limit is bound as
     * a selection argument instead of being formatted into the SQL.
     */
    public void purgeEvents(Date nonPurgeDate, int maxCount) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // Example with nonPurgeDate at 1000: an event with beganAt 900, endedAt 950 and any
            // lastPostedAt is removed; one with no endedAt, or never posted, stays.
            db.delete("BCEvent", "beganAt < ? and endedAt is not null and lastPostedAt is not null", new String[]{String.valueOf(nonPurgeDate.getTime())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }

        if (maxCount > 0) {

            db.beginTransaction();
            try {
                // The count covers all finished, posted events that remain after the age delete
                // above, the same set the trim below selects from.
                int count = countRows("BCEvent", "endedAt is not null and lastPostedAt is not null", db);
                // Example: 250 counted rows and maxCount 200 delete the 50 events with the
                // earliest beganAt.
                if (count > maxCount) {
                    int deletedCount = db.delete("BCEvent", "eventID in (select eventID from BCEvent where endedAt is not null and lastPostedAt is not null order by beganAt asc limit ?)", new String[]{String.valueOf(count - maxCount)});
                    BCLog.Log.d("BCLocalStorageManager", "BCEvent deleted %d rows", deletedCount);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns an empty list when storage is off or reading throws; a null cursor makes queryEvents
     * return null, which is passed through.
     */
    public List<BCEvent> getEvents(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        List<BCEvent> events = new ArrayList<>();
        db.beginTransaction();
        try {
            events = queryEvents(selection, selectionArgs, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            events = new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return events;
    }

    /**
     * Skips null summaries and blank identifiers, since eventIdentifier is the upsert key.
     */
    public void saveEventSummary(BCEventSummary eventSummary) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || eventSummary == null || TextUtils2.isBlank(eventSummary.getEventIdentifier())) {
            return;
        }

        db.beginTransaction();
        try {
            upsertEventSummary(eventSummary, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns a summary only when exactly one row matches; zero or several matches give null, as
     * does any failure. setTransactionSuccessful runs before the size check, so the read commits
     * either way.
     */
    public BCEventSummary getEventSummary(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }

        db.beginTransaction();
        try {
            List<BCEventSummary> eventSummaries = queryEventSummaries(selection, selectionArgs, db);
            db.setTransactionSuccessful();

            if (eventSummaries.size() == 1) {
                return eventSummaries.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Skips null records and blank serial numbers, because the serial number keys the upsert.
     */
    public void saveVisitStatus(BeaconRecord beaconRecord) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null || beaconRecord == null || TextUtils2.isBlank(beaconRecord.getSerialNumber())) {
            return;
        }

        db.beginTransaction();
        try {
            upsertVisitStatus(beaconRecord, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Empty list when storage is off or a query throws; a null cursor yields the null from
     * queryVisitStatuses.
     */
    public List<BeaconRecord> getVisitStatuses(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        List<BeaconRecord> records = new ArrayList<>();
        db.beginTransaction();
        try {
            records = queryVisitStatuses(selection, selectionArgs, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            records = new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return records;
    }

    /**
     * Deletes every visit-status row.
     */
    public void clearVisitStatuses() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.delete("BCVisitStatus", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns only the first row's beacon even if the selection matches several. Nullable integer
     * and date columns are applied only when not null, so model defaults survive, and dates are
     * rebuilt from epoch milliseconds. Any exception, including one from the nested category or
     * custom-value queries, returns null after the cursor is closed in finally.
     */
    private BCBeaconInternal queryBeacon(String selection, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeacon", beaconColumns, selection, selectionArgs, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            BCBeaconInternal b = new BCBeaconInternal();
            b.setBeaconID(cursor.getString(0));
            b.setBluetoothAddress(cursor.getString(1));

            if (!cursor.isNull(3)) {
                b.setMajor(cursor.getInt(3));
            }

            if (!cursor.isNull(4)) {
                b.setMinor(cursor.getInt(4));
            }

            b.setProximityUUIDString(cursor.getString(5));
            b.setSiteID(cursor.getString(6));
            b.setSiteName(cursor.getString(7));
            b.setName(cursor.getString(8));
            b.setSerialNumber(cursor.getString(9));

            if (!cursor.isNull(10)) {
                b.setSyncedAt(new Date(cursor.getLong(10)));
            }

            if (!cursor.isNull(11)) {
                b.setMeasuredPowerAt1Meter(cursor.getInt(11));
            }

            // Rows read from storage are marked restored whatever syncStatus was stored; the
            // public lookups have already excluded unauthorized rows.
            b.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // A map point needs the map ID and both coordinates; if any one is null no point is
            // attached.
            if (!cursor.isNull(12) && !cursor.isNull(13) && !cursor.isNull(14)) {
                BCPoint point = new BCPoint();
                point.setX(cursor.getDouble(13));
                point.setY(cursor.getDouble(14));

                BCMapPoint mapPoint = new BCMapPoint();
                mapPoint.setMapID(cursor.getString(12));
                mapPoint.setPoint(point);
                b.setMapPoint(mapPoint);
            }

            // Network access is restored only when both the ownership ID and the role list are
            // present and every role ID parses. Example: a stored list "3,7" gives roles 3 and 7,
            // while the empty string written for a beacon with an empty role array parses to null,
            // so that beacon comes back without network access.
            if (!cursor.isNull(15) && !cursor.isNull(16)) {
                BCNetworkAccess networkAccess = new BCNetworkAccess();

                BCNetworkAccessOwnerShip ownership = new BCNetworkAccessOwnerShip();
                ownership.setId(cursor.getInt(15));
                networkAccess.setOwnership(ownership);

                BCNetworkAccessRole[] roles = parseNetworkAccessRoles(cursor.getString(16));
                if (roles != null) {
                    networkAccess.setPermittedRoles(roles);

                    if (!cursor.isNull(17)) {
                        networkAccess.setBeginsAt(new Date(cursor.getLong(17)));
                    }
                    if (!cursor.isNull(18)) {
                        networkAccess.setEndsAt(new Date(cursor.getLong(18)));
                    }
                    b.setNetworkAccess(networkAccess);
                }
            }

            // An Eddystone object is attached when either the UID or the URL is present, leaving
            // the missing one unset.
            if (!cursor.isNull(19) || !cursor.isNull(20)) {
                BCEddystone eddystone = new BCEddystone();
                if (!cursor.isNull(19)) {
                    eddystone.setUid(cursor.getString(19));
                }
                if (!cursor.isNull(20)) {
                    eddystone.setURL(cursor.getString(20));
                }
                b.setEddystone(eddystone);
            }

            if (!cursor.isNull(21)) {
                b.setWireframeURLString(cursor.getString(21));
            }
            b.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // Categories and custom values are loaded with further queries on the same db, so they
            // run inside the caller's transaction; the beacon's own custom values are those whose
            // parentID is the beacon ID.
            List<BCCategory> categoryList = queryBeaconCategories(b.getBeaconID(), db);
            b.setCategories(categoryList.toArray(new BCCategory[categoryList.size()]));

            List<BCCustomValue> customValueList = queryCustomValues(b.getBeaconID(), db);
            b.setCustomValues(customValueList.toArray(new BCCustomValue[customValueList.size()]));

            return b;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Splits the comma-separated list written by roleIdsToString into role objects; one unparsable
     * piece makes the whole result null. Example: "3,7" gives roles 3 and 7; "3,x" gives null; the
     * empty string splits into one empty piece that fails to parse and also gives null; a lone
     * comma splits into no pieces and gives null.
     */
    private BCNetworkAccessRole[] parseNetworkAccessRoles(String input) {
        String[] roleIdStrings = input.split(",");
        if (roleIdStrings.length > 0) {
            BCNetworkAccessRole[] roles = new BCNetworkAccessRole[roleIdStrings.length];
            int count = 0;
            for (String s : roleIdStrings) {
                BCNetworkAccessRole role = new BCNetworkAccessRole();
                try {
                    role.setId(Integer.valueOf(s));
                    roles[count++] = role;
                } catch (NumberFormatException e) {
                    BCLog.Log.d("BCLocalStorageManager", e.toString());
                    return null;
                }
            }
            return roles;
        }
        return null;
    }

    /**
     * Separates failure from no match: a thrown or null query yields null, while zero rows yield
     * an empty list. upsertBeaconVisit relies on this to write nothing when the lookup fails.
     */
    private List<BCBeaconVisit> queryBeaconVisits(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCBeaconVisit> beaconVisits = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconVisit", beaconVisitColumns, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        // On an empty cursor isAfterLast is already true, so the loop body never runs and the
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCBeaconVisit bv = readBeaconVisit(cursor);
            beaconVisits.add(bv);
            cursor.moveToNext();
        }

        cursor.close();
        return beaconVisits;
    }

    /**
     * Reads the first matching site. beaconCount is read without a null check, while the date,
     * text and JSON columns are applied only when present. Any exception, such as malformed JSON
     * rejected by Gson, returns null after the cursor is closed.
     */
    private BCSiteInternal querySite(String selection, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCSite", siteColumns, selection, selectionArgs, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            BCSiteInternal s = new BCSiteInternal();
            s.setBeaconCount(cursor.getInt(0));

            if (!cursor.isNull(1)) {
                s.setCreatedAt(new Date(cursor.getLong(1)));
            }

            if (!cursor.isNull(2)) {
                s.setModifiedAt(new Date(cursor.getLong(2)));
            }

            if (!cursor.isNull(3)) {
                s.setCachedAt(new Date(cursor.getLong(3)));
            }

            s.setSiteID(cursor.getString(4));

            if (!cursor.isNull(5)) {
                s.setName(cursor.getString(5));
            }

            if (!cursor.isNull(6)) {
                s.setTeamID(cursor.getString(6));
            }

            if (!cursor.isNull(7)) {
                s.setNotes(cursor.getString(7));
            }

            if (!cursor.isNull(8)) {
                s.setSyncedAt(new Date(cursor.getLong(8)));
            }

            // JSON columns are decoded with the same Gson instance insertSite used to encode them;
            // a decoded null leaves the field unset.
            if (!cursor.isNull(9)) {
                String json = cursor.getString(9);
                BCSiteAccessType siteAccessType = GsonProvider.getGson().fromJson(json, BCSiteAccessType.class);
                if (siteAccessType != null) {
                    s.setSiteAccessType(siteAccessType);
                }
            }

            if (!cursor.isNull(10)) {
                String json = cursor.getString(10);
                BCMap[] maps = GsonProvider.getGson().fromJson(json, BCMap[].class);
                if (maps != null) {
                    s.setMaps(maps);
                }
            }

            if (!cursor.isNull(11)) {
                String json = cursor.getString(11);
                BCAddress address = GsonProvider.getGson().fromJson(json, BCAddress.class);
                if (address != null) {
                    s.setAddress(address);
                }
            }

            s.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // Site custom values share BCCustomValue with beacons and categories and are selected
            // by parentID equal to the site ID.
            List<BCCustomValue> customValueList = queryCustomValues(s.getSiteID(), db);
            s.setCustomValues(customValueList.toArray(new BCCustomValue[customValueList.size()]));

            return s;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each category row triggers a further custom-value query keyed by its categoryID, so a beacon
     * with n categories costs n plus one queries. Exceptions are not caught here; they reach
     * queryBeacon's catch or the transaction of the method that called deleteCategories.
     */
    private List<BCCategory> queryBeaconCategories(String beaconID, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconCategory", beaconCategoryColumns, "beaconID = ?", new String[]{beaconID}, null, null, null);
            if (cursor == null) {
                return categories;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BCCategory category = new BCCategory();
                category.setCategoryID(cursor.getString(1));
                category.setName(cursor.getString(2));
                categories.add(category);

                // query custom values for category
                List<BCCustomValue> customValues = queryCustomValues(category.getCategoryID(), db);
                category.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * The cursor starts before the first row, so moveToNext visits every row including the first.
     * Errors are logged and whatever was read until then is returned.
     */
    private List<BCCustomValue> queryCustomValues(String parentID, SQLiteDatabase db) {
        Cursor cursor = null;
        List<BCCustomValue> list = new ArrayList<>();
        try {
            cursor = db.query("BCCustomValue", customValueColumns, "parentID = ?", new String[]{parentID}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BCCustomValue value = new BCCustomValue();
                    value.setCustomValueID(cursor.getString(0));
                    value.setKey(cursor.getString(1));
                    value.setValue(cursor.getString(2));
                    list.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Unlike queryBeaconVisits, query exceptions are not caught here and go to the caller's catch;
     * only a null cursor yields null.
     */
    private List<BCEvent> queryEvents(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCEvent> events = new ArrayList<>();
        Cursor cursor = db.query("BCEvent", eventColumns, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCEvent event = readEvent(cursor);
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * Returns null for a null cursor and otherwise a list that may be empty; the finally block
     * closes the cursor even when reading a row throws.
     */
    private List<BCEventSummary> queryEventSummaries(String selection, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        List<BCEventSummary> summaries = new ArrayList<>();
        try {
            cursor = db.query("BCEventSummary", eventSummaryColumns, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BCEventSummary summary = readEventSummary(cursor);
                summaries.add(summary);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return summaries;
    }

    /**
     * Same shape as queryEvents for the visit-status table: exceptions propagate and a null cursor
     * gives null.
     */
    private List<BeaconRecord> queryVisitStatuses(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BeaconRecord> records = new ArrayList<>();
        Cursor cursor = db.query("BCVisitStatus", visitStatusColumns, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BeaconRecord record = readVisitStatus(cursor);
            records.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    /**
     * Writes the beacon row, then each category row with its custom values, then the beacon's own
     * custom values with parentID set to the beacon ID. Optional values are left out of the
     * ContentValues when null, so those columns take their defaults. The callers run deleteBeacon
     * first in the same transaction, so these inserts do not meet the previous rows for this
     * beacon.
     */
    private void insertBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        values.put("iBeaconKey", beacon.getIBeaconKey());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());

        if (beacon.getSyncedAt() != null) {
            values.put("syncedAt", beacon.getSyncedAt().getTime());
        }

        if (beacon.getSyncStatus() != null) {
            values.put("syncStatus", beacon.getSyncStatus().getValue());
        }

        // Prefers the beacon's own measured power and falls back to the one in its loudness
        // setting; with neither, the column is not written.
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            values.put("measuredPowerAt1Meter", beacon.getMeasuredPowerAt1Meter());
        } else if (beacon.getBeaconLoudness() != null) {
            values.put("measuredPowerAt1Meter", beacon.getBeaconLoudness().getMeasuredPowerAt1Meter());
        }

        // Stores the map ID and both coordinates together, matching queryBeacon, which needs all
        // three to rebuild the point.
        if (beacon.getMapPoint() != null) {
            values.put("mapID", beacon.getMapPoint().getMapID());
            values.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }

        if (beacon.getNetworkAccess() != null) {
            if (beacon.getNetworkAccess().getOwnerShip() != null) {
                values.put("networkAccessOwnershipID", beacon.getNetworkAccess().getOwnerShip().getId());
            }
            if (beacon.getNetworkAccess().getPermittedRoles() != null) {
                // Role IDs are stored as one comma-separated string, for example "3,7", which
                // parseNetworkAccessRoles turns back into roles.
                values.put("networkAccessPermittedRoleIDs", roleIdsToString(beacon.getNetworkAccess().getPermittedRoles()));
            }
            if (beacon.getNetworkAccess().getBeginsAt() != null) {
                values.put("networkAccessBeginsAt", beacon.getNetworkAccess().getBeginsAt().getTime());
            }
            if (beacon.getNetworkAccess().getEndsAt() != null) {
                values.put("networkAccessEndsAt", beacon.getNetworkAccess().getEndsAt().getTime());
            }
        }

        if (beacon.getEddystone() != null) {
            if (beacon.getEddystone().getUid() != null) {
                values.put("eddystoneUID", beacon.getEddystone().getUid());
            }
            if (beacon.getEddystone().getURL() != null) {
                values.put("eddystoneURL", beacon.getEddystone().getURL());
            }
        }

        if (beacon.getWireframeURLString() != null) {
            values.put("wireframeURL", beacon.getWireframeURLString());
        }

        // Child rows are written after the parent, each carrying the beacon ID or category ID that
        // later queries select on.
        db.insert("BCBeacon", null, values);
        if (beacon.getCategories() != null) {
            for (BCCategory category : beacon.getCategories()) {
                insertCategory(beacon.getBeaconID(), category, db);
            }
        }
        if (beacon.getCustomValues() != null) {
            for (BCCustomValue cv : beacon.getCustomValues()) {
                insertCustomValue(cv, beacon.getBeaconID(), db);
            }
        }
    }

    /**
     * Joins role IDs with commas and no trailing comma: IDs 3 and 7 become "3,7", a single role
     * becomes "3", and an empty array becomes the empty string.
     */
    private String roleIdsToString(BCNetworkAccessRole[] roles) {
        StringBuilder builder = new StringBuilder();
        for (BCNetworkAccessRole role : roles) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(role.getId());
        }
        return builder.toString();
    }

    /**
     * Writes one category row tied to the beacon, then its custom values with parentID set to the
     * category ID, which is how queryBeaconCategories finds them again.
     */
    private void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());
        db.insert("BCBeaconCategory", null, values);

        for (BCCustomValue cv : category.getCustomValues()) {
            insertCustomValue(cv, category.getCategoryID(), db);
        }
    }

    /**
     * Shared by beacons, categories and sites; parentID is the only link to the owner, so removing
     * an owner must also remove the rows carrying its ID here.
     */
    private void insertCustomValue(BCCustomValue cv, String parentID, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("customValueID", cv.getCustomValueID());
        values.put("key", cv.getKey());
        values.put("value", cv.getValue());
        values.put("parentID", parentID);
        db.insert("BCCustomValue", null, values);
    }

    /**
     * Looks the visit up by ID first: exactly one match updates it, zero matches insert a new row,
     * and more than one also inserts. When the lookup returns null because the query failed,
     * nothing is written.
     */
    private void upsertBeaconVisit(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = beaconVisitValues(beaconVisit, db);
        List<BCBeaconVisit> records = queryBeaconVisits("beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()}, db);
        if (records != null) {
            if (records.size() == 1) {
                db.update("BCBeaconVisit", values, "beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()});
            } else {
                db.insert("BCBeaconVisit", null, values);
            }
        }
    }

    /**
     * Maps every visit field to its column. beganAt is required, since getTime is called on it
     * unchecked; the other timestamps are stored as epoch milliseconds or put explicitly as null,
     * so an update also clears a time the visit no longer has.
     */
    private ContentValues beaconVisitValues(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", beaconVisit.getBeaconVisitID());
        values.put("SDKVersion", beaconVisit.getSDKVersion());
        values.put("firmwareVersion", beaconVisit.getFirmwareVersion());
        values.put("proximityUUIDString", beaconVisit.getProximityUUIDString());
        values.put("bluetoothAddress", beaconVisit.getBluetoothAddress());
        values.put("major", beaconVisit.getMajor());
        values.put("minor", beaconVisit.getMinor());
        values.put("serialNumber", beaconVisit.getSerialNumber());
        values.put("siteID", beaconVisit.getSiteID());
        values.put("deviceUUID", beaconVisit.getDeviceUUID());
        values.put("sessionUUID", beaconVisit.getSessionUUID());
        values.put("beganAt", beaconVisit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", beaconVisit.getRSSIWhenVisitBegan());
        if (beaconVisit.getEndedAt() == null) {
            values.putNull("endedAt");
        } else {
            values.put("endedAt", beaconVisit.getEndedAt().getTime());
        }
        values.put("rssiWhenVisitEnded", beaconVisit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", beaconVisit.getBatteryLevel());
        values.put("latitude", beaconVisit.getLatitude());
        values.put("longitude", beaconVisit.getLongitude());
        if (beaconVisit.getDeviceWasClosestAt() == null) {
            values.putNull("deviceWasClosestAt");
        } else {
            values.put("deviceWasClosestAt", beaconVisit.getDeviceWasClosestAt().getTime());
        }
        values.put("cDist", beaconVisit.getCDist());
        values.put("rssiWhenDeviceWasClosest", beaconVisit.getRSSIWhenDeviceWasClosest());
        if (beaconVisit.getEnteredCProxAt() == null) {
            values.putNull("enteredCProxAt");
        } else {
            values.put("enteredCProxAt", beaconVisit.getEnteredCProxAt().getTime());
        }
        values.put("rssiWhenCProxEntered", beaconVisit.getRSSIWhenCProxEntered());
        if (beaconVisit.getExitedCProxAt() == null) {
            values.putNull("exitedCProxAt");
        } else {
            values.put("exitedCProxAt", beaconVisit.getExitedCProxAt().getTime());
        }
        values.put("rssiWhenCProxExited", beaconVisit.getRSSIWhenCProxExited());
        values.put("cProxID", beaconVisit.getCProxID());
        values.put("verificationStatusID", beaconVisit.getVerificationStatusID());

        if (beaconVisit.getLastRangedAt() != null) {
            values.put("lastRangedAt", beaconVisit.getLastRangedAt().getTime());
        } else {
            values.putNull("lastRangedAt");
        }

        if (beaconVisit.getLastPostedAt() == null) {
            values.putNull("lastPostedAt");
        } else {
            values.put("lastPostedAt", beaconVisit.getLastPostedAt().getTime());
        }
        // Background flags are stored as 1 or 0 and read back by readBeaconVisit as true only when
        // equal to 1.
        values.put("beganInBackground", beaconVisit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", beaconVisit.getEndedInBackground() ? 1 : 0);
        values.put("version", beaconVisit.getVersion());
        values.put("beaconModeID", beaconVisit.getBeaconModeID());
        values.put("currentlyVisiting", beaconVisit.isCurrentlyVisiting());

        return values;
    }

    /**
     * Order matters: deleteCategories must read the category rows to find their custom values
     * before it deletes those rows, and only then are the beacon's own custom values and row
     * removed.
     */
    private void deleteBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        deleteCategories(beacon.getBeaconID(), db);
        db.delete("BCCustomValue", "parentID = ?", new String[]{beacon.getBeaconID()});
        db.delete("BCBeacon", "beaconID = ?", new String[]{beacon.getBeaconID()});
    }

    private void deleteCategories(String beaconID, SQLiteDatabase db) {

        // A blank beacon ID skips category cleanup entirely; the custom-value and beacon deletes
        // in deleteBeacon still run with that ID.
        if (!TextUtils2.isBlank(beaconID)) {
            List<BCCategory> categories = queryBeaconCategories(beaconID, db);
            for (BCCategory c : categories) {
                db.delete("BCCustomValue", "parentID = ?", new String[]{c.getCategoryID()});
            }
            db.delete("BCBeaconCategory", "beaconID = ?", new String[]{beaconID});
        }
    }

    /**
     * Plain string columns are set even when null, while numeric, date and flag columns are
     * applied only when present, so the visit keeps its defaults for missing values. Index order
     * follows beaconVisitColumns.
     */
    private BCBeaconVisit readBeaconVisit(Cursor cursor) {

        BCBeaconVisit beaconVisit = new BCBeaconVisit();
        String ss;
        ss = cursor.getString(0);
        beaconVisit.setBeaconVisitID(ss);
        ss = cursor.getString(1);
        beaconVisit.setSDKVersion(ss);
        ss = cursor.getString(2);
        beaconVisit.setFirmwareVersion(ss);
        ss = cursor.getString(3);
        beaconVisit.setProximityUUIDString(ss);
        ss = cursor.getString(4);
        beaconVisit.setBluetoothAddress(ss);
        if (!cursor.isNull(5)) {
            beaconVisit.setMajor(cursor.getInt(5));
        }
        if (!cursor.isNull(6)) {
            beaconVisit.setMinor(cursor.getInt(6));
        }
        ss = cursor.getString(7);
        beaconVisit.setSerialNumber(ss);
        ss = cursor.getString(8);
        beaconVisit.setSiteID(ss);
        ss = cursor.getString(9);
        beaconVisit.setDeviceUUID(ss);
        ss = cursor.getString(10);
        beaconVisit.setSessionUUID(ss);
        if (!cursor.isNull(11)) {
            beaconVisit.setBeganAt(new Date(cursor.getLong(11)));
        }
        if (!cursor.isNull(12)) {
            beaconVisit.setRSSIWhenVisitBegan(cursor.getInt(12));
        }
        if (!cursor.isNull(13)) {
            beaconVisit.setEndedAt(new Date(cursor.getLong(13)));
        }
        if (!cursor.isNull(14)) {
            beaconVisit.setRSSIWhenVisitEnded(cursor.getInt(14));
        }
        if (!cursor.isNull(15)) {
            beaconVisit.setBatteryLevel(cursor.getInt(15));
        }
        if (!cursor.isNull(16)) {
            beaconVisit.setLatitude(cursor.getDouble(16));
        }
        if (!cursor.isNull(17)) {
            beaconVisit.setLongitude(cursor.getDouble(17));
        }
        if (!cursor.isNull(18)) {
            beaconVisit.setDeviceWasClosestAt(new Date(cursor.getLong(18)));
        }
        if (!cursor.isNull(19)) {
            beaconVisit.setCDist(cursor.getDouble(19));
        }
        if (!cursor.isNull(20)) {
            beaconVisit.setRSSIWhenDeviceWasClosest(cursor.getInt(20));
        }
        if (!cursor.isNull(21)) {
            beaconVisit.setEnteredCProxAt(new Date(cursor.getLong(21)));
        }
        if (!cursor.isNull(22)) {
            beaconVisit.setRSSIWhenCProxEntered(cursor.getInt(22));
        }
        if (!cursor.isNull(23)) {
            beaconVisit.setExitedCProxAt(new Date(cursor.getLong(23)));
        }
        if (!cursor.isNull(24)) {
            beaconVisit.setRSSIWhenCProxExited(cursor.getInt(24));
        }
        if (!cursor.isNull(25)) {
            beaconVisit.setCProxID(cursor.getInt(25));
        }
        if (!cursor.isNull(26)) {
            beaconVisit.setVerificationStatusID(cursor.getInt(26));
        }
        if (!cursor.isNull(27)) {
            beaconVisit.setLastRangedAt(new Date(cursor.getLong(27)));
        }
        if (!cursor.isNull(28)) {
            beaconVisit.setLastPostedAt(new Date(cursor.getLong(28)));
        }

        // Only the value 1 counts as true; 0 or any other number reads as false.
        if (!cursor.isNull(29)) {
            beaconVisit.setBeganInBackground(cursor.getInt(29) == 1);
        }
        if (!cursor.isNull(30)) {
            beaconVisit.setEndedInBackground(cursor.getInt(30) == 1);
        }

        ss = cursor.getString(31);
        beaconVisit.setVersion(ss);

        if (!cursor.isNull(32)) {
            beaconVisit.setBeaconModeID(cursor.getInt(32));
        }

        if (!cursor.isNull(33)) {
            beaconVisit.setIsCurrentlyVisiting(cursor.getInt(33) == 1);
        }

        return beaconVisit;
    }

    /**
     * Removes a site's custom values and row in one transaction without writing a replacement.
     */
    public void deleteSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Custom values go first; both deletes key on the site ID.
     */
    private void deleteSiteRows(BCSiteInternal site, SQLiteDatabase db) {
        db.delete("BCCustomValue", "parentID = ?", new String[]{site.getSiteID()});
        db.delete("BCSite", "siteID = ?", new String[]{site.getSiteID()});
    }

    /**
     * Null dates, team ID, notes and JSON fields are left out of the row, and maps are stored only
     * when the array has at least one entry, so an empty map array reads back as unset. Custom
     * values are written after the site row with parentID set to the site ID.
     */
    private void insertSite(BCSiteInternal site, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconCount", site.getBeaconCount());

        if (site.getCreatedAt() != null) {
            values.put("createdAt", site.getCreatedAt().getTime());
        }

        if (site.getModifiedAt() != null) {
            values.put("modifiedAt", site.getModifiedAt().getTime());
        }

        if (site.getCachedAt() != null) {
            values.put("cachedAt", site.getCachedAt().getTime());
        }

        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());
        if (site.getTeamID() != null) {
            values.put("teamID", site.getTeamID());
        }
        if (site.getNotes() != null) {
            values.put("notes", site.getNotes());
        }

        if (site.getSyncedAt() != null) {
            values.put("syncedAt", site.getSyncedAt().getTime());
        }

        if (site.getSyncStatus() != null) {
            values.put("syncStatus", site.getSyncStatus().getValue());
        }

        if (site.getSiteAccessType() != null) {
            values.put("siteAccessTypeInJson", GsonProvider.getGson().toJson(site.getSiteAccessType()));
        }

        BCMap[] maps = site.getMaps();
        if (maps != null && maps.length > 0) {
            values.put("mapsInJson", GsonProvider.getGson().toJson(maps));
        }

        if (site.getAddress() != null) {
            values.put("addressInJson", GsonProvider.getGson().toJson(site.getAddress()));
        }

        db.insert("BCSite", null, values);
        for (BCCustomValue cv : site.getCustomValues()) {
            insertCustomValue(cv, site.getSiteID(), db);
        }
    }

    /**
     * Fills the timestamp object from columns in cacheStateColumns order and returns cacheTypeKey
     * at index 6 for the caller to use as the map key. An isUnauthorized value above zero sets
     * active, the reverse of the pairing in cacheStateValues.
     */
    private String readCacheState(BCBeaconTimestamps timestamp, Cursor cursor) {
        if (!cursor.isNull(0)) {
            timestamp.setActive(cursor.getInt(0) > 0);
        }
        if (!cursor.isNull(1)) {
            timestamp.setLastUpdate(new Date(cursor.getLong(1)));
        }
        if (!cursor.isNull(2)) {
            timestamp.setLastSync(new Date(cursor.getLong(2)));
        }
        if (!cursor.isNull(3)) {
            timestamp.setLastRefresh(new Date(cursor.getLong(3)));
        }
        if (!cursor.isNull(4)) {
            timestamp.setLastConfirm(new Date(cursor.getLong(4)));
        }
        if (!cursor.isNull(5)) {
            timestamp.setCount(cursor.getInt(5));
        }

        return cursor.getString(6);
    }

    /**
     * Column names and model names differ: active goes to isUnauthorized as 1 or 0, lastUpdate to
     * lastCompletedFullSync, lastSync to lastCompletedRefresh, lastRefresh to latestModifiedAt and
     * lastConfirm to lastValidatedWithNoActionRequired; readCacheState uses the same pairing.
     */
    private ContentValues cacheStateValues(String key, BCBeaconTimestamps cacheInfo) {
        ContentValues values = new ContentValues();
        values.put("cacheTypeKey", key);
        values.put("isUnauthorized", cacheInfo.getActive() ? 1 : 0);
        if (cacheInfo.getLastUpdate() != null) {
            values.put("lastCompletedFullSync", cacheInfo.getLastUpdate().getTime());
        }
        if (cacheInfo.getLastSync() != null) {
            values.put("lastCompletedRefresh", cacheInfo.getLastSync().getTime());
        }
        if (cacheInfo.getLastRefresh() != null) {
            values.put("latestModifiedAt", cacheInfo.getLastRefresh().getTime());
        }
        if (cacheInfo.getLastConfirm() != null) {
            values.put("lastValidatedWithNoActionRequired", cacheInfo.getLastConfirm().getTime());
        }

        values.put("objectCountAfterLastSync", cacheInfo.getCount());
        return values;
    }

    /**
     * Updates when exactly one row has this eventID and inserts otherwise. queryEvents returns
     * null for a null cursor; the size check then throws into the caller's catch, so that
     * transaction is not committed.
     */
    private void upsertEvent(BCEvent event, SQLiteDatabase db) {
        ContentValues values = eventValues(event, db);

        List<BCEvent> records = queryEvents("eventID = ?", new String[]{event.getEventID()}, db);
        if (records.size() == 1) {
            db.update("BCEvent", values, "eventID = ?", new String[]{event.getEventID()});
        } else {
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Null begin, end, posted and background values are omitted, so an update keeps whatever the
     * row already holds for those columns, whereas beaconVisitValues writes explicit nulls that
     * clear them.
     */
    private ContentValues eventValues(BCEvent event, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventID", event.getEventID());
        values.put("eventIdentifier", event.getEventIdentifier());
        values.put("eventName", event.getEventName());
        values.put("customDeviceIdentifier", event.getCustomDeviceIdentifier());
        values.put("sessionUUID", event.getSessionUUID());
        values.put("siteID", event.getSiteID());
        values.put("siteName", event.getSiteName());
        values.put("beaconID", event.getBeaconID());
        values.put("beaconName", event.getBeaconName());
        values.put("categoryID", event.getCategoryID());
        values.put("categoryName", event.getCategoryName());
        if (event.getBeganAt() != null) {
            values.put("beganAt", event.getBeganAt().getTime());
        }
        if (event.getEndedAt() != null) {
            values.put("endedAt", event.getEndedAt().getTime());
        }
        values.put("rssi", event.getRSSI());
        values.put("accuracy", event.getAccuracy());
        values.put("mapID", event.getMapID());
        values.put("mapX", event.getMapX() == null ? null : event.getMapX());
        values.put("mapY", event.getMapY() == null ? null : event.getMapY());
        if (event.getBeganInBackground() != null) {
            values.put("beganInBackground", event.getBeganInBackground() ? 1 : 0);
        }
        if (event.getEndedInBackground() != null) {
            values.put("endedInBackground", event.getEndedInBackground() ? 1 : 0);
        }
        values.put("value1", event.getValue1());
        values.put("value2", event.getValue2());
        values.put("value3", event.getValue3());
        if (event.getLastPostedAt() != null) {
            values.put("lastPostedAt", event.getLastPostedAt().getTime());
        }
        return values;
    }

    /**
     * Reads columns in eventColumns order; string columns are set even when null, numeric, date
     * and flag columns only when present.
     */
    private BCEvent readEvent(Cursor cursor) {

        BCEvent event = new BCEvent();
        event.setEventID(cursor.getString(0));
        event.setEventIdentifier(cursor.getString(1));
        event.setEventName(cursor.getString(2));
        event.setCustomDeviceIdentifier(cursor.getString(3));
        event.setSessionUUID(cursor.getString(4));
        event.setSiteID(cursor.getString(5));
        event.setSiteName(cursor.getString(6));
        event.setBeaconID(cursor.getString(7));
        event.setBeaconName(cursor.getString(8));
        event.setCategoryID(cursor.getString(9));
        event.setCategoryName(cursor.getString(10));
        if (!cursor.isNull(11)) {
            event.setBeganAt(new Date(cursor.getLong(11)));
        }
        if (!cursor.isNull(12)) {
            event.setEndedAt(new Date(cursor.getLong(12)));
        }
        if (!cursor.isNull(13)) {
            event.setRSSI(cursor.getInt(13));
        }
        if (!cursor.isNull(14)) {
            event.setAccuracy(cursor.getDouble(14));
        }
        event.setMapID(cursor.getString(15));
        if (!cursor.isNull(16)) {
            event.setMapX(cursor.getDouble(16));
        }
        if (!cursor.isNull(17)) {
            event.setMapY(cursor.getDouble(17));
        }

        if (!cursor.isNull(18)) {
            event.setBeganInBackground(cursor.getInt(18) == 1);
        }
        if (!cursor.isNull(19)) {
            event.setEndedInBackground(cursor.getInt(19) == 1);
        }
        event.setValue1(cursor.getString(20));
        event.setValue2(cursor.getString(21));
        event.setValue3(cursor.getString(22));

        if (!cursor.isNull(23)) {
            event.setLastPostedAt(new Date(cursor.getLong(23)));
        }
        return event;
    }

    /**
     * Keyed by eventIdentifier: exactly one existing row is updated, otherwise a new row is
     * inserted.
     */
    private void upsertEventSummary(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = eventSummaryValues(eventSummary, db);

        List<BCEventSummary> records = queryEventSummaries("eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()}, db);
        if (records.size() == 1) {
            db.update("BCEventSummary", values, "eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()});
        } else {
            db.insert("BCEventSummary", null, values);
        }
    }

    /**
     * Null trigger times are omitted, so an update leaves the stored times in place.
     */
    private ContentValues eventSummaryValues(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventIdentifier", eventSummary.getEventIdentifier());
        values.put("eventName", eventSummary.getEventName());
        values.put("triggeredCount", eventSummary.getTriggeredCount());

        if (eventSummary.getFirstTriggeredAt() != null) {
            values.put("firstTriggeredAt", eventSummary.getFirstTriggeredAt().getTime());
        }
        if (eventSummary.getLastTriggeredAt() != null) {
            values.put("lastTriggeredAt", eventSummary.getLastTriggeredAt().getTime());
        }

        return values;
    }

    private BCEventSummary readEventSummary(Cursor cursor) {

        BCEventSummary event = new BCEventSummary();
        event.setEventIdentifier(cursor.getString(0));
        event.setEventName(cursor.getString(1));
        if (!cursor.isNull(2)) {
            event.setTriggeredCount(cursor.getInt(2));
        }
        if (!cursor.isNull(3)) {
            event.setFirstTriggeredAt(new Date(cursor.getLong(3)));
        }
        if (!cursor.isNull(4)) {
            event.setLastTriggeredAt(new Date(cursor.getLong(4)));
        }

        return event;
    }

    /**
     * Keyed by serial number, with the same update-when-exactly-one, otherwise-insert rule as the
     * other upserts.
     */
    private void upsertVisitStatus(BeaconRecord beacon, SQLiteDatabase db) {
        ContentValues values = visitStatusValues(beacon, db);

        List<BeaconRecord> records = queryVisitStatuses("serialNumber = ?", new String[]{beacon.getSerialNumber()}, db);
        if (records.size() == 1) {
            db.update("BCVisitStatus", values, "serialNumber = ?", new String[]{beacon.getSerialNumber()});
        } else {
            db.insert("BCVisitStatus", null, values);
        }
    }

    /**
     * Maps state to status, missed scans to missesCounter and lastSeen to lastRangedAt; a null
     * lastSeen leaves the stored time unchanged on update.
     */
    private ContentValues visitStatusValues(BeaconRecord beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("serialNumber", beacon.getSerialNumber());
        values.put("status", beacon.getState());
        values.put("missesCounter", beacon.getMissedScans());
        if (beacon.getLastSeen() != null) {
            values.put("lastRangedAt", beacon.getLastSeen().getTime());
        }

        return values;
    }

    private BeaconRecord readVisitStatus(Cursor cursor) {
        BeaconRecord beacon = new BeaconRecord();
        beacon.setSerialNumber(cursor.getString(0));
        if (!cursor.isNull(1)) {
            beacon.setState(cursor.getInt(1));
        }
        if (!cursor.isNull(2)) {
            beacon.setMissedScans(cursor.getInt(2));
        }
        if (!cursor.isNull(3)) {
            beacon.setLastSeen(new Date(cursor.getLong(3)));
        }

        return beacon;
    }


    /**
     * Table and condition are formatted straight into the SQL, and both callers pass fixed
     * strings. Returns 0 when there is no cursor or no row; query errors propagate to the purge
     * methods, whose catch then skips the trim for that call.
     */
    private int countRows(String tableName, String condition, SQLiteDatabase db) throws Exception {
        int count = 0;
        Cursor cursor = db.rawQuery(String.format(Locale.US, "select count(*) from %s where %s", tableName, condition), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    // re-reads the local storage setting when the settings change
    @Override
    public void onConfigChanged() {
        useLocalStorage = ServiceLocator.getInstance().getSettingsStore().isUseLocalStorage();
    }
}
