/*
 * Carries the app identifier and app name on top of the insight data inherited from BCInsights,
 * and moves both across Android parcels. writeToParcel lets the superclass write its fields first
 * and then appends appID and appName. The private Parcel constructor reads them back in that same
 * order after super(in), so any field added here must sit at the same position in both.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The insights of the app for a given time period
 */
public class BCAppInsights extends BCInsights {

	/**************************************************************************/
	// region - Public properties
	/**************************************************************************/

	public String getAppID() {
		return appID;
	}
	public void setAppID(String value) {
		this.appID = value;
	}
	private String appID;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String value) {
		this.appName = value;
	}
	private String appName;

	// endregion

	/**************************************************************************/
	// region - Constructors
	/**************************************************************************/

	public BCAppInsights() {}

	// endregion

	/**************************************************************************/
	// region - Parcelable
	/**************************************************************************/

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass section must come first because the Parcel constructor consumes it
		// through super(in) before it reads appID.
		super.writeToParcel(dest,flags);
		dest.writeString(appID);
		dest.writeString(appName);
	}

	private BCAppInsights(Parcel in) {
		super(in);
		this.appID = in.readString();
		this.appName = in.readString();
	}

	public static final Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>() {
		@Override
		public BCAppInsights createFromParcel(Parcel in) {
			return new BCAppInsights(in);
		}

		@Override
		public BCAppInsights[] newArray(int size) {
			return new BCAppInsights[size];
		}
	};

	// endregion
}
