/*
 * A parcelable value object for one version of a beacon's settings: its IDs, UUID with major and
 * minor, loudness, target speed, measured power, firmware, mode, region, Eddystone data, two
 * timestamps and a privacy duration. The getters and setters only store and return the values.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, and
 * the nested BCBeaconLoudness, BCTargetSpeed, BCBeaconRegion, BCBeaconMode and BCEddystone objects
 * travel as parcelables in their own formats.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * BeaconVersion
 * <p/>
 * A specific version of an iBeacon Region
 */
public class BCBeaconVersion implements Parcelable {

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String _beaconID) {
    	beaconID = _beaconID;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer _version) {
    	version = _version;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String _proximityUUID) {
    	proximityUUID = _proximityUUID;
    }

    /**
     * Locale.US keeps the result independent of the device locale; a null UUID is left as null.
     */
    public void setProximityUUIDUpperCase() {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer _major) {
    	major = _major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer _minor) {
    	minor = _minor;
    }
    
    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    public void setBeaconLoudness(BCBeaconLoudness _loudness) {
    	beaconLoudness = _loudness;
    }

    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(BCTargetSpeed _speed) {
    	targetSpeed = _speed;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String _firmwareVersion) {
    	firmwareVersion = _firmwareVersion;
    }

    /**
     * The nested region is separate from this object's own UUID, major and minor fields, and
     * nothing here keeps the two in step.
     */
    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    public void setBeaconRegion(BCBeaconRegion _beaconRegion) {
    	beaconRegion = _beaconRegion;
    }

    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    public void setBeaconMode(BCBeaconMode _beaconMode) {
    	beaconMode = _beaconMode;
    }

    public BCEddystone getEddystone() {
        return eddystone;
    }

    public void setEddystone(BCEddystone _eddystone) {
        eddystone = _eddystone;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date _createdAt) {
    	createdAt = _createdAt;
    }

    public Date getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(Date _confirmedAt) {
        confirmedAt = _confirmedAt;
    }

    public Integer getPrivacyDuration() {
        return privacyDuration;
    }

    public void setPrivacyDuration(Integer _privacyDuration) {
        privacyDuration = _privacyDuration;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void serMeasuredPowerAt1Meter(Integer _measuredPowerAt1Meter) {
    	measuredPowerAt1Meter = _measuredPowerAt1Meter;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. measuredPowerAt1Meter comes after targetSpeed, not in the
        // order the fields are declared, and the constructor must read it at the same place.
        dest.writeString(beaconID);
        dest.writeValue(version);
    	dest.writeString(proximityUUID);
    	dest.writeValue(major);
    	dest.writeValue(minor);
    	// Each nested parcelable object writes its own fields, so a change to those classes'
    	// formats carries through here.
    	dest.writeParcelable(beaconLoudness, flags);
    	dest.writeParcelable(targetSpeed, flags);
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        dest.writeParcelable(beaconRegion, flags);
        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(eddystone, flags);
        // Both dates go as epoch milliseconds in a Long, or as null.
        dest.writeValue(createdAt == null ? null : createdAt.getTime());
        dest.writeValue(confirmedAt == null ? null : confirmedAt.getTime());
        dest.writeValue(privacyDuration);
    }

    public static final Parcelable.Creator<BCBeaconVersion> CREATOR = new Parcelable.Creator<BCBeaconVersion>() {
        public BCBeaconVersion createFromParcel(Parcel in) {
            return new BCBeaconVersion(in);
        }

        public BCBeaconVersion[] newArray(int size) {
            return new BCBeaconVersion[size];
        }
    };

    /**
     * Reads the values back in the order writeToParcel wrote them.
     */
    private BCBeaconVersion(Parcel in) {
        beaconID = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        proximityUUID = in.readString();
        // Upper-casing on read means a version that passes through a Parcel always has an
        // upper-case UUID.
        setProximityUUIDUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        // Each nested object is read with its own class's loader, so Parcel can find that class's
        // CREATOR.
        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        // The nested region is rebuilt by BCBeaconRegion's own Parcel constructor, which
        // upper-cases its UUIDs as well.
        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        eddystone = in.readParcelable(BCEddystone.class.getClassLoader());
        // A null that was written leaves the date null rather than creating a Date at epoch zero.
        Long createdAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (createdAtLong != null) {
        	createdAt = new Date(createdAtLong);
        }
        Long confirmedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (confirmedAtLong != null) {
            confirmedAt = new Date(confirmedAtLong);
        }
        // The last value read must be the last value written; a new field must be added at the
        // same place in both methods.
        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        
    }

    private String beaconID;
    private Integer version;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private BCBeaconLoudness beaconLoudness;
    private BCTargetSpeed targetSpeed;
    private Integer measuredPowerAt1Meter;
    private String firmwareVersion;
    private BCBeaconRegion beaconRegion;
    private BCBeaconMode beaconMode;
    private BCEddystone eddystone;
    private Date createdAt;
    private Date confirmedAt;
    private Integer privacyDuration;
}
