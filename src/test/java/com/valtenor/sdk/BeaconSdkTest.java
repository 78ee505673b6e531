/*
 * Drives the SDK's beacon path end to end under Robolectric. Advertisement bytes built here go
 * into the BLE scanner's listener, where they are parsed and matched against beacons stored as
 * synced. They come out through a BCBeaconManager's callbacks as ranged, entered and exited
 * beacons. Each scanning test first calls startBehindTheCheck, which keeps the service in the
 * static sdk field until the @After hook destroys it, so the static helpers depend on that order.
 * The first test instead starts the service through the host app and checks that the token check
 * stops it.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.capgemini.capcafe.AppTestBase;
import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.interfaces.ValteNorSDKInterfaceService;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class BeaconSdkTest extends AppTestBase {

    /** The SDK's default region, which the SDK monitors from its start. */
    private static final String REGION_UUID = "61687109-905F-4436-91F8-E602F514C96D";
    /**
     * Static so the static helpers and stopSdkService share one controller; it stays null in tests
     * that never start the service, which the null check on teardown allows.
     */
    private static ServiceController<ValteNorSDKService> sdk;

    /**
     * Creates the SDK service as the host does and runs what the service runs once the app token is verified (runSDK);
     * the token is never verified, so scanning stays off and the tests hand advertisements to the scanner's listener.
     */
    public static void startBehindTheCheck() throws Exception {
        // The adapter is switched on in its shadow before the service is created, so the service
        // sees Bluetooth as enabled while it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = Robolectric.buildService(ValteNorSDKService.class).create();
        // The token is set and the SDK configured before runSDK is invoked, because runSDK runs
        // straight after and works from the same settings store.
        ServiceLocator.getInstance().getSettingsStore().setAppToken("YOUR_VALTENOR_APP_TOKEN");
        ServiceLocator.getInstance().getSettingsStore().configureSdk();
        // runSDK is private, so it is reached by reflection and run on the created service
        // instance.
        Method runSDK = ValteNorSDKService.class.getDeclaredMethod("runSDK");
        runSDK.setAccessible(true);
        runSDK.invoke(sdk.get());
    }

    @After
    public void stopSdk() {
        stopSdkService();
    }

    public static void stopSdkService() {
        // Destroying only when a controller exists, and clearing the field afterwards, lets
        // teardown run after any test, and run twice, without failing.
        if (sdk != null) {
            sdk.destroy();
            sdk = null;
        }
    }

    /** Stores a beacon as the SDK stores one its API has synced: named, with serial, power at 1 m and its roles. */
    public static void storeSyncedBeacon(String name, int minor) {
        // Major 1 and REGION_UUID, with the given minor, match what iBeacon of the same minor
        // advertises, which is how a scan of minor 4 comes back carrying this beacon's name.
        BCBeaconInternal beacon = new BCBeaconInternal();
        beacon.setBeaconID("beacon-" + minor);
        beacon.setName(name);
        // The serial is SN followed by the minor; the visit test later looks up the stored visit
        // under SN4.
        beacon.setSerialNumber("SN" + minor);
        beacon.setProximityUUIDString(REGION_UUID);
        beacon.setMajor(1);
        beacon.setMinor(minor);
        beacon.setMeasuredPowerAt1Meter(-59);
        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        beacon.setSyncedAt(new Date());
        BCNetworkAccess access = new BCNetworkAccess();
        BCNetworkAccessOwnerShip ownership = new BCNetworkAccessOwnerShip();
        ownership.setId(2);
        access.setOwnership(ownership);
        BCNetworkAccessRole[] roles = {new BCNetworkAccessRole(), new BCNetworkAccessRole()};
        roles[0].setId(BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER);
        roles[1].setId(BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_BEACON_RANGER);
        access.setPermittedRoles(roles);
        beacon.setNetworkAccess(access);
        ServiceLocator.getInstance().getBeaconScanner().replaceBeacon(beacon, null);
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with the UUID, major 1, the minor and power -59. */
    public static byte[] iBeacon(int minor) {
        UUID uuid = UUID.fromString(REGION_UUID);
        // The buffer is exactly 30 bytes: 9 leading bytes, 16 of UUID, 2 of major, 2 of minor and
        // 1 of power. The UUID therefore starts at offset 9, which SdkEventsTest relies on when it
        // overwrites it. putShort keeps only the low 16 bits of minor.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
    }

    /** Hands one advertisement to the SDK as its BLE scanner does, in a scan session of its own; returns the session. */
    public static String scan(String address, byte[] advertisement, int rssi) {
        // A fresh random session per call keeps each advertisement in its own scan session; the
        // scan is started but never stopped here, so callers that need it ended stop it with the
        // returned id.
        UUID session = UUID.randomUUID();
        ValteNorSDKService.getBLEScanner().listener.onScanStarted(session.toString(), System.currentTimeMillis());
        ValteNorSDKService.getBLEScanner().listener.onScanRecord(new ScanRecord(session, new Date(), null, address, rssi, advertisement));
        return session.toString();
    }

    /** Records what the SDK tells the app. */
    static class Recorder extends BCBeaconManagerCallback {
        /**
         * Synchronized because the SDK adds ranged beacons while the test polls this list through
         * waitFor and clears it.
         */
        final List<BCBeacon> ranged = Collections.synchronizedList(new ArrayList<>());
        final List<BCBeacon> entered = new ArrayList<>();
        final List<BCBeacon> exited = new ArrayList<>();
        final BCBeaconManager manager = new BCBeaconManager();

        Recorder() {
            // Registering in the constructor means a Recorder hears callbacks from its creation
            // on, so tests create it before scanning.
            manager.registerCallback(this);
        }

        @Override
        public void didRangeBeacons(List<BCBeacon> beacons) {
            ranged.addAll(beacons);
        }

        @Override
        public void didEnterBeacons(List<BCBeacon> beacons) {
            entered.addAll(beacons);
        }

        @Override
        public void didExitBeacons(List<BCBeacon> beacons) {
            exited.addAll(beacons);
        }
    }

    @Test
    public void startWithThePlaceholderTokenIsRefusedAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting up MainActivity leads to two started services, taken in turn from the
        // application shadow's queue: first ValteNorSDKInterfaceService, then ValteNorSDKService,
        // each run with startCommand.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(ValteNorSDKInterfaceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        sdk = Robolectric.buildService(ValteNorSDKService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the token is marked invalid; only then are the status, the stopped service
        // and the last request checked.
        waitFor(() -> ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
        assertEquals(ValteNorSDKService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The last recorded request is the token lookup, with the token itself in the path.
        assertEquals("/apps/YOUR_VALTENOR_APP_TOKEN", server.requests().get(server.requests().size() - 1).path());
    }

    @Test
    public void scannedSyncedIBeaconReachesTheAppCallbackRangedAndAnUnsyncedOneDoesNot() throws Exception {
        startBehindTheCheck();
        storeSyncedBeacon("TABLE4", 4);
        Recorder app = new Recorder();
        // Minor 9 has no stored beacon and is scanned first; the final check that every ranged
        // beacon is TABLE4 shows minor 9 is never reported.
        scan("AA:BB:CC:DD:EE:09", iBeacon(9), -59);
        scan("AA:BB:CC:DD:EE:04", iBeacon(4), -59);
        waitFor(() -> !app.ranged.isEmpty());
        BCBeacon beacon = app.ranged.get(0);
        assertEquals("TABLE4", beacon.getName());
        // RSSI -59 equals the stored power at 1 m of -59, so the expected accuracy is 1.0 and the
        // proximity NEAR.
        assertEquals(-59, (int) beacon.getRSSI());
        assertEquals(1.0, beacon.getAccuracy(), 0.001);
        assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_NEAR, beacon.getProximity());
        assertTrue(app.ranged.stream().allMatch(b -> "TABLE4".equals(b.getName())));
    }

    @Test
    public void beaconThatStopsBeingSeenExitsAndEndsItsVisit() throws Exception {
        startBehindTheCheck();
        storeSyncedBeacon("TABLE4", 4);
        Recorder app = new Recorder();
        // Visits are kept on exits within a minute of their last ranging unless the app turns this off.
        ValteNorSDK.setOptions(Collections.singletonMap("BC_OPTION_POST_ON_VISIT_BEGINS", "false"));
        // The app in the foreground inside a site: once the foreground timer ends, a beacon exits after three passes without it.
        ValteNorSDKService.getBLEScanner().setAdaptiveScanMode(false);
        ValteNorSDKService.getBLEScanner().enterSite();
        // Idling the main looper for 20 seconds runs its delayed work, letting that timer end
        // before the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        String session = scan("AA:BB:CC:DD:EE:04", iBeacon(4), -59);
        waitFor(() -> !app.entered.isEmpty());
        // Ending the session closes the scan that saw the beacon; the ranged list is then cleared
        // and four more ranging callbacks are awaited with no exit, showing the beacon is kept
        // between scans.
        ValteNorSDKService.getBLEScanner().listener.onScanStopped(session, System.currentTimeMillis());
        app.ranged.clear();
        waitFor(() -> app.ranged.size() >= 4);
        assertTrue(app.exited.isEmpty());
        // Between scans the last scan's beacons stay; the beacon leaves once the scans after it have missed it.
        for (int i = 0; i < 4; i++) {
            // Each session starts and stops with no record, counting as one scan that missed the
            // beacon; four are run.
            String later = UUID.randomUUID().toString();
            ValteNorSDKService.getBLEScanner().listener.onScanStarted(later, System.currentTimeMillis());
            ValteNorSDKService.getBLEScanner().listener.onScanStopped(later, System.currentTimeMillis());
        }
        waitFor(() -> !app.exited.isEmpty());
        assertEquals("TABLE4", app.exited.get(0).getName());
        // The visit stored under SN4 has an end time once the beacon has exited.
        assertNotNull(BCBeaconVisit.getStoredVisitsForSelection("serialNumber = ?", new String[] {"SN4"}).get(0).getEndedAt());
    }

    @Test
    public void parserReadsTheIBeaconAndEddystoneUidFramesAndRejectsOthers() throws Exception {
        startBehindTheCheck();
        // The expected Eddystone UID is the uppercase hex of the sixteen bytes from 0x61 through 6
        // in this frame.
        byte[] eddystoneUid = ByteBuffer.allocate(31).put(new byte[] {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16,
                (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE, 0x61, 0x68, 0x71, 0x09, (byte) 0xE6, 0x02, (byte) 0xF5, 0x14,
                (byte) 0xC9, 0x6D, 1, 2, 3, 4, 5, 6, 0, 0}).array();
        byte[] otherCompany = iBeacon(5);
        // Overwrites bytes 5 and 6 of an otherwise valid iBeacon of minor 5; no key with minor 5
        // may appear among the stored beacons.
        otherCompany[5] = 0x18;
        otherCompany[6] = 0x01;
        scan("AA:BB:CC:DD:EE:09", iBeacon(9), -70);
        scan("AA:BB:CC:DD:EE:0A", eddystoneUid, -70);
        scan("AA:BB:CC:DD:EE:05", otherCompany, -70);
        Set<String> seen = new HashSet<>();
        // iBeacons are keyed as UUID:major:minor and Eddystone beacons by UID, so the set holds
        // one entry per accepted frame; exactly two entries means the third frame was rejected.
        for (BCBeaconInternal beacon : ServiceLocator.getInstance().getSessionManager().getBeacons()) {
            seen.add(beacon.isEddystone() ? beacon.getEddystone().getUid() : beacon.getIBeaconKey());
        }
        assertEquals(Set.of(REGION_UUID + ":1:9", "61687109E602F514C96D010203040506"), seen);
    }
}
