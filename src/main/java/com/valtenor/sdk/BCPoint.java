/*
 * Holds a mutable 2-D point with boxed Double coordinates. It offers copying, value equality on
 * both coordinates, and parcelling of the two values in x, y order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Point with an x and y coordinate (Cartesian)
 */
public class BCPoint implements Parcelable {
    private Double x;
    private Double y;

    public Double getX() {
        return x;
    }

    public void setX(Double value) {
        this.x = value;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double value) {
        this.y = value;
    }

    /**
     * The no-argument constructor starts at the origin, whereas the others take the given values,
     * nulls included.
     */
    public BCPoint() {
        x = 0d;
        y = 0d;
    }

    /**
     * Copies the coordinate values, so later set calls on either point leave the other unchanged.
     */
    public BCPoint(BCPoint point) {
        x = point.getX();
        y = point.getY();
    }

    public BCPoint(Double _x, Double _y) {
        x = _x;
        y = _y;
    }

    public BCPoint copy() {
        return new BCPoint(x, y);
    }

    public void set(Double _x, Double _y) {
        x = _x;
        y = _y;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null coordinate counts as 0, so a point with both coordinates null hashes to 31 * 31 =
        // 961.
        result = prime * result + ((x == null) ? 0 : x.hashCode());
        result = prime * result + ((y == null) ? 0 : y.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCPoint other = (BCPoint) obj;
        // A null coordinate equals only null; Double.equals compares bit patterns, so 0.0 and -0.0
        // differ and NaN equals NaN.
        if (x == null) {
            if (other.x != null)
                return false;
        } else if (!x.equals(other.x))
            return false;
        if (y == null) {
            if (other.y != null)
                return false;
        } else if (!y.equals(other.y))
            return false;
        return true;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Coordinates are unboxed to primitive doubles, and the Parcel constructor must read them
        // back in the same order.
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
    }

    private BCPoint(Parcel in) {
        this.x = in.readDouble();
        this.y = in.readDouble();
    }

    public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
        @Override
        public BCPoint createFromParcel(Parcel source) {
            return new BCPoint(source);
        }

        @Override
        public BCPoint[] newArray(int size) {
            return new BCPoint[size];
        }
    };
}
