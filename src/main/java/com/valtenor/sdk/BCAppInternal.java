/*
 * Holds an app's server-side description and, by extending BCAppApi, the requests that act on that
 * app. The description covers name, platform, store and icon URLs, verification data, an SDK
 * option array and a token verification status. copyApiPropertiesFromApp refreshes these fields
 * from another instance, and getRemoteOptions flattens the option array into a key/value map.
 * Parcel writing and the private Parcel constructor share one field order. Identity for equals and
 * hashCode rests solely on the id inherited from BCAppApi.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;

@SuppressWarnings("WeakerAccess")
class BCAppInternal extends BCAppApi implements Parcelable, BCApp {

	/**************************************************************************/
	// region - Public properties
	/**************************************************************************/

	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String value) {
		this.name = value;
	}
	private String name;

	@Override
	public BCPlatformType getPlatformType() {
		return platformType;
	}
	@Override
	public void setPlatformType(BCPlatformType value) {
		this.platformType = value;
	}
	private BCPlatformType platformType;

	@Override
	public String getPlayStoreURL() {
		return mPlayStoreURL;
	}
	@Override
	public void setPlayStoreURL(String value) {
		this.mPlayStoreURL = value;
	}
	private String mPlayStoreURL;

	@Override
	public String getPackageName() {
		return packageName;
	}
	@Override
	public void setPackageName(String value) {
		this.packageName = value;
	}
	private String packageName;

	@Override
	public String getAppIconURL() {
		return mAppIconURL;
	}
	@Override
	public void setAppIconURL(String value) {
		this.mAppIconURL = value;
	}
	private String mAppIconURL;

	@Override
	public String getVerificationCode() {
		return mVerificationCode;
	}
	@Override
	public void setVerificationCode(String value) {
		this.mVerificationCode = value;
	}
	private String mVerificationCode;

	@Override
	public Date getVerifiedAt() {
		return mVerifiedAt;
	}
	@Override
	public void setVerifiedAt(Date value) {
		this.mVerifiedAt = value;
	}
	private Date mVerifiedAt;

	@Override
	public BCAppSdkOption[] getAppSdkOptions() {
		return appSdkOptions;
	}
	@Override
	public void setAppSdkOptions(BCAppSdkOption[] options) {
		this.appSdkOptions = options;
	}
	private BCAppSdkOption[] appSdkOptions;

	@Override
	public BCAppTokenVerificationStatus getAppStatus() {
		return mAppStatus;
	}
	@Override
	public void setAppStatus(BCAppTokenVerificationStatus status) {
		this.mAppStatus = status;
	}
	/**
	 * New instances count as not verified until a status is set or read from a parcel.
	 */
	private BCAppTokenVerificationStatus mAppStatus = BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;

	// endregion

	/**************************************************************************/
	// region - Constructors
	/**************************************************************************/

	public BCAppInternal() {

	}

	// endregion

	/**************************************************************************/
	// region - Package protected methods
	/**************************************************************************/

	@Override
	public void copyApiPropertiesFromApp(BCApp app) {
		// Copy the properties we get back from the server and put them in the cache.
		// Assumes the caller passes a BCAppInternal.
		if (app != null) {
			// The cast throws ClassCastException for any other BCApp implementation, and a null
			// app leaves every field unchanged. mAppStatus is not among the copied fields, so it
			// keeps its current value.
			BCAppInternal internalApp = (BCAppInternal)app;
			setAppID(internalApp.getAppID());
			setName(internalApp.getName());
			setTeamID(internalApp.getTeamID());
			setPackageName(internalApp.getPackageName());
			setPlatformType(internalApp.getPlatformType());
			setAppIconURL(internalApp.getAppIconURL());
			setPlayStoreURL(internalApp.getPlayStoreURL());
			setVerifiedAt(internalApp.getVerifiedAt());
			setVerificationCode(internalApp.getVerificationCode());
			setAppSdkOptions(internalApp.getAppSdkOptions());
		}
	}

	@Override
	public Map<String, String> getRemoteOptions() {
		// A fresh map is built on each call, so edits to it do not reach appSdkOptions. With no
		// options it is empty. When two options share a key, the later one in the array wins:
		// [{a,1},{a,2}] gives {a=2}.
		Map<String, String> remoteOptions = new HashMap<>();
		if (appSdkOptions != null) {
			for (BCAppSdkOption option : appSdkOptions) {
				remoteOptions.put(option.getOptionKey(), option.getOptionValue());
			}
		}
		return remoteOptions;
	}

	@Override
	public boolean wasVerifiedWithinTimeInterval(long intervalInMilliseconds) {
		// Verified 5000 ms ago with an interval of 10000 gives true; exactly 10000 ms ago gives
		// false because the test is strict. A future date yields a negative difference and so
		// counts as within the interval.
		return getVerifiedAt() != null && (System.currentTimeMillis() - getVerifiedAt().getTime() < intervalInMilliseconds);
	}

	// endregion

	/**************************************************************************/
	// region - Parcelable
	/**************************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is read back one for one by the Parcel constructor below. mVerifiedAt and
		// mVerificationCode are not in the parcel, so they stay null on the receiving side.
		dest.writeString(id);
		dest.writeString(teamID);
		dest.writeString(name);
		dest.writeParcelable(platformType, flags);
		dest.writeString(mPlayStoreURL);
		dest.writeString(packageName);
		dest.writeString(mAppIconURL);
		// A null array is written as such, and createTypedArray then returns null, which is why
		// getRemoteOptions checks for null.
		dest.writeTypedArray(appSdkOptions, flags);
		dest.writeSerializable(mAppStatus);
	}

	private BCAppInternal(Parcel in) {
		id = in.readString();
		teamID = in.readString();
		name = in.readString();
		platformType = in.readParcelable(BCPlatformType.class.getClassLoader());
		mPlayStoreURL = in.readString();
		packageName = in.readString();
		mAppIconURL = in.readString();
		appSdkOptions = in.createTypedArray(BCAppSdkOption.CREATOR);
		mAppStatus = (BCAppTokenVerificationStatus) in.readSerializable();
	}

	public static final Parcelable.Creator<BCAppInternal> CREATOR = new Parcelable.Creator<BCAppInternal>() {
		@Override
		public BCAppInternal createFromParcel(Parcel in) {
			return new BCAppInternal(in);
		}

		@Override
		public BCAppInternal[] newArray(int size) {
			return new BCAppInternal[size];
		}
	};

	// endregion

    // region - equals vs hashCode

    // equals and hashCode are used in Collections to locate and group objects.

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id contributes, matching equals; a null id gives 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
		}
        if (obj == null) {
            return false;
		}
        // Exact class comparison means a subclass instance never equals a BCAppInternal, even with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
		}
        BCAppInternal other = (BCAppInternal) obj;
        // Two apps are equal when both ids are null or both are equal strings; no other field is
        // compared.
        if (id == null) {
            if (other.id != null) {
                return false;
			}
        } else if (!id.equals(other.id)) {
            return false;
		}
        return true;
    }

    // endregion
}
