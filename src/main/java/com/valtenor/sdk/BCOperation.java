/*
 * Base for queued SDK operations: it holds a lifecycle state, an operation type, a request path
 * and an auto-retry flag, each of which can be read from several threads. The type drives most
 * behavior. The is...Operation predicates group types for callers, deliverResult hands the
 * operation to the matching subclass's execute method, and shouldExecute decides whether a queued
 * operation should run now. shouldExecute first requires connectivity, then applies per-type
 * throttles that consult the session manager, settings store, configuration and last known
 * location. A new operation starts in the ready state and changes state only through setState.
 */
package com.valtenor.sdk;

abstract class BCOperation {

  /**
   * stateLock guards state and typeLock guards operationType; both fields are also volatile, so
   * readers see the latest write.
   */
  private final Object stateLock = new Object();
  private volatile BCOperationState state;
  private final Object typeLock = new Object();
  private volatile BCOperationType operationType;
  /**
   * The path and autoRetry getters and setters synchronize on the field's current value, which is
   * why both fields start non-null. Synchronizing on a null reference throws NullPointerException,
   * so neither setter should be passed null.
   */
  private volatile String path = "";
  private volatile Boolean autoRetry = false;

  public String getPath() {
    synchronized(path) {
      return path;
    }
  }

  public void setPath(String path) {
    synchronized (this.path) {
      this.path = path;
    }
  }

  public Boolean getAutoRetry() {
    synchronized (autoRetry) {
      return autoRetry;
    }
  }

  public void setAutoRetry(Boolean autoRetry) {
    synchronized (this.autoRetry) {
      this.autoRetry = autoRetry;
    }
  }

  /**
   * In declaration order the states are paused, ready, executing, finished and cancelled;
   * isFinished and isCancelled test for the last two.
   */
  public enum BCOperationState {
  BC_OPERATION_PAUSED_STATE, BC_OPERATION_READY_STATE, BC_OPERATION_EXECUTING_STATE, BC_OPERATION_FINISHED_STATE, BC_OPERATION_CANCELLED_STATE
  }

  /**
   * Every type an operation can carry; the predicates below group subsets of these, and
   * shouldExecute applies throttles to only some of them.
   */
  public enum BCOperationType {
  BC_OPERATION_TYPE_UNKNOWN, BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION, BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID, BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
  BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS, BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
  BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS, BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP, BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
  BC_OPERATION_TYPE_POST_BEACON_VISITS, BC_OPERATION_TYPE_POST_EVENTS, BC_OPERATION_TYPE_CACHE_BEACON_REGIONS, BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
  BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN, BC_OPERATION_TYPE_GET_PLATFORM_TYPES, BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES, BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
  BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES, BC_OPERATION_TYPE_GET_BEACON_MODES, BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID, BC_OPERATION_TYPE_GET_BEACON_VERSION,
  BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION, BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION, BC_OPERATION_TYPE_LATEST_BEACON, BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE, 
  BC_OPERATION_TYPE_GET_APP_TOKEN, BC_OPERATION_TYPE_GET_TEAMS,
  BC_OPERATION_TYPE_GET_APPS, BC_OPERATION_TYPE_GET_TEAMMATES, BC_OPERATION_TYPE_GET_SITES, BC_OPERATION_TYPE_GET_CATEGORIES, BC_OPERATION_TYPE_GET_BEACONS, 
  BC_OPERATION_TYPE_GET_TEAM_INVITES, BC_OPERATION_TYPE_SEND_TEAM_INVITE, BC_OPERATION_TYPE_GET_ALERTS, BC_OPERATION_TYPE_GET_TEAM_INSIGHTS, BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
  BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS, BC_OPERATION_TYPE_GET_BEACON_INSIGHTS, BC_OPERATION_TYPE_GET_APP_INSIGHTS, BC_OPERATION_TYPE_CREATE_BEACON, BC_OPERATION_TYPE_UPDATE_BEACON, 
  BC_OPERATION_TYPE_MOVE_BEACON, BC_OPERATION_TYPE_DELETE_BEACON, BC_OPERATION_TYPE_CREATE_TEAM, BC_OPERATION_TYPE_UPDATE_TEAM, BC_OPERATION_TYPE_DELETE_TEAM, 
  BC_OPERATION_TYPE_SWITCH_TO_TEAM, BC_OPERATION_TYPE_CREATE_APP, BC_OPERATION_TYPE_UPDATE_APP, BC_OPERATION_TYPE_DELETE_APP, BC_OPERATION_TYPE_CREATE_SITE, 
  BC_OPERATION_TYPE_UPDATE_SITE, BC_OPERATION_TYPE_DELETE_SITE, BC_OPERATION_TYPE_CREATE_CATEGORY, BC_OPERATION_TYPE_CREATE_CATEGORIES, 
  BC_OPERATION_TYPE_UPDATE_CATEGORY, BC_OPERATION_TYPE_DELETE_CATEGORY, BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER, 
  BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID, BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP, 
  BC_OPERATION_TYPE_CACHE_APP_WITH_APP_TOKEN, BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID, BC_OPERATION_TYPE_START_PURRING, BC_OPERATION_TYPE_GET_MILK,
  BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS, BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON, BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
  BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON, BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM, BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE, BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE, 
  BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS, BC_OPERATION_TYPE_GET_FUTURE_SETTINGS, BC_OPERATION_TYPE_FIRMWARE_CONFIRM 
  }

  /**
   * Writes the ready state through setState, so even the initial value is set under stateLock.
   */
  public BCOperation() {
    setState(BCOperationState.BC_OPERATION_READY_STATE);
  }

  /**
   * Copies the field under stateLock and returns the copy, so the caller gets a single consistent
   * reading.
   */
  public BCOperationState getState() {
    BCOperationState state;
    synchronized (stateLock) {
      state = this.state;
    }
    return state;
  }

  public void setState(BCOperationState state) {
    synchronized (stateLock) {
      this.state = state;
    }
  }

  public BCOperationType getOperationType() {
    BCOperationType type;
    synchronized (typeLock) {
      type = this.operationType;
    }
    return type;
  }

  public void setOperationType(BCOperationType operationType) {
    synchronized (typeLock) {
      this.operationType = operationType;
    }
  }

  /**
   * Subclasses define how a running operation stops; nothing in this class calls it.
   */
  abstract void cancel();

  /**
   * True for nine types: the two app-wide beacon caches, the three nearby-beacon lookups, the
   * single beacon by Bluetooth address, the two in-site caches, and GET_BEACONS.
   */
  public boolean isBeaconCacheOperation() {
    return (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
        || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP
          || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
            || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
              || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                  || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                    || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                      || getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
  }

  /**
   * A strict subset of isBeaconCacheOperation that covers only the two app-wide beacon caches.
   */
  public boolean isAppCacheOperation() {
    return (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
        || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
  }

  /**
   * Reads the type once into ot, so all three comparisons see the same value.
   */
  public boolean isNearbyBeaconOperation() {
    BCOperationType ot = getOperationType();
    return (ot == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
        || ot == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
          || ot == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
  }

  /**
   * Includes the three nearby-beacon types as well as the two in-site types. A nearby lookup by
   * iBeacon key, for example, answers true both here and in isNearbyBeaconOperation.
   */
  public boolean isSiteBeaconOperation() {
    return (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
        || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
          || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
            || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
              || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
  }

  /**
   * Covers the three site cache types plus GET_SITES.
   */
  public boolean isSiteOperation() {
    return (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
        || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
          || getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES);
  }

  public boolean isBeaconRegionOperation() {
    return (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
  }

  /**
   * Dispatches on the runtime subclass. Paginated and post operations receive both the callback
   * and the data source, and cache-object operations receive only the callback. For any other
   * subclass this method does nothing.
   */
  public void deliverResult(OperationDataSource dataSource, OperationCallback callback) {
    if (this instanceof PaginatedRequestOperation) {
      PaginatedRequestOperation op = (PaginatedRequestOperation) this;
      op.execute(callback, dataSource);
    } else if (this instanceof CacheObjectOperation) {
      CacheObjectOperation op = (CacheObjectOperation) this;
      op.execute(callback);
    } else if (this instanceof PostObjectsOperation) {
      PostObjectsOperation op = (PostObjectsOperation) this;
      op.execute(callback, dataSource);
    }

  }

  public boolean isFinished() {
    return (getState() == BCOperationState.BC_OPERATION_FINISHED_STATE);
  }

  public boolean isCancelled() {
    return (getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE);
  }

  /**
   * Returns false whenever there is no connectivity, before any type-specific check runs. A true
   * result also logs the operation type and path.
   */
  public boolean shouldExecute() {
    if (!ConnectivityChecker.isConnected(ValteNorSDKService.getServiceContext())) {
      return false;
    }

    if (this instanceof PaginatedRequestOperation) {
      PaginatedRequestOperation op = (PaginatedRequestOperation) this;
      // For the app-wide beacon cache, a non-null modifiedAfter marks an incremental refresh that
      // is gated by shouldRefreshAppCache. A null modifiedAfter means a full sync, which is gated
      // by isFullSyncDue.
      if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
        if (op.getModifiedAfter() != null) {
          if (!ServiceLocator.getInstance().getSessionManager().shouldRefreshAppCache()) {
            return false;
          }
        } else {
          if (!ServiceLocator.getInstance().getSessionManager().isFullSyncDue()) {
            return false;
          }
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
        // The iBeacon key comes from getPath2. The operation is skipped when the beacon is found
        // locally, is synced or restored, and was synced less than 3,600,000 ms ago. For example,
        // a beacon synced 30 minutes ago gives 1,800,000, which is under the limit, so the method
        // returns false. A beacon not found locally falls through to true.
        BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().getBeaconByIBeaconKey(op.getPath2());

        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null) {
          if ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) < 60 * 60 * 1000) {
            // do not sync beacons synced less than 1 hr ago
            return false;
          }
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
        // Applies the same one-hour rule as the iBeacon branch, with the beacon looked up by
        // Bluetooth address.
        BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().getBeaconByBluetoothAddress(op.getBluetoothAddress());

        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null) {
          if ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) < 60 * 60 * 1000) {
            // do not sync beacons synced less than 1 hr ago
            return false;
          }
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
        // Applies the same one-hour rule, with the beacon looked up by Eddystone UID.
        BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().getBeaconByEddystoneUid(op.getEddystoneUid());

        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null) {
          if ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) < 60 * 60 * 1000) {
            // do not sync beacons synced less than 1 hr ago
            return false;
          }
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
        // Site beacon caches follow the app-wide pattern for each site id: a non-null
        // modifiedAfter asks shouldRefreshSite, otherwise shouldFullSyncSite decides.
        if (op.getModifiedAfter() != null) {
          if (!ServiceLocator.getInstance().getSessionManager().shouldRefreshSite(op.getSiteId())) {
            return false;
          }
        } else {
          if (!ServiceLocator.getInstance().getSessionManager().shouldFullSyncSite(op.getSiteId())) {
            return false;
          }
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
        // should not sync sites if visit tracking not enabled
        if (!ServiceLocator.getInstance().getSettingsStore().isBeaconVisitTrackingEnabled()) {
          return false;
        }
      } else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
        // sync if no previous location
        if (DownloadOperationManager.getLastLocation() != null) {
          // if less than 250m, do not sync
          if (op.getLocation().distanceTo(DownloadOperationManager.getLastLocation()) < 250) {
            return false;
          }
        }
      }
    } else if (this instanceof CacheObjectOperation) {
      CacheObjectOperation op = (CacheObjectOperation) this;
      // Unlike the nearby-beacon branches, a single beacon fetched by Bluetooth address is skipped
      // as soon as the local copy reports isSynced, with no age limit.
      if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
        BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().getBeaconByBluetoothAddress(op.getBluetoothAddress());

        if (beacon != null && beacon.isSynced()) {
          return false;
        }
      }
      // should execute only if setting the client ID succeeds
      else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
        // setClientId is called with the site id during the check itself, and a false return from
        // it blocks the operation.
        if (!ServiceLocator.getInstance().getConfiguration().setClientId(op.getSiteId())) {
          return false;
        }
      }
    }

    // Reached only after every check that applies to this operation has passed.
    BCLog.Log.d("BCOperation", "OPERATION SHOULD START for %s", getOperationType());
    BCLog.Log.d("BCOperation", "executing operation at %s", getPath());
    return true;
  }
}
