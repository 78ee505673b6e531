/*
 * Tests the SDK's event, upload, region and local-notification paths by running each manager's own
 * handlers directly. upload hands an operation to the upload manager's data source and callback,
 * waits for the POST and returns the posted array. range acts as ranging would, handing a synced
 * beacon of site s1 in category Tables to the session manager's beacon listener. Region lists are
 * given to a paginator wired to the download manager's callback, and every test runs with the API
 * on and token app-token from SdkTestBase.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.capgemini.capcafe.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Events, uploads, regions and local notifications. Uploads and region downloads wait for the app token's verification,
 * which the API stand-in always refuses, so the tests run the step behind that check with the managers' own handlers.
 */
public class SdkEventsTest extends SdkTestBase {
    /**
     * Synchronized, as triggered events and notification ids are added to it from the managers'
     * callbacks.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    /** Runs the operation as the upload manager's thread does once uploads are allowed; returns the list posted under key. */
    private JsonArray upload(BCOperation operation, String path, String key) throws Exception {
        // getBeaconCache returns the upload manager here; its private data source and callback are
        // what deliverResult is given.
        BCUploadOperationManager uploads = ServiceLocator.getInstance().getBeaconCache();
        operation.deliverResult(field(uploads, "operationDataSource"), field(uploads, "operationCallback"));
        StubServer.Recorded[] post = new StubServer.Recorded[1];
        // Polls until a request to the path has been recorded and takes the first match, so each
        // test expects one upload per path.
        waitFor(() -> (post[0] = server.requests().stream().filter(r -> r.path().equals(path)).findFirst().orElse(null)) != null);
        assertEquals("POST", post[0].method());
        // The body is a JSON object whose key holds the array of posted items.
        return new JsonParser().parse(post[0].body()).getAsJsonObject().getAsJsonArray(key);
    }

    /** Starts the event manager and ranging, as the service does once the app token is verified. */
    private static void startEvents() throws Exception {
        ServiceLocator.getInstance().getSessionManager().startDiscoveringBeacons();
        ((IValteNorSDKServiceCallback) field(BCEventManager.getInstance(), "mValteNorSDKServiceCallback")).onDidStartService();
    }

    @Test
    public void loggedEventIsStoredQueuedAndPostedAndTheRefusalStopsTheSdk() throws Exception {
        startEvents();
        BCEvent event = new BCEvent();
        event.setEventID("e1");
        event.setEventIdentifier("table-reached");
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        // The logged event is stored at once and not yet posted, so its lastPostedAt is null.
        assertEquals("table-reached", BCEvent.getStoredEventsForSelection("lastPostedAt is null", null).get(0).getEventIdentifier());
        JsonArray events = upload(PostObjectsOperation.createEventsOperation(), "/events", "events");
        assertEquals("table-reached", events.get(0).getAsJsonObject().get("eventIdentifier").getAsString());
        // After the refused POST, the event is expected back in the upload manager's pending
        // queue.
        Queue<BCEvent> pending = field(ServiceLocator.getInstance().getBeaconCache(), "pendingEvents");
        waitFor(() -> pending.contains(event));
        Application app = RuntimeEnvironment.getApplication();
        Intent[] stopped = new Intent[1];
        // The refusal then stops ValteNorSDKService; the stopped-service queue is polled until it
        // has an entry.
        waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(ValteNorSDKService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void triggeredEventIsRecordedAndItsCountRestoredWhenMonitoredAgain() throws Exception {
        startEvents();
        BCTrigger trigger = new BCTrigger("at-table", List.of(BCEventFilter.filterByCategoriesNamed(List.of("Tables"))));
        trigger.setRepeatCount(1);
        BCEventManager.getInstance().monitorEventWithTrigger(trigger, heard::add);
        range("NEAR");
        BCEventManager.getInstance().removeMonitoredEvent("at-table");
        // The second monitoring passes true, and the second triggered event is expected to carry
        // count 2, continuing from the first firing.
        BCEventManager.getInstance().monitorEventWithTrigger(trigger, true, heard::add);
        range("NEAR");
        // Index 0 is the first triggered event and index 1 the second.
        assertEquals(2, (int) ((BCTriggeredEvent) heard.get(1)).getTriggeredCount());
    }

    @Test
    public void visitsArePostedFiveToABatch() throws Exception {
        // Six visits are queued, SN1 to SN6.
        for (int i = 1; i <= 6; i++) {
            BCBeaconVisit visit = new BCBeaconVisit();
            visit.setSerialNumber("SN" + i);
            ServiceLocator.getInstance().getBeaconCache().addBeaconVisit(visit);
        }
        JsonArray visits = upload(PostObjectsOperation.createBeaconVisitsOperation(), "/beaconvisits", "beaconVisits");
        // A batch holds five, so one visit waits for the next post, and SN1, queued first, comes
        // first.
        assertEquals(5, visits.size());
        assertEquals("SN1", visits.get(0).getAsJsonObject().get("serialNumber").getAsString());
    }

    @Test
    public void regionListBecomesTheMonitoredRegionsAndARefusalChangesNothing() throws Exception {
        DownloadOperationManager downloads = ServiceLocator.getInstance().getLocationHistory();
        BCBeaconRegionManager regions = ServiceLocator.getInstance().getBeaconRegionManager();
        ServiceLocator.getInstance().getSessionManager().startDiscoveringBeacons();
        ServiceLocator.getInstance().getSessionManager().startMonitoring();
        // This first operation's request reaches the server, which refuses it, and no region is
        // added.
        PaginatedRequestOperation refused = PaginatedRequestOperation.forBeaconRegions("app-token");
        refused.deliverResult(field(downloads, "operationDelegate"), field(downloads, "operationCallback"));
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().equals("/apps/app-token/beaconRegions")));
        assertTrue(regions.getRegions().isEmpty());

        PaginatedRequestOperation answered = PaginatedRequestOperation.forBeaconRegions("app-token");
        // The second operation gets the region list directly, through a paginator wired to the
        // download manager's callback.
        BCBeaconVersionPaginator pages = new BCBeaconVersionPaginator(answered, "", null, field(downloads, "operationCallback"), null);
        ((DownloadCallback) field(pages, "pageListener")).onSuccess("{\"beaconRegions\":["
                + "{\"regionIdentifier\":\"cafe\",\"proximityUUID\":\"B9407F30-F5F8-466E-AFF9-25556B57FE6D\"},"
                + "{\"regionIdentifier\":\"bad\",\"proximityUUID\":\"not-a-uuid\"},"
                + "{\"regionIdentifier\":\"com.valtenor.ValteNor\",\"proximityUUID\":\"B9407F30-F5F8-466E-AFF9-25556B57FE6E\"}]}");
        // Of the three regions only cafe is monitored; neither the one with an invalid UUID nor
        // the one named com.valtenor.ValteNor is.
        assertEquals(List.of("cafe"), regions.getRegions().stream().map(BCBeaconRegion::getIdentifier).collect(Collectors.toList()));
        byte[] cafeBeacon = BeaconSdkTest.iBeacon(3);
        // Overwrites the 16 UUID bytes, which start at offset 9 of the iBeacon frame, with the
        // cafe region's UUID so the scanned beacon falls in that region.
        ByteBuffer.wrap(cafeBeacon, 9, 16).putLong(0xB9407F30F5F8466EL).putLong(0xAFF925556B57FE6DL);
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:03", cafeBeacon, -60);
        // The session manager keeps the beacon, keyed with the cafe UUID, major 1 and minor 3.
        assertEquals("B9407F30-F5F8-466E-AFF9-25556B57FE6D:1:3", ServiceLocator.getInstance().getSessionManager().getBeacons().get(0).getIBeaconKey());
    }

    @Test
    public void notificationFiresWhenABeaconOfItsSiteIsRangedAtItsProximity() throws Exception {
        ServiceLocator.getInstance().getSessionManager().startDiscoveringBeacons();
        BCLocalNotificationManager notifications = BCLocalNotificationManager.newInstance();
        // The site is built from JSON, marked synced and added to the configuration, so it can be
        // found for beacons with site s1.
        BCSiteInternal site = GsonProvider.getGson().fromJson("{\"id\":\"s1\",\"name\":\"Cafe\",\"customValues\":[]}", BCSiteInternal.class);
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        ServiceLocator.getInstance().getConfiguration().addSite(site);
        // 7 is the notification's id: the callback is registered under it, the callback receives
        // it, and the system notification is posted under it.
        BCLocalNotification notification = new BCLocalNotification(7);
        notification.setFireInSite(site);
        notification.setFireInCategories(List.of(GsonProvider.getGson().fromJson("{\"name\":\"Tables\"}", BCCategory.class)));
        notification.setFireInProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        notification.setAlertContentTitle("Your table is near");
        notification.setContentIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        notifications.registerLocalNotificationManagerCallback(7, heard::add);
        notifications.scheduleLocalNotification(notification);

        // A FAR beacon does not meet the NEAR proximity, so nothing fires; the NEAR pass fires
        // notification 7 once.
        range("FAR");
        assertTrue(heard.isEmpty());
        range("NEAR");
        assertEquals(List.of(7), heard);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification's title, read from its extras, is the alert content title.
        assertEquals("Your table is near", shadowOf(manager).getNotification(7).extras.getString("android.title"));
    }

    /** Hands one ranged synced beacon of site s1 in category Tables to the beacon manager, as BeaconRanger does. */
    private static void range(String proximity) throws Exception {
        // The proximity name is appended to BC_PROXIMITY_, so NEAR becomes BC_PROXIMITY_NEAR in
        // the parsed beacon.
        BCBeaconInternal beacon = GsonProvider.getGson().fromJson("{\"id\":\"b1\",\"serialNumber\":\"SN1\",\"siteID\":\"s1\","
                + "\"proximity\":\"BC_PROXIMITY_" + proximity + "\",\"categories\":[{\"name\":\"Tables\"}]}", BCBeaconInternal.class);
        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        // Marked synced and given ad data with sequence number 1, so it reads as a synced beacon
        // seen by its advertisement.
        beacon.setAdData(Collections.singletonMap("BC_AD_DATA_SEQUENCE_NUMBER_KEY", "1"), "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY");
        ((BeaconCallbacks) field(ServiceLocator.getInstance().getSessionManager(), "beaconListener")).onBeaconsDiscovered(Arrays.asList(beacon));
    }
}
