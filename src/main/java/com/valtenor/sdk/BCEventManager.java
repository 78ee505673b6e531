package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>BCEventManager</code> is the preferred class to monitor events and analytics. Used in conjunction with
 * {@link BCTrigger}, you can monitor when specific visit levels occur, such as enter state or exit state.
 */
public class BCEventManager {

    private static final String TAG = "BCEventManager";

    /**
     * In milliseconds: 600,000 between posts for high-priority events and 3,600,000 for normal
     * ones.
     */
    private static final long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 10 * 60 * 1000; // 10 minutes;
    private static final long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 60 * 60 * 1000; // 1 hour
    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";
    /**
     * 30 seconds. A summary is saved when the last trigger happened within this window.
     */
    private static final long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 30000;

    public enum BCEventPriority {
        /**
         * Posts when the last post was more than an hour ago.
         */
        BC_EVENT_PRIORITY_NORMAL,
        /**
         * Posts when the last post was more than 10 minutes ago.
         */
        BC_EVENT_PRIORITY_HIGH
    }

    private BCBeaconManagerInternal mBeaconManager;
    private DeviceIdentityProvider mIdentityProvider;
    private SiteManagerInternal mSiteManagerInternal;
    private BCUploadOperationManager mUploadOperationManager;

    private Map<String, EventMonitor> mEventMonitors;
    private List<BCEvent> mLoggedEvents;
    private Date mLastPostedEvents;

    private BeaconCallbacks mBeaconManagerCallback = new BeaconCallbacks() {

        @Override
        public void onBeaconsSynced(List<? extends BCBeacon> beacons) {
            BCLog.Log.d(TAG, "onDidRangeBeacons %d beacons for %d events", beacons.size(), mEventMonitors.size());
            if (mEventMonitors.size() == 0) {
                BCLog.Log.d(TAG, "mEventMonitors is 0");
                return;
            }

            if (beacons != null && beacons.size() > 0) {
                Map<String, BCSiteInternal> sitesForSiteIdentifiers = new HashMap<String, BCSiteInternal>();

                for (BCBeacon beacon : beacons) {
                    // Each non-blank site ID is looked up only once per sync. Sites the manager
                    // does not know are left out.
                    if (!TextUtils2.isBlank(beacon.getSiteID()) && sitesForSiteIdentifiers.get(beacon.getSiteID()) == null) {
                        BCSiteInternal site = mSiteManagerInternal.getSiteById(beacon.getSiteID());
                        if (site != null) {
                            sitesForSiteIdentifiers.put(beacon.getSiteID(), site);
                        }
                    }
                }

                List<BCSiteInternal> sites = new ArrayList(sitesForSiteIdentifiers.values());

                BCLog.Log.d(TAG, "EventManager processing events for %d beacons", beacons.size());

                Iterator<Map.Entry<String, EventMonitor>> eventMonitorIterator = mEventMonitors.entrySet().iterator();
                while (eventMonitorIterator.hasNext()) {
                    EventMonitor monitor = eventMonitorIterator.next().getValue();
                    // Every monitor sees the same beacon list and the same deduplicated site list.
                    BCTriggeredEvent triggeredEvent = monitor.evaluate(beacons, sites);
                    if (triggeredEvent != null) {
                        if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {

                            BCLog.Log.d(TAG, "triggered event %s", triggeredEvent.getEvent().getEventIdentifier());

                            // Use weak references
                            BCEventManagerCallback callback = monitor.getCallbackRef().get();

                            if (callback != null) {
                                callback.onTriggeredEvent(triggeredEvent);
                            }

                            monitor.getSummary().setFirstTriggeredAt(triggeredEvent.getFirstTriggeredAt());
                            monitor.getSummary().setLastTriggeredAt(triggeredEvent.getLastTriggeredAt());
                            monitor.getSummary().setTriggeredCount(triggeredEvent.getTriggeredCount());

                            Date lastTriggeredAt = monitor.getSummary().getLastTriggeredAt();

                            // Saves on a null last-trigger time, on a trigger within the last 30
                            // s, or on every tenth count (10, 20, ...).
                            if (lastTriggeredAt == null
                                    || System.currentTimeMillis() - lastTriggeredAt.getTime() < BC_SAVE_EVENT_SUMMARIES_INTERVAL
                                    || monitor.getSummary().getTriggeredCount() % 10 == 0) {
                                saveEventSummary(monitor.getSummary());
                            }
                        } else if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                            // Removing through the iterator is supported on ConcurrentHashMap and
                            // drops expired monitors while the loop runs.
                            eventMonitorIterator.remove();
                        }
                    }
                }
            }
        }
    };

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // The collaborators and the beacon callback must be in place before stored events are
            // posted, because posting uses mUploadOperationManager.
            init();

            // Always clean up events that are older than 3 days
            Date threeDaysAgo = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3);
            LocalStorageManager scanner = ServiceLocator.getInstance().getBeaconScanner();
            scanner.purgeEvents(threeDaysAgo, 2000);

            postUnPostedEventsFromLocalStore();
        }

        @Override
        public void onDidStopService() {
            cleanUp();
        }

        @Override
        public void onScanStart(String scanID, long startTime) {
        }

        @Override
        public void onScanStop(String scanID, long timeStamp) {
        }

        @Override
        public void onScanResult(String scanJSON) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    private ValteNorSDKCallback mValteNorSDKCallback = new ValteNorSDKCallback() {
        @Override
        public void onDidEnterBackground() {
            BCLog.Log.d(TAG, "onDidEnterBackground");
        }

        @Override
        public void onDidEnterForeground() {
            BCLog.Log.d(TAG, "onDidEnterForeground");

            postAllEvents();
        }
    };

    private static class SingletonHolder {
        static final BCEventManager INSTANCE = new BCEventManager();
    }

    public static BCEventManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The monitor map is concurrent and the event list is synchronized, because callbacks and
     * public calls may arrive on different threads.
     */
    private BCEventManager() {
        BCLog.Log.d(TAG, "BCEventManager constructor");
        mEventMonitors = new ConcurrentHashMap<String, EventMonitor>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());
    }

    private void init() {
        mIdentityProvider = ServiceLocator.getInstance().getEventLogger();
        mUploadOperationManager = ServiceLocator.getInstance().getBeaconCache();
        mSiteManagerInternal = ServiceLocator.getInstance().getConfiguration();
        mBeaconManager = ServiceLocator.getInstance().getSessionManager();
        mBeaconManager.addListener(getClass().getName(), mBeaconManagerCallback);
    }

    /**
     * Drops the collaborators and discards queued events and monitors. Events already saved to the
     * scanner store remain there.
     */
    private void cleanUp() {
        mBeaconManager = null;
        mSiteManagerInternal = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }

    /**
     * Registers the event manager's service callback.
     */
    public void registerValteNorSDKServiceCallback() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
    }

    /**
     * Registers the event manager's lifecycle callback.
     */
    public void registerValteNorSDKCallback() {
        // Register as lifecycle callback client
        ValteNorSDKService.registerValteNorSDKCallback(getClass().getName(), mValteNorSDKCallback);
    }

    /**
     * Lists the identifiers of all monitored events.
     *
     * @return Identifiers of the monitored events.
     */
    public List<String> getAllMonitoredEventIdentifiers() {
        return new ArrayList(mEventMonitors.keySet());
    }

    /**
     * Adds a trigger to the event callback.
     *
     * @param trigger  the trigger
     * @param callback the callback object
     */
    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger, false, callback);
    }

    /**
     * Adds a trigger to the event callback.
     *
     * @param trigger               the trigger
     * @param restoreTriggeredCount true to restore the previously saved count
     * @param callback              the callback
     */
    public void monitorEventWithTrigger(BCTrigger trigger, boolean restoreTriggeredCount, BCEventManagerCallback callback) {
        BCEventSummary summary = null;

        if (restoreTriggeredCount) {
            // A summary is restored first from a live monitor with the same identifier, then from
            // the stored summary if the scanner is enabled.
            EventMonitor eventMonitor = mEventMonitors.get(trigger.getEventIdentifier());

            if (eventMonitor != null) {
                summary = eventMonitor.getSummary().copy();
            } else {
                LocalStorageManager scanner = ServiceLocator.getInstance().getBeaconScanner();

                if (scanner.isEnabled()) {
                    summary = scanner.getEventSummary("eventIdentifier = ?", new String[]{trigger.getEventIdentifier()});
                }
            }
        }

        // With no restored summary, counting starts from a fresh summary for this identifier.
        if (summary == null) {
            summary = new BCEventSummary();
            summary.setEventIdentifier(trigger.getEventIdentifier());
            summary.setEventName(trigger.getEventName());
        }

        // Each identifier has at most one monitor, so an existing one is replaced, together with
        // its callback.
        removeMonitoredEvent(trigger.getEventIdentifier());

        EventMonitor eventMonitor = new EventMonitor();
        eventMonitor.setTrigger(trigger);
        eventMonitor.setCallback(callback);
        eventMonitor.setSummary(summary);
        // The event name always comes from the new trigger, even when the summary was restored.
        eventMonitor.getSummary().setEventName(trigger.getEventName());
        mEventMonitors.put(trigger.getEventIdentifier(), eventMonitor);
    }

    /**
     * Removes any event with an identifier that matches an active monitoring event. If no
     * event exists with this identifier nothing will be removed.
     *
     * @param eventIdentifier identifies the trigger that should be removed
     */
    public void removeMonitoredEvent(String eventIdentifier) {
        BCLog.Log.d(TAG, "removeMonitoredEvent");
        mEventMonitors.remove(eventIdentifier);
    }

    /**
     * Removes everything from monitoring.
     */
    public void removeAllMonitoredEvents() {
        BCLog.Log.d(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }

    /**
     * Saves your event and queues it for posting with QoS of either BC_EVENT_PRIORITY_NORMAL or
     * BC_EVENT_PRIORITY_HIGH.
     *
     * @param event    the event
     * @param priority the priority
     */
    public void logEvent(BCEvent event, BCEventPriority priority) {

        // Always save the event.
        // If the identity is not set, set it using the identity provider
        if (event.getDeviceUUID() == null) {
            // This needs init to have run. Before the service starts, mIdentityProvider is null.
            event.setDeviceUUID(mIdentityProvider.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        }

        event.setSessionUUID(mIdentityProvider.getSessionUUID());

        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        // Save the event so it isn't lost
        LocalStorageManager scanner = ServiceLocator.getInstance().getBeaconScanner();
        // The event is saved before it is queued, so it can be posted again from the store after a
        // restart.
        scanner.saveEvent(event);

        // If we have a high priority event, add it to the top of the queue
        if (priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            // High-priority events go to the front of the queue so they are handed off first.
            mLoggedEvents.add(0, event);
        } else {
            mLoggedEvents.add(event);
        }

        // Determine if now is a good time to post events
        final long intervalElapsed = priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH
                ? BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY
                : BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;

        // Posts on the first event, or once the interval for this event's priority has passed. For
        // example, a high-priority event posts if the last post was more than 10 minutes ago.
        if (mLastPostedEvents == null
                || System.currentTimeMillis() - mLastPostedEvents.getTime() > intervalElapsed) {
            postAllEvents();
        }
    }

    private void postAllEvents() {
        // An empty queue leaves mLastPostedEvents unchanged, so the posting interval is not reset.
        synchronized (mLoggedEvents) {
            if (mLoggedEvents.size() > 0) {
                Iterator<BCEvent> eventIterator = mLoggedEvents.iterator();

                while (eventIterator.hasNext()) {
                    // Each event is removed from the queue right after it is handed to the upload
                    // manager.
                    mUploadOperationManager.addEvent(eventIterator.next());
                    eventIterator.remove();
                }

                mLastPostedEvents = new Date();
            }
        }
    }

    private void postUnPostedEventsFromLocalStore() {
        // Add any unpublished events from the local store
        List<BCEvent> events = BCEvent.getStoredEventsForSelection("lastPostedAt is null", null);
        Iterator<BCEvent> iter = events.iterator();

        while (iter.hasNext()) {
            mLoggedEvents.add(iter.next());
        }

        postAllEvents();
    }

    private void saveEventSummary(BCEventSummary eventSummary) {
        LocalStorageManager scanner = ServiceLocator.getInstance().getBeaconScanner();
        scanner.saveEventSummary(eventSummary);
    }
}
