/*
 * Places a beacon on a site map by pairing the map's ID with a BCPoint. Both are copied through a
 * Parcel, and the point is nested using BCPoint's own Parcelable format.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of a beacon on a site map: the map ID and the point on that map.
 */
public class BCMapPoint implements Parcelable {

    private String mapID;
    private BCPoint point;

    public BCMapPoint() {
    }

    public String getMapID() {
        return mapID;
    }

    public void setMapID(String value) {
        mapID = value;
    }

    public BCPoint getPoint() {
        return point;
    }

    public void setPoint(BCPoint value) {
        point = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads mapID, point in this order.
        dest.writeString(this.mapID);
        // writeParcelable records the point's class name before its data. A null point is written
        // as a null marker and read back as null.
        dest.writeParcelable(this.point, flags);
    }

    private BCMapPoint(Parcel in) {
        this.mapID = in.readString();
        // BCPoint's class loader is passed so readParcelable can find BCPoint's CREATOR by the
        // class name written above.
        this.point = in.readParcelable(BCPoint.class.getClassLoader());
    }

    public static final Creator<BCMapPoint> CREATOR = new Creator<BCMapPoint>() {
        @Override
        public BCMapPoint createFromParcel(Parcel parcel) {
            return new BCMapPoint(parcel);
        }

        @Override
        public BCMapPoint[] newArray(int size) {
            return new BCMapPoint[size];
        }
    };
}
