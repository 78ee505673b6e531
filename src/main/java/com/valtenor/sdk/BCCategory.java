/*
 * Describes a team's category: its ID, team, name, numeric type and an array of custom values.
 * getCategoryType maps the stored categoryTypeID to a BCCategoryType, and the Parcel methods copy
 * every field, nesting each BCCustomValue through its own writeToParcel and CREATOR.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of a team, given to beacons; categories carry their own custom values.
 */
public class BCCategory implements Parcelable {

    /**
     * Category types by their categoryTypeID: categories defined by ValteNor, and categories a
     * team defines for itself.
     */
    public enum BCCategoryType {
        /**
         * These numbers are what categoryTypeID holds; getCategoryType compares against them.
         */
        BC_CATEGORY_TYPE_VALTENOR(1),
        BC_CATEGORY_TYPE_TEAM(2);

        private final int mValue;

        BCCategoryType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String id;
    private String teamID;
    private String name;
    private int categoryTypeID;
    private BCCustomValue[] customValues;

    public BCCategory() {
    }

    public String getCategoryID() {
        return id;
    }

    public void setCategoryID(String value) {
        id = value;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getCategoryTypeID() {
        return categoryTypeID;
    }

    public void setCategoryTypeID(int value) {
        categoryTypeID = value;
    }

    /**
     * Returns the type matching categoryTypeID, or null for an unknown ID
     */
    public BCCategoryType getCategoryType() {
        // For example, categoryTypeID 2 returns BC_CATEGORY_TYPE_TEAM, while 0 or 3 match nothing
        // and fall through to null.
        for (BCCategoryType type : BCCategoryType.values()) {
            if (type.getValue() == categoryTypeID) {
                return type;
            }
        }
        return null;
    }

    public BCCustomValue[] getCustomValues() {
        return customValues;
    }

    public void setCustomValues(BCCustomValue[] value) {
        customValues = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads the fields in this order.
        dest.writeString(this.id);
        dest.writeString(this.teamID);
        dest.writeString(this.name);
        dest.writeInt(this.categoryTypeID);
        // Writes the array length and then each element through BCCustomValue.writeToParcel. A
        // null array is written as a null marker and read back as null by createTypedArray.
        dest.writeTypedArray(this.customValues, flags);
    }

    private BCCategory(Parcel in) {
        this.id = in.readString();
        this.teamID = in.readString();
        this.name = in.readString();
        this.categoryTypeID = in.readInt();
        // Must use BCCustomValue.CREATOR so each element is read in the format its writeToParcel
        // produced.
        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    public static final Creator<BCCategory> CREATOR = new Creator<BCCategory>() {
        @Override
        public BCCategory createFromParcel(Parcel parcel) {
            return new BCCategory(parcel);
        }

        @Override
        public BCCategory[] newArray(int size) {
            return new BCCategory[size];
        }
    };
}
