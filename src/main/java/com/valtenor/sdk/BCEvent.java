package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Represents a user visit to a defined location.
 */
public class BCEvent implements Parcelable {
    private String id;
    private String eventIdentifier;
    private String eventName;
    private String deviceUUID;
    private String sessionUUID;
    private String customDeviceIdentifier;
    private String appUserIdentifier;
    private String siteID;
    private String siteName;
    private String beaconID;
    private String beaconName;
    private String categoryID;
    private String categoryName;
    private Date beganAt;
    private Date endedAt;
    private Integer rssi;
    private Double accuracy;
    private String mapID;
    private Double mapX;
    private Double mapY;
    private Boolean beganInBackground;
    private Boolean endedInBackground;
    private String value1;
    private String value2;
    private String value3;
    private Date lastPostedAt;

    /**
     * Returns the event id.
     *
     * @return The id.
     */
    public String getEventID() {
        return id;
    }

    /**
     * Sets the event id.
     *
     * @param value the id.
     */
    public void setEventID(String value) {
        id = value;
    }

    /**
     * Returns the event identifier associated with the trigger.
     */
    public String getEventIdentifier() {
        return eventIdentifier;
    }

    /**
     * Sets the event identifier associated with the trigger.
     */
    public void setEventIdentifier(String value) {
        eventIdentifier = value;
    }

    /**
     * Returns the event name associated with this trigger.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Sets the event name associated with this trigger.
     */
    public void setEventName(String value) {
        eventName = value;
    }

    /**
     * Returns the device identifier associated with the event.
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Sets the device identifier associated with the event.
     */
    public void setDeviceUUID(String value) {
        deviceUUID = value;
    }

    /**
     * Returns the session identifier for the event.
     */
    public String getSessionUUID() {
        return sessionUUID;
    }

    /**
     * Sets the session identifier for the event.
     */
    public void setSessionUUID(String value) {
        sessionUUID = value;
    }

    /**
     * Returns the custom device identifier specified by the client.
     */
    public String getCustomDeviceIdentifier() {
        return customDeviceIdentifier;
    }

    /**
     * Sets the custom device identifier specified by the client.
     */
    public void setCustomDeviceIdentifier(String value) {
        customDeviceIdentifier = value;
    }

    /**
     * Returns the user identifier specified by client.
     */
    public String getAppUserIdentifier() {
        return appUserIdentifier;
    }

    /**
     * Sets the user identifier specified by client.
     */
    public void setAppUserIdentifier(String value) {
        appUserIdentifier = value;
    }

    /**
     * Returns the site id saved for the event.
     */
    public String getSiteID() {
        return siteID;
    }

    /**
     * Sets the site id saved for the event.
     */
    public void setSiteID(String value) {
        siteID = value;
    }

    /**
     * Returns the site name saved for the event.
     */
    public String getSiteName() {
        return siteName;
    }

    /**
     * Sets the site name saved for the event.
     */
    public void setSiteName(String value) {
        siteName = value;
    }

    /**
     * Returns the beacon id saved for the event.
     */
    public String getBeaconID() {
        return beaconID;
    }

    /**
     * Sets the beacon id saved for the event.
     */
    public void setBeaconID(String value) {
        beaconID = value;
    }

    /**
     * Returns the beacon name saved for the event.
     */
    public String getBeaconName() {
        return beaconName;
    }

    /**
     * Sets the beacon name saved for the event.
     */
    public void setBeaconName(String value) {
        beaconName = value;
    }

    /**
     * Returns the beacon category id saved for the event.
     */
    public String getCategoryID() {
        return categoryID;
    }

    /**
     * Sets the beacon category id saved for the event.
     */
    public void setCategoryID(String value) {
        categoryID = value;
    }

    /**
     * Returns the beacon category name saved for the event.
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Sets the beacon category name saved for the event.
     */
    public void setCategoryName(String value) {
        categoryName = value;
    }

    /**
     * Returns the date the event started.
     */
    public Date getBeganAt() {
        return beganAt;
    }

    /**
     * Sets the date the event started.
     */
    public void setBeganAt(Date value) {
        beganAt = value;
    }

    /**
     * Returns the date the event completed.
     */
    public Date getEndedAt() {
        return endedAt;
    }

    /**
     * Sets the date the event completed.
     */
    public void setEndedAt(Date value) {
        endedAt = value;
    }

    /**
     * Returns the RSSI of the beacon when the event occurred.
     */
    public Integer getRSSI() {
        return rssi;
    }

    /**
     * Sets the RSSI of the beacon when the event occurred.
     */
    public void setRSSI(Integer value) {
        rssi = value;
    }

    /**
     * Returns the accuracy of the beacon when the event occurred.
     */
    public Double getAccuracy() {
        return accuracy;
    }

    /**
     * Sets the accuracy of the beacon when the event occurred.
     */
    public void setAccuracy(Double value) {
        accuracy = value;
    }

    /**
     * Returns the map id for the event.
     */
    public String getMapID() {
        return mapID;
    }

    /**
     * Sets the map id for the event.
     */
    public void setMapID(String value) {
        mapID = value;
    }

    /**
     * Returns the X coordinate for the event.
     */
    public Double getMapX() {
        return mapX;
    }

    /**
     * Sets the X coordinate for the event.
     */
    public void setMapX(Double value) {
        mapX = value;
    }

    /**
     * Returns the Y coordinate for the event.
     */
    public Double getMapY() {
        return mapY;
    }

    /**
     * Sets the Y coordinate for the event.
     */
    public void setMapY(Double value) {
        mapY = value;
    }

    /**
     * Returns the value defining if the event occurred in the background or not.
     */
    public Boolean getBeganInBackground() {
        return beganInBackground;
    }

    /**
     * Sets the value defining if the event occurred in the background or not.
     */
    public void setBeganInBackground(Boolean value) {
        beganInBackground = value;
    }

    /**
     * Returns the value defining if the event ended in the background or not.
     */
    public Boolean getEndedInBackground() {
        return endedInBackground;
    }

    /**
     * Sets the value defining if the event ended in the background or not.
     */
    public void setEndedInBackground(Boolean value) {
        endedInBackground = value;
    }

    /**
     * Returns the value for value1.
     */
    public String getValue1() {
        return value1;
    }

    /**
     * Sets the value for value1.
     */
    public void setValue1(String value) {
        value1 = value;
    }

    /**
     * Returns the value for value2.
     */
    public String getValue2() {
        return value2;
    }

    /**
     * Sets the value for value2.
     */
    public void setValue2(String value) {
        value2 = value;
    }

    /**
     * Returns the value for value3.
     */
    public String getValue3() {
        return value3;
    }

    /**
     * Sets the value for value3.
     */
    public void setValue3(String value) {
        value3 = value;
    }

    /**
     * Returns the date the event was last posted.
     */
    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    /**
     * Sets the date the event was last posted.
     */
    public void setLastPostedAt(Date value) {
        lastPostedAt = value;
    }

    /**
     * The default initializer.
     */
    public BCEvent() {
        super();
    }

    /**
     * Returns the locally stored events matching the given selection.
     */
    public static List<BCEvent> getStoredEventsForSelection(String selection, String[] selectionArgs) {
        // The selection and its arguments are passed straight to the scanner's event store.
        // BCEventManager uses forms such as "lastPostedAt is null".
        LocalStorageManager beaconScanner = ServiceLocator.getInstance().getBeaconScanner();
        return beaconScanner.getEvents(selection, selectionArgs);
    }

    /**
     * Counts visits by loading every matching event and taking the list size.
     */
    public static int getNumberOfVisitsForSelection(String selection, String[] selectionArgs) {
        return getStoredEventsForSelection(selection, selectionArgs).size();
    }

    // Parcelable implementation

    private BCEvent(Parcel parcel) {
        // The read order must match writeToParcel field for field. Strings, boxed values and ints
        // are interleaved, so one change on either side corrupts every later field.
        id = parcel.readString();
        eventIdentifier = parcel.readString();
        eventName = parcel.readString();
        deviceUUID = parcel.readString();
        sessionUUID = parcel.readString();
        customDeviceIdentifier = parcel.readString();
        appUserIdentifier = parcel.readString();
        siteID = parcel.readString();
        siteName = parcel.readString();
        beaconID = parcel.readString();
        beaconName = parcel.readString();
        categoryID = parcel.readString();
        categoryName = parcel.readString();
        // Dates are written as epoch milliseconds with writeValue, so a null Date is written as
        // null and read back as null.
        Long longBeganAt = (Long) parcel.readValue(Long.class.getClassLoader());
        if (longBeganAt != null) {
            beganAt = new Date(longBeganAt);
        }
        Long longEndedAt = (Long) parcel.readValue(Long.class.getClassLoader());
        if (longEndedAt != null) {
            endedAt = new Date(longEndedAt);
        }
        // The boxed numbers go through writeValue and readValue so that null is kept rather than
        // turned into zero.
        rssi = (Integer) parcel.readValue(Integer.class.getClassLoader());
        accuracy = (Double) parcel.readValue(Double.class.getClassLoader());
        mapID = parcel.readString();
        mapX = (Double) parcel.readValue(Integer.class.getClassLoader());
        mapY = (Double) parcel.readValue(Double.class.getClassLoader());
        // Background flags travel as ints: 1 means true, and any other value reads back as false.
        beganInBackground = parcel.readInt() == 1;
        endedInBackground = parcel.readInt() == 1;
        value1 = parcel.readString();
        value2 = parcel.readString();
        value3 = parcel.readString();
        Long longLastPostedAt = (Long) parcel.readValue(Long.class.getClassLoader());
        if (longLastPostedAt != null) {
            lastPostedAt = new Date(longLastPostedAt);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(eventIdentifier);
        parcel.writeString(eventName);
        parcel.writeString(deviceUUID);
        parcel.writeString(sessionUUID);
        parcel.writeString(customDeviceIdentifier);
        parcel.writeString(appUserIdentifier);
        parcel.writeString(siteID);
        parcel.writeString(siteName);
        parcel.writeString(beaconID);
        parcel.writeString(beaconName);
        parcel.writeString(categoryID);
        parcel.writeString(categoryName);
        // Each Date is written as a Long of its epoch milliseconds, or as null. The constructor
        // turns that value back into a Date.
        parcel.writeValue((beganAt == null) ? null : beganAt.getTime());
        parcel.writeValue((endedAt == null) ? null : endedAt.getTime());
        parcel.writeValue((rssi == null) ? null : rssi);
        parcel.writeValue((accuracy == null) ? null : accuracy);
        parcel.writeString(mapID);
        parcel.writeValue((mapX == null) ? null : mapX);
        parcel.writeValue((mapY == null) ? null : mapY);
        // Writes 1 for true and 0 for false, matching the == 1 test on read.
        parcel.writeInt(Boolean.TRUE.equals(beganInBackground) ? 1 : 0);
        parcel.writeInt(Boolean.TRUE.equals(endedInBackground) ? 1 : 0);
        parcel.writeString(value1);
        parcel.writeString(value2);
        parcel.writeString(value3);
        // The last value written must stay the last value read in the parcel constructor.
        parcel.writeValue((lastPostedAt != null) ? lastPostedAt.getTime() : null);
    }

    public static final Parcelable.Creator<BCEvent> CREATOR = new Parcelable.Creator<BCEvent>() {
        public BCEvent createFromParcel(Parcel in) {
            return new BCEvent(in);
        }

        public BCEvent[] newArray(int size) {
            return new BCEvent[size];
        }
    };
}
