/*
 * Updates a beacon's settings with plain writes. It fetches the latest beacon version from the
 * server, connects and logs in, then writes control data, the proximity UUID and the version
 * number to the control characteristic. Each step installs the next CommandCallback with
 * setNextCallback, and each write callback checks which characteristic answered before going on.
 * Server replies arrive through beaconCallback, which also ends the command. A confirmation
 * triggers a beacon and region refresh, the refresh result calls finish, and an error calls fail.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconSettingsUpdateLegacyCommand extends BCBeaconCommand {
    /**
     * Set only in onDidGetLatestBeaconVersion; each write step does nothing while it is null.
     */
    private BCBeaconVersion beaconVersion;

    public BCBeaconSettingsUpdateLegacyCommand(BCBeaconInternal beacon, String beaconID) {
        super(beacon, beaconID);
        retriesRemaining = 5;
    }

    public void fetchLatestVersion() {
        beacon.getLatestBeaconVersion(beaconCallback);
    }

    @Override
    public void start() {
        // Connecting waits for the version reply, which calls connect in
        // onDidGetLatestBeaconVersion.
        fetchLatestVersion();
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /*=================================================================
        Connect, Login, Write 1, Write 2, Write 3
    ==================================================================*/

    BCBeaconCommand.CommandCallback loginCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            reportProgress(20, "Writing 0");
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "start to login...");
            login(writeControlCallback);
        }
    };


    BCBeaconCommand.CommandCallback writeControlCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            // Only a non-null characteristic other than the login one is rejected, so a null
            // result still goes on to the writes.
            if (characteristic != null && characteristic.getUuid().compareTo(UUID_LOGIN) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                reportProgress(60, "Writing 1");

                int major, minor, privacyDuration;

                // Missing values fall back: major and minor to 0, and privacy duration to 1440
                // further down.
                major = beaconVersion.getMajor() != null ? beaconVersion.getMajor().intValue() : 0;
                minor = beaconVersion.getMinor() != null ? beaconVersion.getMinor().intValue() : 0;

                // Measured power prefers the version's own value, then the loudness's value, then
                // -80.
                byte measuredPower = -80;
                Integer measuredPowerAt1Meter = beaconVersion.getMeasuredPowerAt1Meter();
                if (measuredPowerAt1Meter == null) {
                    if (beaconVersion.getBeaconLoudness() != null) {
                        measuredPower = (byte) beaconVersion.getBeaconLoudness().getMeasuredPowerAt1Meter();
                    }
                } else {
                    measuredPower = measuredPowerAt1Meter.byteValue();
                }

                privacyDuration = beaconVersion.getPrivacyDuration() != null ? beaconVersion.getPrivacyDuration().intValue() : 1440;

                // Loudness, target speed and mode have no fallback, so a version without one of
                // them fails the command.
                if (beaconVersion.getBeaconLoudness() == null || beaconVersion.getTargetSpeed() == null || beaconVersion.getBeaconMode() == null) {
                    fail("beacon version has no loudness, target speed or mode");
                    return;
                }
                writeControlData((byte) beaconVersion.getBeaconLoudness().getLevel(),
                        beaconVersion.getTargetSpeed().getMilliseconds(),
                        measuredPower, (byte) beaconVersion.getBeaconMode().getBeaconModeID(),
                        major, minor, privacyDuration);
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
                setNextCallback(writeUuidCallback);
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
            }
        }
    };


    BCBeaconCommand.CommandCallback writeUuidCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            // Unlike the login step, a null characteristic is rejected here.
            if (characteristic == null || characteristic.getUuid().compareTo(CONTROL_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                reportProgress(70, "Writing 2");
                String uuidStr = "00000000-0000-0000-0000-000000000000";
                // A blank proximity UUID from the server is replaced by the fixed default above.
                if (!TextUtils2.isBlank(beaconVersion.getProximityUUID())) {
                    uuidStr = beaconVersion.getProximityUUID();
                }
                writeProximityUuid(uuidStr);
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);
                setNextCallback(writeVersionCallback);
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");
            }
        }
    };


    BCBeaconCommand.CommandCallback writeVersionCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            if (characteristic == null || characteristic.getUuid().compareTo(CONTROL_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                reportProgress(80, "Writing 3");
                // Only the low 8 bits of the version are written; e.g. version 300 becomes byte
                // 44.
                writeVersion(Integer.valueOf(beaconVersion.getVersion().intValue()).byteValue());
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
                setNextCallback(finishCallback);
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
            }
        }
    };


    BCBeaconCommand.CommandCallback finishCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            if (characteristic != null && characteristic.getUuid().compareTo(CONTROL_UUID) == 0) {
                // The state is assigned directly, and the connection is closed before the server
                // confirmation is requested.
                state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
                reportProgress(90, "Comfirming");
                disconnect();
                confirmVersion();
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
            } else {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
            }
        }
    };

    public void confirmVersion() {
        // Returns without a request when the beacon or the fetched version is null; otherwise
        // sends the fetched version number through beaconCallback.
        if (beacon == null || beaconVersion == null) {
            return;
        }
        beacon.confirmBeaconVersion(beaconVersion.getVersion(), beaconCallback);
        BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "send confirmation beaconid %s new beaconid %s,new version %d", beacon.id, beaconVersion.getBeaconID(), beaconVersion.getVersion());

    }


    /*=================================================================
        BCBeaconCallback
    ==================================================================*/

    protected BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        // Handlers with empty bodies ignore those replies. Only the latest-version, confirm,
        // refresh and error handlers drive this command, and the encrypted subclass reuses the
        // same instance.
        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {

        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {

        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion version) {
            // The version is stored before connect so the write steps can read it; the connection
            // result goes to loginCallback.
            beaconVersion = version;
            reportProgress(10, "Retrieved");
            connect();
            setNextCallback(loginCallback);
        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // After confirmation the beacon is refreshed and the regions reloaded; finish waits
            // for onDidRefreshBeacon.
            beacon.refreshBeacon(beaconCallback);
            ServiceLocator.getInstance().getBeaconRegionManager().refreshRegions();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");
        }

        @Override
        public void onDidUpdateBeacon() {

        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Any reported server error fails the whole command.
            fail(error);
        }

        @Override
        public void onDidRefreshBeacon() {
            finish();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {

        }
    };
}
