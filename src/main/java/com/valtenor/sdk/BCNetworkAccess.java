/*
 * Describes a network access grant: an ownership object, an array of permitted roles, and an
 * optional begin and end time. Callers build it with the no-argument constructor and setters, and
 * pass it between Android components as a Parcelable. Writing and reading walk the same four slots
 * in order: ownership, roles, begin time, end time.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCNetworkAccess implements Parcelable {

	  private BCNetworkAccessOwnerShip ownership;
	  private BCNetworkAccessRole[] permittedRoles;
	  private int maxSecondsBeforeRevalidation;
	  private Date beginsAtUtc, endsAtUtc;
	  
	  public int describeContents() {
		  return 0;
		}
	  
	  public void writeToParcel(Parcel dest, int flags) {
		  dest.writeParcelable(ownership, flags);
		  dest.writeTypedArray(permittedRoles, flags);
		  // Each date goes through writeValue as a boxed millisecond Long, so a null date is
		  // written as a null value and comes back as null rather than as epoch zero.
		  dest.writeValue(beginsAtUtc == null ? null : beginsAtUtc.getTime());
	      dest.writeValue(endsAtUtc == null ? null : endsAtUtc.getTime());
		}
	  
	  public static final Parcelable.Creator<BCNetworkAccess> CREATOR = new Parcelable.Creator<BCNetworkAccess>() {
		    public BCNetworkAccess createFromParcel(Parcel in) {
		      return new BCNetworkAccess(in);
		    }

		    public BCNetworkAccess[] newArray(int size) {
		      return new BCNetworkAccess[size];
		    }
		  };

	  public BCNetworkAccess() {
		  
	  }
	  
	  public void setOwnership(BCNetworkAccessOwnerShip os) {
		  ownership = os;
	  }
	  
	  public void setPermittedRoles(BCNetworkAccessRole[] roles) {
		  permittedRoles = roles;
	  }
	  
	  public void setBeginsAt(Date date) {
		  beginsAtUtc = date;
	  }
	  
	  public void setEndsAt(Date date) {
		  endsAtUtc = date;
	  }
	  
	  /**
	   * The Creator calls this constructor, so its read order must mirror writeToParcel exactly.
	   */
	  private BCNetworkAccess(Parcel in) {
		  ownership = in.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
		  permittedRoles = in.createTypedArray(BCNetworkAccessRole.CREATOR); 
		  // readValue returns null when the date was written as null, and the field then stays
		  // null.
		  Long tmpDate = (Long) in.readValue(Long.class.getClassLoader());
		  if (tmpDate != null) {
			  beginsAtUtc = new Date(tmpDate);
		  }
		  tmpDate = (Long) in.readValue(Long.class.getClassLoader());
		  if (tmpDate != null) {
			  endsAtUtc = new Date(tmpDate);
		  }
	  }
	  
	  public BCNetworkAccessOwnerShip getOwnerShip() {
		  return ownership;
	  }
	  
	  public BCNetworkAccessRole[] getPermittedRoles() {
		  return permittedRoles;
	  }
	  
	  public Date getBeginsAt() {
		  return beginsAtUtc;
	  }
	  
	  public Date getEndsAt() {
		  return endsAtUtc;
	  }
	  
	  public int getMaxSecondsBeforeRevalidation() {
		  return maxSecondsBeforeRevalidation;
	  }
}
