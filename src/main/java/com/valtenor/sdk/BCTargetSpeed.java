/*
 * Describes one target speed by numeric ID, name, display name and a duration in milliseconds, and
 * passes it between Android components as a Parcel. The nested BCSpeed enum lists five fixed
 * speeds, each with a display name and a value from 1 to 5; nothing shown links the enum to the
 * fields of this class. The Parcel format is int, string, string, int, and the private Parcel
 * constructor reads those values back in that same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple enclosure that defines possible speeds (sit to run).
 */
public class BCTargetSpeed implements Parcelable {

    private int id;

    public int getTargetSpeedID() {
        return id;
    }

    public void setTargetSpeedID(int value) {
        id = value;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    private int milliseconds;

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int value) {
        milliseconds = value;
    }

    /**
     * Values run from 1 to 5 in declaration order, so each equals ordinal() + 1; for example
     * BC_SPEED_JOG has ordinal 3 and value 4.
     */
    public enum BCSpeed {
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5),
        ;

        private String mDisplayName;
        private int mValue;

        BCSpeed(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    public BCTargetSpeed() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel and newArray only forward to these two named helpers, which do the actual
     * work.
     */
    public static final Creator<BCTargetSpeed> CREATOR = new Creator<BCTargetSpeed>() {
        public BCTargetSpeed createTargetSpeed(Parcel parcel) {
            return new BCTargetSpeed(parcel);
        }

        public BCTargetSpeed[] newTargetSpeedArray(int size) {
            return new BCTargetSpeed[size];
        }

        @Override
        public BCTargetSpeed createFromParcel(Parcel parcel) {
            return createTargetSpeed(parcel);
        }

        @Override
        public BCTargetSpeed[] newArray(int size) {
            return newTargetSpeedArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeInt(this.milliseconds);
    }

    /**
     * Any new field must be added here and in writeToParcel at the same position, or every later
     * read picks up the wrong value.
     */
    private BCTargetSpeed(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.milliseconds = in.readInt();
    }
}
