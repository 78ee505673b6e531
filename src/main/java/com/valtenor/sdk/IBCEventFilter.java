/*
 * EventMonitor calls filters in sequence, each receiving the previous filter's output as the
 * context's beacons.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * One filter stage of a trigger: returns the beacons of the context that pass it.
 */
public interface IBCEventFilter {
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext);
}
