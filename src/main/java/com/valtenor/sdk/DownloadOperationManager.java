/*
 * Downloads beacon, site and beacon-region data in the background by holding requested operations
 * in four queues, each drained by its own low-priority worker thread. A worker takes the next
 * operation only while its category's active flag is false, sets that flag, and hands the
 * operation a data source and a callback; the callback or the data source later clears the flag,
 * so each queue runs one operation at a time. Operations that the data source reports ready are
 * switched to auto-retry and moved to the long-operation queue, and they clear that queue's flag
 * when they finish. startProcessing must run before anything queued is executed, and
 * stopProcessing cancels every queued and current operation.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationState;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DownloadOperationManager {
    /**
     * The worker threads are static, so every instance of the manager shares them. startProcessing
     * creates each one only when its reference is null, and stopProcessing sets the reference back
     * to null after interrupting the thread.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;
    private static Thread longOperationThread;
    /**
     * Last known device location, shared across instances. It is read and written only through the
     * getter and setter below, which hold the read or write lock around the access.
     */
    private static Location lastLocation;

    /**
     * A read-write lock lets any number of callers read lastLocation at once, while a writer waits
     * for them to finish and then has sole access.
     */
    private final static ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
    private final static Lock locationReadLock = locationLock.readLock();
    private final static Lock locationWriteLock = locationLock.writeLock();

    /**
     * Beacon worker loop. It keeps going while the beacon running flag is true and the thread has
     * not been interrupted, and it takes a new operation only while no beacon operation is active.
     */
    private final Runnable beaconRunnable = new Runnable() {

        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mBeaconThread");
            while (isBeaconThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isBeaconOperationActive()) {
                    processNextBeaconOperation();
                }

                try {
                    // Pausing 200 ms between checks limits the loop to about five polls a second.
                    // stopProcessing interrupts this sleep, which ends the thread.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mBeaconThread interrupted");
                    // Restore interrupted status.
                    Thread.currentThread().interrupt();
                    // Returning ends the thread at once; the loop condition would also stop it,
                    // since the interrupt status was just restored.
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mBeaconThread");
        }
    };

    /**
     * Site worker loop. It works like the beacon loop but is driven by the site running flag, the
     * site active flag and the site queue.
     */
    private final Runnable siteRunnable = new Runnable() {

        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mSiteThread");
            while (isSiteThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isSiteOperationActive()) {
                    processNextSiteOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mSiteThread interrupted");
                    // Restore interrupted status.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mSiteThread");
        }
    };

    /**
     * Beacon-region worker loop, following the same pattern over the region queue and its two
     * flags.
     */
    private final Runnable beaconRegionRunnable = new Runnable() {

        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mBeaconRegionThread");
            while (isBeaconRegionThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isBeaconRegionOperationActive()) {
                    processNextBeaconRegionOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCDownloadOperationManager", "mBeaconRegionThread interrupted");
                    // Restore interrupted status.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCDownloadOperationManager", "stopped mBeaconRegionThread");
        }
    };

    /**
     * Long-operation worker loop for operations moved here by onOperationReady. It follows the
     * same pattern but waits a full second between polls.
     */
    private final Runnable longOperationRunnable = new Runnable() {

        @Override
        public void run() {
            BCLog.Log.d("BCDownloadOperationManager", "started mLongOperaionThread");
            while (isLongOperationThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if(!isLongOperationActive()){
                    processNextLongOperation();
                }

                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    BCLog.Log.d("BCDownloadOperationManager", "mLongOperaionThread interrupted");
                    // Restores the interrupt status so the thread's state reflects the stop
                    // request before it exits.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d("BCDownloadOperationManager", "stopped mLongOperaionThread");
        }
    };

    /**
     * Receives the outcome of every operation started by the four workers. Both success and
     * failure end in finishProcessingOperation, which marks the operation finished and releases
     * its queue's active flag, so a failed operation does not hold up its queue.
     */
    private OperationCallback operationCallback = new OperationCallback() {

        @Override
        public void onSuccess(BCOperation operation, Bundle data) {
            BCLog.Log.d("BCDownloadOperationManager", "OPERATION SUCCEEDED for %s", operation.getOperationType());

            // A single beacon fetched by Bluetooth address is pushed straight into the session
            // manager as an update record holding only that beacon. If nothing is stored under the
            // key, nothing is pushed, but the operation is still finished below.
            if (operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconInternal beacon = data.getParcelable("ValteNorSDK_BEACON");

                if (beacon != null) {
                    BCBeaconManagerInternal beaconManager = ServiceLocator.getInstance().getSessionManager();

                    BCBeaconUpdateRecord beaconUpdateRecord = new BCBeaconUpdateRecord();
                    beaconUpdateRecord.setRetryCount(200);
                    beaconUpdateRecord.setBeacons(Arrays.asList(beacon));

                    beaconManager.handleSyncResult(beaconUpdateRecord);
                }
            } else if (operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // In the same way, a single fetched site is wrapped in a sync result with status
                // code 200 and a one-element list, then given to the configuration's
                // handleSyncResult.
                BCSiteInternal site = data.getParcelable("ValteNorSDK_SITE");

                if (site != null) {
                    SiteManagerInternal siteManager = ServiceLocator.getInstance().getConfiguration();

                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(Arrays.asList(site));

                    siteManager.handleSyncResult(siteSyncResult);
                }
            }

            // Reached on every path of this method, including other operation types and a null
            // beacon or site, so the active flag is released after each success.
            finishProcessingOperation(operation);
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // A failure is only logged. The operation is marked finished and is not re-queued
            // here.
            BCLog.Log.d("BCDownloadOperationManager", "OPERATION FAILED for %s with error %s.", operation.getOperationType(), error.toString());
            finishProcessingOperation(operation);
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle data) {

        }
    };

    /**
     * Data source handed to operations by the three short-queue workers. It supplies no items,
     * returning a zero count and a null bundle; its working part is onOperationReady.
     */
    private OperationDataSource operationDelegate = new OperationDataSource() {
        @Override
        public int getNumberOfItems(BCOperationType operationType) {
            return 0;
        }

        @Override
        public Bundle getItemsBundle(int size, BCOperationType operationType){
            return null;
        }

        @Override
        public void onOperationReady(BCOperation operation) {
            // The operation is leaving its short queue, so that queue's active flag is cleared
            // here. Its worker can then take the next item while this one waits in the long queue.
            if (operation.isBeaconCacheOperation()) {
                setBeaconOperationActive(false);
            } else if (operation.isSiteOperation()) {
                setSiteOperationActive(false);
            } else if (operation.isBeaconRegionOperation()) {
                setBeaconRegionOperationActive(false);
            }

            // With auto-retry set, finishProcessingOperation later uses the set...ActiveFor
            // methods to clear the long-operation flag for this operation instead of its original
            // queue's flag.
            operation.setAutoRetry(true);

            // Resetting the state to ready is needed because processNextLongOperation only runs
            // operations that are in the ready state.
            operation.setState(BCOperationState.BC_OPERATION_READY_STATE);
            enqueueLongOperation(operation);
        }
    };

    /**
     * Pending operations for each category. ConcurrentLinkedQueue lets caller threads add while
     * worker threads poll and iterate, with no extra locking.
     */
    private Queue<BCOperation> beaconQueue;
    private Queue<BCOperation> siteQueue;
    private Queue<BCOperation> beaconRegionQueue;
    private Queue<BCOperation> longOperationQueue;

    /**
     * The operation each worker last took from its queue, whether or not it has finished. It stays
     * set after completion and is included in the duplicate checks. The constructor fills these
     * fields with NoOpOperation, so the synchronized getters and setters always have a non-null
     * object to lock on.
     */
    private volatile BCOperation beaconOperation;
    private volatile BCOperation siteOperation;
    private volatile BCOperation beaconRegionOperation;
    private volatile BCOperation longOperation;

    /**
     * Running flags are true between startProcessing and stopProcessing. Each worker loop stops
     * once its flag turns false.
     */
    private volatile Boolean beaconThreadRunning;
    private volatile Boolean siteThreadRunning;
    private volatile Boolean beaconRegionThreadRunning;
    private volatile Boolean longOperationThreadRunning;

    /**
     * Active flags are true while an operation taken by the matching worker is in progress. The
     * worker skips polling until the flag is cleared by the callback, by onOperationReady or by
     * stopProcessing.
     */
    private volatile Boolean beaconOperationActive;
    private volatile Boolean siteOperationActive;
    private volatile Boolean beaconRegionOperationActive;
    private volatile Boolean longOperationActive;

    public static double getDefaultRadius() {
        return 125.0;
    }

    /**
     * The flag getters and setters lock on the Boolean object held in the field at the time of the
     * call. The field is also volatile, so a newly stored value is visible to the worker threads.
     */
    private boolean isBeaconThreadRunning() {
        synchronized (beaconThreadRunning) {
            return beaconThreadRunning;
        }
    }

    private void setBeaconThreadRunning(boolean state) {
        synchronized (beaconThreadRunning) {
            beaconThreadRunning = state;
        }
    }

    private boolean isSiteThreadRunning() {
        synchronized (siteThreadRunning) {
            return siteThreadRunning;
        }
    }

    private void setSiteThreadRunning(boolean state) {
        synchronized (siteThreadRunning) {
            siteThreadRunning = state;
        }
    }

    private boolean isBeaconRegionThreadRunning() {
        synchronized (beaconRegionThreadRunning) {
            return beaconRegionThreadRunning;
        }
    }

    private void setBeaconRegionThreadRunning(boolean state) {
        synchronized (beaconRegionThreadRunning) {
            beaconRegionThreadRunning = state;
        }
    }

    private boolean isLongOperationThreadRunning(){
        synchronized (longOperationThreadRunning){
            return longOperationThreadRunning;
        }
    }

    private void setLongOperationThreadRunning(boolean state){
        synchronized (longOperationThreadRunning){
            longOperationThreadRunning = state;
        }
    }

    private boolean isBeaconOperationActive() {
        synchronized (beaconOperationActive) {
            return beaconOperationActive;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setBeaconOperationActive(boolean state) {
        synchronized (beaconOperationActive) {
            beaconOperationActive = state;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setBeaconOperationActiveFor(BCOperation operation, boolean state) {
        if(operation.getAutoRetry()){
            setLongOperationActive(state);
        }else{
            setBeaconOperationActive(state);
        }
    }

    private boolean isSiteOperationActive() {
        synchronized (siteOperationActive) {
            return siteOperationActive;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setSiteOperationActive(boolean state) {
        synchronized (siteOperationActive) {
            siteOperationActive = state;
        }
    }

    /**
     * Uses the same routing as setBeaconOperationActiveFor, applied to site operations.
     */
    public void setSiteOperationActiveFor(BCOperation operation, boolean state){
        if(operation.getAutoRetry()){
            setLongOperationActive(state);
        }else{
            setSiteOperationActive(state);
        }
    }

    private boolean isBeaconRegionOperationActive() {
        synchronized (beaconRegionOperationActive) {
            return beaconRegionOperationActive;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setBeaconRegionOperationActive(boolean state) {
        synchronized (beaconRegionOperationActive) {
            beaconRegionOperationActive = state;
        }
    }

    /**
     * Uses the same routing as setBeaconOperationActiveFor, applied to beacon-region operations.
     */
    public void setBeaconRegionOperationActiveFor(BCOperation operation, boolean state){
        if(operation.getAutoRetry()){
            setLongOperationActive(state);
        }else{
            setBeaconRegionOperationActive(state);
        }
    }

    private boolean isLongOperationActive(){
        synchronized (longOperationActive){
            return longOperationActive;
        }
    }

    /**
     * Cleared by finishProcessingOperation, through the set...ActiveFor methods, for auto-retry
     * operations, and by stopProcessing.
     */
    public void setLongOperationActive(boolean state){
        synchronized (longOperationActive){
            longOperationActive = state;
        }
    }

    /**
     * Returns the shared location under the read lock. The value is null until setLastLocation has
     * been called, because the static field starts unset.
     */
    public static Location getLastLocation() {
        locationReadLock.lock();
        try {
            return lastLocation;
        } finally {
            locationReadLock.unlock();
        }
    }

    /**
     * Stores the new location under the write lock, which waits until current readers have
     * released the read lock.
     */
    public static void setLastLocation(Location newLastLocation) {
        locationWriteLock.lock();
        try {
            lastLocation = newLastLocation;
        } finally {
            locationWriteLock.unlock();
        }
    }

    /**
     * The current-operation accessors lock on the operation object held at the time of the call,
     * so a setter locks the old value while it stores the new one.
     */
    private BCOperation getBeaconOperation() {
        synchronized (beaconOperation) {
            return beaconOperation;
        }
    }

    private void setBeaconOperation(BCOperation beaconOperation) {
        synchronized (this.beaconOperation) {
            this.beaconOperation = beaconOperation;
        }
    }

    private BCOperation getSiteOperation() {
        synchronized (siteOperation) {
            return siteOperation;
        }
    }

    private void setSiteOperation(BCOperation siteOperation) {
        synchronized (this.siteOperation) {
            this.siteOperation = siteOperation;
        }
    }

    private BCOperation getBeaconRegionOperation() {
        synchronized (beaconRegionOperation) {
            return beaconRegionOperation;
        }
    }

    private void setBeaconRegionOperation(BCOperation beaconRegionOperation) {
        synchronized (this.beaconRegionOperation) {
            this.beaconRegionOperation = beaconRegionOperation;
        }
    }

    private BCOperation getLongOperation(){
        synchronized (longOperation){
            return longOperation;
        }
    }

    private void setLongOperation(BCOperation operation){
        synchronized (longOperation){
            longOperation = operation;
        }
    }

    /**
     * Everything starts idle: the queues are empty, each current operation is a NoOpOperation, and
     * every flag is false, so no worker runs until startProcessing.
     */
    public DownloadOperationManager() {
        beaconQueue = new ConcurrentLinkedQueue<>();
        siteQueue = new ConcurrentLinkedQueue<>();
        beaconRegionQueue = new ConcurrentLinkedQueue<>();
        longOperationQueue = new ConcurrentLinkedQueue<>();

        beaconOperation = new NoOpOperation();
        siteOperation = new NoOpOperation();
        beaconRegionOperation = new NoOpOperation();
        longOperation = new NoOpOperation();

        beaconThreadRunning = false;
        siteThreadRunning = false;
        beaconRegionThreadRunning = false;
        longOperationThreadRunning = false;

        beaconOperationActive = false;
        siteOperationActive = false;
        beaconRegionOperationActive = false;
        longOperationActive = false;
    }

    /**
     * Does nothing when the API setting is off. For each worker whose running flag is false, the
     * flag is set to true first. A thread is then created and started only if the static reference
     * is null, so a second call while running starts no new thread.
     */
    public void startProcessing() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            BCLog.Log.d("BCDownloadOperationManager", "startProcessingOperationQueues");

            if(!isBeaconThreadRunning()){
                setBeaconThreadRunning(true);

                if (beaconThread == null) {
                    beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                    beaconThread.setPriority(Thread.MIN_PRIORITY);
                    beaconThread.start();
                }
            }

            if(!isSiteThreadRunning()){
                setSiteThreadRunning(true);

                if (siteThread == null) {
                    siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                    siteThread.setPriority(Thread.MIN_PRIORITY);
                    siteThread.start();
                }
            }

            if (!isBeaconRegionThreadRunning()) {
                setBeaconRegionThreadRunning(true);

                if (beaconRegionThread == null) {
                    beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                    beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                    beaconRegionThread.start();
                }
            }

            if(!isLongOperationThreadRunning()) {
                setLongOperationThreadRunning(true);

                if (longOperationThread == null) {
                    longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
                    longOperationThread.setPriority(Thread.MIN_PRIORITY);
                    longOperationThread.start();
                }
            }
        }
    }

    /**
     * Also does nothing when the API setting is off. For each running worker, it clears the
     * running flag, interrupts the thread and drops the reference so the next startProcessing
     * builds a new one. It also resets that worker's active flag so the new thread can poll at
     * once.
     */
    public void stopProcessing() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            BCLog.Log.d("BCDownloadOperationManager", "stopProcessingOperationQueues");

            if (isBeaconThreadRunning()) {
                setBeaconThreadRunning(false);

                if (beaconThread != null) {
                    beaconThread.interrupt();
                    beaconThread = null;
                }

                setBeaconOperationActive(false);
            }

            if (isSiteThreadRunning()) {
                setSiteThreadRunning(false);

                if (siteThread != null) {
                    siteThread.interrupt();
                    siteThread = null;
                }

                setSiteOperationActive(false);
            }

            if (isBeaconRegionThreadRunning()) {
                setBeaconRegionThreadRunning(false);

                if (beaconRegionThread != null) {
                    beaconRegionThread.interrupt();
                    beaconRegionThread = null;
                }

                setBeaconRegionOperationActive(false);
            }

            if(isLongOperationThreadRunning()){
                setLongOperationThreadRunning(false);

                if(longOperationThread !=null){
                    longOperationThread.interrupt();
                    longOperationThread = null;
                }

                setLongOperationActive(false);
            }

            // Runs after every flag has been cleared. It cancels and empties every queue and
            // cancels each current operation.
            clearAllOperations();
        }
    }

    /**
     * Queues a request for all beacons of the app if no similar request is already pending.
     */
    public void cacheAllBeaconsForApp(Date lastSyncDate) {
        // The duplicate check runs only when the manager is enabled. A new request is queued only
        // when no matching unfinished request exists in the beacon queue, in the long queue or as
        // the current beacon operation.
        if (isManagerEnabled() && canEnqueueAllBeaconsForApp()) {
            PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forAllBeaconsModifiedAfter(lastSyncDate);
            enqueueBeaconOperation(requestOperation);
        }
    }

    /**
     * Queues a request for the beacons of a site if no similar request is already pending.
     */
    public void cacheBeaconsInSite(String siteId, Date lastSyncDate) throws Exception {
        if (isManagerEnabled()) {

            // A null id is rejected with a plain Exception only when the manager is enabled; when
            // it is disabled, the call returns silently.
            if (siteId == null) {
                throw new Exception("Expected String is null");
            }

            if (canEnqueueBeaconsInSite(siteId)) {
                PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forSiteBeacons(siteId, lastSyncDate);
                enqueueBeaconOperation(requestOperation);
            }
        }
    }

    /**
     * Queues a request for a beacon by bluetooth address if no similar request is already pending.
     */
    public void cacheNearbyBeaconByBluetoothAddress(String bluetoothAddress) throws Exception {
        if (isManagerEnabled()) {

            // As with the site id, a null address throws only while the manager is enabled.
            if (bluetoothAddress == null) {
                throw new Exception("Expected String is null");
            }

            if (canEnqueueNearbyBluetoothAddress(bluetoothAddress)) {
                PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forNearbyBeaconBluetoothAddress(bluetoothAddress);
                enqueueBeaconOperation(requestOperation);
            }
        }
    }

    /**
     * Queues a request for a beacon by iBeacon key if no similar request is already pending.
     */
    public void cacheNearbyBeaconByIBeaconKey(String iBeaconKey) throws Exception {
        if (isManagerEnabled()) {

            if (iBeaconKey == null) {
                throw new Exception("Expected String is null");
            }

            if (canEnqueueNearbyIBeaconKey(iBeaconKey)) {
                PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forNearbyBeaconIBeaconKey(iBeaconKey);
                enqueueBeaconOperation(requestOperation);
            }
        }
    }

    /**
     * Queues a request for a beacon by Eddystone UID if no similar request is already pending.
     *
     * @param eddystoneUid a 32 character Eddystone UID.
     */
    public void cacheNearbyBeaconByEddystoneUid(String eddystoneUid) throws Exception {
        if (isManagerEnabled()) {

            // Accepts only a non-blank UID of exactly 32 characters. For example, a 31-character
            // value throws before any queue is checked.
            if (TextUtils2.isBlank(eddystoneUid) || eddystoneUid.length() != 32) {
                throw new Exception("Eddystone UID is null or length is not 32.");
            }

            if (canEnqueueNearbyEddystoneUid(eddystoneUid)) {
                PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forNearbyBeaconEddystoneUid(eddystoneUid);
                enqueueBeaconOperation(requestOperation);
            }
        }
    }

    /**
     * Queues a request for all sites of the app if no similar request is already pending.
     */
    public void cacheAllSitesForApp(Date lastSyncDate) {
        if (isManagerEnabled() && canEnqueueAllSitesForApp()) {
            PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forAllSitesModifiedAfter(lastSyncDate);
            enqueueSiteOperation(requestOperation);
        }
    }

    /**
     * Queues a request for the sites near a location.
     */
    public void cacheNearbySites(Location location) throws Exception {
        // Queued without a duplicate check, so each call adds another request, even for the same
        // location.
        if (isManagerEnabled()) {

            if (location == null) {
                throw new Exception("Expected Location is null");
            }

            PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forSitesNearLocation(location);
            enqueueSiteOperation(requestOperation);
        }
    }

    /**
     * Queues a request for the beacon regions of an iBeacon key.
     */
    public void cacheBeaconRegion(String iBeaconKey) {
        // Any exception from building the request is logged and swallowed, so callers get no
        // error. The request goes to the beacon-region queue without a duplicate check.
        if (isManagerEnabled()) {
            try {
                PaginatedRequestOperation requestOperation = PaginatedRequestOperation.forBeaconRegions(iBeaconKey);
                enqueueBeaconRegionOperation(requestOperation);
            } catch (Exception e) {
                BCLog.Log.e("BCDownloadOperationManager", e.toString());
            }
        }
    }

    /**
     * Queues a request for a site's details if no similar request is already pending.
     *
     * @param siteId the ID of the site whose details should be fetched.
     */
    public void cacheSiteWithSiteId(String siteId) throws Exception {
        if (isManagerEnabled()) {

            if (siteId == null) {
                throw new Exception("Expected String is null");
            }

            // Site-detail requests go on the site queue, and the check covers only the site queue
            // and the current site operation.
            if (canEnqueueSiteWithId(siteId)) {
                CacheObjectOperation requestOperation = CacheObjectOperation.createForSiteId(siteId);
                enqueueSiteOperation(requestOperation);
            }
        }
    }

    /**
     * Returns false at the first operation still pending for this site, checking the beacon queue,
     * then the long queue, then the current beacon operation. For example, with an unfinished
     * site-beacons request for site "A" queued, a call for "A" returns false and a call for "B"
     * returns true.
     */
    private boolean canEnqueueBeaconsInSite(String siteId) {

        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingBeaconsInSite(operation, siteId)) {
                return false;
            }
        }

        for(BCOperation operation : longOperationQueue){
            if(!isNotPendingBeaconsInSite(operation, siteId)){
                return false;
            }
        }

        return isNotPendingBeaconsInSite(getBeaconOperation(), siteId);
    }

    /**
     * The result starts false and becomes true once the operation is valid. It turns false again
     * only for a request of the same type and site id that is neither finished nor cancelled; any
     * other type or class counts as not pending. An exception raised inside, for instance by a
     * null site id on the operation, is logged and leaves the result true.
     */
    private boolean isNotPendingBeaconsInSite(BCOperation operation, String siteId) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                try {
                    if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                        if (requestOperation.getSiteId().equals(siteId)) {
                            if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return result;
    }

    private boolean canEnqueueAllBeaconsForApp() {

        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingAllBeaconsForApp(operation)) {
                return false;
            }
        }

        for(BCOperation operation : longOperationQueue){
            if(!isNotPendingAllBeaconsForApp(operation)){
                return false;
            }
        }

        return isNotPendingAllBeaconsForApp(getBeaconOperation());
    }

    /**
     * Same rule with no key: any unfinished, uncancelled all-beacons request blocks another one,
     * whatever its sync date.
     */
    private boolean isNotPendingAllBeaconsForApp(BCOperation operation) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                try {
                    if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                        if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Checks the same three places as the other beacon checks: the beacon queue, the long queue
     * and the current beacon operation.
     */
    private boolean canEnqueueNearbyBluetoothAddress(String bluetoothAddress) {

        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingNearbyBluetoothAddress(operation, bluetoothAddress)) {
                return false;
            }
        }

        for(BCOperation operation : longOperationQueue){
            if(!isNotPendingNearbyBluetoothAddress(operation, bluetoothAddress)){
                return false;
            }
        }

        return isNotPendingNearbyBluetoothAddress(getBeaconOperation(), bluetoothAddress);
    }

    /**
     * Matches on operation type and Bluetooth address. An exception, for example from a null
     * address on the operation, is logged and the operation counts as not pending.
     */
    private boolean isNotPendingNearbyBluetoothAddress(BCOperation operation, String bluetoothAddress) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                try {
                    if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        if (requestOperation.getBluetoothAddress().equals(bluetoothAddress)) {
                            if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return result;
    }

    private boolean canEnqueueNearbyIBeaconKey(String iBeaconKey) {

        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingNearbyIBeaconKey(operation, iBeaconKey)) {
                return false;
            }
        }

        for(BCOperation operation : longOperationQueue){
            if(!isNotPendingNearbyIBeaconKey(operation, iBeaconKey)){
                return false;
            }
        }

        return isNotPendingNearbyIBeaconKey(getBeaconOperation(), iBeaconKey);
    }

    /**
     * The key is compared with the operation's getPath2() value, and only for the
     * nearby-by-iBeacon-key type.
     */
    private boolean isNotPendingNearbyIBeaconKey(BCOperation operation, String iBeaconKey) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                try {
                    if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        if (requestOperation.getPath2().equals(iBeaconKey)) {
                            if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Checks only the beacon queue and the current beacon operation; the long-operation queue is
     * not scanned for this kind of request.
     */
    private boolean canEnqueueNearbyEddystoneUid(String eddystoneUid) {

        for (BCOperation operation : beaconQueue) {
            if (!isNotPendingNearbyEddystoneUid(operation, eddystoneUid)) {
                return false;
            }
        }

        return isNotPendingNearbyEddystoneUid(getBeaconOperation(), eddystoneUid);
    }

    /**
     * The null check before equals means an operation without a UID simply does not match and
     * counts as not pending.
     */
    private boolean isNotPendingNearbyEddystoneUid(BCOperation operation, String eddystoneUid) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                try {
                    if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        if (requestOperation.getEddystoneUid() != null && requestOperation.getEddystoneUid().equals(eddystoneUid)) {
                            if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCDownloadOperationManager", e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Checks the site queue, the long queue and the current site operation.
     */
    private boolean canEnqueueAllSitesForApp() {

        for (BCOperation operation : siteQueue) {
            if (!isNotPendingAllSitesForApp(operation)) {
                return false;
            }
        }

        for(BCOperation operation : longOperationQueue){
            if(!isNotPendingAllSitesForApp(operation)){
                return false;
            }
        }

        return isNotPendingAllSitesForApp(getSiteOperation());
    }

    /**
     * Unlike the beacon checks, this one compares no id and catches no exception.
     */
    private boolean isNotPendingAllSitesForApp(BCOperation operation) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation requestOperation = (PaginatedRequestOperation) operation;
                if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                    if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    private boolean canEnqueueSiteWithId(String siteId) {

        for (BCOperation operation : siteQueue) {
            if (!isNotPendingSiteWithId(operation, siteId)) {
                return false;
            }
        }

        return isNotPendingSiteWithId(getSiteOperation(), siteId);
    }

    /**
     * Only CacheObjectOperation instances of the site-with-id type are compared. A
     * PaginatedRequestOperation in the site queue never blocks this request.
     */
    private boolean isNotPendingSiteWithId(BCOperation operation, String siteId) {
        boolean result = false;

        if (isValidOperation(operation)) {
            result = true;
            if (operation instanceof CacheObjectOperation) {
                CacheObjectOperation requestOperation = (CacheObjectOperation) operation;
                if (requestOperation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    if (requestOperation.getSiteId().equals(siteId)) {
                        if (requestOperation.isFinished() || requestOperation.isCancelled()) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Shared by every isNotPending check. When the API setting is off, every check returns false,
     * so the canEnqueue methods also return false.
     */
    private boolean isValidOperation(BCOperation operation) {
        return ServiceLocator.getInstance().getSettingsStore().isUseApi() && operation != null;
    }

    /**
     * Checked just before execution. An operation starts only when the API is enabled, the app
     * token has been verified, the device has a network connection and the operation is non-null;
     * otherwise the worker cancels it.
     */
    private boolean canProcessOperation(BCOperation operation) {
        return ServiceLocator.getInstance().getSettingsStore().isUseApi() && ValteNorSDK.getAppTokenVerificationStatus() == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED && ConnectivityChecker.isConnected(ValteNorSDKService.getServiceContext()) && operation != null;
    }

    /**
     * Each queued operation is cancelled before its queue is emptied. Each current operation is
     * cancelled too; this may be the constructor's NoOpOperation if that worker has never taken
     * anything.
     */
    private void clearAllOperations() {
        for (BCOperation operation : beaconQueue) {
            operation.cancel();
        }
        beaconQueue.clear();

        for (BCOperation operation : siteQueue) {
            operation.cancel();
        }
        siteQueue.clear();

        for (BCOperation operation : beaconRegionQueue) {
            operation.cancel();
        }
        beaconRegionQueue.clear();

        for (BCOperation operation : longOperationQueue){
            operation.cancel();
        }
        longOperationQueue.clear();

        if (getBeaconOperation() != null) {
            getBeaconOperation().cancel();
        }

        if (getSiteOperation() != null) {
            getSiteOperation().cancel();
        }

        if (getBeaconRegionOperation() != null) {
            getBeaconRegionOperation().cancel();
        }

        if (getLongOperation() != null){
            getLongOperation().cancel();
        }
    }

    private boolean isManagerEnabled() {
        return ServiceLocator.getInstance().getSettingsStore().isUseApi();
    }

    /**
     * The queues are unbounded, so adding never waits for capacity. A null operation would make
     * ConcurrentLinkedQueue.add throw NullPointerException.
     */
    private void enqueueBeaconOperation(BCOperation operation) {
        beaconQueue.add(operation);
    }

    private void enqueueSiteOperation(BCOperation operation) {
        siteQueue.add(operation);
    }

    private void enqueueBeaconRegionOperation(BCOperation operation) {
        beaconRegionQueue.add(operation);
    }

    /**
     * Public entry to the long-operation queue, also used by onOperationReady. No duplicate check
     * is made here.
     */
    public void enqueueLongOperation(BCOperation operation){
        longOperationQueue.add(operation);
    }

    /**
     * Takes the head of the beacon queue and records it as the current operation even if it will
     * not run, so the duplicate checks see it. Only an operation in the ready state is considered;
     * one in any other state leaves the queue without being cancelled.
     */
    private void processNextBeaconOperation() {
        BCOperation nextOperation = beaconQueue.poll();

        if (nextOperation != null) {
            setBeaconOperation(nextOperation);

            if (getBeaconOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
                if (canProcessOperation(getBeaconOperation()) && getBeaconOperation().shouldExecute()) {
                    // The active flag is set before deliverResult, so the worker's next loop skips
                    // polling until this operation finishes or reports ready.
                    setBeaconOperationActive(true);
                    // Marking the operation as executing keeps the duplicate checks treating it as
                    // pending while it runs.
                    getBeaconOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getBeaconOperation().deliverResult(operationDelegate, operationCallback);
                } else {
                    // An operation that cannot run now is cancelled, not re-queued. A later cache
                    // call can queue a new one, because cancelled operations do not block
                    // duplicates.
                    getBeaconOperation().cancel();
                }
            }
        }
    }

    /**
     * Follows the same steps as the beacon worker, using the site queue and the site active flag.
     */
    private void processNextSiteOperation() {
        BCOperation nextOperation = siteQueue.poll();

        if (nextOperation != null) {
            setSiteOperation(nextOperation);

            if (getSiteOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
                if (canProcessOperation(getSiteOperation()) && getSiteOperation().shouldExecute()) {
                    BCLog.Log.d("BCDownloadOperationManager", "processNextSiteOperationInQueue %d", siteQueue.size());

                    setSiteOperationActive(true);
                    getSiteOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getSiteOperation().deliverResult(operationDelegate, operationCallback);
                } else {
                    getSiteOperation().cancel();
                }
            }
        }
    }

    /**
     * Follows the same steps as the beacon worker, using the beacon-region queue and its active
     * flag.
     */
    private void processNextBeaconRegionOperation() {
        BCOperation nextOperation = beaconRegionQueue.poll();

        if (nextOperation != null) {
            setBeaconRegionOperation(nextOperation);

            if (getBeaconRegionOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
                if (canProcessOperation(getBeaconRegionOperation()) && getBeaconRegionOperation().shouldExecute()) {
                    BCLog.Log.d("BCDownloadOperationManager", "processNextBeaconRegionOperationInQueue %d", beaconRegionQueue.size());

                    setBeaconRegionOperationActive(true);
                    getBeaconRegionOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getBeaconRegionOperation().deliverResult(operationDelegate, operationCallback);
                } else {
                    getBeaconRegionOperation().cancel();
                }
            }
        }
    }

    /**
     * Follows the same steps for the long-operation queue. The log line's total is the beacon
     * queue's size.
     */
    private void processNextLongOperation(){
        BCOperation nextOperation = longOperationQueue.poll();

        if(nextOperation != null){
            setLongOperation(nextOperation);
            BCLog.Log.d("BCDownloadOperationManager", "long_op_check: total ops:%d,current op:%s",beaconQueue.size(),nextOperation.getOperationType());
            if (getLongOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE){
                if(canProcessOperation(getLongOperation()) && getLongOperation().shouldExecute()){
                    BCLog.Log.d("BCDownloadOperationManager", "processNextLongOperationInQueue %d", longOperationQueue.size());

                    setLongOperationActive(true);
                    getLongOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    // The data source is passed as null, so these operations receive only the
                    // callback.
                    getLongOperation().deliverResult(null, operationCallback);
                }else{
                    getLongOperation().cancel();
                }
            }
        }
    }

    /**
     * Marks the operation finished and clears the active flag for its category, using the long
     * flag when auto-retry is set. An operation in none of the three categories is marked finished
     * but clears no flag.
     */
    private void finishProcessingOperation(BCOperation operation) {
        BCLog.Log.d("BCDownloadOperationManager", "finishProcessingOperation %s", operation.getOperationType());

        // Set before the flag is released, so when the worker polls again, the duplicate checks
        // already see this operation as finished.
        operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);

        if (operation.isBeaconCacheOperation()) {
            setBeaconOperationActiveFor(operation,false);
        } else if (operation.isSiteOperation()) {
            setSiteOperationActiveFor(operation,false);
        } else if (operation.isBeaconRegionOperation()) {
            setBeaconRegionOperationActiveFor(operation, false);
        }
    }

}
