/*
 * Runs an over-the-air firmware update in which the beacon's encrypted status goes to the server
 * but the image itself is streamed as plain bytes. prepareStatusWrite fetches the firmware status
 * for this beacon, stores the version, hash and feature bitmask, and starts the download.
 * onFirmwareReady checks the hash before the update starts. writeFirmwareData sends the
 * prepare-OTA opcode and, if there are settings packets, the future-settings opcode. onMacWritten
 * then streams the image on a timer while it watches indicator notifications, and finishUpdate
 * either completes at once or waits for a fresh beacon status.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class UnencryptedFirmwareUpdateCommand extends BCBeaconFirmwareUpdateBaseCommand {

    /**
     * Set from the server's status reply; stays null until a reply is parsed successfully.
     */
    protected String otaFileHash = null;
    public UnencryptedFirmwareUpdateCommand(BCBeaconInternal beacon, String callbackID) {
        super(beacon, callbackID);
    }

    @Override
    public void prepareStatusWrite() {
        final CacheObjectOperation cacheOperation = new CacheObjectOperation();
        // The encrypted status is percent-encoded with Uri.encode because it is sent in a query
        // string.
        cacheOperation.setPath(String.format(Locale.US, "beacons/%s/firmware/%s?status=%s", beacon.getBeaconID(), firmwareVersion, Uri.encode(encryptedStatus)));
        cacheOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
        cacheOperation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle data) {
                // A late reply after the command has finished or failed only records an error and
                // does not start a download.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED ||
                        getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    apiError.setStatusCode(-1);
                    apiError.setMessage("command has finished.");
                } else {
                    try {
                        String responseString = data.getString("ValteNorSDK_JSON_DATA");
                        // A wrong operation type or a blank body goes to the catch below, which
                        // records the error in apiError.
                        if (operation.getOperationType() != BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS || TextUtils2.isBlank(responseString))
                            throw new Exception("wrong operation type, update abort.");

                        JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();
                        JsonObject firmwareObject = responseObject.getAsJsonObject("firmware");
                        // The server's version replaces the requested one, so the download fetches
                        // the version whose hash is stored next.
                        firmwareVersion = firmwareObject.get("version").getAsString();
                        otaFileHash = firmwareObject.get("otaFileHash").getAsString();
                        featureBitmask = firmwareObject.get("featureBitmask").getAsInt();
                        downloadFirmware();
                    } catch (Exception e) {
                        BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "fail to get firmware status. %s", e.toString());
                        apiError.setStatusCode(-1);
                        apiError.setMessage("fail to get firmware status." + e.toString());
                    }
                }
            }

            @Override
            public void onOperationCompleted(BCOperation operation, Bundle data) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                // Failures that arrive after the command has ended are ignored.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED ||
                        getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    return;
                } else {
                    BCLog.Log.e("BCBeaconFirmwareUnencryptedUpdateCommand", "prepareForDownloadFirmware error %d, %s", error.getStatusCode(), error.getMessage());
                    apiError.setStatusCode(-1);
                    apiError.setMessage("Fail to download firmware status.");
                }
            }
        });
    }

    /**
     * startUpdate runs only when the Base64 SHA-1 of firmwareData matches otaFileHash, ignoring
     * case. A null hash or a mismatch only sets the error status code.
     */
    @Override
    public void onFirmwareReady() {
        //firmware validation
        if (otaFileHash != null &&
                otaFileHash.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareData))) {
            startUpdate();
        } else {
            apiError.setStatusCode(-1);
        }
    }

    /**
     * Sends the encrypted status with the version request, as in prepareStatusWrite.
     */
    public void downloadFirmware() {
        beacon.downloadOTAVersion(firmwareVersion, encryptedStatus, operationListener);
    }

    /**
     * Subclasses can return false to skip the indicator requirement.
     */
    @Override
    public boolean needsIndicator() {
        return true;
    }

    @Override  public void writeFirmwareData()
    {
        // All four inputs must be present: the firmware, plus the settings header, packets and MAC
        // prepared beforehand. If any is null, the command fails before anything is written.
        if (firmwareData != null && settingsHeader != null && settingsPackets != null && settingsMac != null) {
            //opcode - start update mode
            byte firstByte_enterOTAMode = (byte) (BC_BEACON_OPCODE_PREPARE_OTA.getValue() & 0xFF);
            // The opcode value is masked to its low 8 bits and sent as a one-byte write on the
            // data characteristic.
            byte[] startUpdateMode = { firstByte_enterOTAMode };
            writeValue(startUpdateMode, DATA_UUID);
            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write prepare OTA");
            awaitResponse(new ResponseListener() {
                @Override
                public void onResponse(Object characteristic) {
                    // With no settings packets, the future-settings step is skipped and the
                    // firmware stream starts at once.
                    if (settingsPackets.length == 0) {
                        onMacWritten();
                    }  else {
                        reportProgress(55, "Prepare Future settings");
                        BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "Prepare Future settings");

                        byte firstByte_altByPass = (byte) (BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue() & 0xFF);
                        // 0xFF shifted right by 8 is 0, so this second byte is always zero.
                        byte secondByte_altByPass = (byte) (0xFF >> 8);
                        byte[] by = { firstByte_altByPass, secondByte_altByPass };
                        writeValue(by, DATA_UUID);
                        awaitResponse(new ResponseListener() {
                            @Override public void onResponse(Object characteristic) {
                                reportProgress(57, "writing settings");
                                BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write settings sequences");
                                // Sends the settings sequence; the firmware stream follows from
                                // there.
                                writeFirmware();
                            }
                        });
                    }
                }
            });
        } else {
            fail("OTA requires Future Settings and OTA Data");
        }
    }

    @Override public void onMacWritten() {
        BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "start to writeFirmwareStreamData");

        reportProgress(70, "writing firmware");
        setState(BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);

        // Loads the image as the stream source; writeNextPacket and the timer below move through
        // it using dataIndex and dataLength.
        setStreamData(firmwareData);

        // 'write' and wait for success
        if (writeTimer != null) {
            // Any earlier timer is cancelled first, so only one timer ever writes packets for this
            // command.
            writeTimer.cancel();
        }
        // Resets the stream position before the new timer reads dataIndex.
        resetWriteState();
        writeTimer = new Timer("write firmware");
        // Fires at once and then every 20 ms. Each tick either sends the next packet or, once
        // dataIndex reaches dataLength, stops the timer and calls onStreamDataFinished.
        writeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (dataIndex >= dataLength) {
                    BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "stream data finished1.");
                    writeTimer.cancel();
                    writeTimer = null;
                    onStreamDataFinished();
                } else {
                    // Progress is the integer share of bytes sent; for example, 512 of 2048 gives
                    // 25.
                    reportProgress((dataIndex * 100) / dataLength, null);
                    writeNextPacket();
                }
            }
        }, 0, 20);

        // Watches responses while the stream runs. Descriptor responses and control-characteristic
        // responses are ignored, indicator notifications are decoded, and a write confirmation on
        // the data characteristic after the last byte ends the update.
        awaitResponse(new ResponseListener() {
            @Override
            public void onResponse(Object characteristic) {

                if (characteristic instanceof BluetoothGattDescriptor) {
                } else {
                    if (((BluetoothGattCharacteristic) characteristic).getUuid().compareTo(CONTROL_UUID) != 0) {
                        if (((BluetoothGattCharacteristic) characteristic).getUuid().compareTo(INDICATOR_UUID) == 0) {
                            byte[] rspIndicator = ((BluetoothGattCharacteristic) characteristic).getValue();
                            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "rspIndicator :%s", GsonProvider.getGson().toJson(rspIndicator));

                            if (rspIndicator.length >= 2) {
                                // The notify code is the first two bytes read big-endian; for
                                // example, {0x01, 0x02} gives 258.
                                int firstByte_notifyCode = rspIndicator[0] << 8;
                                int secondByte_notifyCode = rspIndicator[1];
                                int notifyCode = firstByte_notifyCode + secondByte_notifyCode;
                                // A retransmit request only has its 16-byte-unit block index
                                // logged, so block 3 maps to byte offset 48; the stream position
                                // is not changed.
                                if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue()) {
                                    if (rspIndicator.length >= 4) {
                                        int byteIndexMSB = rspIndicator[2] << 8;
                                        int byteIndexLSB = rspIndicator[3];
                                        int byteIndex = byteIndexMSB + byteIndexLSB; //each index is 16 bytes
                                        BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex, dataIndex, byteIndex * 16);
                                    }
                                } else if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {
                                    BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "OTA Alignment Error.notifyCode %d", notifyCode);
                                    // An alignment error stops the update at once.
                                    fail("OTA Alignment Error.");
                                }
                            }
                        } else if (((BluetoothGattCharacteristic) characteristic).getUuid().compareTo(DATA_UUID) == 0 && dataIndex >= dataLength) {
                            // Reached only once dataIndex has passed the end of the stream.
                            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write dfu data done.");
                            finishUpdate();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops the write timer if it is still running, so no more packets are sent after the update
     * finishes.
     */
    @Override
    public void finishUpdate() {
        super.finishUpdate();
        if (writeTimer != null) {
            writeTimer.cancel();
            writeTimer = null;
        }

        // If the firmware reports the status-supported feature bit, completion waits for a new
        // status; otherwise it completes at once.
        if ((featureBitmask & BCBeaconUpdates.BCFeatureFlags.STATUS_SUPPORTED.getValue()) != 0) {
            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "waiting for status");
            reportProgress(95, "Waiting for Status.");
            //wait for status before completion
            final BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().findCachedBeacon(this.beacon);
            if (beacon == null) {
                completeUpdate();
            } else {
                // Asks for the encrypted status advertisement data, then waits for it before
                // completing.
                beacon.remoteAdDataForAdDataTypeKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY");
                waitForStatus();
            }
        } else {
            completeUpdate();
        }

    }
}
