/*
 * Tests what the SDK does with ranged beacons: triggers filtered by category and accuracy, zones
 * and sites entered and left, lassos, and micro-location updates. Beacons built from JSON go
 * straight to the session manager's beacon listener, one call per ranging pass. Callbacks are
 * proxies that add method names to heard. An empty pass, range with no beacons, is how tests make
 * beacons go away, and after enough of them the exits are reported.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Triggers and zones over ranged beacons. Ranging and the event manager's start come after the app token's
 * verification, which the API stand-in always refuses, so the test starts them itself.
 */
public class TriggerZoneTest extends SdkTestBase {
    /**
     * Synchronized because callbacks add to it while the test reads it.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startRangingAndEvents() throws Exception {
        ServiceLocator.getInstance().getSessionManager().startDiscoveringBeacons();
        ((IValteNorSDKServiceCallback) field(BCEventManager.getInstance(), "mValteNorSDKServiceCallback")).onDidStartService();
    }

    /** Hands ranged beacons to the beacon manager as BeaconRanger does after each ranging pass. */
    private static void range(BCBeaconInternal... beacons) throws Exception {
        ((BeaconCallbacks) field(ServiceLocator.getInstance().getSessionManager(), "beaconListener")).onBeaconsDiscovered(Arrays.asList(beacons));
    }

    /** A synced beacon seen by its ValteNor advertisement. */
    private static BCBeaconInternal beacon(String json) {
        // Parsed from JSON, then marked synced and given ad data with sequence number 1.
        BCBeaconInternal beacon = GsonProvider.getGson().fromJson(json, BCBeaconInternal.class);
        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        beacon.setAdData(Collections.singletonMap("BC_AD_DATA_SEQUENCE_NUMBER_KEY", "1"), "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY");
        return beacon;
    }

    @Test
    public void triggerFiresOnTheBeaconsItsFiltersSelectAndNotOnOthers() throws Exception {
        BCEventManagerCallback callback = heard::add;
        BCEventManager.getInstance().monitorEventWithTrigger(new BCTrigger("near-table", Arrays.asList(
                BCEventFilter.filterByCategoriesNamed(List.of("Tables")), BCEventFilter.filterByAccuracyRangeFrom(0, 2))), callback);
        BCBeaconInternal near = beacon("{\"id\":\"b1\",\"serialNumber\":\"SN1\",\"accuracy\":1.0,\"categories\":[{\"name\":\"Tables\"}]}");
        BCBeaconInternal far = beacon("{\"id\":\"b2\",\"serialNumber\":\"SN2\",\"accuracy\":5.0,\"categories\":[{\"name\":\"Tables\"}]}");
        BCBeaconInternal bar = beacon("{\"id\":\"b3\",\"serialNumber\":\"SN3\",\"accuracy\":1.0,\"categories\":[{\"name\":\"Bar\"}]}");
        // far fails the accuracy range at 5.0 and bar fails the category, so this pass fires
        // nothing.
        range(far, bar);
        assertTrue(heard.isEmpty());
        range(near, far, bar);
        BCTriggeredEvent event = (BCTriggeredEvent) heard.get(0);
        assertEquals("near-table", event.getEvent().getEventIdentifier());
        // The event's micro location holds only near, the one beacon both filters select.
        assertEquals(List.of(near), event.getFilteredMicroLocation().getBeacons());
    }

    @Test
    public void enteringAndLeavingAZoneAndASiteReachTheCallbacks() throws Exception {
        BCZoneMonitorCallback callback = (BCZoneMonitorCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BCZoneMonitorCallback.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    // Records the method name, then the zone identifier, the site ID, or null for
                    // any other argument.
                    heard.add(args[0] instanceof BCZone ? ((BCZone) args[0]).getIdentifier() : args[0] instanceof BCSite ? ((BCSite) args[0]).getSiteID() : null);
                    return null;
                });
        // Zones come from custom values under the key zone; the category's value Terrace gives the
        // zone identifier terrace, as the assertion expects.
        new BCZoneMonitor(callback, List.of("zone")).startMonitoringZones();
        BCSiteInternal site = GsonProvider.getGson().fromJson("{\"id\":\"s1\",\"name\":\"Cafe\",\"customValues\":[]}", BCSiteInternal.class);
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        ServiceLocator.getInstance().getConfiguration().addSite(site);
        range(beacon("{\"id\":\"b1\",\"serialNumber\":\"SN1\",\"siteID\":\"s1\",\"accuracy\":1.0,"
                + "\"categories\":[{\"name\":\"Tables\",\"customValues\":[{\"key\":\"zone\",\"value\":\"Terrace\"}]}]}"));
        // One pass enters site s1, then zone terrace, then ranges; the sublist leaves out what
        // follows.
        assertEquals(List.of("didEnterSite", "s1", "didEnterZone", "terrace", "didRangeBeacons"), heard.subList(0, 5));
        heard.clear();
        // 41 empty passes, 0 to 40; exactly four entries are expected, each exit with its
        // identifier, so no ranging call is heard.
        for (int pass = 0; pass <= 40; pass++) {
            range();
        }
        assertEquals(4, heard.size());
        assertTrue(heard.containsAll(List.of("didExitZone", "terrace", "didExitSite", "s1")));
    }

    /** A callback of the given type that records the name of each call and answers false or null. */
    private <T> T recorder(Class<T> type) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Calls declared by Object are not recorded: equals compares identity, and any
                // other gets the identity hash.
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            heard.add(method.getName());
            // Methods returning boolean get false, so a primitive return never receives null.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void lassoIsEnteredRangedAndExitedAsItsBeaconComesAndGoes() throws Exception {
        BCLassoManager lassos = new BCLassoManager();
        BCLassoManagerCallback callback = recorder(BCLassoManagerCallback.class);
        lassos.registerLassoManagerCallback(callback);
        lassos.addLassoKeys(List.of("lasso"));
        lassos.setEnabled(true);
        // Only counter carries the lasso key, at accuracy 5.0; b2, ranged first without it, causes
        // no callback.
        BCBeaconInternal counter = beacon("{\"id\":\"b1\",\"serialNumber\":\"SN1\",\"accuracy\":5.0,\"customValues\":[{\"key\":\"lasso\",\"value\":\"on\"}]}");
        counter.setPeripheralIdentifier("AA:BB:CC:DD:EE:01");
        range(beacon("{\"id\":\"b2\",\"serialNumber\":\"SN2\",\"accuracy\":1.0}"));
        range(counter);
        range(counter);
        // The first pass with counter enters the lasso and the second ranges it.
        assertEquals(List.of("didEnterLasso", "didRangeLasso"), heard);
        heard.clear();
        for (int pass = 0; pass <= 40; pass++) {
            range();
        }
        // After 41 empty passes only the exit is recorded.
        assertEquals(List.of("didExitLasso"), heard);
    }

    @Test
    public void rangingASitesBeaconEntersTheSiteAndUpdatesTheMicroLocation() throws Exception {
        BCMicroLocationManagerCallback callback = recorder(BCMicroLocationManagerCallback.class);
        BCMicroLocationManager.newInstance().startUpdatingMicroLocation(callback);
        BCSiteInternal site = GsonProvider.getGson().fromJson("{\"id\":\"s1\",\"name\":\"Cafe\",\"customValues\":[]}", BCSiteInternal.class);
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        ServiceLocator.getInstance().getConfiguration().addSite(site);
        range(beacon("{\"id\":\"b1\",\"serialNumber\":\"SN1\",\"siteID\":\"s1\",\"accuracy\":1.0}"));
        // Ranging a beacon of the synced site s1 enters the site before the micro location is
        // updated.
        assertEquals(List.of("onDidEnterSite", "onDidUpdateMicroLocation"), heard.subList(0, 2));
    }
}
