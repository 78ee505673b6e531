/*
 * Represents a stored resource, such as an image or link, with its identifiers, URLs, format
 * details and creation data, parcelled field by field. Identity rests on the resource ID alone:
 * equals and hashCode ignore every other field. So two copies with different URLs but the same ID
 * count as the same resource.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * An image or link to an internet based resource
 */
public class BCResource implements Parcelable {
    /**
     * This is the only field used by equals and hashCode; changing it while the object sits in a
     * HashSet or serves as a HashMap key would lose it there.
     */
    private String id;
    private String url;
    private String secureUrl;
    private String publicID;
    private String version;
    private String format;
    private String resourceType;
    /**
     * Parcelled as a nullable epoch-millisecond Long, so an unset date comes back null.
     */
    private Date createdAt;
    private String createdBy;

    public String getResourceID() {
        return id;
    }

    public void setResourceID(String value) {
        this.id = value;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String value) {
        this.url = value;
    }

    public String getSecureURL() {
        return secureUrl;
    }

    public void setSecureURL(String value) {
        this.secureUrl = value;
    }

    public String getPublicID() {
        return publicID;
    }

    public void setPublicID(String value) {
        this.publicID = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String value) {
        this.resourceType = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        this.createdAt = value;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCResource other = (BCResource) obj;
        // Two resources with null IDs are equal to each other, but to no resource that has an ID.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null ID hashes to 31 * 1 + 0 = 31, matching the null handling in equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeString(this.secureUrl);
        dest.writeString(this.publicID);
        dest.writeString(this.version);
        dest.writeString(this.format);
        dest.writeString(this.resourceType);
        // writeValue tags the entry, so either null or a Long can be written among the string
        // fields.
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeString(this.createdBy);
    }

    /**
     * Reads must mirror writeToParcel exactly: seven strings, the tagged Long, then createdBy. Any
     * other order shifts every later field.
     */
    private BCResource(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
        this.secureUrl = in.readString();
        this.publicID = in.readString();
        this.version = in.readString();
        this.format = in.readString();
        this.resourceType = in.readString();
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.createdAt = tmpCreatedAt == null ? null : new Date(tmpCreatedAt);
        this.createdBy = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a resource and newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<BCResource> CREATOR = new Parcelable.Creator<BCResource>() {
        @Override
        public BCResource createFromParcel(Parcel source) {
            return new BCResource(source);
        }

        @Override
        public BCResource[] newArray(int size) {
            return new BCResource[size];
        }
    };
}
