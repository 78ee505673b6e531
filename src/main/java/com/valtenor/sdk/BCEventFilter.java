/*
 * Builds beacon filters. Each one is a BCEventFilter holding a BCEventFilterCallback that turns an
 * event context's beacon list into the beacons that should count for the event. Each static
 * factory creates a fresh filter, installs an anonymous callback and sometimes sets the
 * no-beacons-remaining flag. Callers then invoke filterBeaconsForEvent, which lazily creates a
 * concurrent map and hands that same map to the callback on every call. Predicate factories judge
 * each beacon on its own, while the time-based, closest-beacon, smoothing, exit, never-entered and
 * block-data factories keep records in that map between calls, so their results depend on earlier
 * calls to the same filter instance. Several callbacks return null instead of an empty list when
 * nothing passes, and filterBeaconsForEvent returns that null unchanged.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one callback, its private state map and a flag. Each factory call builds a new instance,
 * so two filters from the same factory never share state.
 */
public class BCEventFilter implements IBCEventFilter {

    /**
     * Used as the log tag by the never-entered and block-data filters.
     */
    protected static final String TAG = "BCEventFilter";

    public BCEventFilterCallback getEventFilterCallback() {
        return mEventFilterCallback;
    }

    public void setEventFilterCallback(BCEventFilterCallback callback) {
        mEventFilterCallback = callback;
    }

    /**
     * A null flag reads as false, so filters that never call the setter report false. Only the two
     * exit factories and the block-data factory set it to true.
     */
    public Boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        return (mShouldApplyFilterWhenNoBeaconsRemaining == null) ? false : mShouldApplyFilterWhenNoBeaconsRemaining;
    }

    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean flag) {
        mShouldApplyFilterWhenNoBeaconsRemaining = flag;
    }

    /**
     * Creates the state map on the first call and passes the same map to every later call, which
     * is what lets the time-based callbacks remember earlier calls. With no callback installed it
     * returns a new empty list; otherwise it returns whatever the callback returns, null included.
     */
    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext)
    {
        if (mFilterState == null)
        {
            // A ConcurrentHashMap rejects null keys and values, so a callback that stores under a
            // null beacon ID or serial number throws NullPointerException.
            mFilterState = new ConcurrentHashMap();
        }

        return (getEventFilterCallback() != null) ? getEventFilterCallback().filterBeaconsForEvent(eventContext, mFilterState) : new ArrayList<BCBeacon>();
    }

    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> predicate) {
        // Keeps only the beacons for which predicate.apply(beacon) returns true.
        // Return false to discard beacons.
        BCEventFilter filter = new BCEventFilter();
        // The shared state map is ignored here, so the result depends only on the current beacon
        // list and the predicate. The ID, proximity, accuracy-range and site name/ID factories all
        // delegate to this one.
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                return ListFilters.filter(eventContext.getBeaconsToFilter(), predicate);
            }
        });
        return filter;
    }

    /**
     * Matches through List.contains, so each beacon ID is compared with equals; an empty ID list
     * passes no beacons.
     */
    public static BCEventFilter filterByIDs(final List<String> beaconIDs) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return beaconIDs.contains(beacon.getBeaconID());
            }
        });
    }

    /**
     * Compares with ==, so a beacon matches only when it holds the very same BCProximity value.
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return beacon.getProximity() == proximity;
            }
        });
    }

    /**
     * Unlike filterByProximity, this uses List.contains, which compares with equals.
     */
    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return proximities.contains(beacon.getProximity());
            }
        });
    }

    /**
     * Both bounds are inclusive. With from 0.5 and to 2.0, accuracies 0.5 and 2.0 pass while 2.01
     * does not. A reversed range such as from 3.0 to 1.0 passes nothing.
     */
    public static BCEventFilter filterByAccuracyRangeFrom(final double fromAccuracy, final double toAccuracy) {
        return BCEventFilter.filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return ((fromAccuracy <= beacon.getAccuracy()) && (beacon.getAccuracy() <= toAccuracy));
            }
        });
    }

    /**
     * A beacon passes when at least one of its own custom values has a key in customValueKeys; the
     * custom values of its categories are not looked at. Beacons with a null or empty custom-value
     * array are dropped.
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List<String> customValueKeys) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                BCPredicate<List<BCCustomValue>> hasCustomValue = new BCPredicate<List<BCCustomValue>>() {
                    public boolean apply(List<BCCustomValue> customValues) {
                        for (BCCustomValue customValue : customValues) {
                            if (customValueKeys.contains(customValue.getKey())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> beaconsWithCustomValues = new ArrayList<BCBeacon>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    if (hasCustomValueMatchingPredicate(beacon, hasCustomValue)) {
                        beaconsWithCustomValues.add(beacon);
                    }
                }

                return beaconsWithCustomValues;
            }
        });
        return filter;
    }

    public static BCEventFilter filterByCategoriesNamed(final List<String> categoryNames) {
        // Returns beacons which have any category with the name from the given categoryNames list

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                BCPredicate<List<BCCategory>> hasMatchingCategory = new BCPredicate<List<BCCategory>>() {
                    public boolean apply(List<BCCategory> categories) {
                        for (BCCategory category : categories) {
                            if (categoryNames.contains(category.getName())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                // Beacons whose category array is null are dropped by hasCategoryMatchingPredicate
                // before the predicate runs.
                List<BCBeacon> beaconsWithCategories = new ArrayList<BCBeacon>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    if (hasCategoryMatchingPredicate(beacon, hasMatchingCategory)) {
                        beaconsWithCategories.add(beacon);
                    }
                }

                return beaconsWithCategories;
            }
        });
        return filter;
    }

    /**
     * Looks at the custom values attached to each of the beacon's categories, not the beacon's own
     * custom values. A beacon passes if any category has any custom value whose key is in
     * customValueList.
     */
    public static BCEventFilter filterByCategoriesWithCustomValueKeys(final List<String> customValueList)
    {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                BCPredicate<List<BCCustomValue>> hasCustomValue = new BCPredicate<List<BCCustomValue>>() {
                    public boolean apply(List<BCCustomValue> customValues) {
                        for (BCCustomValue customValue : customValues) {
                            if (customValueList.contains(customValue.getKey())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> beaconsWithCategories = new ArrayList<BCBeacon>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    BCCategory[] categories = beacon.getCategories();
                    // A beacon with no category array is skipped, and a category with a null
                    // custom-value array counts as no match.
                    if (categories == null) {
                        continue;
                    }
                    for (BCCategory cat : categories) {
                        if (hasCustomValueMatchingPredicate(cat, hasCustomValue)) {
                            beaconsWithCategories.add(beacon);
                            // Stops at the first matching category, so the beacon is added once
                            // even when several categories match.
                            break;
                        }
                    }
                }

                return beaconsWithCategories;
            }
        });
        return filter;
    }

    public static BCEventFilter filterByCategoriesWithIDs(final List<String> categoryIDs) {
        // Returns beacons which have any category with an ID from the given categoryIDs list
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                BCPredicate<List<BCCategory>> hasMatchingCategory = new BCPredicate<List<BCCategory>>() {
                    public boolean apply(List<BCCategory> categories) {
                        for (BCCategory category : categories) {
                            // Category IDs are compared with equals through List.contains.
                            if (categoryIDs.contains(category.getCategoryID())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> beaconsWithCategories = new ArrayList<BCBeacon>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    if (hasCategoryMatchingPredicate(beacon, hasMatchingCategory)) {
                        beaconsWithCategories.add(beacon);
                    }
                }

                return beaconsWithCategories;
            }
        });
        return filter;
    }

    /**
     * The predicate runs on the site objects in the context's site map, not on beacons. A beacon
     * then passes when its site ID equals the ID of any accepted site, so beacons whose site is
     * missing from the map or rejected are dropped.
     */
    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCSite> predicatedSites = new ArrayList<BCSite>(eventContext.getSiteForSiteID().values());
                predicatedSites = ListFilters.filter(predicatedSites, sitePredicate);

                // predicatedSites is reassigned above, so it is not effectively final; this final
                // copy is what lets the anonymous predicate capture the filtered sites.
                final List<BCSite> finalSites = predicatedSites;

                BCPredicate<BCBeacon> beaconsInSites = new BCPredicate<BCBeacon>() {
                    @Override
                    public boolean apply(BCBeacon beacon) {
                        for (BCSite site : finalSites) {
                            // equals is called on the site's ID, so each accepted site needs a
                            // non-null ID, while a beacon with a null site ID simply matches
                            // nothing.
                            if (site.getSiteID().equals(beacon.getSiteID())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                return ListFilters.filter(eventContext.getBeaconsToFilter(), beaconsInSites);
            }
        });

        return filter;
    }

    /**
     * Uses the beacon's own site name and never consults the context's site map.
     */
    public static BCEventFilter filterBySitesNamed(final List<String> siteNames) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return siteNames.contains(beacon.getSiteName());
            }
        });
    }

    /**
     * Uses the site ID carried by the beacon, without the context's site map or any site
     * predicate.
     */
    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs)
    {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return siteIDs.contains(beacon.getSiteID());
            }
        });
    }

    /**
     * Passes a beacon only after it has been heard for longer than minTimeIntervalMatched, and a
     * gap longer than maxTimeIntervalNotMatched between calls restarts the count. Example with min
     * 5000 and max 3000: calls at 0, 2000 and 4000 keep firstHeard at 0 and pass nothing, and the
     * call at 6000 passes because 6000 > 5000. A next call at 10000 sees a 4000 gap, resets
     * firstHeard to 10000 and withholds the beacon again.
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long minTimeIntervalMatched, final long maxTimeIntervalNotMatched) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCBeacon> filteredBeacons = new ArrayList<BCBeacon>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    // Each beacon ID maps to its own HashMap holding firstHeard and lastHeard
                    // Dates. A missing entry is created on first sight, when the elapsed time is
                    // about zero, so a new beacon is normally withheld on that call.
                    Map<String, Object> beaconState = (Map<String, Object>) state.get(beacon.getBeaconID());
                    if (beaconState == null)
                    {
                        beaconState = new HashMap<String, Object>();
                        state.put(beacon.getBeaconID(), beaconState);
                    }

                    Date firstHeard = (Date) beaconState.get("firstHeard");
                    Date lastHeard = (Date) beaconState.get("lastHeard");

                    if (lastHeard != null) {
                        long timeSinceLastMatched = System.currentTimeMillis() - lastHeard.getTime();
                        if (timeSinceLastMatched > maxTimeIntervalNotMatched) {
                            firstHeard = null;
                        }
                    }

                    Date now = new Date();
                    if (firstHeard == null) {
                        firstHeard = now;
                    }

                    // Both timestamps are written before the check, so withheld sightings still
                    // extend the streak; only the gap since the previous call decides a reset.
                    beaconState.put("firstHeard", firstHeard);
                    beaconState.put("lastHeard", now);

                    long timeSinceFirstMatch = System.currentTimeMillis() - firstHeard.getTime();
                    if (timeSinceFirstMatch > minTimeIntervalMatched) {
                        filteredBeacons.add(beacon);
                    }
                }
                return filteredBeacons;
            }
        });

        return filter;
    }

    /**
     * Passes a beacon at most once per minTimeIntervalBetweenMatches. With 10000, a beacon seen at
     * 0 passes, at 5000 is withheld, and at 12000 passes again, becoming the new reference.
     * Withheld sightings leave lastMatch untouched, so the interval counts from the last pass, not
     * the last sighting.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long minTimeIntervalBetweenMatches)
    {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCBeacon> filteredBeacons = new ArrayList<BCBeacon>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    Map<String, Object> beaconState = (Map<String, Object>) state.get(beacon.getBeaconID());
                    if (beaconState == null)
                    {
                        beaconState = new HashMap<String, Object>();
                        state.put(beacon.getBeaconID(), beaconState);
                    }

                    Date lastMatch = (Date) beaconState.get("lastMatch");

                    if (lastMatch != null) {
                        long timeSinceLastMatch = System.currentTimeMillis() - lastMatch.getTime();
                        if (timeSinceLastMatch > minTimeIntervalBetweenMatches) {
                            lastMatch = null;
                        }
                    }

                    if (lastMatch == null) {
                        lastMatch = new Date();
                        filteredBeacons.add(beacon);
                    }

                    beaconState.put("lastMatch", lastMatch);
                }

                return filteredBeacons;
            }
        });

        return filter;
    }

    /**
     * Gates the whole list on the context's last trigger time rather than per beacon, and ignores
     * the state map. With 60000, a trigger 30000 ms ago or exactly 60000 ms ago gives null, 61000
     * ms ago gives the list from getBeaconsToFilter, and no recorded trigger always passes.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minTimeIntervalBetweenTriggers)
    {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                if (eventContext.getLastTriggeredAt() == null) {
                    return eventContext.getBeaconsToFilter();
                }
                long timeTrigger = eventContext.getLastTriggeredAt().getTime();
                if (System.currentTimeMillis() - timeTrigger > minTimeIntervalBetweenTriggers) {
                    return eventContext.getBeaconsToFilter();
                }
                return null;
            }
        });
        return filter;
    }

    /**
     * Returns a one-element list holding the first beacon, in the order supplied, whose accuracy
     * is non-negative. No sorting happens here, so closeness rests on the incoming order. A null
     * list, an empty list, or a list where every accuracy is negative yields null.
     */
    public static BCEventFilter filterByClosestBeacon() {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCBeacon> beaconSet = new ArrayList<BCBeacon>();

                if (eventContext.getBeaconsToFilter() != null) {
                    for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                        if (beacon.getAccuracy() >= 0) {
                            beaconSet.add(beacon);
                            return beaconSet;
                        }
                    }
                }

                return null;
            }
        });

        return filter;
    }

    /**
     * Reports the beacon at index 0 only when its ID differs from the ID remembered under
     * previousClosestBeaconID. For example, leading beacons A, A, B, A over four calls yield A,
     * null, B, A. The beacon list must be non-null, since size() is called on it directly.
     */
    public static BCEventFilter filterByClosestBeaconChanged() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCBeacon> beaconSet = new ArrayList<BCBeacon>();

                if ((eventContext.getBeaconsToFilter().size() > 0)) {
                    BCBeacon beacon = eventContext.getBeaconsToFilter().get(0);
                    // Returns before touching state, so a null or negative-accuracy leading beacon
                    // leaves the remembered ID as it was; if the same beacon leads again
                    // afterward, it still counts as unchanged.
                    if ((beacon == null) || (beacon.getAccuracy() < 0)) {
                        return null; // No beacon has been found.
                    }

                    beaconSet.add(beacon);

                    String previousClosest = (String) state.get("previousClosestBeaconID");
                    // The ID is recorded before the comparison, so the next call compares against
                    // this one whether or not this call reports a change.
                    state.put("previousClosestBeaconID", beaconSet.get(0).getBeaconID());

                    if (previousClosest != null && previousClosest.equals(beaconSet.get(0).getBeaconID()))
                    {
                        return null; // closest beacon did not change.
                    }
                    else
                    {
                        return beaconSet;
                    }
                }

                return null;
            }
        });

        return filter;
    }

    /**
     * Replaces each beacon with a copy whose RSSI is the rounded mean of its recent negative
     * readings and whose accuracy is recomputed from that mean, then orders the result by
     * accuracy. An interval under 2000 ms returns the incoming list untouched. Every incoming
     * beacon must be a BCBeaconInternal, since each is cast.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(long timeInterval) {

        final long finalTimeInterval = timeInterval;

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                if (finalTimeInterval < 2000) {
                    return eventContext.getBeaconsToFilter();
                } else {

                    List<BCBeacon> beacons = new ArrayList<BCBeacon>();

                    for (BCBeacon bcBeacon : eventContext.getBeaconsToFilter()) {

                        BCBeaconInternal beacon = (BCBeaconInternal) bcBeacon;

                        Map<String, Object> beaconState = (Map<String, Object>) state.get(beacon.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<String, Object>();
                            state.put(beacon.getBeaconID(), beaconState);
                        }

                        Date lastMatch = (Date) beaconState.get("lastMatch");
                        List<Integer> rssiValues = null;
                        // Earlier readings are reused only when the beacon was last seen less than
                        // finalTimeInterval ago; otherwise they are dropped and averaging starts
                        // afresh.
                        if (lastMatch != null) {
                            long timeSinceLastMatch = System.currentTimeMillis() - lastMatch.getTime();
                            if (timeSinceLastMatch < finalTimeInterval) {
                                rssiValues = (List<Integer>) beaconState.get("rssiValues");
                            }
                        }

                        if (rssiValues == null) {
                            rssiValues = new ArrayList<Integer>();
                        }

                        // Make sure our array of "rssi values" is not getting too long.  (allow at most one value per second)
                        while (rssiValues.size() > (finalTimeInterval / 1000)) {
                            rssiValues.remove(0);
                        }
                        // Trimming runs before the add, so the list can hold interval/1000 + 1
                        // readings, with the oldest dropped first. With 5000 or 5500 ms that is up
                        // to 6 readings.
                        rssiValues.add(beacon.getRSSI());

                        // Only negative readings are averaged; zero or positive values stay in the
                        // history but count as missing. Example: readings -70, -75 and 0 give
                        // count 2, total -145, and Math.round(-72.5f) = -72.
                        int count = 0;
                        int total = 0;
                        for (Integer rssiValue : rssiValues) {
                            if (rssiValue < 0) {
                                count += 1;
                                total += rssiValue;
                            }
                        }

                        beaconState.put("rssiValues", rssiValues);

                        Date now = new Date();
                        beaconState.put("lastMatch", now);

                        // A beacon needs at least two negative readings before it appears in the
                        // output, so a newly seen beacon is absent from the first call's result.
                        if (count > 1) {
                            // RSSI and accuracy are set on the object returned by copy(), not on
                            // the incoming beacon. Measured power comes from
                            // BeaconRanger.resolveMeasuredPower and distance from
                            // AdTypeResolver.rssiToDistance.
                            BCBeaconInternal filteredBeacon = beacon.copy();
                            int average = Math.round((float) total / count);

                            int measuredPower = BeaconRanger.resolveMeasuredPower(beacon);
                            filteredBeacon.setRSSI(average);
                            double accuracy = AdTypeResolver.rssiToDistance(average, measuredPower);
                            filteredBeacon.setAccuracy(accuracy);

                            beacons.add(filteredBeacon);
                        }
                    }

                    // Only beacons with enough readings reach this sort, which uses
                    // ListFilters.sortBeaconsByAccuracy with its flag set to true.
                    beacons = ListFilters.sortBeaconsByAccuracy(beacons, true);
                    return beacons;
                }
            }
        });

        return filter;
    }


    /**
     * Works like the RSSI filter but averages accuracy values directly and leaves the copied RSSI
     * as it is. Intervals under 2000 ms return the input untouched, and every beacon must be a
     * BCBeaconInternal.
     */
    public static BCEventFilter filterApplySmoothedAccuracyOverTimeInterval(long timeInterval) {

        final long finalTimeInterval = timeInterval;

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                if (finalTimeInterval < 2000) {
                    return eventContext.getBeaconsToFilter();
                } else {

                    List<BCBeacon> beacons = new ArrayList<BCBeacon>();

                    for (BCBeacon bcBeacon : eventContext.getBeaconsToFilter()) {

                        BCBeaconInternal beacon = (BCBeaconInternal) bcBeacon;

                        Map<String, Object> beaconState = (Map<String, Object>) state.get(beacon.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<String, Object>();
                            state.put(beacon.getBeaconID(), beaconState);
                        }

                        // Uses the same lastMatch key name as the RSSI filter, but in this
                        // filter's own state map, so the two never interfere.
                        Date lastMatch = (Date) beaconState.get("lastMatch");
                        List<Double> accuracyValues = null;
                        if (lastMatch != null) {
                            long timeSinceLastMatch = System.currentTimeMillis() - lastMatch.getTime();
                            if (timeSinceLastMatch < finalTimeInterval) {
                                accuracyValues = (List<Double>) beaconState.get("accuracyValues");
                            }
                        }

                        if (accuracyValues == null) {
                            accuracyValues = new ArrayList<Double>();
                        }

                        // Make sure our array of "accuracy values" is not getting too long.  (allow at most one value per second)
                        while (accuracyValues.size() > (finalTimeInterval / 1000)) {
                            accuracyValues.remove(0);
                        }
                        accuracyValues.add(beacon.getAccuracy());

                        // Readings of -1 or below are skipped as invalid. Example: 1.0, 2.0 and
                        // -1.0 give count 2 and average 1.5.
                        int count = 0;
                        double total = 0;
                        for (Double accuracyValue : accuracyValues) {
                            if (accuracyValue > -1) {
                                count += 1;
                                total += accuracyValue;
                            }
                        }

                        beaconState.put("accuracyValues", accuracyValues);

                        Date now = new Date();
                        beaconState.put("lastMatch", now);

                        // As with RSSI, fewer than two valid readings keep the beacon out of the
                        // result.
                        if (count > 1) {
                            BCBeaconInternal filteredBeacon = beacon.copy();
                            double average = total / (double) count;

                            filteredBeacon.setAccuracy(average);

                            beacons.add(filteredBeacon);
                        }
                    }


                    beacons = ListFilters.sortBeaconsByAccuracy(beacons, true);
                    return beacons;
                }
            }
        });

        return filter;
    }

    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long minTimeUnmatchedBeforeReset) {

        // Passes a beacon only if it has not been matched within minTimeUnmatchedBeforeReset.
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                List<BCBeacon> beacons = new ArrayList<BCBeacon>();
                long now = System.currentTimeMillis();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    // The state map holds a Long timestamp per beacon ID, refreshed on every
                    // sighting whether or not the beacon passes. Example with 10000: sightings at
                    // 0, 5000 and 20000 pass at 0 and 20000 only, and a beacon heard every 5000 ms
                    // passes just once.
                    Long lastHeard = (Long) state.get(beacon.getBeaconID());

                    if (lastHeard == null || (now - lastHeard) > minTimeUnmatchedBeforeReset)
                    {
                        beacons.add(beacon);
                    }

                    state.put(beacon.getBeaconID(), now);
                }

                return beacons;
            }
        });

        return filter;
    }

    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long minTimeUnmatchedBeforeReset)  {
        // Passes the beacons only if no beacon at all has been matched within minTimeUnmatchedBeforeReset.

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {
                long now = System.currentTimeMillis();
                String key = "anyBeaconLastMatched";
                // One timestamp covers all beacons and is refreshed on every call, even with an
                // empty list, so a call within minTimeUnmatchedBeforeReset of the previous call,
                // or exactly that long after it, returns null. Example with 30000: calls at 0,
                // 20000 and 60000 pass, block, pass.
                Long lastHeard = (Long) state.get(key);
                state.put(key, now);

                if (lastHeard != null)
                {
                    if (now - lastHeard <= minTimeUnmatchedBeforeReset)
                    {
                        return null;
                    }
                }
                return eventContext.getBeaconsToFilter();
            }
        });

        return filter;
    }

    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long minTimeIntervalUnmatched)
    {
        // Reports a beacon as exited once it has been unmatched for longer than minTimeIntervalUnmatched.

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {

                List<BCBeacon> exitBeacons = new ArrayList<BCBeacon>();
                long now = System.currentTimeMillis();

                for (BCBeacon b : eventContext.getBeaconsToFilter())
                {
                    // A reading with accuracy exactly -1 does not refresh the beacon, so a beacon
                    // reported only with -1 ages toward exit as if unheard.
                    if (b.getAccuracy() != -1) {
                        Map<String, Object> beaconState = (Map<String, Object>) state.get(b.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<String, Object>();
                            state.put(b.getBeaconID(), beaconState);
                        }

                        beaconState.put("lastMatch", now);
                        // The latest beacon object is kept so it can be returned at exit time,
                        // since an exiting beacon need not be in the current list.
                        beaconState.put("beacon", b);
                    }
                }

                // Every key in this filter's state is a beacon ID mapped to a record with both
                // lastMatch and beacon, which the casts below depend on. Example with 30000: a
                // beacon last matched at 0 is removed and returned on the first call after 30000,
                // even with an empty list.
                Set<Object>  keys = state.keySet();
                for (Object key : keys) {
                    Map<String, Object> beaconState = (Map<String, Object>) state.get(key);
                    long lastMatch = (Long) beaconState.get("lastMatch");
                    if (now - lastMatch > minTimeIntervalUnmatched) {
                        // Removing the record means a beacon heard again later starts a new record
                        // and can exit again.
                        state.remove(key);
                        BCBeaconInternal exitBeacon = (BCBeaconInternal) beaconState.get("beacon");
                        exitBeacons.add(exitBeacon);
                    }
                }
                return exitBeacons;
            }

        });

        // Sets the flag read through shouldApplyFilterWhenNoBeaconsRemaining. Expiry is only
        // checked while this callback runs, so exits are found only if calls are made once the
        // beacons have gone.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long minTimeIntervalUnmatched)
    {
        // Reports an exit only when the last tracked beacon has been unmatched for longer than minTimeIntervalUnmatched.

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {

                List<BCBeacon> exitBeacons = new ArrayList<BCBeacon>();
                long now = System.currentTimeMillis();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if (beacon.getAccuracy() != -1) {
                        Map<String, Object> beaconState = (Map<String, Object>) state.get(beacon.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<String, Object>();
                            state.put(beacon.getBeaconID(), beaconState);
                        }

                        beaconState.put("lastMatch", now);
                        beaconState.put("beacon", beacon);
                    }
                }

                Set<Object>  keys = state.keySet();

                for (Object key : keys) {
                    Map<String, Object> beaconState = (Map<String, Object>) state.get(key);
                    long lastMatch = (Long) beaconState.get("lastMatch");
                    if (now - lastMatch > minTimeIntervalUnmatched) {
                        state.remove(key);
                        // An exit is reported only by the removal that empties the map, and the
                        // beacon returned is the one removed last. If A and B both expire in one
                        // call, only whichever is iterated second is returned; if B is still
                        // fresh, A's removal reports nothing.
                        if (state.size() == 0) {
                            BCBeaconInternal exitBeacon = (BCBeaconInternal) beaconState.get("beacon");
                            exitBeacons.add(exitBeacon);
                        }
                    }
                }
                return exitBeacons;
            }
        });

        // Set for the same reason as in the per-beacon exit filter: the moment the last beacon
        // expires can only be seen by a call made after it stops being heard.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    /**
     * Passes each serial number the first time it is seen and never again for the life of this
     * filter, since entries are never removed; the stored Date is not read here. If one list holds
     * the same serial number twice, only the first copy passes.
     */
    public static BCEventFilter filterByNeverEnteredBeacon()
    {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {

                List<BCBeacon> beacons = new ArrayList<BCBeacon>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter())
                {
                    if (!state.containsKey(beacon.getSerialNumber()))
                    {
                        BCLog.Log.d(TAG, "got a beacon %s", beacon.getSerialNumber());
                        state.put(beacon.getSerialNumber(), new Date());
                        beacons.add(beacon);
                    }
                }

                return beacons;
            }
        });

        return filter;
    }

    /**
     * Passes a beacon once for each new reassembled block-data set of the given type, identified
     * by the reassembly time in the last map of the list. State maps each serial number to a
     * record. The beacon passes on the call that creates or replaces that record, and the
     * needs-send flag is cleared right away. Example: reassembly times 1000, 1000, 2000 over three
     * calls pass, withhold, pass.
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType dataType) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {

            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state) {

                List<BCBeacon> accumulator = new ArrayList<BCBeacon>();

                for (BCBeacon b : eventContext.getBeaconsToFilter())
                {
                    BCBeaconInternal beacon = (BCBeaconInternal) b;

                    // BC_BLOCK_DATA_REASSEMBLED_AT_KEY = reassembly time (millis) of the latest reassembled block data
                    // BC_BLOCK_DATA_NEEDS_SEND_KEY = Boolean telling whether this block data still needs to be passed on
                    // BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY = reassembly time of the block data last stored for the beacon
                    // BC_BLOCK_DATA_KEY = reassembled block data for this beacon

                    List<Map<String, String>> newBlockData = beacon.reassembledBlockDataWithDataType(dataType);

                    Map<String, Object> beaconBlockDataInfo = (Map<String, Object>) state.get(beacon.getSerialNumber());

                    if ((newBlockData != null) && (newBlockData.size() > 0))
                    {
                        Date newReassembledAt = null;

                        Map<String, String> lastBlockData = newBlockData.get(newBlockData.size() - 1);
                        String reassembledAtMilis = lastBlockData.get("BC_BLOCK_DATA_REASSEMBLED_AT_KEY");

                        if (reassembledAtMilis != null)
                        {
                            // The timestamp string must parse as a long; a non-numeric value
                            // throws NumberFormatException.
                            newReassembledAt = new Date(Long.valueOf(reassembledAtMilis));
                        }

                        boolean dataNeedsSend = false;

                        if (beaconBlockDataInfo != null)
                        {

                            Date lastSentReassembledAt = (Date)beaconBlockDataInfo.get("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY");

                            // Does the reassembled block data differ from the one stored last?
                            if ((newReassembledAt != null) && (lastSentReassembledAt != null))
                            {
                                dataNeedsSend = newReassembledAt.compareTo(lastSentReassembledAt) != 0;

                                BCLog.Log.d(TAG, "new block data available? %s, beacon SN:%s", dataNeedsSend, beacon.getSerialNumber());
                            }
                        }

                        // If either timestamp is null, dataNeedsSend stays false, so an existing
                        // record is kept rather than replaced; a record stored with a null time is
                        // never replaced by later data.
                        if ((beaconBlockDataInfo == null) || dataNeedsSend)
                        {

                            // A new record replaces the old one rather than being updated in
                            // place, so the stored block data and its timestamp always belong
                            // together.
                            beaconBlockDataInfo = new HashMap<String,Object>();
                            beaconBlockDataInfo.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", Boolean.TRUE);
                            beaconBlockDataInfo.put("BC_BLOCK_DATA_KEY", newBlockData);
                            beaconBlockDataInfo.put("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY", newReassembledAt);

                            state.put(beacon.getSerialNumber(), beaconBlockDataInfo);
                        }
                    }

                    // Every record created here sets the needs-send key, so the Boolean cast never
                    // meets null within this filter's own state. Because the key is cleared in the
                    // same call that sets it, each record passes its beacon only once.
                    if ((beaconBlockDataInfo != null) && (Boolean)beaconBlockDataInfo.get("BC_BLOCK_DATA_NEEDS_SEND_KEY"))
                    {
                        beaconBlockDataInfo.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", Boolean.FALSE);
                        accumulator.add(beacon);
                    }

                }

                return accumulator;
            }
        });

        // Marked like the exit filters through the flag returned by
        // shouldApplyFilterWhenNoBeaconsRemaining.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);

        return filter;
    }

    /**
     * A null category array counts as no match without calling the predicate. Otherwise the
     * predicate sees a fixed-size List view of the array, so an empty array reaches it, and the
     * predicates here return false for it.
     */
    private static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCategory>> predicate)
    {
        return (beacon.getCategories() == null) ? false : predicate.apply(Arrays.asList(beacon.getCategories()));
    }

    /**
     * Both overloads apply the same null rule to custom values, one for a beacon's own values and
     * one for a category's.
     */
    private static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCustomValue>> predicate)
    {
        return (beacon.getCustomValues() == null) ? false : predicate.apply(Arrays.asList(beacon.getCustomValues()));
    }

    private static boolean hasCustomValueMatchingPredicate(BCCategory cat, BCPredicate<List<BCCustomValue>> predicate)
    {
        return (cat.getCustomValues() == null) ? false : predicate.apply(Arrays.asList(cat.getCustomValues()));
    }

    /**
     * Installed by the factories through setEventFilterCallback; while it is null,
     * filterBeaconsForEvent returns an empty list.
     */
    private BCEventFilterCallback mEventFilterCallback;
    /**
     * Created on the first filterBeaconsForEvent call and kept for the filter's lifetime, so
     * records persist until a callback removes them; only the two exit filters ever remove
     * entries.
     */
    private Map<Object, Object> mFilterState;
    /**
     * Left null unless a setter is called, and null reads as false.
     */
    private Boolean mShouldApplyFilterWhenNoBeaconsRemaining;
}
