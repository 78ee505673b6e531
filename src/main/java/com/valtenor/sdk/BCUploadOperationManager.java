package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class which manages the upload of pending ValteNor API data.<br>
 * <br>
 */
class BCUploadOperationManager implements Runnable {
    // Rates at which we will batch data for API upload
    private static final int BATCH_SIZE_BEACON_VISITS = 5;
    /**
     * Upper bounds per upload. With 12 pending visits, getNumberOfItems returns 5, so the upload takes
     * three operations of 5, 5 and 2 visits.
     */
    private static final int BATCH_SIZE_EVENTS = 10;

    // Operation delegate for executing operations
    private OperationCallback operationCallback = new OperationCallback() {
        @Override
        public void onOperationCompleted(BCOperation operation, Bundle data) {
        }

        @Override
        public void onSuccess(BCOperation operation, Bundle data) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION SUCCEEDED for %s", operation.getOperationType());
            // Success and failure both end in onOperationFinished, so the operation is always
            // marked finished and no longer blocks canEnqueueOperationType for its type.
            onOperationFinished(operation, data);
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // If an operation failed then the data that was in that operation is returned to its queue.
            BCLog.Log.d("BCUploadOperationManager", "OPERATION FAILED for %s with error %s", operation.getOperationType(), error.toString());
            if (operation instanceof PostObjectsOperation) {
                // The operation still holds the batch that getItemsBundle handed it.
                Bundle sent = ((PostObjectsOperation) operation).getBundle();
                if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    requeue(sent.<BCBeaconVisit>getParcelableArrayList("ValteNorSDK_BEACON_VISITS"), pendingBeaconVisits);
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    requeue(sent.<BCEvent>getParcelableArrayList("ValteNorSDK_EVENTS"), pendingEvents);
                }
            }
            // A null bundle skips the save, removal and reschedule steps. Rows already polled for
            // this batch were put back above and wait for the next scheduled upload.
            onOperationFinished(operation, null);
        }
    };

    // Data source for providing data to our operations to upload
    private OperationDataSource operationDataSource = new OperationDataSource() {
        @Override
        public int getNumberOfItems(BCOperation.BCOperationType opType) {
            if (opType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasPendingBeaconVisits()) {
                    // Returns 0 when the queue is empty. getItemsBundle then drains nothing because the
                    // loop runs zero times.
                    return Math.min(pendingBeaconVisits.size(), BATCH_SIZE_BEACON_VISITS);
                }
            } else if (opType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasPendingEvents()) {
                    return Math.min(pendingEvents.size(), BATCH_SIZE_EVENTS);
                }
            }
            return 0;
        }

        @Override
        public Bundle getItemsBundle(int rowCount, BCOperation.BCOperationType opType) {
            Bundle data = new Bundle();
            try {
                if (opType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    // The size check guards against a count that went stale between getNumberOfItems
                    // and this call. If the queue shrank, the bundle is returned without this key.
                    if ((pendingBeaconVisits != null) && (pendingBeaconVisits.size() >= rowCount)) {
                        List<BCBeaconVisit> visitsToPost = new ArrayList<BCBeaconVisit>();
                        // collect a batch
                        for (int i = 0; i < rowCount; i++) {
                            // poll removes the visit from the queue as soon as it enters the
                            // batch. The later removeAll in removePendingBeaconVisits only affects
                            // copies that were queued again in the meantime.
                            BCBeaconVisit visit = pendingBeaconVisits.poll();

                            // make sure visit has a device UUID
                            if ((visit != null) && TextUtils2.isBlank(visit.getDeviceUUID())) {
                                BCLog.Log.e("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                                visit.setDeviceUUID(ServiceLocator.getInstance().getEventLogger().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                            }

                            visitsToPost.add(visit);
                        }

                        data.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", (ArrayList<? extends Parcelable>) visitsToPost);
                    }
                } else if (opType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    if ((pendingEvents != null) && (pendingEvents.size() >= rowCount)) {
                        List<BCEvent> eventsToPost = new ArrayList<BCEvent>();
                        // collect a batch
                        for (int i = 0; i < rowCount; i++) {
                            BCEvent event = pendingEvents.poll();

                            // make sure event has a device UUID
                            if ((event != null) && (event.getDeviceUUID() == null)) {
                                event.setDeviceUUID(ServiceLocator.getInstance().getEventLogger().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                            }

                            eventsToPost.add(event);
                        }

                        data.putParcelableArrayList("ValteNorSDK_EVENTS", (ArrayList<? extends Parcelable>) eventsToPost);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            // Any exception in batching yields a bundle that may be partial or empty. Rows polled
            // before the exception are not restored.
            return data;
        }

        @Override
        public void onOperationReady(BCOperation operation) {
        }
    };

    // Upload thread
    private static Thread uploadThread = null;

    // Queue of pending operations
    private Queue<BCOperation> pendingOperations = new ConcurrentLinkedQueue<BCOperation>();

    // Current executing operation
    private volatile BCOperation currentOperation = new NoOpOperation();

    // Queue of pending visits to upload
    private Queue<BCBeaconVisit> pendingBeaconVisits = new ConcurrentLinkedQueue<BCBeaconVisit>();

    // Queue of pending events to upload
    private Queue<BCEvent> pendingEvents = new ConcurrentLinkedQueue<BCEvent>();

    private <T> void requeue(List<T> batch, Queue<T> queue) {
        if ((batch != null) && (queue != null)) {
            for (T item : batch) {
                if (item != null) {
                    queue.add(item);
                }
            }
        }
    }

    /**
     * The lock is taken on the Boolean object the field currently holds. Assignment swaps in
     * Boolean.TRUE or Boolean.FALSE, so setters and getters can end up synchronizing on different
     * objects. The volatile modifier is what gives visibility.
     */
    private volatile Boolean running = false;

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean value) {
        synchronized (running) {
            running = value;
        }
    }

    private BCOperation getCurrentOperation() {
        // As with running, the monitor is whichever operation is current, and it changes with
        // every assignment.
        synchronized (currentOperation) {
            return currentOperation;
        }
    }

    private void setCurrentOperation(BCOperation value) {
        synchronized (currentOperation) {
            currentOperation = value;
        }
    }

    public BCUploadOperationManager() {
        // do nothing
    }

    //region Thread management

    @Override
    public void run() {
        // Polls every 200 ms until stop clears running or interrupts the thread. An interrupt
        // during sleep restores the flag and leaves the loop.
        while (isRunning() && !Thread.currentThread().isInterrupted()) {
            processNextOperation();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public void start() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            if (!isRunning()) {
                setRunning(true);
                // uploadThread is static and shared by every instance. A second manager started
                // while another's thread is alive reuses that thread instead of spawning one.
                if (uploadThread == null) {
                    uploadThread = new Thread(this, "UploadOperationManagerThread");
                    uploadThread.setPriority(Thread.MIN_PRIORITY);
                    uploadThread.start();
                }
            }
        }
    }

    public void stop() {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            if (isRunning()) {
                setRunning(false);
                if (uploadThread != null) {
                    uploadThread.interrupt();
                    // Clearing the field lets a later start create a fresh thread. The interrupted
                    // one exits on its next check of the loop condition.
                    uploadThread = null;
                }

                cancelOperations();
            }
        }
    }
    //endregion

    //region Data management
    /**
     * Adds a beacon visit to the pending upload queue and schedules an operation upload.
     */
    public void addBeaconVisit(BCBeaconVisit visit) {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            pendingBeaconVisits.add(visit);
            // The add happens before scheduling, so hasPendingBeaconVisits is already true when
            // the operation is considered.
            scheduleBeaconVisitUpload();
        }
    }

    /**
     * Adds an event to the pending upload queue and schedules an operation upload.
     */
    public void addEvent(BCEvent event) {
        if (ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
            pendingEvents.add(event);
            scheduleEventUpload();
        }
    }

    /**
     * Schedules all pending data types
     */
    public void scheduleUploads() {
        scheduleBeaconVisitUpload();
        scheduleEventUpload();
    }

    private void scheduleBeaconVisitUpload() {
        // If we do not have Internet access then we should not schedule operations.
        if (ConnectivityChecker.isConnected(ValteNorSDKService.getServiceContext())) {
            // At most one unfinished, uncancelled operation per type may wait in the queue, which
            // keeps duplicate batches from being requested.
            if (canEnqueueOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)) {
                if (hasPendingBeaconVisits()) {
                    PostObjectsOperation op = PostObjectsOperation.createBeaconVisitsOperation();
                    pendingOperations.add(op);
                }
            }
        }
    }

    private void scheduleEventUpload() {
        if (ConnectivityChecker.isConnected(ValteNorSDKService.getServiceContext())) {
            if (canEnqueueOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)) {
                if (hasPendingEvents()) {
                    PostObjectsOperation op = PostObjectsOperation.createEventsOperation();
                    pendingOperations.add(op);
                }
            }
        }
    }

    private boolean hasPendingBeaconVisits() {
        return ((pendingBeaconVisits != null) && (pendingBeaconVisits.size() > 0));
    }

    private boolean hasPendingEvents() {
        return ((pendingEvents != null) && (pendingEvents.size() > 0));
    }

    /**
     * Removes uploaded beacon visits from the pending upload queue
     *
     * @param visits
     */
    private void removePendingBeaconVisits(List<BCBeaconVisit> visits) {
        if (pendingBeaconVisits != null) {
            // removeAll depends on the element type's equals. A visit that was queued again after
            // its batch was drained, for example on begin and then on end, is dropped here.
            pendingBeaconVisits.removeAll(visits);
        }
    }

    /**
     * Removes uploaded events from the pending event queue
     *
     * @param events
     */
    private void removePendingEvents(List<BCEvent> events) {
        if (pendingEvents != null) {
            pendingEvents.removeAll(events);
        }
    }


    private boolean canEnqueueOperationType(BCOperation.BCOperationType opType) {
        for (BCOperation op : pendingOperations) {
            // If the API setting is off, or a null operation is queued, nothing may be enqueued at
            // all.
            if (!isOperationAllowed(op)) {
                return false;
            }

            if ((op.getOperationType() == opType) && !op.isFinished() && !op.isCancelled()) {
                return false;
            }
        }

        return true;
    }

    private boolean isOperationAllowed(BCOperation operation) {
        return (ServiceLocator.getInstance().getSettingsStore().isUseApi()
                && (operation != null));
    }

    private boolean hasDataFor(BCOperation operation) {
        // All conditions are checked when the operation runs, not when it is queued. A verified
        // app token, connectivity and data of the matching type are required; any other operation
        // type yields false.
        return ((ServiceLocator.getInstance().getSettingsStore().isUseApi()) && (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) &&
                (ConnectivityChecker.isConnected(ValteNorSDKService.getServiceContext())) &&
                (operation != null) &&
                (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS ? hasPendingBeaconVisits() :
                        ((operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) ? hasPendingEvents() : false)));
    }
    //endregion

    //region Private operation management content

    private void cancelOperations() {
        // Cancel each of our pending operations so that they can gracefully clean up.
        for (BCOperation op : pendingOperations) {
            op.cancel();
        }

        // Operations added concurrently between the loop and clear are removed without being
        // cancelled.
        pendingOperations.clear();

        // Cancel current operation if there is one
        if (getCurrentOperation() != null) {
            // currentOperation starts as a NoOpOperation and is never set to null here, so this
            // also cancels the placeholder or an operation that has already finished.
            getCurrentOperation().cancel();
        }
    }

    private void processNextOperation() {
        BCOperation op = pendingOperations.poll();
        if (op != null) {
            setCurrentOperation(op);
            // Only READY operations run. An operation cancelled while it was queued is simply
            // dropped after being polled.
            if (getCurrentOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                if (hasDataFor(getCurrentOperation()) && getCurrentOperation().shouldExecute()) {
                    // we have data and authentication so execute the operation
                    getCurrentOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getCurrentOperation().deliverResult(operationDataSource, operationCallback);
                } else {
                    // A cancelled operation is not finished, so it does not reach
                    // onOperationFinished. The data stays queued until something schedules an
                    // upload again.
                    getCurrentOperation().cancel();
                }
            }
        }
    }

    private void onOperationFinished(BCOperation operation, Bundle data) {
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);
        if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            if (data != null) {
                ArrayList<BCBeaconVisit> visits = data.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                // The list comes from the bundle filled in getItemsBundle. If that batch was empty,
                // getParcelableArrayList can return null, and this loop would then throw.
                for (BCBeaconVisit visit : visits) {
                    visit.setLastPostedAt(new Date());
                }

                // successful visit upload, save the contribution
                ServiceLocator.getInstance().getBeaconScanner().saveBeaconVisits(visits);
                removePendingBeaconVisits(visits);
                // Keeps draining. Each successful batch schedules the next one while visits
                // remain.
                scheduleBeaconVisitUpload();
            }
        } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            if (data != null) {
                ArrayList<BCEvent> events = data.getParcelableArrayList("ValteNorSDK_EVENTS");
                for (BCEvent event : events) {
                    event.setLastPostedAt(new Date());
                }

                // successful event upload, save the contribution
                ServiceLocator.getInstance().getBeaconScanner().saveEvents(events);
                removePendingEvents(events);
                scheduleEventUpload();
            }
        }
    }
    //endregion
}
