package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCSiteInsights are insight objects specifically for sites.
 */
public class BCSiteInsights extends BCInsights {
	
	/**
	 * Parcelable factory used by Android to rebuild BCSiteInsights from a Parcel, for example when
	 * carried in an operation result bundle.
	 */
	public static final Parcelable.Creator<BCSiteInsights> CREATOR = new Parcelable.Creator<BCSiteInsights>() {
		public BCSiteInsights createFromParcel(Parcel parcel) {
			return new BCSiteInsights(parcel);
		}

		public BCSiteInsights[] newArray(int parcels) {
			return new BCSiteInsights[parcels];
		}
	};

    private String siteID;
	public String getSiteID() {
		return this.siteID;
	}
    /**
     * Sets the site ID
     * @param siteID ID of a site
     */
	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

    private String siteName;
	public String getSiteName() {
		return this.siteName;
	}
    /**
     * Sets the site name
     * @param siteName Name of a site
     */
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public BCSiteInsights() { }

	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// The base class fields are written first, then siteID and siteName. Reading must follow
		// the same order.
		super.writeToParcel(dest,parcelableFlags);
		
		dest.writeString(this.siteID);
		dest.writeString(this.siteName);
	}

    private BCSiteInsights(Parcel in) {
    	// Reads the base class fields, then the two strings, in the order writeToParcel writes them.
    	super(in);
    	this.siteID = in.readString();
    	this.siteName = in.readString();
    }
}
