/*
 * Represents how a network is owned as an int code with a matching display name. setId keeps the
 * pair consistent by choosing the name from the code. The Parcel path copies the name and id
 * exactly as written, without passing them through setId, and reads them in the order
 * writeToParcel wrote them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessOwnerShip implements Parcelable {

	  private String name;
	  private int id;
	 
	  public static final int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
	  public static final int BC_NETWORK_OWNERSHIP_OWNED = 1;
	  public static final int BC_NETWORK_OWNERSHIP_SHARED = 2;
	  public static final int BC_NETWORK_OWNERSHIP_PUBLIC = 3;

	  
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
	  
	  public static final Creator<BCNetworkAccessOwnerShip> CREATOR = new Parcelable.Creator<BCNetworkAccessOwnerShip>() {
	    public BCNetworkAccessOwnerShip createFromParcel(Parcel in) {
	      return new BCNetworkAccessOwnerShip(in);
	    }
	    
	    public BCNetworkAccessOwnerShip[] newArray(int size) {
	      return new BCNetworkAccessOwnerShip[size];
	    }
	  };
	  
	  public BCNetworkAccessOwnerShip() {}
	  
	  /**
	   * Maps 1, 2 and 3 to Owned, Shared and Public. Any other value, including 0 or a negative
	   * number, stores BC_NETWORK_OWNERSHIP_UNKNOWN with the name Unknown, so setId(7) leaves id
	   * at 0.
	   */
	  public void setId(int ID) {
		  switch (ID) {
		  	case BC_NETWORK_OWNERSHIP_OWNED: {
		  		this.id = ID;
		  		this.name = "Owned";
		  		break;
		  	} case BC_NETWORK_OWNERSHIP_SHARED: {
		  		this.id = ID;
		  		this.name = "Shared";
		  		break;
		  	} case BC_NETWORK_OWNERSHIP_PUBLIC: {
		  		this.id = ID;
		  		this.name = "Public";
		  		break;
		  	} default: {
		  		this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
		  		this.name = "Unknown";
		  		break;
		  	}
		  }
	  }
	  
	  private BCNetworkAccessOwnerShip(Parcel in) {
	    name = in.readString();
	    id = in.readInt();
	  }
	  
	}
