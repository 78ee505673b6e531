// Placeholder values: the beacon's GATT profile is not in the first commit. CONTROL_UUID and INDICATOR_UUID are
// BeaconRequestDataCommand's write and read characteristics; DATA_UUID, UUID_LOGIN, the opcode and indicator
// values and the control-data layouts that the commands write are placeholders, not the real beacon protocol.
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;

/**
 * Base of the GATT commands run one at a time by BeaconCommandManager. A command connects to its
 * beacon through the delegate, writes to the beacon's characteristics and gets each GATT event
 * (null for "services discovered", else the characteristic or descriptor) in the callback armed
 * for the next step. It ends with finish or fail, which hand it back to the delegate.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BCBeaconCommand {
    /**
     * Opcode writes go to the control characteristic and the beacon answers on the indicator
     * characteristic (the write and read characteristics of BeaconRequestDataCommand).
     */
    public static final UUID CONTROL_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    public static final UUID INDICATOR_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    // firmware stream and login characteristics of the beacon service
    public static final UUID DATA_UUID = UUID.fromString("0000FEC5-0000-1000-8000-00805F9B34FB");
    public static final UUID UUID_LOGIN = UUID.fromString("0000FEC6-0000-1000-8000-00805F9B34FB");
    /**
     * Descriptor on the indicator characteristic that needsIndicatorCheck sets to
     * ENABLE_INDICATION_VALUE; if it is missing, a null event is posted instead.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // firmware stream packet size: the 20-byte payload of a default BLE write
    private static final int STREAM_PACKET_SIZE = 20;

    /**
     * The states a command moves through, each with a display label for logs.
     */
    enum BCBeaconCommandState {
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing for connection"),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting"),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected"),
        BC_BEACON_COMMAND_STATE_KEEP_ALIVE("Keep alive"),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("Write control data"),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("Write UUID"),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("Write version"),
        BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE("Write firmware"),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("Continue block data"),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnecting"),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished"),
        BC_BEACON_COMMAND_STATE_FAILED("Failed");

        /**
         * Used only as a readable label in logs; the enum constant itself is the state.
         */
        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        BCBeaconCommandState(String displayName) {
            mDisplayName = displayName;
        }
    }

    /**
     * First byte of a control write.
     */
    enum BCBeaconOpcode {
        /**
         * writeOpcode writes getValue as a single byte in front of the payload; for example,
         * REQUEST_DATA with payload {0x0A} is written as {0x07, 0x0A}.
         */
        BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE(0x01),
        BC_BEACON_OPCODE_PREPARE_OTA(0x02),
        BC_BEACON_OPCODE_ERASE_BLOCK_0(0x03),
        BC_BEACON_OPCODE_ERASE_BLOCK_1(0x04),
        BC_BEACON_OPCODE_ERASE_POINTER(0x05),
        BC_BEACON_OPCODE_POWER_ON(0x06),
        BC_BEACON_OPCODE_REQUEST_DATA(0x07),
        BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS(0x08),
        BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA(0x09);

        private int mValue;

        public int getValue() {
            return mValue;
        }

        BCBeaconOpcode(int value) {
            mValue = value;
        }
    }

    /**
     * Two-byte codes the beacon sends on the indicator during an OTA stream.
     */
    enum BCBeaconIndicatorResponse {
        /**
         * Codes to compare against indicator data by getValue; they are not sent by the SDK.
         */
        OTA_RETRANS_REQ(0x0001),
        OTA_ALIGN_ERROR(0x0002);

        private int mValue;

        public int getValue() {
            return mValue;
        }

        BCBeaconIndicatorResponse(int value) {
            mValue = value;
        }
    }

    /**
     * Gets the next GATT event of the command's sequence.
     */
    interface CommandCallback {
        /**
         * Stays armed after it fires: onGattEvent calls it for every event until setNextCallback
         * replaces it, so each step must arm the next one.
         */
        void onResult(Object result);
    }

    /**
     * Gets every GATT event while set.
     */
    interface GattCallback {
        /**
         * Runs before nextCallback for the same event object.
         */
        void onGattEvent(Object data);
    }

    protected BCBeaconInternal beacon;
    protected BCBeaconCommandState state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
    protected int retriesRemaining;
    /**
     * Bound to the main looper, so posted null events run on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Timer writeTimer;
    protected int featureBitmask;
    /**
     * dataIndex is the offset of the next byte to send from streamData, and dataLength is the
     * total to send; startStream sets both.
     */
    protected int dataIndex;
    protected int dataLength;
    boolean force;

    private String peripheralIdentifier;
    /**
     * Starts at construction, so a command that never changes state times out 60 seconds after it
     * is created.
     */
    private Date lastUpdateTime = new Date();
    private BeaconCommandDelegate delegate;
    private BCBeaconCommandCallback callback;
    private CommandCallback nextCallback;
    private GattCallback gattCallback;
    /**
     * Set together by startStream and read by writeNextPacket.
     */
    private byte[] streamData;
    private int packetSize;
    private UUID streamUuid;

    public BCBeaconCommand(BCBeaconInternal beacon, String peripheralIdentifier) {
        this.beacon = beacon;
        this.peripheralIdentifier = peripheralIdentifier;
    }

    /**
     * Called by the manager when the command becomes current.
     */
    public void start() {
        // Resets the state first, which also resets the timeout clock, before connecting.
        beginPreparation();
        execute();
    }

    public void beginPreparation() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * Only connects; the rest of the sequence is driven by GATT events that the manager routes
     * through onGattEvent.
     */
    public void execute() {
        connect();
    }

    /**
     * A command can start once the beacon's peripheral is known.
     */
    public boolean isReady() {
        return peripheralIdentifier != null;
    }

    public boolean shouldFinish() {
        // A FINISHED command does not count here; only a failure or a stall does.
        return state == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED || isTimedOut();
    }

    /**
     * True after 60 seconds without a state change or progress.
     */
    public boolean isTimedOut() {
        // Example: last update at 10,000 ms and now 70,001 gives 60,001 > 60,000, so it has timed
        // out; at exactly 60,000 it has not.
        return System.currentTimeMillis() - lastUpdateTime.getTime() > 60000L;
    }

    public String getPeripheralIdentifier() {
        return peripheralIdentifier;
    }

    public void setDelegate(BeaconCommandDelegate delegate) {
        this.delegate = delegate;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public BCBeaconCommandState getState() {
        return state;
    }

    public void setState(BCBeaconCommandState state) {
        this.state = state;
        // Every state change counts as progress and pushes the timeout back.
        lastUpdateTime = new Date();
    }

    /**
     * When the state last changed or progress was last reported.
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void reportProgress(int progress, String message) {
        lastUpdateTime = new Date();
        if (callback != null) {
            // The type is always 256, so progress is out of 256: onStreamDataFinished reports 90
            // of 256. The timeout is refreshed even when no callback is set.
            callback.onDidUpdateProgress(256, progress, message);
        }
    }

    public BCBeaconCommandCallback getCallback() {
        return callback;
    }

    public void setCallback(BCBeaconCommandCallback callback) {
        this.callback = callback;
    }

    public void setNextCallback(CommandCallback next) {
        nextCallback = next;
    }

    public void awaitResponse(ResponseListener listener) {
        // Wraps the listener with the same adapter login uses and arms it as the next callback.
        setNextCallback(asCommandCallback(listener));
    }

    public void setGattCallback(GattCallback callback) {
        gattCallback = callback;
    }

    /**
     * Routes a GATT event from the manager to the callbacks armed for it.
     */
    public void onGattEvent(Object event) {
        // Any event, even null, refreshes the timeout before the callbacks run.
        lastUpdateTime = new Date();
        if (gattCallback != null) {
            gattCallback.onGattEvent(event);
        }
        if (nextCallback != null) {
            nextCallback.onResult(event);
        }
    }

    public void connect() {
        // A missing delegate or an unknown peripheral fails the command at once without trying to
        // connect.
        BluetoothDevice peripheral = delegate == null ? null : delegate.retrievePeripheral(peripheralIdentifier);
        if (peripheral == null) {
            fail("peripheral not found: " + peripheralIdentifier);
            return;
        }
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
        // The connection outcome comes back later as a GATT event, not from this call.
        delegate.connectPeripheral(peripheral);
    }

    public void disconnect() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING);
        if (delegate != null) {
            delegate.disconnectPeripheral(delegate.retrievePeripheral(peripheralIdentifier));
        }
    }

    public GattConnection getConnection() {
        // Builds a new GattConnection from the delegate's current gatt and service on each call;
        // null without a delegate.
        return delegate == null ? null : new GattConnection(delegate.getGatt(), delegate.getService());
    }

    /**
     * Reads the login characteristic; its value comes back as the next event. Without one the
     * next event is null.
     */
    public void login(CommandCallback next) {
        // The callback is armed before the read is issued, so the read result cannot arrive with
        // nothing armed.
        setNextCallback(next);
        BluetoothGattCharacteristic login = getCharacteristic(UUID_LOGIN);
        // When login is non-null, getCharacteristic has proven the delegate and gatt exist, so the
        // short-circuit keeps getGatt safe to call.
        if (login == null || !delegate.getGatt().readCharacteristic(login)) {
            postNullEvent();
        }
    }

    public void login(ResponseListener listener) {
        login(asCommandCallback(listener));
    }

    public boolean hasIndicatorCharacteristic() {
        return getCharacteristic(INDICATOR_UUID) != null;
    }

    /**
     * Turns on indications of the indicator characteristic; the descriptor write comes back as
     * the next event, or null when the beacon has no indicator.
     */
    public void needsIndicatorCheck() {
        BluetoothGattCharacteristic indicator = getCharacteristic(INDICATOR_UUID);
        BluetoothGattDescriptor config = indicator == null ? null : indicator.getDescriptor(CLIENT_CONFIG_UUID);
        if (config == null) {
            postNullEvent();
            return;
        }
        // Turns on local delivery of changes before writing the descriptor, and both steps are
        // needed for the beacon's indications to reach the app.
        delegate.getGatt().setCharacteristicNotification(indicator, true);
        config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        delegate.getGatt().writeDescriptor(config);
    }

    /**
     * Writes the value to the characteristic; false when it is missing or the write is refused.
     */
    public boolean writeValue(byte[] value, UUID uuid) {
        // Also false when there is no delegate, service or gatt, since getCharacteristic returns
        // null then.
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return delegate.getGatt().writeCharacteristic(characteristic);
    }

    public void writeOpcode(BCBeaconOpcode opcode, byte[] payload) {
        // A null payload writes the opcode alone, as a one-byte value.
        int length = payload == null ? 0 : payload.length;
        byte[] value = new byte[1 + length];
        value[0] = (byte) opcode.getValue();
        if (payload != null) {
            System.arraycopy(payload, 0, value, 1, length);
        }
        writeValue(value, CONTROL_UUID);
    }

    /**
     * Settings line 1: loudness, target speed (ms), measured power, mode, major, minor and privacy
     * duration (minutes), multi-byte values big-endian.
     */
    public void writeControlData(byte loudness, int targetSpeed, byte measuredPower, byte mode, int major, int minor, int privacyDuration) {
        // Eleven bytes: 1+2+1+1+2+2+2, in ByteBuffer's default big-endian order. The ints keep
        // only their low 16 bits, so major 300 becomes 0x01 0x2C and 70000 becomes 4464.
        writeValue(ByteBuffer.allocate(11).put(loudness).putShort((short) targetSpeed).put(measuredPower).put(mode)
                .putShort((short) major).putShort((short) minor).putShort((short) privacyDuration).array(), CONTROL_UUID);
    }

    public void writeProximityUuid(String proximityUuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string; the 16 bytes are
        // the most significant half first.
        UUID uuid = UUID.fromString(proximityUuid);
        writeValue(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array(), CONTROL_UUID);
    }

    public void writeVersion(byte version) {
        // A single byte, written as is to the control characteristic.
        writeValue(new byte[]{version}, CONTROL_UUID);
    }

    public void writeIv(byte[] iv) {
        // The IV and MAC are raw bytes written unchanged to control.
        writeValue(iv, CONTROL_UUID);
    }

    public void writeMac(byte[] mac) {
        writeValue(mac, CONTROL_UUID);
    }

    /**
     * Prepares the packets to write to control one by one with writeNextPacket, and turns on the
     * indicator, whose descriptor event starts the writing.
     */
    public void writeBulkData(byte[] data, int packetSize) {
        // The stream is set up before the indicator check, because the descriptor event that
        // starts writing may read it. The data must not be null.
        startStream(data, packetSize, CONTROL_UUID);
        needsIndicatorCheck();
    }

    /**
     * Prepares the firmware for streaming to the data characteristic with writeNextPacket.
     */
    public void setStreamData(byte[] data) {
        // Example: 45 bytes of firmware go out as packets of 20, 20 and 5.
        startStream(data, STREAM_PACKET_SIZE, DATA_UUID);
    }

    public void resetWriteState() {
        // Only the offset is reset, so the same data is sent again from its first packet.
        dataIndex = 0;
    }

    /**
     * Writes the next packet of the stream; dataIndex reaches dataLength after the last one.
     */
    public void writeNextPacket() {
        // Example: with dataLength 45 and packetSize 20, successive calls copy bytes 0-19, 20-39
        // and 40-44 and leave dataIndex at 45. dataIndex advances whether or not writeValue
        // accepts the packet.
        int length = Math.min(packetSize, dataLength - dataIndex);
        byte[] packet = new byte[length];
        System.arraycopy(streamData, dataIndex, packet, 0, length);
        dataIndex += length;
        writeValue(packet, streamUuid);
    }

    public void onStreamDataFinished() {
        // Progress is reported as 90 of 256 and also refreshes the timeout.
        reportProgress(90, "firmware written");
    }

    /**
     * Ends the stream once the beacon has acknowledged the data.
     */
    public void finishUpdate() {
        // Drops the stream buffer and zeroes the counters, so a later writeNextPacket has nothing
        // to copy.
        streamData = null;
        dataLength = 0;
        dataIndex = 0;
    }

    /**
     * Ends the command with success.
     */
    public void finish() {
        // The state is set before the delegate is told, so the delegate sees FINISHED.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
        if (delegate != null) {
            delegate.commandDidFinish(this);
        }
    }

    public void fail(String message) {
        // Errors made from a message always carry status code -1.
        fail(new BCError(-1, message));
    }

    public void fail(BCError error) {
        // The callback hears of the failure directly only when there is no delegate; otherwise
        // commandDidFail receives the error instead.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        BCLog.Log.d("BCBeaconCommand", "command failed: %s", error.getMessage());
        if (delegate != null) {
            delegate.commandDidFail(this, error);
        } else if (callback != null) {
            callback.onDidComplete(error);
        }
    }

    private void startStream(byte[] data, int size, UUID uuid) {
        streamData = data;
        // Reads data.length, so null data throws here.
        dataLength = data.length;
        dataIndex = 0;
        packetSize = size;
        streamUuid = uuid;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Null when the delegate, service or gatt is missing; callers treat that as a missing
        // characteristic.
        BluetoothGattService service = delegate == null ? null : delegate.getService();
        BluetoothGatt gatt = delegate == null ? null : delegate.getGatt();
        return service == null || gatt == null ? null : service.getCharacteristic(uuid);
    }

    // posted so that a callback armed right after the call still gets it
    private void postNullEvent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onGattEvent(null);
            }
        });
    }

    /**
     * Adapts a ResponseListener to CommandCallback by forwarding each result unchanged.
     */
    private static CommandCallback asCommandCallback(final ResponseListener listener) {
        return new CommandCallback() {
            @Override
            public void onResult(Object result) {
                listener.onResponse(result);
            }
        };
    }
}
