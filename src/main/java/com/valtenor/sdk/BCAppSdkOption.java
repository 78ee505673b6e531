/*
 * Holds one SDK option entry for an app as an identifier plus a key/value string pair, and copies
 * it across Android parcels. BCAppInternal keeps an array of these and turns it into a
 * key-to-value map. The only declared constructor reads from a Parcel, so its id, key, value order
 * has to match writeToParcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAppSdkOption implements Parcelable {

	/**************************************************************************/
	// region - Public properties
	/**************************************************************************/

	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionValue(String value) {
		this.optionValue = value;
	}
	private String optionValue;

	public String getOptionKey() {
		return optionKey;
	}
	public void setOptionKey(String value) {
		this.optionKey = value;
	}
	private String optionKey;

	public String getAppSdkOptionID() {
		return id;
	}
	public void setAppSdkOptionID(String value) {
		this.id = value;
	}
	private String id;

	// endregion

	/**************************************************************************/
	// region - Parcelable
	/**************************************************************************/

	protected BCAppSdkOption(Parcel in) {
		id = in.readString();
		optionKey = in.readString();
		optionValue = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep the id, optionKey, optionValue order used by the Parcel constructor, or values land
		// in the wrong fields on the receiving side.
		dest.writeString(id);
		dest.writeString(optionKey);
		dest.writeString(optionValue);
	}

	public static final Parcelable.Creator<BCAppSdkOption> CREATOR = new Parcelable.Creator<BCAppSdkOption>() {
		@Override
		public BCAppSdkOption createFromParcel(Parcel in) {
			return new BCAppSdkOption(in);
		}

		@Override
		public BCAppSdkOption[] newArray(int size) {
			return new BCAppSdkOption[size];
		}
	};

	// endregion
}
