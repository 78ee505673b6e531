/*
 * Runs the firmware update for beacons that take the older erase-based update path, reusing most
 * of the unencrypted update flow. beginPreparation fetches the firmware status for the beacon's
 * model number, stores the version, hash and feature bitmask from the reply, and then downloads
 * the image. When the image is ready, its SHA-1 hash is checked, the command connects and logs in,
 * and it runs a chain of opcodes (power on, erase block 0, erase block 1, erase pointer). Each
 * opcode is written only after the beacon answers the one before it. The streamed firmware write
 * and the completion handling are inherited from the parent class.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_0;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_1;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_POINTER;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_POWER_ON;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LegacyFirmwareUpdateCommand extends UnencryptedFirmwareUpdateCommand {

    /**
     * Preparing covers the status fetch and the download, so this state gets a fixed 60000 ms
     * limit measured from the last state update. For example, 61 s after the last update the
     * command reports a time-out. In every other state the parent's rule applies.
     */
    @Override
    public boolean isTimedOut() {
        // While preparing, the command times out after 60 seconds
        if (getState() == BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION)
            return (System.currentTimeMillis() - getLastUpdateTime().getTime()) > 60000L;
        else
            return super.isTimedOut();
    }

    /**
     * Returns false, which differs from the parent's true, so the inherited flow does not require
     * the indicator for this kind of beacon.
     */
    @Override
    public boolean needsIndicator() {
        return false;
    }

    /**
     * Holds the hash from the model-level status reply; onFirmwareReady checks the downloaded
     * image against this field, not the inherited otaFileHash, which this class's
     * prepareStatusWrite never sets.
     */
    String otaFileHash2 = null;
    public LegacyFirmwareUpdateCommand(BCBeaconInternal beacon, String callbackID) {
        super(beacon, callbackID);
    }

    @Override
    public void beginPreparation()
    {
        // The state is set before the request so that the 60-second preparing time-out in
        // isTimedOut applies while the status is fetched.
        setState(BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        prepareStatusWrite();
    }

    @Override
    public void prepareStatusWrite() {
        final CacheObjectOperation cacheOperation = new CacheObjectOperation();
        // The firmware is looked up by model number and version alone, with no encrypted status
        // query, unlike the parent's per-beacon path.
        cacheOperation.setPath(String.format(Locale.US, "beaconModels/%s/firmware/%s", beacon.getModelNumber(), firmwareVersion));
        cacheOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
        cacheOperation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation operation, Bundle data) {
                // A reply that arrives after the command has already finished or failed is not
                // processed further.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED ||
                        getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    fail("command has finished.");
                } else {
                    try {
                        String responseString = data.getString("ValteNorSDK_JSON_DATA");
                        // A reply from a different operation type or with a blank JSON body is
                        // turned into an exception, so it goes to the catch below and no download
                        // is started.
                        if (operation.getOperationType() != BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS || TextUtils2.isBlank(responseString))
                            throw new Exception("wrong operation type, update abort.");

                        // The reply must hold a "firmware" object with "version", "otaFileHash"
                        // and "featureBitmask"; if any of these is missing, the exception from the
                        // parser is caught below.
                        JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();
                        JsonObject firmwareObject = responseObject.getAsJsonObject("firmware");
                        firmwareVersion = firmwareObject.get("version").getAsString();
                        otaFileHash2 = firmwareObject.get("otaFileHash").getAsString();
                        featureBitmask = firmwareObject.get("featureBitmask").getAsInt();
                        // The version from the server replaces the requested one, so the download
                        // below asks for exactly the version whose hash was just stored.
                        downloadFirmware();
                    } catch (Exception e) {
                        BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "fail to get firmware status.%s", e);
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
                // A failure is turned into fail() only while the command is still active, so a
                // late callback cannot fail the command a second time.
                if (getState() != BC_BEACON_COMMAND_STATE_FINISHED &&
                        getState() != BC_BEACON_COMMAND_STATE_FAILED) {
                    fail("prepareForDownloadFirmware error " + error.getStatusCode() + ", " + error.getMessage());
                }
            }
        });
    }

    /**
     * Each opcode is written from inside the response callback of the one before it, so the beacon
     * always acknowledges an opcode before the next one is sent. The order is power on, erase
     * block 0, erase block 1, erase pointer, and then the firmware write.
     */
    protected void runEraseSequence()  {
    /*
        opcode power on
    */
       writeOpcode(BC_BEACON_OPCODE_POWER_ON, null);
        awaitResponse(new ResponseListener() {
            @Override
            public void onResponse(Object characteristic) {
                BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "opcode power on done.");
                // opcode erase block 0
                writeOpcode(BC_BEACON_OPCODE_ERASE_BLOCK_0, null);
                // check indication
                awaitResponse(new ResponseListener() {
                    @Override
                    public void onResponse(Object characteristic) {
                        BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "opcode erase block 0 done.");
                        // opcode erase block 1
                        writeOpcode(BC_BEACON_OPCODE_ERASE_BLOCK_1, null);
                        // check indication
                        awaitResponse(new ResponseListener() {
                            @Override
                            public void onResponse(Object characteristic) {
                                BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "opcode erase block 1 done.");
                                // opcode erase pointer
                                writeOpcode(BC_BEACON_OPCODE_ERASE_POINTER, null);
                                // check indication
                                awaitResponse(new ResponseListener() {
                                    @Override
                                    public void onResponse(Object characteristic) {
                                        BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "opcode erase pointer done.");
                                        // Reached only after all four opcodes have been
                                        // acknowledged.
                                        writeFirmwareData();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The update goes ahead only when the Base64 SHA-1 of firmwareData equals the stored hash,
     * ignoring case. A null hash (for example, when the status fetch failed) always leads to
     * fail().
     */
    @Override public void onFirmwareReady() {
        //firmware validation
        if (otaFileHash2 != null &&
                otaFileHash2.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareData))) {
            // The indicator check is registered before waiting, so the first response marks the
            // link as ready for login.
            needsIndicatorCheck();
            awaitResponse(new ResponseListener() {
                @Override
                public void onResponse(Object characteristic) {
                    // Progress starts at 5 % here. The streamed write later reports from 70 % up,
                    // as set in onMacWritten.
                    setState(BC_BEACON_COMMAND_STATE_CONNECTED);
                    reportProgress(5, "login...");
                    BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "start logging in");
                    login(new ResponseListener() {
                        @Override public void onResponse(Object characteristic) {
                            BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "logged in..");
                            runEraseSequence();
                        }
                    });
                }
            });
        } else
        {
            fail("ota file hash not match.");
        }
    }

    /**
     * Goes straight to the streamed firmware write and skips the parent's prepare-OTA and
     * future-settings steps, because this path needs no settings data.
     */
    @Override  public void writeFirmwareData()
    {
        onMacWritten();
    }

    /**
     * Passes null in place of the encrypted status, matching the status request, which did not
     * send one.
     */
    @Override public void downloadFirmware() {
        beacon.downloadOTAVersion(firmwareVersion, null, operationListener);
    }
}
