/*
 * Owns the SDK's local SQLite store through one shared SQLiteOpenHelper that is built lazily from
 * the service context and can be torn down and rebuilt on demand. getInstance hands out that
 * shared helper. requestUpgrade only raises a flag, which the next getInstance honours by closing
 * and discarding the old helper, and release closes it outright. The schema is created in one
 * transaction, and a version change in either direction drops every table and creates them again,
 * so stored rows do not survive a schema version change. All static entry points synchronize on
 * the class, so the flag and the instance change together.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set by requestUpgrade and cleared by the next getInstance, which then throws away the
	 * current helper; it is guarded by the class lock like the instance.
	 */
	private static boolean upgradeRequested = false;
	/**
	 * Shared helper; it is null before first use, after release, after an upgrade request is
	 * honoured, and whenever no service context was available.
	 */
	private static DatabaseHelper instance;

	/**
	 * Returns null while the service has no context, so callers must check the result; a later
	 * call retries creation once a context exists.
	 */
	public static synchronized DatabaseHelper getInstance() {
		// A pending upgrade is handled first, so the code below builds a fresh helper in the same
		// call.
		if (upgradeRequested) {
			upgradeRequested = false;

			if (instance != null) {
				// A failure while closing is ignored, so the old helper is still dropped and
				// replaced.
				try {
					instance.close();
					BCLog.Log.less("BCSQLiteOpenHelper", "mSQLiteOpenHelper.close()");
				} catch (Exception ignored) {
				}

				BCLog.Log.less("BCSQLiteOpenHelper", "mSQLiteOpenHelper = null");
				instance = null;
			}
		}
		if (instance == null) {
			if (ValteNorSDKService.getServiceContext() != null) {
				instance = new DatabaseHelper(ValteNorSDKService.getServiceContext());
				BCLog.Log.less("BCSQLiteOpenHelper", "mSQLiteOpenHelper new");
			}
		}
		return instance;
	}

	/**
	 * Closes and clears the helper so the next getInstance builds a new one; unlike the upgrade
	 * path, an exception from close propagates and leaves the instance in place.
	 */
	public static synchronized void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Only marks the request; nothing is closed until the next getInstance call.
	 */
	public static synchronized void requestUpgrade() {
		upgradeRequested = true;
	}

	private DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares the stored schema version with this number when the database
		// is opened and calls onUpgrade or onDowngrade when they differ.
		super(context, DatabaseHelper.buildDatabaseName(), null, 20);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Whatever the old and new numbers are, an upgrade discards all cached rows and rebuilds
		// the schema.
		dropTables(database);
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Downgrades take the same drop-and-recreate path, so opening a database written with a
		// higher version number does not fail.
		dropTables(database);
	}

	/**
	 * Prefixes the app's package name when a service context exists, so package com.example.app
	 * gives com.example.app.valtenor.SQLite.db; without a context the bare name is used.
	 */
	private static String buildDatabaseName() {
		String databaseName = "valtenor.SQLite.db";
		if (ValteNorSDKService.getServiceContext() != null) {
			databaseName = String.format(Locale.US, "%s.%s", ValteNorSDKService.getServiceContext().getPackageName(), "valtenor.SQLite.db");
		}
		return databaseName;
	}

	private void createTables(SQLiteDatabase database) {
		BCLog.Log.d("BCSQLiteOpenHelper", "createBCDatabase");
		// All tables are created in one transaction: if any statement throws,
		// setTransactionSuccessful is skipped and none of the new tables are kept.
		database.beginTransaction();
		try {
			createBeaconTable(database);
			createBeaconCategoryTable(database);
			createBeaconVisitTable(database);
			createSiteTable(database);
			createCustomValueTables(database);
			createCacheStateTable(database);
			createEventTable(database);
			createEventSummaryTable(database);
			createVisitStatusTable(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Each drop uses IF EXISTS, so a table that was never created does not make the drop fail; the
	 * full schema is rebuilt afterwards.
	 */
	private void dropTables(SQLiteDatabase database) {
		BCLog.Log.d("BCSQLiteOpenHelper", "upgradeBCDatabase");
		database.beginTransaction();
		try {

			database.execSQL("DROP TABLE IF EXISTS BCBeacon;");
			database.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
			database.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
			database.execSQL("DROP TABLE IF EXISTS BCSite;");
			database.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
			database.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
			database.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
			database.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");
			database.execSQL("DROP TABLE IF EXISTS BCCacheState");
			database.execSQL("DROP TABLE IF EXISTS BCEvent");
			database.execSQL("DROP TABLE IF EXISTS BCEventSummary");
			database.execSQL("DROP TABLE IF EXISTS BCVisitStatus");

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Runs after the drop transaction has ended and opens its own transaction for the creates.
		createTables(database);
	}

	/**
	 * Only BCCacheState declares a key; this and the other tables have no key or uniqueness
	 * constraint, so duplicate rows are possible unless writers prevent them.
	 */
	private void createBeaconTable(SQLiteDatabase database) {
		// @formatter:off
		database.execSQL("CREATE TABLE BCBeacon ("
				+ " beaconID TEXT,"
				+ " bluetoothAddress TEXT,"
				+ " iBeaconKey TEXT,"
				+ " major INTEGER,"
				+ " minor INTEGER,"
				+ " proximityUUIDString TEXT,"
				+ " siteID TEXT,"
				+ " siteName TEXT,"
				+ " name TEXT,"
				+ " serialNumber TEXT,"
				+ " syncedAt INTEGER,"
				+ " syncStatus INTEGER,"
				+ " measuredPowerAt1Meter INTEGER,"
				+ " mapID TEXT,"
				+ " mapPointX REAL,"
				+ " mapPointY REAL,"
				+ " networkAccessOwnershipID INTEGER,"
				+ " networkAccessPermittedRoleIDs TEXT,"
				+ " networkAccessBeginsAt INTEGER,"
				+ " networkAccessEndsAt INTEGER,"
				+ " eddystoneUID TEXT,"
				+ " eddystoneURL TEXT,"
				+ "wireframeURL TEXT"
				+ ");");
// @formatter:on
	}

	private void createBeaconCategoryTable(SQLiteDatabase database) {

		// @formatter:off
		database.execSQL("CREATE TABLE BCBeaconCategory ("
				+ " beaconID TEXT,"
				+ " categoryID TEXT,"
				+ " name TEXT"
				+ " );");
		// @formatter:on
	}

	private void createBeaconVisitTable(SQLiteDatabase database) {

		// @formatter:off
		database.execSQL("CREATE TABLE BCBeaconVisit ("
				+ " beaconVisitID TEXT,"
				+ " SDKVersion TEXT,"
				+ " firmwareVersion TEXT,"
				+ " proximityUUIDString TEXT,"
				+ " bluetoothAddress TEXT,"
				+ " major INTEGER,"
				+ " minor INTEGER,"
				+ " serialNumber TEXT,"
				+ " siteID TEXT,"
				+ " deviceUUID TEXT,"
				+ " sessionUUID TEXT,"
				+ " beganAt INTEGER,"
				+ " rssiWhenVisitBegan INTEGER,"
				+ " endedAt INTEGER,"
				+ " rssiWhenVisitEnded INTEGER,"
				+ " batteryLevel REAL,"
				+ " latitude REAL,"
				+ " longitude REAL,"
				+ " deviceWasClosestAt INTEGER,"
				+ " cDist REAL,"
				+ " rssiWhenDeviceWasClosest INTEGER,"
				+ " enteredCProxAt INTEGER,"
				+ " rssiWhenCProxEntered INTEGER,"
				+ " exitedCProxAt INTEGER,"
				+ " rssiWhenCProxExited INTEGER,"
				+ " cProxID INTEGER,"
				+ " verificationStatusID INTEGER,"
				+ " lastRangedAt INTEGER,"
				+ " lastPostedAt INTEGER,"
				+ " beganInBackground INTEGER,"
				+ " endedInBackground INTEGER,"
				+ " version INTEGER,"
				+ " beaconModeID INTEGER,"
				+ " currentlyVisiting INTEGER"
				+ " );");
		// @formatter:on
	}

	private void createSiteTable(SQLiteDatabase database) {
		// @formatter:off
		database.execSQL("CREATE TABLE BCSite ("
				+ " beaconCount INTEGER,"
				+ " createdAt INTEGER,"
				+ " modifiedAt INTEGER,"
				+ " cachedAt INTEGER,"
				+ " siteID TEXT,"
				+ " name TEXT,"
				+ " teamID TEXT,"
				+ " notes TEXT,"
				+ " syncedAt INTEGER,"
				+ " syncStatus INTEGER,"
				+ " siteAccessTypeInJson TEXT,"
				+ " mapsInJson TEXT,"
				+ " addressInJson TEXT"
				+ " );");

// @formatter:on
	}

	/**
	 * One table of key/value rows plus three link tables, each tying a customValueID to a beacon,
	 * a category or a site.
	 */
	private void createCustomValueTables(SQLiteDatabase database) {
		String command;

		// @formatter:off
		command = "CREATE TABLE BCCustomValue ("
				+ " customValueID TEXT,"
				+ " key TEXT," + " "
				+ "value TEXT,"
				+ " parentID TEXT"
				+ " );";
		database.execSQL(command);

		command = "CREATE TABLE BCCustomValueBeacon ("
				+ " customValueID TEXT,"
				+ " beaconID TEXT"
				+ " );";
		database.execSQL(command);

		command = "CREATE TABLE BCCustomValueCategory ("
				+ " customValueID TEXT,"
				+ " categoryID TEXT"
				+ " );";
		database.execSQL(command);

		command = "CREATE TABLE BCCustomValueSite ("
				+ " customValueID TEXT,"
				+ " siteID TEXT"
				+ " );";
		database.execSQL(command);
		// @formatter:on
	}

	private void createCacheStateTable(SQLiteDatabase database) {
		String command;

		// The composite primary key allows one row per (cacheType, cacheTypeKey) pair, and both
		// columns are NOT NULL, so every row must supply them.
		command = "CREATE TABLE BCCacheState (" +
				" isUnauthorized INTEGER," +
				" lastCompletedFullSync INTEGER," +
				" lastCompletedRefresh INTEGER," +
				" latestModifiedAt INTEGER," +
				" lastValidatedWithNoActionRequired INTEGER," +
				" objectCountAfterLastSync INTEGER," +
				" cacheTypeKey TEXT NOT NULL," +
				" cacheType INTEGER NOT NULL," +
				" PRIMARY KEY(cacheType" +
				", cacheTypeKey)" +
				" );";
		database.execSQL(command);
	}

	private void createEventTable(SQLiteDatabase database) {
		// @formatter:off
		database.execSQL("CREATE TABLE BCEvent ("
				+ " eventID TEXT,"
				+ " eventIdentifier TEXT,"
				+ "eventName TEXT,"
				+ "customDeviceIdentifier TEXT,"
				+ "sessionUUID TEXT,"
				+ "siteID TEXT,"
				+ "siteName TEXT,"
				+ " beaconID TEXT,"
				+ " beaconName TEXT,"
				+ " categoryID TEXT "
				+ ",categoryName TEXT,"
				+ " beganAt INTEGER,"
				+ " endedAt INTEGER,"
				+ " rssi INTEGER,"
				+ " accuracy REAL,"
				+ " mapID TEXT,"
				+ " mapX REAL,"
				+ " mapY REAL,"
				+ " beganInBackground INTEGER,"
				+ " endedInBackground INTEGER,"
				+ " value1 TEXT,"
				+ " value2 TEXT,"
				+ " value3 TEXT,"
				+ " lastPostedAt INTEGER"
				+ " );");
// @formatter:on
	}

	private void createEventSummaryTable(SQLiteDatabase database) {
		// @formatter:off
		database.execSQL("CREATE TABLE BCEventSummary ("
				+ " eventIdentifier TEXT,"
				+ " eventName TEXT,"
				+ " triggeredCount INTEGER,"
				+ " firstTriggeredAt INTEGER,"
				+ " lastTriggeredAt INTEGER"
				+ " );");
// @formatter:on
	}

	private void createVisitStatusTable(SQLiteDatabase database) {
		// @formatter:off
		database.execSQL("CREATE TABLE BCVisitStatus ("
				+ " serialNumber TEXT,"
				+ " status INTEGER,"
				+ " missesCounter INTEGER,"
				+ " lastRangedAt INTEGER"
				+ " );");
// @formatter:on
	}
}
