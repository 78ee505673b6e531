/*
 * Runs the beacon SDK's GATT commands (a settings update through the SDK's own queue, two firmware
 * updates, a legacy settings update and a data request) with Robolectric's Bluetooth shadows
 * playing the beacon. connect finds the GATT a command opened for ADDRESS and offers
 * beaconService; awaitWrite polls for the command's latest write and indicate delivers the
 * beacon's answer through the GATT callback. Overriding the AsyncTask executor into held lets the
 * test answer each API call through a held task's listener, or run it against the stub server. The
 * callback proxy records completion, progress and response data for the assertions.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A settings update over GATT with Robolectric's Bluetooth shadows as the beacon. BCBeaconCommand's UUIDs and
 * opcodes are stand-in values (the vendor's GATT profile is not in the tree); the shadowed beacon offers them.
 */
public class BeaconCommandTest extends SdkTestBase {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * IV, SETTINGS and MAC make 16 + 20 + 16 = 52 bytes, the size of the settings bodies built
     * below; FIRMWARE is 50 bytes of 4.
     */
    private static final byte[] IV = fill(16, 1), MAC = fill(16, 9), SETTINGS = fill(20, 5), FIRMWARE = fill(50, 4);
    /**
     * The single-byte write a command sends before the beacon's status answer is expected.
     */
    private static final byte[] STATUS_OP = {(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

    /**
     * Stays null until onDidComplete reports, so tests wait for it to become non-null; status code
     * 0 is asserted as success.
     */
    private final BCError[] completed = new BCError[1];
    /**
     * answers gathers every list passed to onDidResponseData; progress gathers the second argument
     * of each onDidUpdateProgress.
     */
    private final List<Object> answers = new ArrayList<>(), progress = new ArrayList<>();
    /**
     * Runnables the AsyncTask executor is redirected into; one runs only if a test runs it, as
     * firmwareUpdateFailsWhenTheApiRefusesTheDownload does.
     */
    private final List<Runnable> held = new ArrayList<>();
    /**
     * A manager of the test's own, apart from the SDK's queue that updateUpToTheMac goes through.
     */
    private final BeaconCommandManager manager = new BeaconCommandManager();
    private BCBeaconInternal beacon;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic indicator;

    private static byte[] fill(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static BluetoothGattService beaconService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FEC4-0000-1000-8000-00805F9B34FB"), 0);
        BluetoothGattCharacteristic login = new BluetoothGattCharacteristic(BCBeaconCommand.UUID_LOGIN,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        login.setValue(new byte[]{1});
        BluetoothGattCharacteristic indicator = new BluetoothGattCharacteristic(BCBeaconCommand.INDICATOR_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn indications on, hence its write permission.
        indicator.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(login);
        service.addCharacteristic(indicator);
        // Control and data are write-only; the commands' writes land on them and are read back as
        // the shadow's latest written bytes.
        for (UUID uuid : new UUID[]{BCBeaconCommand.CONTROL_UUID, BCBeaconCommand.DATA_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private void awaitWrite(byte[] value) throws Exception {
        waitFor(() -> {
            // Each poll advances the main looper by 20 ms so the command's posted work and delays
            // move on, then compares the latest write byte for byte; earlier writes are not seen,
            // so a write already followed by another never matches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return Arrays.equals(value, shadowOf(gatt).getLatestWrittenBytes());
        });
    }

    /** The beacon answers on its indicator characteristic. */
    private void indicate(byte[] value) throws Exception {
        // The value is set first because the callback is handed the characteristic object, not the
        // bytes.
        indicator.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, indicator);
        waitFor(() -> true);
    }

    /** Records what the command reports. */
    private BCBeaconCommandCallback callback() {
        // The proxy handles three callback methods by name and returns null for every call, so any
        // other method of the interface is ignored.
        return (BCBeaconCommandCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BCBeaconCommandCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDidComplete")) {
                        completed[0] = (BCError) args[0];
                    } else if (method.getName().equals("onDidUpdateProgress")) {
                        progress.add(args[1]);
                    } else if (method.getName().equals("onDidResponseData")) {
                        answers.addAll((List<?>) args[0]);
                    }
                    return null;
                });
    }

    /** The shadowed beacon answers the command's connection. */
    private void connect() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The GATT exists only once the command has connected, so this waits for it and takes the
        // first one the shadow device holds.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = beaconService();
        indicator = service.getCharacteristic(BCBeaconCommand.INDICATOR_UUID);
        // The service is made discoverable before the connection is announced, so discovery after
        // it finds the characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** Runs the command through the test's own manager with the shadowed beacon connected. */
    private void run(BCBeaconCommand run) throws Exception {
        // The callback is set and the manager started before the command is queued; connect
        // follows because it waits for the GATT the queued command opens.
        run.setCallback(callback());
        manager.start();
        manager.addCommand(run, true);
        connect();
    }

    /** The i-th HTTP task the SDK started and the test holds, to be answered as its HTTP layer does after a 200. */
    private HttpGetTask task(int i) throws Exception {
        waitFor(() -> held.size() > i);
        // this$0 is the held Runnable's enclosing HttpGetTask; its path and listener are read
        // without running it, so no request is sent.
        return field(held.get(i), "this$0");
    }

    /**
     * With the SDK running behind the check, asks for a settings update of a ranged beacon, which the SDK's own
     * command queue runs with the shadowed beacon up to the MAC write; the test answers the API as its HTTP layer
     * after a 200.
     */
    private void updateUpToTheMac() throws Exception {
        BeaconSdkTest.startBehindTheCheck();
        BeaconSdkTest.storeSyncedBeacon("TABLE1", 1);
        BeaconSdkTest.Recorder app = new BeaconSdkTest.Recorder();
        BeaconSdkTest.scan(ADDRESS, BeaconSdkTest.iBeacon(1), -59);
        waitFor(() -> !app.ranged.isEmpty());
        // The first beacon the Recorder saw ranged, synced as TABLE1 with number 1, is the one
        // updated.
        beacon = (BCBeaconInternal) app.ranged.get(0);
        beacon.setFeatureBitMask(BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC.getValue());
        // From here every AsyncTask the SDK executes is held, so the update's API calls wait for
        // the test's answers.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ServiceLocator.getInstance().getSessionManager().updateSettings((BCBeacon) beacon, callback());
        connect();
        awaitWrite(STATUS_OP);
        // The beacon's status is 16 bytes of 7, which the command sends to the API as the status
        // query.
        indicate(fill(16, 7));
        // The update's API operation is reached by reflection along
        // sessionManager.commandQueue.currentCommand.apiClient.
        CacheObjectOperation api = field(field(field(ServiceLocator.getInstance().getSessionManager(), "commandQueue"), "currentCommand"), "apiClient");
        // Base64 of 16 bytes is 24 characters ending in "==", as 16 = 3 × 5 + 1; the query carries
        // each "=" as %3D.
        assertEquals("beacons/beacon-1/versions/latest/settings?status=" + Base64.encodeToString(fill(16, 7), Base64.NO_WRAP).replace("=", "%3D"), api.getPath());
        // The settings answer is IV, SETTINGS, then MAC; awaitWrite(MAC) below expects the
        // command's latest write to be those last 16 bytes.
        byte[] body = ByteBuffer.allocate(52).put(IV).put(SETTINGS).put(MAC).array();
        api.task.listener.onSuccess("{\"settings\":\"" + Base64.encodeToString(body, Base64.NO_WRAP) + "\"}");
        indicate(fill(16, 7));
        awaitWrite(MAC);
    }

    /** The manager's command thread is shared by all managers, so each test's manager, and the SDK's, lets it go. */
    @After
    public void stopManager() {
        manager.stop();
        BeaconSdkTest.stopSdkService();
    }

    @Test
    public void settingsUpdateRunsThroughTheSdksQueueToCompletion() throws Exception {
        updateUpToTheMac();
        // The final status is 16 bytes of 3; the next test sends 4 bytes and gets the length error
        // instead.
        indicate(fill(16, 3));
        // Success is delivered for two operations, a version confirmation and a fetch of the
        // beacon, the second with a Bundle holding the beacon under "ValteNorSDK_BEACON".
        beacon.mOperationCallback.onSuccess(operation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION), new Bundle());
        Bundle refreshed = new Bundle();
        refreshed.putParcelable("ValteNorSDK_BEACON", beacon);
        beacon.mOperationCallback.onSuccess(operation(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID), refreshed);
        waitFor(() -> completed[0] != null);
        assertEquals(0, completed[0].getStatusCode());
    }

    @Test
    public void settingsUpdateFailsWhenTheBeaconsFinalStatusIsNotSixteenBytes() throws Exception {
        updateUpToTheMac();
        indicate(fill(4, 3));
        waitFor(() -> completed[0] != null);
        assertEquals("Notify data not 16 bytes.", completed[0].getMessage());
    }

    private static BCOperation operation(BCOperation.BCOperationType type) {
        CacheObjectOperation operation = new CacheObjectOperation();
        operation.setOperationType(type);
        return operation;
    }

    @Test
    public void firmwareUpdateWritesTheDownloadedFirmwareAndCompletes() throws Exception {
        // Tasks are held before the command starts, so its API calls are answered in order: 0 the
        // latest firmware, 1 the download, 2 settings, then 3 to 5 after the firmware write.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        beacon = new BCBeaconInternal();
        beacon.setBeaconID("b1");
        run(new UnencryptedFirmwareUpdateCommand(beacon, ADDRESS));
        awaitWrite(STATUS_OP);
        indicate(fill(16, 7));
        String status = Base64.encodeToString(fill(16, 7), Base64.NO_WRAP).replace("=", "%3D");
        assertEquals("beacons/b1/firmware/latest?status=" + status, task(0).path);
        // otaFileHash is the base64 SHA-1 of FIRMWARE, the bytes task 1 delivers.
        task(0).listener.onSuccess("{\"firmware\":{\"version\":\"2.0\",\"otaFileHash\":\"" + SecurityUtils.sha1Base64(FIRMWARE) + "\",\"featureBitmask\":0}}");
        assertEquals("beacons/b1/firmware/2.0/ota?status=" + status, task(1).path);
        ((GetHexFirmwareRequestOperation.FirmwareCallback) task(1).listener).onHexFirmware(0, FIRMWARE);
        byte[] settings = ByteBuffer.allocate(52).put(IV).put(SETTINGS).put(MAC).array();
        task(2).listener.onSuccess("{\"settings\":\"" + Base64.encodeToString(settings, Base64.NO_WRAP) + "\"}");
        indicate(fill(16, 7));
        // The latest write is FIRMWARE's last ten bytes, 40 to 49, so writing has reached the end
        // of the image.
        awaitWrite(Arrays.copyOfRange(FIRMWARE, 40, 50));
        task(3).listener.onSuccess("{\"beacon\":{\"id\":\"b1\"}}");
        task(4).listener.onSuccess("{}");
        task(5).listener.onSuccess("{\"beacon\":{\"id\":\"b1\"}}");
        waitFor(() -> completed[0] != null);
        assertEquals(0, completed[0].getStatusCode());
        // Only the presence of 50, 70 and 98 among the progress values is checked, not their
        // order.
        assertTrue(progress.containsAll(List.of(50, 70, 98)));
    }

    @Test
    public void firmwareUpdateFailsWhenTheApiRefusesTheDownload() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        beacon = new BCBeaconInternal();
        beacon.setBeaconID("b1");
        beacon.setModelNumber("M1");
        run(new LegacyFirmwareUpdateCommand(beacon, ADDRESS));
        // Unlike the other firmware update, this first path names the model and has no status
        // query.
        assertEquals("beaconModels/M1/firmware/latest", task(0).path);
        task(0).listener.onSuccess("{\"firmware\":{\"version\":\"2.0\",\"otaFileHash\":\"h\",\"featureBitmask\":0}}");
        // This task is actually run, so its request reaches the stub server, which answers such
        // vendor paths with 401; the assertions check the message and the path it hit.
        held.get(1).run();
        waitFor(() -> completed[0] != null);
        assertEquals("error An error occured: Unauthorized", completed[0].getMessage());
        assertEquals("/beacons/b1/firmware/2.0/ota", server.requests().get(server.requests().size() - 1).path());
    }

    @Test
    public void legacySettingsUpdateFailsWhenTheVersionHasNoLoudness() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        beacon = new BCBeaconInternal();
        beacon.setBeaconID("b1");
        BCBeaconCommand update = new BCBeaconSettingsUpdateLegacyCommand(beacon, ADDRESS);
        update.setCallback(callback());
        manager.start();
        manager.addCommand(update, true);
        assertEquals("beacons/b1/versions/latest", task(0).path);
        // The version has version, major and minor but none of the fields the expected error
        // names; the command fails once connected.
        task(0).listener.onSuccess("{\"version\":{\"version\":2,\"major\":1,\"minor\":4}}");
        connect();
        waitFor(() -> completed[0] != null);
        assertEquals("beacon version has no loudness, target speed or mode", completed[0].getMessage());
    }

    @Test
    public void dataRequestDeliversTheBeaconsAnswer() throws Exception {
        beacon = new BCBeaconInternal();
        BeaconRequestDataCommand request = new BeaconRequestDataCommand(beacon, ADDRESS);
        request.setDataParts(List.of(ByteBuffer.wrap(new byte[]{1, 2})));
        run(request);
        // The expected write is the request-data opcode, 0xF0, the part length 2, then the part's
        // bytes 1 and 2.
        awaitWrite(new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue(), (byte) 0xF0, 2, 1, 2});
        // The beacon answers 3 then three bytes; only 'a', 'b', 'c' reach the callback, as one
        // buffer.
        indicate(new byte[]{3, 'a', 'b', 'c'});
        waitFor(() -> completed[0] != null);
        assertEquals(List.of(ByteBuffer.wrap(new byte[]{'a', 'b', 'c'})), answers);
        assertEquals(0, completed[0].getStatusCode());
    }
}
