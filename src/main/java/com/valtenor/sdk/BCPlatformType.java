/*
 * Describes a device platform by numeric ID, name and display name, built from an integer code
 * through the nested enum and parcelable between Android components. Two instances are equal
 * whenever their IDs match.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCPlatformType implements Parcelable {
    public static enum BCPlatform {
        /**
         * These integer codes are what the public constructor maps back: iOS is 1 and Android is
         * 2.
         */
        BC_PLATFORM_ANDROID("Android", 2),
        BC_PLATFORM_IOS("iOS", 1);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        BCPlatform(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Ignores the constant it is called on and builds from the argument; a null argument gives
         * null.
         */
        public BCPlatformType getIntFromEnum(BCPlatform platform) {
            if (platform == null) {
                return null;
            }

            return new BCPlatformType(platform.getValue());
        }
    }

    private int id;
    private String name;
    private String displayName;

    public int getPlatformTypeID() {
        return id;
    }
    public void setPlatformTypeID(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }
    public void setName(String value) {
        this.name = value;
    }

    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Only code 1 maps to iOS; any other value, such as 0 or 7, falls back to Android. As a result
     * id always ends up 1 or 2, and name and displayName both take the enum's display name; for
     * example, 7 gives id 2 and name Android.
     */
    public BCPlatformType(int value) {
        BCPlatform platform = BCPlatform.BC_PLATFORM_ANDROID;

        if (value == BCPlatform.BC_PLATFORM_IOS.getValue()) {
            platform = BCPlatform.BC_PLATFORM_IOS;
        }

        id = platform.getValue();
        name = platform.getDisplayName();
        displayName = name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id takes part, which keeps hashCode consistent with equals; for id 2 the result is
        // 31 * 1 + 2 = 33.
        result = prime * result + id;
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
        BCPlatformType other = (BCPlatformType) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    /**
     * Restores the fields exactly as written, without passing the id through the code mapping of
     * the public constructor.
     */
    private BCPlatformType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
        @Override
        public BCPlatformType createFromParcel(Parcel source) {
            return new BCPlatformType(source);
        }

        @Override
        public BCPlatformType[] newArray(int size) {
            return new BCPlatformType[size];
        }
    };
}
