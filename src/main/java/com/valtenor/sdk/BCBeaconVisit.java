/*
 * Holds one beacon visit as a bean of boxed and primitive fields, loads stored visits through the
 * beacon scanner, and moves a visit between components as a Parcel. Times and RSSI readings for
 * begin, end, the closest moment and cProx enter and exit are kept side by side. cProxID is the
 * stored form of the BCProximity that getCProx and setCProx convert. writeToParcel and the private
 * Parcel constructor must walk the fields in the same order with the same types. CREATOR is how
 * the Android framework reaches that constructor.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * One visit of the device to a beacon, from the first ranging (begin) to the exit (end). Visits
 * are kept in the BCBeaconVisit table and posted to the API on begin and on end.
 */
class BCBeaconVisit implements Parcelable {
    private String beaconVisitID;
    private String SDKVersion;
    private String firmwareVersion;
    private String proximityUUIDString;
    private String bluetoothAddress;
    /**
     * Boxed Integer, Double and Date fields may stay null. They are parcelled with writeValue or
     * as nullable millis, so null survives a round trip; primitive fields default to 0 or false
     * instead.
     */
    private Integer major;
    private Integer minor;
    private String serialNumber;
    private String siteID;
    private String deviceUUID;
    private String sessionUUID;
    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Date endedAt;
    private Integer rssiWhenVisitEnded;
    private int batteryLevel;
    /**
     * Latitude and longitude start at 0.0 and change only through their setters or setLocation
     * with a non-null Location.
     */
    private double latitude;
    private double longitude;
    private Date deviceWasClosestAt;
    private Double cDist;
    private Integer rssiWhenDeviceWasClosest;
    private Date enteredCProxAt;
    private Integer rssiWhenCProxEntered;
    private Date exitedCProxAt;
    private Integer rssiWhenCProxExited;
    /**
     * Holds the raw proximity value; getCProx turns it back into an enum constant.
     */
    private int cProxID;
    private int verificationStatusID;
    private Date lastRangedAt;
    private Date lastPostedAt;
    private boolean beganInBackground;
    private boolean endedInBackground;
    private String version;
    private int beaconModeID;
    private boolean currentlyVisiting;

    public BCBeaconVisit() {
    }

    /**
     * Loads the stored visits that match an SQL selection on the BCBeaconVisit table
     */
    public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs) {
        // Delegates the query to the beacon scanner held by the ServiceLocator singleton;
        // selection and selectionArgs are passed through unchanged.
        return ServiceLocator.getInstance().getBeaconScanner().getBeaconVisits(selection, selectionArgs);
    }

    public String getBeaconVisitID() {
        return beaconVisitID;
    }

    public void setBeaconVisitID(String value) {
        beaconVisitID = value;
    }

    public String getSDKVersion() {
        return SDKVersion;
    }

    public void setSDKVersion(String value) {
        SDKVersion = value;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    public String getProximityUUIDString() {
        return proximityUUIDString;
    }

    public void setProximityUUIDString(String value) {
        proximityUUIDString = value;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String value) {
        bluetoothAddress = value;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer value) {
        major = value;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer value) {
        minor = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String value) {
        siteID = value;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String value) {
        deviceUUID = value;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public void setSessionUUID(String value) {
        sessionUUID = value;
    }

    public Date getBeganAt() {
        return beganAt;
    }

    public void setBeganAt(Date value) {
        beganAt = value;
    }

    public Integer getRSSIWhenVisitBegan() {
        return rssiWhenVisitBegan;
    }

    public void setRSSIWhenVisitBegan(Integer value) {
        rssiWhenVisitBegan = value;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date value) {
        endedAt = value;
    }

    public Integer getRSSIWhenVisitEnded() {
        return rssiWhenVisitEnded;
    }

    public void setRSSIWhenVisitEnded(Integer value) {
        rssiWhenVisitEnded = value;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int value) {
        batteryLevel = value;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value) {
        latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    public Date getDeviceWasClosestAt() {
        return deviceWasClosestAt;
    }

    public void setDeviceWasClosestAt(Date value) {
        deviceWasClosestAt = value;
    }

    public Double getCDist() {
        return cDist;
    }

    public void setCDist(Double value) {
        cDist = value;
    }

    public Integer getRSSIWhenDeviceWasClosest() {
        return rssiWhenDeviceWasClosest;
    }

    public void setRSSIWhenDeviceWasClosest(Integer value) {
        rssiWhenDeviceWasClosest = value;
    }

    public Date getEnteredCProxAt() {
        return enteredCProxAt;
    }

    public void setEnteredCProxAt(Date value) {
        enteredCProxAt = value;
    }

    public Integer getRSSIWhenCProxEntered() {
        return rssiWhenCProxEntered;
    }

    public void setRSSIWhenCProxEntered(Integer value) {
        rssiWhenCProxEntered = value;
    }

    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }

    public void setExitedCProxAt(Date value) {
        exitedCProxAt = value;
    }

    public Integer getRSSIWhenCProxExited() {
        return rssiWhenCProxExited;
    }

    public void setRSSIWhenCProxExited(Integer value) {
        rssiWhenCProxExited = value;
    }

    public int getCProxID() {
        return cProxID;
    }

    public void setCProxID(int value) {
        cProxID = value;
    }

    public int getVerificationStatusID() {
        return verificationStatusID;
    }

    public void setVerificationStatusID(int value) {
        verificationStatusID = value;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }

    public void setLastRangedAt(Date value) {
        lastRangedAt = value;
    }

    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    public void setLastPostedAt(Date value) {
        lastPostedAt = value;
    }

    public boolean getBeganInBackground() {
        return beganInBackground;
    }

    public void setBeganInBackground(boolean value) {
        beganInBackground = value;
    }

    public boolean getEndedInBackground() {
        return endedInBackground;
    }

    public void setEndedInBackground(boolean value) {
        endedInBackground = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        version = value;
    }

    public int getBeaconModeID() {
        return beaconModeID;
    }

    public void setBeaconModeID(int value) {
        beaconModeID = value;
    }

    public boolean isCurrentlyVisiting() {
        return currentlyVisiting;
    }

    public void setIsCurrentlyVisiting(boolean value) {
        currentlyVisiting = value;
    }

    /**
     * Gets the closest proximity reached during the visit
     */
    public BCBeacon.BCProximity getCProx() {
        // Linear search over the enum constants. An ID that matches no constant returns
        // BC_PROXIMITY_UNKNOWN rather than null, so callers need no null check.
        for (BCBeacon.BCProximity proximity : BCBeacon.BCProximity.values()) {
            if (proximity.getValue() == cProxID) {
                return proximity;
            }
        }
        return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    public void setCProx(BCBeacon.BCProximity value) {
        // The argument must not be null, since getValue is called on it directly.
        cProxID = value.getValue();
    }

    /**
     * Sets latitude and longitude from the location; a null location leaves them unchanged
     */
    public void setLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The write order here defines the parcel format read by the private constructor; both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(proximityUUIDString);
        dest.writeString(bluetoothAddress);
        // writeValue tags each value with its type, so a null Integer is written as a null marker
        // and comes back as null from readValue.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(serialNumber);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(sessionUUID);
        // A Date is written as its epoch milliseconds boxed as Long, or as null. For example, a
        // Date at 1500 ms is written as Long 1500 and readDate rebuilds new Date(1500).
        dest.writeValue(beganAt == null ? null : beganAt.getTime());
        dest.writeValue(rssiWhenVisitBegan);
        dest.writeValue(endedAt == null ? null : endedAt.getTime());
        dest.writeValue(rssiWhenVisitEnded);
        // Primitive int and double values use the fixed-width writers, so the constructor must
        // read them with readInt and readDouble at the same position.
        dest.writeInt(batteryLevel);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(deviceWasClosestAt == null ? null : deviceWasClosestAt.getTime());
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);
        dest.writeValue(enteredCProxAt == null ? null : enteredCProxAt.getTime());
        dest.writeValue(rssiWhenCProxEntered);
        dest.writeValue(exitedCProxAt == null ? null : exitedCProxAt.getTime());
        dest.writeValue(rssiWhenCProxExited);
        dest.writeInt(cProxID);
        dest.writeInt(verificationStatusID);
        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
        // Booleans are written as 1 or 0. The constructor compares against 1, so any other int
        // would read back as false.
        dest.writeInt(beganInBackground ? 1 : 0);
        dest.writeInt(endedInBackground ? 1 : 0);
        dest.writeString(version);
        dest.writeInt(beaconModeID);
        dest.writeInt(currentlyVisiting ? 1 : 0);
    }

    /**
     * Reads fields in exactly the order and with the types of writeToParcel. Reading one field out
     * of place shifts every later field and can break the casts on readValue.
     */
    private BCBeaconVisit(Parcel in) {
        beaconVisitID = in.readString();
        SDKVersion = in.readString();
        firmwareVersion = in.readString();
        proximityUUIDString = in.readString();
        bluetoothAddress = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        serialNumber = in.readString();
        siteID = in.readString();
        deviceUUID = in.readString();
        sessionUUID = in.readString();
        beganAt = readDate(in);
        rssiWhenVisitBegan = (Integer) in.readValue(Integer.class.getClassLoader());
        endedAt = readDate(in);
        rssiWhenVisitEnded = (Integer) in.readValue(Integer.class.getClassLoader());
        batteryLevel = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        deviceWasClosestAt = readDate(in);
        cDist = (Double) in.readValue(Double.class.getClassLoader());
        rssiWhenDeviceWasClosest = (Integer) in.readValue(Integer.class.getClassLoader());
        enteredCProxAt = readDate(in);
        rssiWhenCProxEntered = (Integer) in.readValue(Integer.class.getClassLoader());
        exitedCProxAt = readDate(in);
        rssiWhenCProxExited = (Integer) in.readValue(Integer.class.getClassLoader());
        cProxID = in.readInt();
        verificationStatusID = in.readInt();
        lastRangedAt = readDate(in);
        lastPostedAt = readDate(in);
        beganInBackground = in.readInt() == 1;
        endedInBackground = in.readInt() == 1;
        version = in.readString();
        beaconModeID = in.readInt();
        currentlyVisiting = in.readInt() == 1;
    }

    private static Date readDate(Parcel in) {
        // The cast to Long holds because writeToParcel boxes getTime() as a Long; a null marker
        // yields null and so a null Date.
        Long millis = (Long) in.readValue(Long.class.getClassLoader());
        return millis == null ? null : new Date(millis);
    }

    /**
     * The Parcelable framework looks up this static field to rebuild visits and to size arrays of
     * them.
     */
    public static final Creator<BCBeaconVisit> CREATOR = new Creator<BCBeaconVisit>() {
        @Override
        public BCBeaconVisit createFromParcel(Parcel parcel) {
            return new BCBeaconVisit(parcel);
        }

        @Override
        public BCBeaconVisit[] newArray(int size) {
            return new BCBeaconVisit[size];
        }
    };
}
