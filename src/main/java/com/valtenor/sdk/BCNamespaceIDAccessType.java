/*
 * Holds a name, display name and id as strings and passes them between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order: name,
 * display name, then id.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNamespaceIDAccessType implements Parcelable {

  String name;
  String displayName;
  String id;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * A null field is written as a null string and reads back as null.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(displayName);
    dest.writeString(id);
  }

  public static final Parcelable.Creator<BCNamespaceIDAccessType> CREATOR = new Parcelable.Creator<BCNamespaceIDAccessType>() {
    public BCNamespaceIDAccessType createFromParcel(Parcel in) {
      return new BCNamespaceIDAccessType(in);
    }

    public BCNamespaceIDAccessType[] newArray(int size) {
      return new BCNamespaceIDAccessType[size];
    }
  };

  /**
   * Reads the fields in exactly the order writeToParcel wrote them; changing one order without the
   * other would shift values into the wrong fields.
   */
  public BCNamespaceIDAccessType(Parcel in) {
    name = in.readString();
    displayName = in.readString();
    id = in.readString();
  }

}
