/*
 * Turns raw manufacturer data into a map of string values keyed by BCBeaconUpdates constants, or
 * returns null when the bytes do not match the expected header. It keeps no state and cannot be
 * instantiated.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the manufacturer specific data of an advertisement into the ad data map the beacon
 * manager works with (BC_AD_DATA_* keys, all values strings).
 */
final class AdvertisementParser {

    private AdvertisementParser() {
    }

    /**
     * Parses an iBeacon frame: company ID 0x004C (little endian), type 0x02, length 0x15, then the
     * 16 byte proximity UUID, major and minor (big endian) and the signed measured power at one
     * meter. For example 4C 00 02 15, UUID, 00 01, 00 02, C5 gives major 1, minor 2, power -59.
     *
     * @param manufacturerData manufacturer data starting with the company ID
     * @return the ad data, or null when the data is no iBeacon frame
     */
    public static Map<String, Object> parse(byte[] manufacturerData) {
        // 25 bytes are needed: 4 header, 16 UUID, 2 major, 2 minor and 1 power. Longer arrays
        // pass, and the extra bytes are ignored.
        if (manufacturerData == null || manufacturerData.length < 25
                || manufacturerData[0] != 0x4C || manufacturerData[1] != 0x00
                || manufacturerData[2] != 0x02 || manufacturerData[3] != 0x15) {
            return null;
        }
        // Window over bytes 4 to 24. ByteBuffer reads big endian by default, so the UUID's first
        // eight bytes become its most significant bits.
        ByteBuffer buffer = ByteBuffer.wrap(manufacturerData, 4, 21);
        UUID proximityUuid = new UUID(buffer.getLong(), buffer.getLong());
        Map<String, Object> adData = new HashMap<>();
        adData.put(BCBeaconUpdates.BC_AD_DATA_TYPE_KEY, BCBeaconUpdates.BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);
        adData.put(BCBeaconUpdates.BC_AD_DATA_PROXIMITY_UUID_STRING_KEY, proximityUuid.toString().toUpperCase(Locale.US));
        // Masking makes major and minor unsigned, so FF FF gives 65535 rather than -1.
        adData.put(BCBeaconUpdates.BC_AD_DATA_MAJOR_KEY, String.valueOf(buffer.getShort() & 0xFFFF));
        adData.put(BCBeaconUpdates.BC_AD_DATA_MINOR_KEY, String.valueOf(buffer.getShort() & 0xFFFF));
        // The power stays signed, unlike major and minor.
        adData.put(BCBeaconUpdates.BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, String.valueOf(buffer.get()));
        return adData;
    }
}
