/*
 * Holds one received Bluetooth LE advertisement and decodes its raw payload into a name, service
 * UUIDs, service data, transmit power and manufacturer data. The constructor copies the bytes and
 * parses them at once, walking length-prefixed structures and filling the collections. The getters
 * then read the parsed fields, and getName prefers the advertised name over the fallback the
 * caller supplied.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ScanRecord {

    private UUID uuid;
    private Date timestamp;
    private String address;
    private int rssi;
    private byte[] rawBytes;
    private List<ParcelUuid> serviceUuids;
    private String localName;
    /**
     * Integer.MIN_VALUE means no transmit-power field was seen.
     */
    private int txPower = Integer.MIN_VALUE;
    private Map<ParcelUuid, byte[]> serviceData;
    private List<byte[]> manufacturerData;
    private String fallbackName;

    public UUID getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    /**
     * A blank advertised name, including one that was never present, falls back to the name passed
     * to the constructor.
     */
    public String getName() {
        return TextUtils2.isBlank(localName) ? fallbackName : localName;
    }

    /**
     * Only the first manufacturer-data structure is returned, including its two leading identifier
     * bytes; the result is null when there was none.
     */
    public byte[] getManufacturerData() {
        return manufacturerData != null && manufacturerData.size() > 0 ? manufacturerData.get(0) : null;
    }

    public ScanRecord(UUID uuid, Date timestamp, String fallbackName, String address, int rssi, byte[] rawBytes) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.fallbackName = fallbackName;
        this.address = address;
        this.rssi = rssi;
        // rawBytes must not be null, because clone is called on it here.
        this.rawBytes = rawBytes.clone();
        this.serviceData = new HashMap<>();
        this.serviceUuids = new ArrayList<>();
        this.manufacturerData = new ArrayList<>();
        parseRawBytes();
    }

    public void parseRawBytes() {
        if (rawBytes != null) {
            try {
                int currentPos = 0;
                // Each structure is a length byte that counts the type byte plus the data, then
                // the type, then the data: bytes 02 01 06 give length 2, type 0x01 and one data
                // byte, and the loop then moves on by dataLength.
                while (currentPos < rawBytes.length) {
                    int length = rawBytes[currentPos++] & 0xFF;
                    // A zero length ends parsing, so trailing zero padding is skipped.
                    if (length == 0) {
                        break;
                    }
                    int dataLength = length - 1;
                    int fieldType = rawBytes[currentPos++] & 0xFF;

                    // The cases read from currentPos without moving it; the shared advance after
                    // the switch skips the data whatever the type.
                    switch (fieldType) {
                        case 0x01:
                            int flags = rawBytes[currentPos] & 0xFF;  // Unused for now
                            break;
                        case 0x02: // 16-bit service class UUIDs
                        case 0x03:
                            parseUuids(rawBytes, currentPos, dataLength, 2, serviceUuids);
                            break;
                        case 0x04: // 32 bit service class UUIDs
                        case 0x05:
                            parseUuids(rawBytes, currentPos, dataLength, 4, serviceUuids);
                            break;
                        case 0x06: // 128 bit service class UUIDs
                        case 0x07:
                            parseUuids(rawBytes, currentPos, dataLength, 16, serviceUuids);
                            break;
                        case 0x08: //Local Name, Short Name
                        case 0x09: //Local Name, complete
                            int nameLength = dataLength;
                            // A 15-byte name starting with BC is cut to its first 9 bytes.
                            if (dataLength == 15 && rawBytes[currentPos] == (byte) 'B' && rawBytes[currentPos + 1] == (byte) 'C') {
                                nameLength = 9;  // Truncated Bluetooth local name
                            }
                            // The bytes are decoded with the platform default charset.
                            localName = new String(copyBytes(rawBytes, currentPos, nameLength));
                            break;
                        case 0x0A: // Tx Power Level
                            // Stored from a signed byte, so values above 127 become negative.
                            txPower = rawBytes[currentPos];
                            break;
                        case 0x16: // Service Data - 16 bit UUID
                            // The first two data bytes are the UUID and the rest is its data; a
                            // repeated UUID overwrites the earlier entry.
                            ParcelUuid uuid = BLEScanner.parcelUuidFromBytes(copyBytes(rawBytes, currentPos, 2));
                            byte[] data = copyBytes(rawBytes, currentPos + 2, dataLength - 2);
                            serviceData.put(uuid, data);
                            break;
                        case 0xFF: // Manufacturer Specific Data
                            int manufacturerId = ((rawBytes[currentPos + 1] & 0xFF) << 8) + (rawBytes[currentPos] & 0xFF);
                            byte[] manufacturerDataBytes = copyBytes(rawBytes, currentPos, dataLength);
                            manufacturerData.add(manufacturerDataBytes);
                            break;
                        default:
                            // Just ignore, we don't handle such data
                            break;
                    }

                    currentPos += dataLength;
                }

                // An empty UUID list is replaced by null; this step is skipped if parsing threw.
                if (serviceUuids.isEmpty()) {
                    serviceUuids = null;
                }
            } catch (Exception e) {
                // A read past the end throws and lands here; fields decoded before the failure are
                // kept.
                BCLog.Log.e("BCScanRecord", "unable to parse scan record: %s", Arrays.toString(rawBytes));
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s, %s, %d, %s", getName(), getAddress(), getRssi(), HexUtils.toSpacedHexString(getRawBytes()));
    }

    /**
     * Reads dataLength bytes as consecutive UUIDs of uuidLength bytes each, so 4 data bytes with
     * uuidLength 2 give two UUIDs, and returns the position just past the last one.
     */
    private int parseUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(BLEScanner.parcelUuidFromBytes(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    private byte[] copyBytes(byte[] array, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(array, start, bytes, 0, length);
        return bytes;
    }
}
