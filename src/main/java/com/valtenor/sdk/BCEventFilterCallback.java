/*
 * Contract for a filter rule that picks beacons for an event, given a state map that persists
 * between events.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * The rule behind a BCEventFilter; state is kept by the filter between events.
 */
public interface BCEventFilterCallback {
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<Object, Object> state);
}
