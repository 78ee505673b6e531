/*
 * Tracks when the device enters, re-enters, dwells in and leaves beacon-defined zones within
 * sites, and can pause zone tracking per site for a configured number of seconds. Once the SDK
 * service has a context, initialization registers for site changes, parses each site's custom
 * values into per-site dwell times, in-zone time ranges and suspension settings, registers a
 * repeating event trigger filtered on the zone identifier keys, and listens for beacon exits. Each
 * triggered event walks the matched beacons under mSharedObjectLock, creates or updates per-zone
 * state in the nested mSiteInfoForSiteID maps, fires callbacks, and then reports ranged beacons
 * per zone. Exit notifications prune a per-zone beacon cache and mark a zone outside once its
 * cached beacons are all gone. Suspend and resume times are also stored in SharedPreferences, so
 * suspension state can be rebuilt when site info is parsed again.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ZoneMonitor {
    private static final String TAG = "BCZoneMonitorInternal";
    /**
     * Identifier of the event trigger built in monitorZoneIdentifierKeys; it is static, so every
     * instance registers its trigger under the same identifier.
     */
    private static final String ZONE_MONITOR_IDENTIFIER = "com.valtenor.zoneMonitor_internal";
    /**
     * SharedPreferences keys for the last suspend and resume times, stored as epoch milliseconds,
     * with 0 written when the matching field is null.
     */
    private static final String BC_ZONE_SUSPENED_AT = "BC_ZONE_SUSPENED_AT";
    private static final String BC_ZONE_RESUMED_AT = "BC_ZONE_RESUMED_AT";

    /**
     * BC_ZONE_MONITOR_NOT_CALLED_CALLBACK - the callback for Zone has not yet been called <br>
     * BC_ZONE_MONITOR_CALLED_CALLBACK - the callback for Zone have been called <br>
     */
    private enum CallbackStatus {
        /**
         * Used as once-per-stay flags for the dwell and in-zone-range callbacks: a callback fires
         * only while its flag is NOT_CALLED and then sets it to CALLED until exit or a new
         * tracking period resets it.
         */
        BC_ZONE_MONITOR_NOT_CALLED_CALLBACK,
        BC_ZONE_MONITOR_CALLED_CALLBACK
    }

    /**
     * private class to define time range.
     */
    private class TimeRange {
        /**
         * Bounds are in milliseconds when built from site custom values, because the parsed
         * seconds are multiplied by 1000 before construction.
         */
        long min;
        long max;

        /**
         * Swaps reversed bounds so that min <= max always holds, e.g. (300000, 60000) is stored as
         * min 60000, max 300000.
         */
        public TimeRange(long min, long max) {
            if (max > min) {
                this.min = min;
                this.max = max;
            } else {
                this.min = max;
                this.max = min;
            }
        }

        /**
         * False when both bounds are equal, as with the (0, 0) default returned for zones that
         * have no configured range.
         */
        public boolean isNonEmpty() {
            return (this.max > this.min);
        }

        /**
         * Both bounds are exclusive: for 60000..300000, a value of 60000 or 300000 is outside and
         * 60001 is inside.
         */
        public boolean contains(long value) {
            return (this.min < value && value < this.max);
        }
    }

    /**
     * Custom value keys whose values name a zone; a category value counts only if its key is in
     * this list exactly, compared case-sensitively. Synchronized because the event callback reads
     * it while stopMonitoringZones can clear it.
     */
    private List<String> mZoneIdentifierKeys;
    private SiteManagerInternal mSiteManagerInternal;
    /**
     * Set true at the end of initZoneMonitorInternal and false by stopMonitoringZones.
     */
    private boolean mIsZoneMonitoringEnabled;
    /**
     * In-memory copies of the persisted timestamps; saveTime always sets one of them and clears
     * the other.
     */
    private Date mSuspendedZoneMonitoringAt;
    private Date mResumedZoneMonitoringAt;
    private BCEventManager mEventManager;
    /**
     * Held weakly, so this monitor does not keep the listener alive; every notification checks
     * get() for null and is skipped once the listener is gone or cleared.
     */
    private WeakReference<BCZoneMonitorCallback> mCallback;

    /**
     * Keys inside a site's suspension info map: suspension length in seconds (Long), resume-after
     * Date, suspend-after Date and the suspended flag (Boolean).
     */
    private static final String BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY = "BCSuspensionInfoSuspensionTimeKey";
    private static final String BC_SUSPENSION_INFO_RESUME_AFTER_KEY = "BCSuspensionInfoResumeAfterKey";
    private static final String BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY = "BCSuspensionInfoSuspendAfterKey";
    private static final String BC_SUSPENSION_INFO_IS_SUSPENED_KEY = "BCSuspensionInfoIsSuspendedKey";
    private static final String BC_SITE_INFO_SUSPENSION_INFO_KEY = "BCSiteInfoSuspensionInfoKey";

    /**
     * Keys inside one zone's info map: the BCZone object, the matched custom value key, the two
     * callback flags and the Date the in-zone timer started.
     */
    private static final String BC_ZONE_INFO_OBJECT_KEY = "BCZoneInfoObjectKey";
    private static final String BC_ZONE_INFO_ZONE_IDENTIFIER_KEY = "BCZoneInfoZoneIdentifierKey";
    private static final String BC_ZONE_INFO_DWELL_STATUS_KEY = "BCZoneInfoDelegateDwellStatusKey";
    private static final String BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY = "BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey";
    private static final String BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT = "BCZoneInfoInZoneAfterBeginAt";

    /**
     * Keys inside a site's info map for its zone info, dwell-time and in-zone-range maps; the
     * suspension info key above also lives there.
     */
    private static final String BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoZoneInfoForZoneIdentifierKey";
    private static final String BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY = "BCSiteInfoDwellTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoInZoneAfterTimeForZoneIdentifierKey";

    /**
     * Recognized site custom value keys: "suspensiontime" must be the whole key, while the other
     * two follow a zone word as in "<zone>_dwelltime".
     */
    private static final String BC_SUSPENSION_TIME_CV_KEY_SUFFIX = "suspensiontime";
    private static final String BC_DWELL_TIME_CV_KEY_SUFFIX = "dwelltime";
    private static final String BC_INZONE_AFTER_TIME_KEY_SUFFIX = "inzoneaftertimerange";

    /**
     * Maps siteID to that site's info map. Only the outer map is concurrent; the nested maps are
     * plain HashMaps, which the event, exit and suspend/resume paths touch while holding
     * mSharedObjectLock.
     */
    private Map<String, Object> mSiteInfoForSiteID;

    /**
     * Guards mBeaconsForZoneIndentifier, which both the event path and the exit path modify.
     */
    private final Object beaconsLock = new Object();
    /**
     * Keyed by zone identifier alone, not by site, so equal zone identifiers in different sites
     * share one cached list.
     */
    private Map<String, List<BCBeaconInternal>> mBeaconsForZoneIndentifier; // hold beacons in each zone

    /**
     * Held for a whole triggered-event batch, a whole exit check and the suspend/resume-all loops,
     * so these never interleave.
     */
    private final Object mSharedObjectLock = new Object();

    /**
     * Added or changed sites are parsed again for their zone settings; site enter and exit are
     * forwarded unchanged to the listener.
     */
    private SiteChangeCallback mZoneManagerSiteCallback = new SiteChangeCallback() {
        @Override
        public void onSitesAdded(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSitesChanged(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().didEnterSite(site);
            }
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().didExitSite(site);
            }
        }
    };

    /**
     * Handles each firing of the zone trigger: updates zone state for every matched beacon and
     * then reports ranged beacons grouped by site and zone.
     */
    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {
            // One timestamp for the whole batch, so every zone touched by this event gets the same
            // entry, dwell and last-ranged time.
            Date now = new Date();

            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            SiteManagerInternal siteManager = serviceLocator.getConfiguration();

            List<BCBeacon> beacons = triggeredEvent.getFilteredMicroLocation().getBeacons();

            // Keeps only category custom values whose key is a zone identifier key; null values
            // are rejected.
            BCPredicate zoneKeyPredicate = new BCPredicate() {
                @Override
                public boolean apply(Object customValue) {
                    return isZoneKey((BCCustomValue) customValue);
                }

                public boolean isZoneKey(BCCustomValue customValue) {
                    if (customValue == null) return false;
                    return mZoneIdentifierKeys.contains(customValue.getKey());
                }
            };

            // siteID -> zone identifier -> ranged beacons
            Map<String, Map<String, List<BCBeaconInternal>>> zoneRangedBeaconsForSiteID = new HashMap<>();

            // The lock covers both the state updates and the later didRangeBeacons loop, so an
            // exit check cannot run between them.
            synchronized (mSharedObjectLock) {
                for (BCBeacon beacon : beacons) {
                    BCBeaconInternal beaconInt = (BCBeaconInternal)beacon;
                    // Passing true lets an expired suspension be lifted here: once resumeAfter has
                    // passed, the site is resumed and this beacon is processed normally.
                    if (isZoneMonitoringSuspendedInSiteID(beaconInt.getSiteID(), true)) {
                        // zone monitoring suspended, just continue
                        continue;
                    }
                    BCSiteInternal site = siteManager.getSiteById(beaconInt.getSiteID());
                    // Unsynced sites are skipped, matching updateSiteInfosWithSites, which parses
                    // no dwell, range or suspension settings for them.
                    if (!site.isSyncedOrRestored()) {
                        continue;
                    }

                    // A beacon can carry several categories and several zone values, so one beacon
                    // may belong to, and be counted in, several zones.
                    for (BCCategory category : beaconInt.getCategories()) {
                        List<BCCustomValue> filterCustomVals = ListFilters.filter(
                                Arrays.asList(category.getCustomValues()),
                                zoneKeyPredicate
                            );
                        for (BCCustomValue filterCustomVal : filterCustomVals) {
                            if (TextUtils2.isBlank(filterCustomVal.getValue())) {
                                continue;
                            }

                            // Lowercased with Locale.US so "Lobby" and "LOBBY" name the same zone;
                            // this matches the lowercased keys parsed from site custom values, so
                            // "Lobby_dwelltime" configures zone "lobby".
                            String zoneIdentifer = filterCustomVal.getValue().toLowerCase(Locale.US);
                            Map<String, Object> zoneIdInfo = getZoneInfoForZoneIdentifier(zoneIdentifer,
                                site.getSiteID());

                            // Zone info is never removed in this class, so a missing entry means
                            // the first sighting of this zone in this site since the monitor was
                            // created.
                            boolean shouldEnterZone = (zoneIdInfo == null);
                            if (shouldEnterZone) {
                                // this is the first time the zone is identified
                                BCZone zone = new BCZone();
                                zone.setZoneSite(site);
                                zone.setZoneId(zoneIdentifer);
                                zone.setEnteredZoneAt(now);

                                zoneIdInfo = new HashMap<>();
                                // Stores the matching key name rather than the zone value; only
                                // the exit log reads it.
                                zoneIdInfo.put(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY, filterCustomVal.getKey());
                                zoneIdInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY,
                                    CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                zoneIdInfo.put(BC_ZONE_INFO_OBJECT_KEY, zone);
                                zoneIdInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY,
                                    CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);

                                setZoneInfo(zoneIdInfo, zoneIdentifer, site.getSiteID());
                            }

                            BCZone zone = (BCZone)zoneIdInfo.get(BC_ZONE_INFO_OBJECT_KEY);
                            // Seconds, or null when the site has no "<zone>_dwelltime" value.
                            Integer dwellTime = getDwellTimeForZoneIdentifier(zoneIdentifer,
                                site.getSiteID());
                            CallbackStatus dwellCallbackStatus =
                                (CallbackStatus)zoneIdInfo.get(BC_ZONE_INFO_DWELL_STATUS_KEY);

                            // Never null, because the getter returns a (0, 0) default; isNonEmpty
                            // is what tells a configured range apart.
                            TimeRange inZoneDuringTimeRange = getInZoneDuringTimeRangeForZoneIdentifier(zoneIdentifer, site.getSiteID());
                            CallbackStatus inZoneDuringTimeRangeCallbackStatus =
                                    (CallbackStatus)zoneIdInfo.get(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY);

                            // A known zone that is still inside gets the dwell or in-zone checks;
                            // a new zone, or one marked outside after an exit, takes the enter or
                            // re-enter branch.
                            if (!shouldEnterZone &&
                                    zone.getZoneState().getValue() == BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {

                                // Dwell is checked first, so while a dwell callback is pending the
                                // in-zone range is not evaluated for that event; the range is
                                // considered only when no dwell time is set or dwell has already
                                // fired.
                                if (dwellTime != null && dwellCallbackStatus ==
                                    CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                                    checkDwell(zone, dwellTime, zoneIdInfo, now);

                                } else if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.isNonEmpty() && inZoneDuringTimeRangeCallbackStatus == CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                                    // check for inZoneDuringTimeRange
                                    long inZoneTime = -1;
                                    // The begin time is normally set on entry; if it is missing,
                                    // the catch leaves inZoneTime at -1 and the range check is
                                    // skipped.
                                    try {
                                        Date inZoneAfterBeginAt = (Date) zoneIdInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                        inZoneTime = now.getTime() - inZoneAfterBeginAt.getTime();
                                    } catch ( Exception e ) {
                                        BCLog.Log.d(TAG, "error: %s", e);
                                    }

                                    // Example with range "60,300" (60000..300000 ms): begin at T
                                    // and event at T+90000 gives 90000, inside, so inZone(zone,
                                    // 90, 60, 300) fires once; at T+400000 nothing fires and the
                                    // flag stays NOT_CALLED.
                                    if (inZoneTime != -1 && inZoneDuringTimeRange.contains(inZoneTime)) {
                                        if (mCallback != null && mCallback.get() != null) {
                                            // Integer division truncates, so 90500 ms is reported
                                            // as 90 seconds.
                                            mCallback.get().inZone(zone, inZoneTime / 1000, inZoneDuringTimeRange.min / 1000, inZoneDuringTimeRange.max / 1000); // return time in seconds
                                        }
                                        zoneIdInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
                                    }
                                } // else we're in the zone and there's already callback called

                            } else {
                                // the zone is entered for the first time or re-entered
                                Date inZoneAfterBeginAt = (Date) zoneIdInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                if (inZoneAfterBeginAt == null) {
                                    // start tracking the in-zone time
                                    zoneIdInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, now);
                                    zoneIdInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY,
                                            CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                } else {
                                    // On re-entry the earlier begin time is kept unless more than
                                    // max has passed. With range 60..300 s and begin T,
                                    // re-entering at T+120000 keeps T; re-entering at T+400000
                                    // restarts at now and re-arms the callback, which is the only
                                    // place it is re-armed after firing.
                                    if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.isNonEmpty()
                                            && (now.getTime() - inZoneAfterBeginAt.getTime() > inZoneDuringTimeRange.max)) {
                                        // in-zone time elapsed (last time un-recorded) should be reset since we treat this as a new entering
                                        zoneIdInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, now);
                                        zoneIdInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY,
                                                CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                    }
                                }
                                // Runs only on the enter or re-enter branch, so entry count and
                                // enter callbacks happen once per stay rather than on every ranged
                                // beacon.
                                markEntered(zone, beacon.getSiteID(), shouldEnterZone, now);
                            }

                            // Set for every ranged beacon; exitZone ignores a zone until this time
                            // has been set.
                            zone.setLastRangedBeaconsInZoneAt(now);

                            BCLog.Log.d(TAG, "beacon ranged %s", beaconInt.getSerialNumber());

                            // Groups the batch by site and by zone.getIdentifier(); the notify
                            // loop below looks zone info up again by that same key.
                            Map<String, List<BCBeaconInternal>> zoneBeaconsMap = zoneRangedBeaconsForSiteID.get(site.getSiteID());
                            if (zoneBeaconsMap == null) {
                                zoneBeaconsMap = new HashMap<>();
                                zoneRangedBeaconsForSiteID.put(site.getSiteID(), zoneBeaconsMap);
                            }
                            List<BCBeaconInternal> rangedBeaconsInZone = zoneBeaconsMap.get(zone.getIdentifier());
                            if (rangedBeaconsInZone == null) {
                                rangedBeaconsInZone = new ArrayList<>();
                                zoneBeaconsMap.put(zone.getIdentifier(), rangedBeaconsInZone);
                            }
                            // The contains check keeps one entry per beacon when the same beacon
                            // names the same zone in several categories.
                            if (rangedBeaconsInZone != null && !rangedBeaconsInZone.contains((BCBeaconInternal)beacon)) {
                                rangedBeaconsInZone.add((BCBeaconInternal)beacon);
                            }

                            // Feeds isZoneExit: a zone counts as exited only after every beacon
                            // cached here has been reported as exited.
                            cacheBeaconForZoneIdentifier(beacon, zone.getIdentifier());
                        } // end for filterCustomVals
                    } // end for beacon categories
                }

                // notify callbacks after all beacons have been processed
                for (Map.Entry<String, Map<String, List<BCBeaconInternal>>> zoneBeaconEntry
                    : zoneRangedBeaconsForSiteID.entrySet()) {
                    String siteID = zoneBeaconEntry.getKey();
                    Map<String, List<BCBeaconInternal>> rangedBeaconsInSite = zoneBeaconEntry.getValue();
                    for (Map.Entry<String, List<BCBeaconInternal>> rangedBeaconsInZoneEntry :
                        rangedBeaconsInSite.entrySet()) {
                        String zoneIdentifier = rangedBeaconsInZoneEntry.getKey();
                        Map<String, Object> zoneIdInfo = getZoneInfoForZoneIdentifier(zoneIdentifier, siteID);
                        // Zones whose info cannot be found under the grouped key get no
                        // didRangeBeacons call.
                        if (zoneIdInfo == null) {
                            continue;
                        }
                        List<BCBeaconInternal> rangedBeaconsInZone = rangedBeaconsInZoneEntry.getValue();
                        BCZone zone = (BCZone)zoneIdInfo.get(BC_ZONE_INFO_OBJECT_KEY);

                        if (mCallback != null && mCallback.get() != null) {
                            // A new list is passed, so the listener's changes to it do not affect
                            // the batch map.
                            mCallback.get().didRangeBeacons(new ArrayList<BCBeacon>(rangedBeaconsInZone), zone);
                        }
                    }
                }
            }
        }

        // Compares elapsed time since the zone's last entry with the dwell seconds. Example:
        // dwellTime 30 gives a 30000 ms threshold; 31000 ms elapsed fires didDwellInZone, exactly
        // 30000 does not. The CALLED flag stops repeats until exitZone resets it.
        private void checkDwell(BCZone zone, Integer dwellTime, Map<String, Object> zoneIdInfo, Date now) {
            Date lastEnteredZoneAt = zone.getLastEnteredZoneAt();
            BCLog.Log.d(TAG, "dwell - lastEntered at %s now: %s", lastEnteredZoneAt, now);
            long dwellElapsed = now.getTime() - lastEnteredZoneAt.getTime();
            if (dwellElapsed > (dwellTime * 1000)) {
                BCLog.Log.d(TAG, "dwell in zone %s", zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didDwellInZone(zone, dwellTime);
                }
                // set callback called on zone info
                zoneIdInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
            }
        }

        // Marks the zone inside, counts the entry, reports either a first entry or a re-entry, and
        // then checks whether this entry should start a suspension of the site.
        private void markEntered(BCZone zone, String siteID, boolean shouldEnterZone, Date now) {
            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
            zone.increaseEntryCount();

            if (!shouldEnterZone) {
                zone.setReenteredZoneAt(now);

                BCLog.Log.d(TAG, "reenter zone %s @ %s",
                    zone.getIdentifier(), now);
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didReenterZone(zone);
                }
            } else {
                BCLog.Log.d(TAG, "enter zone %s", zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didEnterZone(zone);
                }
            }

            // Checked on every entry; suspending runs exitZone over the site's zones, so zones
            // that are inside and already ranged can be exited during the same event.
            if (shouldSuspendZoneMonitoringInSiteID(siteID)) {
                suspendZoneMonitoringInSiteID(siteID);
            }
        }
    };

    /**
     * Receives the serial numbers of beacons that have exited and runs the zone exit check on
     * them.
     */
    private BCExitMonitorCallback mExitMonitorCallback = new BCExitMonitorCallback() {
        @Override
        public void onBeaconsExited(List<String> list) {
            checkExitZone(list);
        }
    };

    /**
     * Only onDidStartService acts, running the initialization that startMonitoringZones deferred
     * because the service context was not yet available.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String uuid, long l) {
        }

        @Override
        public void onScanStop(String uuid, long l) {
        }

        @Override
        public void onScanResult(String uuid) {
        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService called back.");
            initZoneMonitorInternal();
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    /**
     * The nested per-site maps are created lazily by the getters below; only the top-level
     * containers are built here.
     */
    private ZoneMonitor(BCZoneMonitorCallback callback) {
        mCallback = new WeakReference<>(callback);
        mSiteInfoForSiteID = new ConcurrentHashMap<String, Object>();
        mZoneIdentifierKeys = Collections.synchronizedList(new ArrayList<String>());
        mBeaconsForZoneIndentifier = new HashMap<String, List<BCBeaconInternal>>();
    }

    /**
     * toString is not overridden in this class, so this is the default class-name-and-hash form,
     * fixed for the instance; it keys this monitor's service and exit-monitor registrations.
     */
    private String getUniqueName() {
        String ret = toString();
        BCLog.Log.d(TAG, "unique name %s", ret);
        return ret;
    }

    /**
     * The keys are copied into the monitor's own list, so later changes to the caller's list have
     * no effect.
     */
    protected ZoneMonitor(BCZoneMonitorCallback callback, List<String> zoneIdentifierKeys) {
        this(callback);
        this.mZoneIdentifierKeys.addAll(zoneIdentifierKeys);
    }

    /**
     * Initializes at once when the service context exists; otherwise registers for the service
     * start and initializes from onDidStartService.
     */
    protected void startMonitoringZones() {
        if (ValteNorSDKService.getServiceContext() == null) { // SDK not ready yet
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerValteNorSDKServiceCallback(getUniqueName(), mValteNorSDKServiceCallback);
            return;
        }
        initZoneMonitorInternal();
    }

    /**
     * Clearing the keys makes the zone predicate reject every value, so later triggered events
     * update no zones; clearing the reference silences all listener callbacks.
     */
    protected void stopMonitoringZones() {
        mIsZoneMonitoringEnabled = false;
        mZoneIdentifierKeys.clear();

        mCallback.clear();
    }

    /**
     * Records the resume time first, which shouldSuspendZoneMonitoringInSiteID then reads to avoid
     * suspending again within one suspension period, and then resumes each suspended site with a
     * new suspend-after time.
     */
    protected void resumeMonitoringZonesInAllSites() {
        synchronized (mSharedObjectLock) {
            saveTime(true);
            Set<String> siteIDs = mSiteInfoForSiteID.keySet();
            for (String siteID : siteIDs) {
                // False here, so the check itself does not resume the site as a side effect.
                if (isZoneMonitoringSuspendedInSiteID(siteID, false)) {
                    resumeZoneMonitoringInSiteID(siteID, true);
                }
            }
        }

    }

    /**
     * Suspends every known site, then records the suspend time that updateSiteInfosWithSites uses
     * to restore suspension when it builds new suspension info.
     */
    protected void suspendMonitoringZonesInAllSites() {
        synchronized (mSharedObjectLock) {
            Set<String> siteIDs = mSiteInfoForSiteID.keySet();
            for (String siteID : siteIDs) {
                suspendZoneMonitoringInSiteID(siteID);
            }
            saveTime(false);
        }
    }

    /**
     * Always updates the in-memory fields, even when no context exists; the persisted values are
     * epoch milliseconds with 0 for null, written synchronously by commit.
     */
    private void saveTime(boolean isResume) {
        // save both
        if (isResume) {
            mSuspendedZoneMonitoringAt = null;
            mResumedZoneMonitoringAt = new Date();
        } else {
            mResumedZoneMonitoringAt = null;
            mSuspendedZoneMonitoringAt = new Date();
        }

        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(BC_ZONE_SUSPENED_AT, (mSuspendedZoneMonitoringAt == null ? 0 : mSuspendedZoneMonitoringAt.getTime()));
        prefEditor.putLong(BC_ZONE_RESUMED_AT, (mResumedZoneMonitoringAt == null ? 0 : mResumedZoneMonitoringAt.getTime()));
        prefEditor.commit();
    }

    /**
     * Falls back to the in-memory value when no context or preferences are available; a stored 0
     * is read back as null.
     */
    private Date readSuspendedAt() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return mSuspendedZoneMonitoringAt;

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
            Context.MODE_PRIVATE);
        if (prefs == null) return mSuspendedZoneMonitoringAt;

        Long val = prefs.getLong(BC_ZONE_SUSPENED_AT, 0);
        if (val != null && val != 0) mSuspendedZoneMonitoringAt = new Date(val);
        else mSuspendedZoneMonitoringAt = null;
        return mSuspendedZoneMonitoringAt;
    }

    /**
     * Unlike readSuspendedAt, a stored 0 becomes a Date at epoch 0, which
     * shouldSuspendZoneMonitoringInSiteID treats as a resume long ago.
     */
    private Date readResumedAt() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return mResumedZoneMonitoringAt;

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
            Context.MODE_PRIVATE);
        if (prefs == null) return mResumedZoneMonitoringAt;

        Long val = prefs.getLong(BC_ZONE_RESUMED_AT, 0);
        if (val != null) mResumedZoneMonitoringAt = new Date(val);
        else mResumedZoneMonitoringAt = null;
        return mResumedZoneMonitoringAt;
    }

    /**
     * Site settings are parsed before the trigger is registered, so the first triggered events
     * already find dwell times, ranges and suspension info.
     */
    private void initZoneMonitorInternal() {
        BCLog.Log.d(TAG, "initZoneMonitorInternal called.");
        mEventManager = BCEventManager.getInstance();

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        mSiteManagerInternal = serviceLocator.getConfiguration();
        mSiteManagerInternal.addSiteChangeCallback(mZoneManagerSiteCallback);

        updateSiteInfosWithSites(mSiteManagerInternal.getSites());
        monitorZoneIdentifierKeys();

        mIsZoneMonitoringEnabled = true;
        startMonitoringZoneExit();
    }

    /**
     * Rebuilds each synced site's zone settings from its custom values; dwell times and ranges are
     * added or overwritten, and the site's suspension info is removed unless it still has a valid
     * suspension time.
     */
    private void updateSiteInfosWithSites(List<BCSiteInternal> sites) {
        for (BCSiteInternal site : sites) {
            if (!site.isSyncedOrRestored()) {
                continue;
            }

            if (site == null || site.getCustomValues() == null) {
                continue;
            }

            // Stays true unless a parsable "suspensiontime" value is found, so dropping or
            // breaking that value turns suspension off for the site.
            boolean shouldRemoveSuspensionInfo = true;

            // key patterns: <zone>_dwelltime, <zone>_inzoneaftertimerange, suspensiontime
            for (BCCustomValue customVal : site.getCustomValues()) {
                // split key
                String[] words = customVal.getKey().toLowerCase(Locale.US).split("_");
                if (words != null && words.length > 1) {
                    List<String> wordsList = Arrays.asList(words);
                    // check if the _dwelTime string exists
                    int dwelTimeIndex = wordsList.indexOf(BC_DWELL_TIME_CV_KEY_SUFFIX);
                    // An index of at least 1 requires a word before the suffix, so "dwelltime_x"
                    // is ignored.
                    if (dwelTimeIndex >= 1) {
                        // get the string before it
                        String zoneIdentifier = wordsList.get(dwelTimeIndex - 1);
                        String valueAsString = customVal.getValue();
                        // convert to number
                        try {
                            // Values that are not plain integers, such as "30s" or "1.5", throw
                            // and the key is skipped.
                            Integer dwelTime = Integer.valueOf(valueAsString);
                            BCLog.Log.d(TAG, "dwellTime: %d", dwelTime); // seconds
                            // setDwellTime needs siteID to return or create mapping for the
                            // zoneIdentifier:dwellTime
                            setDwellTime(dwelTime, zoneIdentifier, site.getSiteID());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    } else {
                        int inZoneDuringTimeRangeIndex = wordsList.indexOf(BC_INZONE_AFTER_TIME_KEY_SUFFIX);
                        if (inZoneDuringTimeRangeIndex >= 1) {
                            // get the string before it
                            String zoneIdentifier = wordsList.get(inZoneDuringTimeRangeIndex - 1);
                            // value pattern: min,max
                            String strMinMax = customVal.getValue();
                            // Example: "60,300" gives 60000..300000 ms; "60" or "60,120,300" fails
                            // the length check, and "60, 300" fails parseLong because of the
                            // space.
                            String[] minMax = strMinMax.split(",");
                            if (minMax.length != 2) {
                                continue;
                            }

                            try {
                                long min = Long.parseLong(minMax[0]);
                                long max = Long.parseLong(minMax[1]);
                                TimeRange range = new TimeRange(min*1000, max*1000);
                                getInZoneDuringTimeRangeForZoneIdentifierForSiteID(site.getSiteID()).put(zoneIdentifier, range);
                            } catch (NumberFormatException e) {
                                continue;
                            }

                        }
                    }
                } else {
                    // Compared on the original key, not the lowercased words, so its case must
                    // match exactly.
                    if (customVal.getKey().equals(BC_SUSPENSION_TIME_CV_KEY_SUFFIX)) {
                        Long suspensionTime;
                        try {
                            // Seconds; a non-numeric value skips the key and leaves
                            // shouldRemoveSuspensionInfo unchanged.
                            suspensionTime = Long.valueOf(customVal.getValue());
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(site.getSiteID());
                        shouldRemoveSuspensionInfo = false;
                        // Existing info keeps its suspended state and dates; only the length is
                        // refreshed.
                        if (suspensionInfo != null) {
                            // always use the latest value in custom value
                            suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY,
                                    suspensionTime);
                        } else {
                            suspensionInfo = new HashMap<>();
                            suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY,
                                    suspensionTime);

                            // New info restores the suspended state from the stored suspend time.
                            // Example: length 600 s and suspended 200 s ago gives suspended,
                            // resuming 400 s from now; suspended 700 s ago gives not suspended.
                            Date suspendZoneMonitoringAt = readSuspendedAt();
                            if (suspendZoneMonitoringAt != null && suspendZoneMonitoringAt.getTime() > System.currentTimeMillis() - suspensionTime * 1000) {
                                Date resumeAfter = new Date(suspendZoneMonitoringAt.getTime() + suspensionTime*1000);
                                suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                                suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAfter);
                            } else {
                                suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
                            }
                            setSuspensionInfo(suspensionInfo, site.getSiteID());
                        }
                    }
                }
            }

            if (shouldRemoveSuspensionInfo) {
                removeSuspensionInfoForSiteID(site.getSiteID());
            }
        }
    }

    /**
     * Returns a (0, 0) range instead of null when the zone has none, so callers test isNonEmpty
     * rather than null.
     */
    private TimeRange getInZoneDuringTimeRangeForZoneIdentifier(String zoneIdentifier, String siteID) {
        Map<String, TimeRange> inZoneTimeRingForZoneForSiteID = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(siteID);
        TimeRange range = inZoneTimeRingForZoneForSiteID.get(zoneIdentifier);
        if (range == null) {
            range = new TimeRange(0, 0);
        }
        return range;
    }

    /**
     * Creates the site's range map on first use and stores it, so callers can put into the
     * returned map directly.
     */
    private Map<String, TimeRange> getInZoneDuringTimeRangeForZoneIdentifierForSiteID(String siteID) {
        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String, TimeRange> inZoneTimeRingForZoneForSiteID = (Map<String, TimeRange>) siteInfo.get(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY);
        if (inZoneTimeRingForZoneForSiteID == null) {
            inZoneTimeRingForZoneForSiteID = new HashMap<>();
            siteInfo.put(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY, inZoneTimeRingForZoneForSiteID);
        }
        return inZoneTimeRingForZoneForSiteID;
    }

    /**
     * Reports whether beacons of the site should be ignored. With tryResumeAllIfNeeded, a
     * suspension whose resume-after time has passed or is missing is lifted here and false is
     * returned; the resume drops suspend-after, so a later entry can suspend the site again unless
     * a recent resume time is stored.
     */
    private boolean isZoneMonitoringSuspendedInSiteID(String siteID, boolean tryResumeAllIfNeeded) {
        BCLog.Log.d(TAG, "isZoneMonitoringSuspendedInSiteID");

        if (TextUtils2.isBlank(siteID)) {
            return false;
        }

        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return false;
        }

        Boolean isSuspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended == null || isSuspended == false) {
            return false;
        }

        if (tryResumeAllIfNeeded) {
            Date resumeAfter = (Date)suspensionInfo.get(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
            // Inclusive: at exactly the resume-after millisecond the site is still suspended.
            if (resumeAfter != null && System.currentTimeMillis() <= resumeAfter.getTime()) {
                return true;
            }
            this.resumeZoneMonitoringInSiteID(siteID, false);
            return false;
        }
        return true;
    }

    /**
     * Notifies the listener before clearing the suspended flag and resume-after time. With
     * updateSuspendInfo, suspend-after is set to now plus the suspension length, e.g. 600 s gives
     * ten minutes before an entry can suspend the site again; without it, suspend-after is
     * removed.
     */
    private void resumeZoneMonitoringInSiteID(String siteID, boolean updateSuspendInfo) {
        BCLog.Log.d(TAG, "resumeZoneMonitoringInSiteID");

        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return;
        }

        Boolean isSuspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended != null && isSuspended) {
            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            SiteManagerInternal siteManager = serviceLocator.getConfiguration();
            BCSiteInternal site = siteManager.getSiteById(siteID);
            BCLog.Log.d(TAG, "Resuming zone monitoring for site: %s", site.getName());

            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().willResumeMonitoringInSite(site);
            }

            if (updateSuspendInfo) {
                Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
                if (suspensionTime != null) {
                    Date suspendAfter = new Date(System.currentTimeMillis() + suspensionTime * 1000);
                    suspensionInfo.put(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY, suspendAfter);
                } else {
                    suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
                }
            } else {
                suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
            }
            suspensionInfo.remove(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
            suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
        } else {
            BCLog.Log.d(TAG, "site is not suspended at this moment");
        }
    }

    /**
     * If the site is already suspended, only resume-after is pushed to now plus the suspension
     * length, with no callback. Otherwise, when the site is found, the listener is told, the site
     * is marked suspended, and its zones run through exitZone.
     */
    private void suspendZoneMonitoringInSiteID(String siteID) {
        BCLog.Log.d(TAG, "suspendZoneMonitoringInSiteID");

        Map<String, Object> suspensionInfo = this.getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return;
        }

        Boolean isSuspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
        // Example: a suspension length of 600 gives a resume-after time 600000 ms from now.
        Date resumeAfter = new Date(System.currentTimeMillis() + suspensionTime * 1000);
        if (isSuspended != null && isSuspended) {
            BCLog.Log.d(TAG, "suspend site until %s", resumeAfter.toString());
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAfter);
            return;
        }

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        SiteManagerInternal siteMgr = serviceLocator.getConfiguration();
        BCSiteInternal site = siteMgr.getSiteById(siteID);

        if (site != null) {
            BCLog.Log.d(TAG, "suspendZoneMonitoringInSite:%s", site.getName());
            BCLog.Log.d(TAG, "suspend site %s until %s", site.getName(), resumeAfter.toString());
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().willSuspendMonitoringInSite(site, resumeAfter);
            }

            suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAfter);
            suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

            // check if we are already inside some zones in this site
            Map<String, Object> zoneIdInfoForZoneIdentifier =
                    this.getZoneInfoForZoneIdentifierForSiteID(siteID);
            // exitZone is called with a null identifier, which isZoneExit treats as exited, so
            // every zone that is inside and has been ranged is exited without consulting or
            // pruning the beacon cache.
            if (zoneIdInfoForZoneIdentifier != null &&
                    zoneIdInfoForZoneIdentifier.size() > 0) {
                for (Object zoneIdInfo :
                        zoneIdInfoForZoneIdentifier.values()) {
                    exitZone((Map<String, Object>) zoneIdInfo, null, null);
                }
            }
        }
    }

    /**
     * False when the site has no suspension info, no suspended flag, or is already suspended. Then
     * false if a resume was stored within the last suspension length; otherwise true when
     * suspend-after is missing or has passed. Example: length 600 s and a resume stored 300 s ago
     * gives false.
     */
    private boolean shouldSuspendZoneMonitoringInSiteID(String siteID) {
        BCLog.Log.d(TAG, "shouldSuspendZoneMonitoringForZone");

        Map<String, Object> suspensionInfo = this.getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return false;
        }

        Boolean isSuspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);

        if (isSuspended == null || isSuspended) {
            return false;
        }

        // get the suspension time
        Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
        Date suspendAfter = (Date)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

        Date resumedAt = readResumedAt();

        if (resumedAt != null && resumedAt.getTime() > System.currentTimeMillis() - suspensionTime*1000) {
            // resumed within the suspension time, should not suspend
            return false;
        }

        if (suspendAfter == null) {
            return true;
        } else if (System.currentTimeMillis() > suspendAfter.getTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dropped when the siteID is blank, because the lookup returns null in that case.
     */
    private void setZoneInfo(Map<String, Object> zoneIdInfo, String zoneIdentifier,
                             String siteID) {
        Map<String, Object> zoneInfoForZoneIdentifier =
                getZoneInfoForZoneIdentifierForSiteID(siteID);
        if (zoneInfoForZoneIdentifier != null) {
            zoneInfoForZoneIdentifier.put(zoneIdentifier, zoneIdInfo);
        }
    }

    /**
     * Returns null for a blank siteID; otherwise creates and stores the site's zone info map on
     * first use.
     */
    private Map<String, Object> getZoneInfoForZoneIdentifierForSiteID(String siteID) {
        if (TextUtils2.isBlank(siteID)) {
            return null;
        }

        Map<String, Object> siteInfo = this.getSiteInfoForSiteID(siteID);
        Map<String, Object> zoneInfoForZoneIdentifierForSiteID = (Map<String, Object>)siteInfo.get(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY);
        if (zoneInfoForZoneIdentifierForSiteID == null) {
            zoneInfoForZoneIdentifierForSiteID = new HashMap<String, Object>();
            siteInfo.put(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY,
                    zoneInfoForZoneIdentifierForSiteID);
        }
        return zoneInfoForZoneIdentifierForSiteID;
    }

    /**
     * Null means either a blank argument or a zone not yet seen in that site; the event path
     * treats null as a first entry.
     */
    private Map<String, Object> getZoneInfoForZoneIdentifier(String zoneIdentifier, String siteID) {
        if (TextUtils2.isBlank(siteID) || TextUtils2.isBlank(zoneIdentifier)) {
            return null;
        }

        Map<String, Object> zoneInfoForZoneIdentifier = null;
        Map<String, Object> zoneInfoForZoneIdentifierForSiteID = this.getZoneInfoForZoneIdentifierForSiteID(siteID);
        if (zoneInfoForZoneIdentifierForSiteID != null) {
            zoneInfoForZoneIdentifier = (Map<String, Object>)zoneInfoForZoneIdentifierForSiteID.get(zoneIdentifier);
        }
        return zoneInfoForZoneIdentifier;
    }

    /**
     * Same lazy creation as the zone info map: null for a blank siteID, otherwise an empty map is
     * stored on first use.
     */
    private Map<String, Integer> getDwellTimeForZoneIdentifierForSiteID(String siteID) {
        if (TextUtils2.isBlank(siteID)) {
            return null;
        }

        Map<String, Object> siteInfo = this.getSiteInfoForSiteID(siteID);
        Map<String, Integer> dwelTimeForZoneIdentifierForSiteID = (Map<String, Integer>)siteInfo.get(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY);
        if (dwelTimeForZoneIdentifierForSiteID == null) {
            dwelTimeForZoneIdentifierForSiteID = new HashMap<String, Integer>();
            siteInfo.put(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY, dwelTimeForZoneIdentifierForSiteID);
        }
        return dwelTimeForZoneIdentifierForSiteID;
    }

    /**
     * Null when the zone has no parsed dwell time, which disables the dwell check for it.
     */
    private Integer getDwellTimeForZoneIdentifier(String zoneIdentifier, String siteID) {
        if (TextUtils2.isBlank(siteID) || TextUtils2.isBlank(zoneIdentifier)) {
            return null;
        }

        Map<String, Integer> dwellTimeForZoneIdentifierForSiteID = this.getDwellTimeForZoneIdentifierForSiteID(siteID);
        return dwellTimeForZoneIdentifierForSiteID.get(zoneIdentifier);
    }

    private void setDwellTime(Integer dwellTime, String zoneIdentifier,
                              String siteID) {
        Map<String, Integer> dwellTimeForZoneIdentifierFSiteID = this.getDwellTimeForZoneIdentifierForSiteID(siteID);
        dwellTimeForZoneIdentifierFSiteID.put(zoneIdentifier, dwellTime);
    }

    /**
     * Returns null when the site has no suspension info; callers treat null as not suspended and
     * never suspendable.
     */
    private Map<String, Object> getSuspensionInfoForSiteID(String siteID) {
        if (TextUtils2.isBlank(siteID)) {
            return null;
        }

        Map<String, Object> siteInfo = this.getSiteInfoForSiteID(siteID);
        return (Map<String, Object>)siteInfo.get(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * Any lookup for a new siteID adds an empty entry to mSiteInfoForSiteID, and the
     * suspend/resume-all loops and checkExitZone iterate those keys.
     */
    private Map<String, Object> getSiteInfoForSiteID(String siteID) {
        Map<String, Object> siteInfo = (Map<String, Object>)mSiteInfoForSiteID.get(siteID);
        if (siteInfo == null) {
            siteInfo = new HashMap<String, Object>();
            mSiteInfoForSiteID.put(siteID, siteInfo);
        }
        return siteInfo;
    }

    /**
     * Replaces the site's whole suspension map; a blank siteID or null map is ignored.
     */
    private void setSuspensionInfo(Map<String, Object> suspensionInfo, String siteID) {
        if (TextUtils2.isBlank(siteID) || suspensionInfo == null) {
            return;
        }

        Map<String, Object> siteInfo = this.getSiteInfoForSiteID(siteID);
        siteInfo.put(BC_SITE_INFO_SUSPENSION_INFO_KEY, suspensionInfo);
    }

    /**
     * Removing the map makes every suspension check for the site return false.
     */
    private void removeSuspensionInfoForSiteID(String siteID) {
        if (TextUtils2.isBlank(siteID)) {
            return;
        }

        this.getSiteInfoForSiteID(siteID).remove(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * Adds the beacon to its zone's list once, by equals; the list is created on first use under
     * beaconsLock.
     */
    private void cacheBeaconForZoneIdentifier(BCBeacon beacon, String zoneIdentiifer) {
        synchronized (beaconsLock) {
            BCBeaconInternal beaconInt = (BCBeaconInternal) beacon;
            List<BCBeaconInternal> cachedBeaconsList = mBeaconsForZoneIndentifier.get(zoneIdentiifer);
            if (cachedBeaconsList == null) {
                cachedBeaconsList = new ArrayList<BCBeaconInternal>();
                mBeaconsForZoneIndentifier.put(zoneIdentiifer, cachedBeaconsList);
            }
            if (cachedBeaconsList != null && !cachedBeaconsList.contains(beaconInt))
                cachedBeaconsList.add(beaconInt);
        }
    }

    /**
     * Offers the exited serial numbers to every zone of every known site; each call to isZoneExit
     * removes them from that zone's cached beacons.
     */
    private void checkExitZone(List<String> listOfSNForBeaconsThatExit) {
        BCLog.Log.d(TAG, "checkExitZone %d", listOfSNForBeaconsThatExit.size());
        synchronized (mSharedObjectLock) {
            Date now = new Date();

            Set<String> siteIDs = mSiteInfoForSiteID.keySet();
            for (String siteID : siteIDs) {
                Map<String, Object> zoneIdInfoForZoneIdentifier =
                        this.getZoneInfoForZoneIdentifierForSiteID(siteID);
                if (zoneIdInfoForZoneIdentifier != null) {
                    for (Map.Entry<String, Object> zoneIdInfoForZoneIdentifierEntry :
                            zoneIdInfoForZoneIdentifier.entrySet()) {
                        String zoneIdentifier = zoneIdInfoForZoneIdentifierEntry.getKey();
                        Map<String, Object> zoneIdInfo =
                                (Map<String, Object>) zoneIdInfoForZoneIdentifierEntry.getValue();
                        exitZone(zoneIdInfo, zoneIdentifier, listOfSNForBeaconsThatExit);
                    }
                }
            }
        }
    }

    /**
     * Acts only on zones that are inside and have been ranged. On exit it notifies the listener,
     * marks the zone outside, records the exit time and re-arms the dwell callback; the in-zone
     * timer and its flag are left for the re-entry logic.
     */
    private void exitZone(Map<String, Object> zoneIdInfo, String zoneIdentifier, List<String> listOfSNForBeaconsThatExit) {
        if (zoneIdInfo == null) {
            return;
        }

        BCZone zone = (BCZone)zoneIdInfo.get(BC_ZONE_INFO_OBJECT_KEY);
        if (zone == null) {
            return;
        }

        if (zone.getZoneState().getValue() == BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
            if (zone.getLastRangedBeaconsInZoneAt() != null) {
                if (isZoneExit(zoneIdentifier, listOfSNForBeaconsThatExit)) {
                    BCLog.Log.d(TAG, "exit zone %s", (String)zoneIdInfo.get(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY));
                    if (mCallback != null && mCallback.get() != null) {
                        mCallback.get().didExitZone(zone);
                    }
                    zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
                    zone.setExitedZoneAt(new Date());
                    zoneIdInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY,
                            CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                }
            }
        }
    }

    /**
     * Example: cached [A, B] and exits [A] leave [B] and return false; a later exit of [B] empties
     * the list and returns true. A missing or already empty list returns false until beacons are
     * cached again.
     */
    private boolean isZoneExit(String zoneIdentifier, List<String> listOfSNForBeaconsThatExit) {
        if (zoneIdentifier == null) return true;

        boolean allBeaconsExitedZone = false;

        synchronized (beaconsLock) {
            List<BCBeaconInternal> beaconsForZone = mBeaconsForZoneIndentifier.get(zoneIdentifier);
            if (beaconsForZone == null) {
                allBeaconsExitedZone = false;
            } else if (beaconsForZone.isEmpty()) {
                allBeaconsExitedZone = false;
            } else {
                Iterator<BCBeaconInternal> iterator = beaconsForZone.iterator();
                while (iterator.hasNext()) {
                    BCBeaconInternal beacon = iterator.next();
                    String sn = beacon.getSerialNumber();
                    if (sn != null && listOfSNForBeaconsThatExit.contains(sn)) {
                        iterator.remove();
                    }
                }

                allBeaconsExitedZone = beaconsForZone.isEmpty();
            }
        }
        return allBeaconsExitedZone;
    }

    /**
     * Registers the exit listener under this instance's unique name, so exits reach checkExitZone.
     */
    private void startMonitoringZoneExit() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        ExitMonitor connectionMonitor = serviceLocator.getConnectionMonitor();
        String uniqueName = getUniqueName();
        connectionMonitor.addListener(uniqueName, mExitMonitorCallback);
    }

    /**
     * Builds a trigger on categories that carry any of the zone keys; the maximum repeat count
     * keeps it firing for matching events instead of stopping after a few.
     */
    private void monitorZoneIdentifierKeys() {
        mEventManager.removeMonitoredEvent(ZONE_MONITOR_IDENTIFIER); // remove existing if any
        BCEventFilter eventFilter = BCEventFilter.filterByCategoriesWithCustomValueKeys(mZoneIdentifierKeys);
        BCTrigger trigger = new BCTrigger(ZONE_MONITOR_IDENTIFIER, Arrays.asList((IBCEventFilter) eventFilter));
        trigger.setRepeatCount(Integer.MAX_VALUE);
        mEventManager.monitorEventWithTrigger(trigger, mEventManagerCallback);
    }
}
