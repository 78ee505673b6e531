package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon modes refer to the different ways a ValteNor beacon can be operated and how the beacon advertises itself with respect to other protocols such as iBeacon and EddyStone.
 */
public class BCBeaconMode implements Parcelable {

	/**
	 * Mode ID for the secure mode.
	 */
	public static final int BC_BEACON_MODE_ID_SECURE = 1;

	/**
	 * Mode ID for the standard iBeacon mode.
	 */
	public static final int BC_BEACON_MODE_ID_IBEACON = 2;

	/**
	 * Mode ID for the iBeacon plus secure mode.
	 */
	public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;

	/**
	 * Mode ID for the UID mode.
	 */
	public static final int BC_BEACON_MODE_ID_UID = 4;

	/**
	 * Mode ID for the EddyStone URL mode.
	 */
	public static final int BC_BEACON_MODE_ID_URL = 5;

	/**
	 * Mode ID for the newborn mode.
	 */
	public static final int BC_BEACON_MODE_ID_NEW_BORN = 6;

	/**
	 * Mode ID for the iBeacon plus UID mode.
	 */
	public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_UID = 7;

	/**
	 * Only IDs 1 through 7 are valid. The setter and constructors do not call this check, so an
	 * instance can hold any int.
	 */
	public static boolean isValidBeaconModeID(int beaconModeID) {
		return beaconModeID == BC_BEACON_MODE_ID_SECURE ||
				beaconModeID == BC_BEACON_MODE_ID_IBEACON ||
				beaconModeID == BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE ||
				beaconModeID == BC_BEACON_MODE_ID_UID ||
				beaconModeID == BC_BEACON_MODE_ID_URL ||
				beaconModeID == BC_BEACON_MODE_ID_NEW_BORN ||
				beaconModeID == BC_BEACON_MODE_ID_IBEACON_PLUS_UID;
	}

	/* BCBeaconModeID */
	private int id;

	public int getBeaconModeID() {
		return id;
	}

	public void setBeaconModeID(int aBeaconModeID) {
		id = aBeaconModeID;
	}

	/* Name */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/* DisplayName */
	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		displayName = value;
	}

	public BCBeaconMode(int beaconModeID) {
		this.id = beaconModeID;
	}

	public BCBeaconMode() {

	}

	/**
	 * Falls back to name when displayName is null or empty, and may return null if both are unset.
	 */
	public String getDescription() {
		return !TextUtils2.isBlank(displayName) ? displayName : name;
	}

	/* PARCEL IMPLEMENTATION */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor exactly (id, then name, then
	 * displayName), or reading the parcel will misassign fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.displayName);
	}

	public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {
		@Override
		public BCBeaconMode createFromParcel(Parcel in) {
			return new BCBeaconMode(in);
		}

		@Override
		public BCBeaconMode[] newArray(int size) {
			return new BCBeaconMode[size];
		}
	};

	private BCBeaconMode(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.displayName = in.readString();
	}

}
