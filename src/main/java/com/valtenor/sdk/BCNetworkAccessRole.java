/*
 * Represents a role permitted on a network as an int code paired with a name, and travels inside
 * BCNetworkAccess as a typed Parcelable array. The Parcel form writes the name before the id, and
 * the private constructor reads them back in that same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessRole implements Parcelable {

	  private String name;
	  private int id;
	 
	  public static final int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
	  public static final int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
	  public static final int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;

	  public int getId() {
	  	return id;
	  }
	  
	  public String getName() {
	  	return name;
	  }
	  
	  
	  public int describeContents() {
	    return 0;
	  }
	  
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(name);
	    dest.writeInt(id);
	  }
	  
	  public static final Creator<BCNetworkAccessRole> CREATOR = new Parcelable.Creator<BCNetworkAccessRole>() {
	    public BCNetworkAccessRole createFromParcel(Parcel in) {
	      return new BCNetworkAccessRole(in);
	    }
	    
	    public BCNetworkAccessRole[] newArray(int size) {
	      return new BCNetworkAccessRole[size];
	    }
	  };
	  
	  public BCNetworkAccessRole() {}
	  
	  /**
	   * Accepts 1, 2 or 3 and sets the matching name. Every other value stores id 0, which equals
	   * none of the three role constants, together with the name Unknown.
	   */
	  public void setId(int ID) {
		  switch (ID) {
		  	case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER: {
		  		this.id = ID;
		  		this.name = "VisitTracker";
		  		break;
		  	} case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER: {
		  		this.id = ID;
		  		this.name = "Ranger";
		  		break;
		  	} case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER: {
		  		this.id = ID;
		  		this.name = "SettingsUpdater";
		  		break;
		  	} default: {
		  		this.id = 0;
		  		this.name = "Unknown";
		  		break;
		  	}
		  }
	  }
	  
	  private BCNetworkAccessRole(Parcel in) {
	    name = in.readString();
	    id = in.readInt();
	  }
	  
	}
