/*
 * Value object for a postal address with optional coordinates, passed between Android components
 * as a Parcelable. Identity rests on the id alone: equals and hashCode ignore every other field,
 * so two addresses with the same id but different streets compare equal and share a hash bucket.
 * getLocation turns the stored coordinates into an Android Location.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

public class BCAddress implements Parcelable {
    /**
     * Unique identifier for the physical address.
     */
    private String id;

    public String getAddressID() {
        return id;
    }

    public void setAddressID(String value) {
        id = value;
    }

    /**
     * First line of the address.
     */
    private String streetLine1;

    public String getStreetLine1() {
        return streetLine1;
    }

    public void setStreetLine1(String value) {
        streetLine1 = value;
    }

    /**
     * Second line of the address.
     */
    private String streetLine2;

    public String getStreetLine2() {
        return streetLine2;
    }

    public void setStreetLine2(String value) {
        streetLine2 = value;
    }

    /**
     * The city name.
     */
    private String cityName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String value) {
        cityName = value;
    }

    /**
     * The state abbreviation.
     */
    private String stateAbbrev;

    public String getStateAbbrev() {
        return stateAbbrev;
    }

    public void setStateAbbrev(String value) {
        stateAbbrev = value;
    }

    /**
     * The postal code.
     */
    private String postalCode;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        postalCode = value;
    }

    /**
     * The country name.
     */
    private String countryName;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String value) {
        countryName = value;
    }

    /**
     * Latitude coordinates
     */
    private double latitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value) {
        latitude = value;
    }

    /**
     * Longitude coordinates
     */
    private double longitude;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    /**
     * Carried with the address and preserved through parceling; getLocation builds a location
     * whether or not this flag is set.
     */
    private boolean useLatLong;

    public boolean getUseLatLong() {
        return useLatLong;
    }

    public void setUseLatLong(boolean value) {
        useLatLong = value;
    }

    public BCAddress() {

    }

    /**
     * Returns null only when either coordinate is NaN. A new address holds 0.0 for both, which is
     * not NaN, so it yields a location at latitude 0 and longitude 0. The Location is tagged with
     * the network provider name.
     */
    public Location getLocation() {
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            return location;
        }

        return null;
    }


    // hash and equals

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id counts: a null id gives 31*1+0 = 31, and any other id gives 31 plus its
        // string hash, which matches equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a BCAddress.
        if (getClass() != obj.getClass())
            return false;
        BCAddress other = (BCAddress) obj;
        // Two addresses whose ids are both null count as equal.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The private Parcel constructor reads the fields in this exact order, since a parcel
        // carries no field names. A new field has to go at the same position in both methods.
        out.writeString(this.id);

        out.writeString(this.streetLine1);
        out.writeString(this.streetLine2);
        out.writeString(this.cityName);
        out.writeString(this.stateAbbrev);
        out.writeString(this.postalCode);
        out.writeString(this.countryName);

        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        // The boolean is written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        out.writeByte((byte) (this.useLatLong ? 1 : 0));
    }

    private BCAddress(Parcel in) {
        this.id = in.readString();

        this.streetLine1 = in.readString();
        this.streetLine2 = in.readString();
        this.cityName = in.readString();
        this.stateAbbrev = in.readString();
        this.postalCode = in.readString();
        this.countryName = in.readString();

        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.useLatLong = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>() {
        public BCAddress createFromParcel(Parcel in) {
            return new BCAddress(in);
        }

        public BCAddress[] newArray(int size) {
            return new BCAddress[size];
        }
    };
}
