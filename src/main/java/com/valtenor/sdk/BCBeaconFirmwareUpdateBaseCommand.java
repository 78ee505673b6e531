/*
 * Drives a firmware update of a Bluetooth beacon as a chain of GATT callbacks, leaving the actual
 * firmware writes to subclasses through five abstract hooks. execute connects, connectCallback
 * logs in, loginCallback asks the beacon for its encrypted status, and readStatusCallback stores
 * that status as Base64 before handing over to keepAliveCallback. keepAliveCallback keeps
 * re-sending the status request until apiError holds the server's answer, then calls
 * writeFirmwareData. Network results come back through operationListener, which fills firmwareData
 * and the settings header, packets and MAC. The update is confirmed either through completeUpdate
 * or through waitForStatus polling advertisements, and both paths end with a beacon refresh that
 * calls finish.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BCBeaconFirmwareUpdateBaseCommand extends BCBeaconCommand {
    // single-byte request that asks the beacon for its encrypted status
    protected static byte[] ENCRYPTED_STATUS_REQUEST = {(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

    protected GetHexFirmwareRequestOperation hexFirmwareOperation = new GetHexFirmwareRequestOperation();
    protected CacheObjectOperation cacheObjectOperation = new CacheObjectOperation();
    /**
     * Shared result slot for server calls: Integer.MAX_VALUE means no answer yet, 0 means future
     * settings were parsed, and any other code is an error. keepAliveCallback branches on these
     * three cases.
     */
    protected BCError apiError = new BCError(Integer.MAX_VALUE, "init");

    /**
     * Filled by operationListener when the hex or OTA firmware download succeeds; subclasses read
     * it after onFirmwareReady.
     */
    protected int firmwareHeaderLength;
    protected byte[] firmwareData;
    /**
     * Base64 of the indicator value read in readStatusCallback; startUpdate sends it to the
     * server, so it must be set before startUpdate runs.
     */
    protected String encryptedStatus;
    protected int firmwareOffset;
    protected byte[] settingsHeader;
    protected byte[] settingsPackets;
    protected byte[] settingsMac;
    /**
     * Created by waitForStatus and cancelled either by fail or by checkStatus once a status is
     * found.
     */
    protected java.util.Timer statusTimer;

    protected int statusCheckCount;
    /**
     * Sent both when downloading future settings and in the confirmation body built in
     * onDidGetLatestBeacon.
     */
    protected String firmwareVersion = "latest";
    /**
     * Each status request produces two results, one for the control write and one for the
     * indicator, and both flags must be set before it acts. The flags live in this single instance
     * and persist across calls; the re-polling branch clears them.
     */
    CommandCallback keepAliveCallback = new CommandCallback() {
        boolean apiSucceeded = false;
        boolean controlWritten = false;
        boolean apiWritten = false;

        @Override
        public void onResult(Object o) {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) o;
            // Only valid after readStatusCallback has switched the state to KEEP_ALIVE; any other
            // state cancels both server operations and fails the command.
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
                hexFirmwareOperation.cancel();
                cacheObjectOperation.cancel();
                fail("incorrect state");
                reportProgress(0, "fail: incorrect state.");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "command state is %s", getState());
            } else {
                if (c.getUuid().compareTo(BCBeaconCommand.INDICATOR_UUID) == 0) {
                    apiWritten = true;
                    // An indicator result is where the server's answer is checked. A real error
                    // code fails right away, while MAX_VALUE (no answer yet) falls through to the
                    // re-poll below.
                    if (apiError.getStatusCode() == 0) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "api returned with no error, go on writing fw and settings sequence.");
                        apiSucceeded = true;
                    } else if (apiError.getStatusCode() != Integer.MAX_VALUE) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "error: api returned with error code :%d %s", apiError.getStatusCode(), apiError.getMessage());
                        reportProgress(0, "fail: api returned with error code.");
                        fail("api returned with error code :" + apiError.getStatusCode() + " " + apiError.getMessage());
                        return;
                    }
                } else if (c.getUuid().compareTo(BCBeaconCommand.CONTROL_UUID) == 0) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "data write on control.");
                    controlWritten = true;
                }

                if (controlWritten && apiWritten) {
                    // Proceeds to the subclass firmware write once applyFutureSettings has set the
                    // code to 0, whether that happened during this round or an earlier one.
                    if (apiSucceeded || apiError.getStatusCode() == 0) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing firmwares.");
                        reportProgress(70, "firmware downloaded.");
                        writeFirmwareData();
                    } else if (apiError.getStatusCode() == Integer.MAX_VALUE) {
                        if (!writeValue(ENCRYPTED_STATUS_REQUEST, BCBeaconCommand.CONTROL_UUID)) {
                            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "KAL write status op fail.");
                            fail("write status op fail.");
                        } else {
                            apiWritten = false;
                            controlWritten = false;
                            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", c.getUuid());
                        }
                    }
                }
            }
        }
    };

    /**
     * Waits for both the control write result and the indicator result of the first status
     * request, in either order, before moving on.
     */
    CommandCallback readStatusCallback = new CommandCallback() {
        boolean controlCalledBack = false;
        boolean statusRead = false;

        @Override
        public void onResult(Object o) {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) o;
            if (c.getUuid().compareTo(BCBeaconCommand.CONTROL_UUID) == 0) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlCalledBack = true;
            } else if (c.getUuid().compareTo(BCBeaconCommand.INDICATOR_UUID) == 0) {
                // The state is set to KEEP_ALIVE here, before keepAliveCallback is installed,
                // because that callback fails in any other state.
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                // The characteristic value is cloned before encoding, so the stored status cannot
                // change if the characteristic buffer is later reused.
                encryptedStatus = Base64.encodeToString((byte[]) (c.getValue().clone()), Base64.NO_WRAP);
                statusRead = true;
            }

            if (controlCalledBack && statusRead) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "read status data.");
                reportProgress(40, "downloading firmware");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - write status op to drive data out.");
                // The subclass hook runs before keepAliveCallback is installed and the next status
                // request is written, so whatever it starts overlaps the keep-alive rounds.
                prepareStatusWrite();
                setNextCallback(keepAliveCallback);
                if (!writeValue(ENCRYPTED_STATUS_REQUEST, BCBeaconCommand.CONTROL_UUID)) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "keep alive write status op fail.");
                    fail("write status op fail.");
                }
            }
        }
    };

    BCBeaconCommand.CommandCallback loginCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object o) {
            // Subclasses that report needsIndicator true cannot continue without the indicator
            // characteristic, because status answers and server results are tracked through it.
            if (needsIndicator() && !hasIndicatorCharacteristic()) {
                fail("Firmware update need indicator characteristic.");
            } else if (!writeValue(ENCRYPTED_STATUS_REQUEST, BCBeaconCommand.CONTROL_UUID)) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write status op fail.");
                fail("write status op fail.");
            } else {
                setNextCallback(readStatusCallback);
                reportProgress(30, "reading status.");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start reading status");
            }
        }
    };

    CommandCallback connectCallback = new CommandCallback() {
        @Override
        public void onResult(Object o) {
            // Reached after connect in execute; marks the command as CONNECTED, which isTimedOut
            // gives the long 450-second limit.
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            reportProgress(5, "logging in");
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start logging in");
            login(loginCallback);
        }
    };

    /**
     * Receives results from the firmware download, the future-settings download and the
     * confirmation call, and tells them apart by operation type.
     */
    protected OperationCallback operationListener = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle json) {
            // A late result after finish or fail is not applied. It only records -1 in apiError,
            // so keepAliveCallback would not treat it as success.
            if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "onDidGetFirmware called back when command has finished.");
                apiError.setStatusCode(-1);
                apiError.setMessage("command has finished.");
                return;
            }

            if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE
                    || operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                // The bundle keys here must match those used by the download operation; subclasses
                // use the header length to split firmwareData.
                int headerLen = json
                        .getInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN");
                byte[] hexByteArray = json
                        .getByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY");
                firmwareHeaderLength = headerLen;
                firmwareData = hexByteArray;
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "%d bytes have been downloaded. header length %d", hexByteArray.length, headerLen);
                reportProgress(50, "firmware downloading done");
                BCBeaconFirmwareUpdateBaseCommand.this.onFirmwareReady();
            } else if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm: %s", json.get("ValteNorSDK_JSON_DATA"));
                // A successful confirmation triggers a refresh, and onDidRefreshBeacon then calls
                // finish, which ends the legacy confirmation path.
                BCBeaconFirmwareUpdateBaseCommand.this.beacon.refreshBeacon(beaconCallback);
            } else if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                // The payload is a JSON object whose "settings" string is Base64. Any parse error,
                // including a missing key, is recorded as -1 in apiError instead of being thrown.
                try {
                    String jsonString = json
                            .getString("ValteNorSDK_JSON_DATA");
                    JsonObject obj = new JsonParser().parse(jsonString)
                            .getAsJsonObject();
                    String settings = obj.get("settings").getAsString();
                    applyFutureSettings(settings);
                } catch (Exception e) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "fail to get future settings. %s", e);
                    apiError.setStatusCode(-1);
                    apiError.setMessage("fail to get future settings." + e.toString());
                }
            }
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle localOperation) {

        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // The server error is copied into apiError first, so keepAliveCallback sees a non-MAX
            // code. Every failure, whatever the operation type, then reaches fail at the end.
            apiError.setStatusCode(error.getStatusCode());
            apiError.setMessage(error.getMessage());
            if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE
                    || operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "hex fw api error: %s %d", error.getMessage(), error.getStatusCode());
            } else if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm api fails: %s %d", error.getMessage(), error.getStatusCode());
                fail("firmware confirm api fails." + error.getMessage());
            } else if (operation
                    .getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "get future settings error: %s %d", error.getMessage(), error.getStatusCode());
            }
            fail("error " + error.getMessage());
        }
    };

    protected BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {
        }

        @Override
        public void onDidUpdateBeacon() {

        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode modes[]) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness loudnesses[]) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed targetSpeeds[]) {

        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion beaconRegions[]) {

        }

        // The status-based confirmation path also finishes through a refresh, which leads to
        // onDidRefreshBeacon.
        @Override
        public void onDidConfirmBeaconVersion() {
            beacon.refreshBeacon(beaconCallback);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "update comfirmed");
        }

        @Override
        public void onDidRefreshBeacon() {
            // Calling finish here makes the command's end depend on a completed refresh, in both
            // confirmation paths.
            finish();
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "refresh beacon done");
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {
            // Builds a two-level body in which the inner map becomes a JSON string stored under
            // "beacon". With the default version this gives
            // {"beacon":"{\"firmwareVersion\":\"latest\",\"beaconMode\":\"{\\\"id\\\":1}\"}"},
            // though map order may vary.
            String path = "beacons/" + beacon.getBeaconID();

            String fw = firmwareVersion;
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("firmwareVersion", fw);
            dataMap.put("beaconMode", "{\"id\":1}");

            String newBeacon = GsonProvider.getGson().toJson(dataMap);

            dataMap = new HashMap<String, String>();
            dataMap.put("beacon", newBeacon);

            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "onDidGetLatestBeacon, %s, path: %s, new %s", GsonProvider.getGson().toJson(dataMap), path, newBeacon);
            // A fresh operation is used instead of the cacheObjectOperation field, so fail's
            // cancel of that field does not reach this confirmation request.
            CacheObjectOperation opper = new CacheObjectOperation();
            opper.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM);
            opper.setPath(path);
            opper.setParams(dataMap);
            opper.execute(operationListener);
        }

        @Override
        public void onDidFailWithError(BCError err) {
            fail("beaconapi callback fails." + err.getMessage());
        }
    };

    /**
     * The connection itself comes from the superclass; this class only drives the steps after it.
     */
    public BCBeaconFirmwareUpdateBaseCommand(BCBeaconInternal beacon,
                                             String macAddress) {
        super(beacon, macAddress);

        // No retries: a failed update is reported once instead of restarting part way through a
        // firmware write.
        retriesRemaining = 0;
    }

    @Override
    public void fail(String msg) {
        // Cancels pending server calls and the status timer before the superclass failure
        // handling, so neither can call back into a failed command and start new writes.
        hexFirmwareOperation.cancel();
        cacheObjectOperation.cancel();
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        super.fail(msg);
    }

    /**
     * Needs encryptedStatus from readStatusCallback. The result arrives in operationListener and
     * ends in applyFutureSettings, which sets apiError to 0 on success.
     */
    public void startUpdate() {
        reportProgress(55, "downloading settings");
        beacon.downloadFutureSettings(firmwareVersion, encryptedStatus, operationListener);
    }

    /**
     * Legacy confirmation: fetches the latest beacon, and onDidGetLatestBeacon posts the
     * confirmation whose success leads to a refresh and finish.
     */
    protected void completeUpdate() {
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "Confirm firmware update legacy.");
        reportProgress(98, "Confirming");
        beacon.getLatestBeacon(beaconCallback);
    }

    /**
     * Polls once a second after a one-second delay. checkStatus fails once the count passes 90, so
     * at most 91 reads happen and the timeout fires on about the 92nd second.
     */
    protected void waitForStatus() {
        statusTimer = new java.util.Timer("repeatCheckingStatus");
        statusCheckCount = 0;
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkStatus();
            }
        }, 1000, 1000);
    }

    protected void checkStatus() {
        List<String> adKeys = new ArrayList<String>();
        adKeys.add("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
        // Status is read from the session's cached copy of the beacon, whose latest advertisement
        // data must carry the encrypted status.
        BCBeaconInternal beacon = ServiceLocator.getInstance().getSessionManager().findCachedBeacon(this.beacon);
        if (beacon == null && statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
            fail("Cached beacon is null.");
            return;
        }
        // Example: checks with counts 0 to 90 read the status; the next tick sees 91 > 90 and
        // fails, and fail also cancels the timer.
        if (statusCheckCount > 90) {
            fail("Timeout of waiting for status");
            return;
        }
        statusCheckCount++;
        String status = beacon.getStringFromLatestAdDataForKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY", adKeys);
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s", status);
        // The status arrives as a hex string, is turned into bytes and then sent for confirmation.
        // The timer is cancelled first so the status is not confirmed twice.
        if (status != null) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s %s", status, Base64.encodeToString(HexUtils.fromHexString(status), Base64.NO_WRAP));
            statusTimer.cancel();
            confirmWithStatus(HexUtils.fromHexString(status));
        }
    }

    protected void confirmWithStatus(byte[] status) {
        reportProgress(98, "Confirming");
        beacon.confirmBeaconUpdateWithStatusData(status, beaconCallback);
    }


    /**
     * Starts the chain; connectCallback is installed as the next callback and receives the
     * connection result.
     */
    @Override
    public void execute() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        reportProgress(1, "connecting");
        connect();
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start connecting");
        setNextCallback(connectCallback);
    }

    /**
     * Active phases get 450000 ms (7.5 minutes) since the last update because firmware transfer is
     * slow. Connecting and disconnecting get 60000 ms (one minute), and other states use the
     * superclass rule.
     */
    @Override
    public boolean isTimedOut() {
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE) {
            Date currentDate = new Date();
            if ((currentDate.getTime() - getLastUpdateTime().getTime()) > 450000L) {
                return true;
            } else {
                return false;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING) {
            Date currentDate = new Date();
            if ((currentDate.getTime() - getLastUpdateTime().getTime()) > 60000) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.isTimedOut();
        }
    }

    // layout: 16-byte header, payload, 16-byte MAC
    protected void applyFutureSettings(String set) {
        if (set == null) {
            apiError.setStatusCode(-1);
            apiError.setMessage("futue settings is null.");
        } else {
            byte[] settings = Base64.decode(set, Base64.NO_WRAP);
            // Needs more than 32 bytes so at least one payload byte sits between header and MAC.
            // Example: 64 decoded bytes give header bytes 0–15, a 32-byte payload at 16–47 that
            // becomes two packets, and MAC bytes 48–63.
            if (settings.length > 32) {
                settingsHeader = new byte[16];
                System.arraycopy(settings, 0, settingsHeader, 0, 16);
                buildBulkPackets(settings, 16, settings.length - 32);
                settingsMac = new byte[16];
                System.arraycopy(settings, settings.length - 16, settingsMac, 0, 16);
                // Setting 0 is the success signal that lets keepAliveCallback call
                // writeFirmwareData.
                apiError.setStatusCode(0);
            } else {
                apiError.setStatusCode(-1);
                apiError.setMessage("Settings Data is wrong length " + settings.length);
            }
        }
    }

    // each 18-byte packet: opcode, packet index, up to 16 payload bytes
    private void buildBulkPackets(byte[] settings, int offset, int length) {
        // Rounds up. Example: a 20-byte payload gives 1 + 1 = 2 packets in 36 bytes; the second
        // packet copies 4 bytes and leaves the remaining 12 as zeros from array initialisation.
        int numPackets = ((length / 16) + ((length % 16) != 0 ? 1 : 0));
        settingsPackets = new byte[18 * numPackets];
        for (int ii = 0; ii < numPackets; ii++) {
            int chunkLen = Math.min(16, length - 16 * ii);
            settingsPackets[18 * ii] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The cast keeps only the low 8 bits of the index, so indexes repeat after 256
            // packets.
            settingsPackets[18 * ii + 1] = (byte) ii;
            System.arraycopy(settings, 16 * ii + offset, settingsPackets, 18 * ii + 2, chunkLen);
        }
    }

    /**
     * Sends the settings in three steps, each waiting for the previous write's callback: the
     * header as IV, the packets as 18-byte bulk writes, then the MAC. onMacWritten runs once the
     * MAC write comes back on the control characteristic.
     */
    protected void writeFirmware() {
        writeIv(settingsHeader);
        setNextCallback(new CommandCallback() {
            @Override
            public void onResult(Object o) {
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) o;
                writeBulkData(settingsPackets, 18);
                setNextCallback(new CommandCallback() {
                    @Override
                    public void onResult(Object o) {
                        // A descriptor result also advances to the next packet. Control results go
                        // on until dataIndex reaches dataLength, which are set by the inherited
                        // writeBulkData.
                        if (o instanceof BluetoothGattDescriptor) {
                            writeNextPacket();
                            return;
                        }
                        BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) o;
                        if (c.getUuid().compareTo(BCBeaconCommand.CONTROL_UUID) == 0) {
                            if (dataIndex < dataLength) {
                                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk next ...");
                                writeNextPacket();
                            } else {
                                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk data all done ...");
                                writeMac(settingsMac);
                                setNextCallback(new CommandCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                        BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) o;
                                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac back, uuid %s", c.getUuid());
                                        // Indicator results and results from other characteristics
                                        // are ignored while waiting for the MAC write; only a
                                        // control result continues.
                                        if (c.getUuid().compareTo(BCBeaconCommand.INDICATOR_UUID) != 0) {
                                            if (c.getUuid().compareTo(BCBeaconCommand.CONTROL_UUID) == 0) {
                                                onMacWritten();
                                            } else {
                                                return;
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "char found: %s", o.getClass().getSimpleName());
                            return;
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from readStatusCallback just before the keep-alive rounds start.
     */
    public abstract void prepareStatusWrite();

    /**
     * Called when firmwareData and firmwareHeaderLength are set after a successful download.
     */
    public abstract void onFirmwareReady();

    /**
     * Checked by loginCallback; true makes a missing indicator characteristic fatal.
     */
    public abstract boolean needsIndicator();

    /**
     * Called by keepAliveCallback once future settings have been applied.
     */
    public abstract void writeFirmwareData();

    /**
     * Called after the settings MAC write is confirmed on the control characteristic.
     */
    public abstract void onMacWritten();
}
