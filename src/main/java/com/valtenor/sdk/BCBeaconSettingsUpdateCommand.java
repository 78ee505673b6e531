/*
 * Runs the encrypted settings update for one beacon over Bluetooth. It connects, logs in, writes a
 * status opcode and reads the status notified on the indicator, then sends that status to the
 * server. It writes the returned IV, bulk packets and MAC back to the beacon, and confirms the
 * update with the beacon's final 16-byte status. Each step installs the next CommandCallback
 * through setNextCallback, so the callbacks form a chain and their flag fields persist between
 * calls. The server answer is handed over through lastError, which settingsWriteCallback checks on
 * each indicator notification and re-polls with the status opcode until a result is there.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconSettingsUpdateCommand extends BCBeaconSettingsUpdateLegacyCommand {
    /**
     * Sends the settings-with-status request built in sendStatusRequest; settingsWriteCallback
     * cancels it when a result arrives outside the keep-alive state.
     */
    private CacheObjectOperation apiClient = new CacheObjectOperation();

    /**
     * These three hold the parts cut from the server payload: a 16-byte IV, the middle bytes
     * repacked as 18-byte packets, and a trailing 16-byte MAC. writeSettings sends them in that
     * order.
     */
    private byte[] iv;
    private byte[] bulkData;
    private byte[] mac;

    /**
     * Server outcome shared between the callbacks. Status code Integer.MAX_VALUE (message "init")
     * means no answer yet, 0 means the payload was split, and -1 means it was 32 bytes or shorter.
     * Otherwise the object is the BCError that onFailure stored.
     */
    private BCError lastError = new BCError(Integer.MAX_VALUE, "init");

    /**
     * One-byte encrypted-status request written to the control characteristic, both to start the
     * status read and as a keep-alive while the server answer is pending; static, so every
     * instance shares it.
     */
    private static byte[] statusOpBytes = {(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};


    public BCBeaconSettingsUpdateCommand(BCBeaconInternal beacon, String beaconID) {
        super(beacon, beaconID);
        retriesRemaining = 5;
    }

    /**
     * Unlike the legacy start, this connects at once without fetching the latest beacon version
     * first; the connection result goes to connectCallback.
     */
    @Override
    public void start() {
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        reportProgress(1, "connecting");
        connect();
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start connecting");
        setNextCallback(connectCallback);
    }

    /*=================================================================
        Connect, Login, Read Status, Write Settings,
        Finish, Close
    ==================================================================*/

    BCBeaconCommand.CommandCallback connectCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            reportProgress(5, "login...");
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start logging in");
            login(statusWriteCallback);
        }
    };

    BCBeaconCommand.CommandCallback statusWriteCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "logged in, start to write status op bytes.");
            // A failed write ends the command before any status-read callback is installed.
            if (!writeValue(statusOpBytes, CONTROL_UUID)) {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write status op fail.");
                fail("write status op fail.");
                return;
            }

            setNextCallback(statusReadCallback);
            reportProgress(30, "reading status.");
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start reading connecting");
        }
    };

    BCBeaconCommand.CommandCallback statusReadCallback = new BCBeaconCommand.CommandCallback() {
        // Kept on the single callback instance, so the flags survive between calls. The
        // control-write result and the indicator notification may come in either order; the step
        // continues only after both.
        byte[] statusBytes = null;
        boolean indicatorCalled = false;
        boolean controlCalled = false;

        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            if (characteristic.getUuid().compareTo(CONTROL_UUID) == 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlCalled = true;
            } else if (characteristic.getUuid().compareTo(INDICATOR_UUID) == 0) {
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                // Cloned so the status sent to the server is an independent copy of the notified
                // value.
                statusBytes = characteristic.getValue().clone();
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "read status: %s", GsonProvider.getGson().toJson(statusBytes));
                indicatorCalled = true;
            }

            if (controlCalled && indicatorCalled) {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "read status data.");
                reportProgress(40, "getting settings...");
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - write status op to drive data out.");
                // Hands the status to the server request, whose answer comes back through its own
                // callback. The opcode is then written again so results keep arriving at
                // settingsWriteCallback while it waits.
                sendStatusRequest(statusBytes);
                setNextCallback(settingsWriteCallback);
                if (!writeValue(statusOpBytes, CONTROL_UUID)) {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "keep alive write status op fail.");
                    fail("write status op fail.");
                    return;
                }
            }
        }
    };

    BCBeaconCommand.CommandCallback settingsWriteCallback = new BCBeaconCommand.CommandCallback() {
        boolean indicatorCalled = false;
        boolean controlCalled = false;
        boolean apiOk = false;

        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            if (getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
                apiClient.cancel();
                fail("incorrect state");
                reportProgress(0, "fail: incorrect state.");
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "command state is %s", getState());
                return;
            }

            if (characteristic.getUuid().compareTo(INDICATOR_UUID) == 0) {
                indicatorCalled = true;
                // The server outcome is read only on indicator notifications. 0 sets apiOk, and
                // Integer.MAX_VALUE leaves it false to keep waiting. Any other code fails the
                // command, e.g. -1 after a short payload.
                if (lastError.getStatusCode() == 0) {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api returned with no error, go on writing settings sequence.");
                    apiOk = true;
                } else if (lastError.getStatusCode() != Integer.MAX_VALUE) {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "error: api returned with error code :%d, %s", lastError.getStatusCode(), lastError.getMessage());
                    reportProgress(0, "fail: api returned with error code.");
                    fail("api returned with error code :" + lastError.getStatusCode() + " " + lastError.getMessage());
                    return;
                }
            } else if (characteristic.getUuid().compareTo(CONTROL_UUID) == 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "date write on control.");
                controlCalled = true;
            }

            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "isControlCalled && isIndicatorCalled:%s, %s ", controlCalled, indicatorCalled);
            if (controlCalled && indicatorCalled) {
                if (apiOk) {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing settings.");
                    reportProgress(70, "writing settings");
                    writeSettings();
                } else if (lastError.getStatusCode() == Integer.MAX_VALUE) {
                    if (!writeValue(statusOpBytes, CONTROL_UUID)) {
                        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "KAL write status op fail.");
                        fail("write status op fail.");
                        return;
                    }
                    indicatorCalled = false;
                    controlCalled = false;
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
                }
            }
        }
    };

    /*=================================================================
        Encrypted Write Settings, Finish, Close
    ==================================================================*/
    protected void sendStatusRequest(byte[] statusBytes) {

        // NO_WRAP keeps the Base64 text on one line, and Uri.encode escapes '+', '/' and '=' so
        // the status survives as a query parameter.
        String statusString = Base64.encodeToString(statusBytes, Base64.NO_WRAP);

        String path = String.format(Locale.US, "beacons/%s/versions/latest/settings?status=%s", beacon.getBeaconID(), Uri.encode(statusString));
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api path:%s", path);
        apiClient.setPath(path);
        apiClient.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);
        apiClient.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle) {
                byte[] data = bundle.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");
                // More than 32 bytes leaves at least one bulk byte between the 16-byte IV and the
                // 16-byte MAC. For example, 80 bytes split into IV 0–15, bulk 16–63 (48 bytes) and
                // MAC 64–79.
                if (data != null && data.length > 32) {
                    storeIv(data, 0, 16);
                    buildBulkPackets(data, 16, data.length - 32);
                    storeMac(data, data.length - 16, 16);

                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", String.format(Locale.US, "settings: %s, iv: %s, bulk: %s, mac: %s",
                            HexUtils.toSpacedHexString(data), HexUtils.toSpacedHexString(iv),
                            HexUtils.toSpacedHexString(bulkData), HexUtils.toSpacedHexString(mac)));

                    lastError.setStatusCode(0);
                    lastError.setMessage("settings data:" + new String(data));
                } else {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "settings data is wrong length: %s", data != null ? new String(data) : null);
                    // -1 is neither 0 nor Integer.MAX_VALUE, so the next indicator notification
                    // fails the command with this message.
                    lastError.setStatusCode(-1);
                    lastError.setMessage("settings data is wrong length.");
                }
            }

            @Override
            public void onOperationCompleted(BCOperation operation, Bundle bundle) {

            }

            @Override
            public void onFailure(BCOperation operation, BCError bcError) {
                // Replacing lastError lets settingsWriteCallback report the server's code and
                // message on its next indicator notification.
                lastError = bcError;
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "status api error: %s %d", bcError.getMessage(), bcError.getStatusCode());
            }
        });
    }

    private void storeIv(byte[] data, int fromOffset, int length) {
        iv = new byte[length];
        System.arraycopy(data, fromOffset, iv, 0, length);
    }

    /**
     * Splits length bytes from fromOffset into 16-byte chunks, each prefixed with the bulk-data
     * opcode and a one-byte packet index. Example: 40 bytes give 2 full chunks plus 8 left over,
     * so 3 packets in a 54-byte buffer. The last packet copies 8 bytes and its final 8 stay zero.
     */
    private void buildBulkPackets(byte[] data, int fromOffset, int length) {
        final int bytesPerPacket = 16;
        final int opCodeLengthPerPacket = 2;

        int packetCount = length / bytesPerPacket;
        if (length % bytesPerPacket != 0) {
            packetCount += 1;
        }
        bulkData = new byte[packetCount * (bytesPerPacket + opCodeLengthPerPacket)];

        for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
            int packetDataIndex = packetIndex * bytesPerPacket;
            int packetDataLength = Math.min(bytesPerPacket, (length - packetDataIndex));
            int bulkDataOffset = packetIndex * (bytesPerPacket + opCodeLengthPerPacket);

            bulkData[bulkDataOffset] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            bulkData[bulkDataOffset + 1] = (byte) packetIndex;
            // packetDataIndex counts from the start of the bulk section, so fromOffset is added to
            // read from the full payload.
            System.arraycopy(data, packetDataIndex + fromOffset, bulkData, bulkDataOffset + opCodeLengthPerPacket, packetDataLength);
        }
    }

    private void storeMac(byte[] data, int fromOffset, int length) {
        mac = new byte[length];
        System.arraycopy(data, fromOffset, mac, 0, length);
    }

    /**
     * Writes the IV, then the bulk packets in 18-byte pieces matching buildBulkPackets, then the
     * MAC. It then waits for a 16-byte indicator status before disconnecting and confirming. Each
     * stage installs the next callback from inside the previous one.
     */
    protected void writeSettings() {
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "indicator notify disabled.");

        writeIv(iv);
        setNextCallback(new BCBeaconCommand.CommandCallback() {
            @Override
            public void onResult(Object object) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                writeBulkData(bulkData, 18);
                setNextCallback(new BCBeaconCommand.CommandCallback() {
                    @Override
                    public void onResult(Object object) {
                        // A descriptor result sends a packet. Each later control-characteristic
                        // result sends another until dataIndex reaches dataLength, and then the
                        // MAC follows.
                        if (object instanceof BluetoothGattDescriptor) {
                            writeNextPacket();
                        } else if (((BluetoothGattCharacteristic) object).getUuid().compareTo(BCBeaconCommand.CONTROL_UUID) == 0) {
                            if (dataIndex < dataLength) {
                                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk next ...");
                                writeNextPacket(); //write the next packet if we have not written all the packets
                            } else {
                                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk data all done ...");
                                writeMac(mac);
                                setNextCallback(new BCBeaconCommand.CommandCallback() {
                                    @Override
                                    public void onResult(Object object) {
                                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                                        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing mac back, uuid %s", characteristic.getUuid());

                                        // Only indicator notifications count here: a 16-byte
                                        // status is confirmed after disconnecting, and any other
                                        // length fails the command.
                                        if (characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_UUID) == 0) {
                                            byte[] statusBytes = characteristic.getValue();
                                            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "final result: %s", GsonProvider.getGson().toJson(statusBytes));
                                            if (statusBytes.length == 16) {
                                                disconnect();
                                                confirmUpdate(statusBytes);
                                            } else {
                                                fail("Notify data not 16 bytes.");
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "char found: %s", object.getClass().getSimpleName());
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports 90% and passes the final status on for confirmation; the inherited beaconCallback
     * handles the reply.
     */
    private void confirmUpdate(byte[] statusBytes) {
        reportProgress(90, "Confirming");
        beacon.confirmBeaconUpdateWithStatusData(statusBytes, beaconCallback);
    }
}
