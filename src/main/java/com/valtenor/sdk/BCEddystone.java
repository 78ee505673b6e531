package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Defines a Eddystone dictionary for a ValteNor beacon.
 */
public final class BCEddystone implements Parcelable {

    /**
     * uid is always namespaceID followed by instanceID once either part is set, or a 32-character
     * value passed to setUid.
     */
    private String uid;
    private String namespaceID;
    private String instanceID;
    private String url;
    private String encodedUrl;
    private Integer urlSchemePrefixID;

    /**
     * Returns the UID of the Eddystone dictionary.
     */
    public String getUid() {
        return uid;
    }

    /**
     * Sets the UID of the Eddystone dictionary.
     */
    public void setUid(String value) {
        // A UID is applied only when it splits into exactly two parts. Any other value leaves uid,
        // namespaceID and instanceID unchanged.
        String[] namespaceIDAndInstanceIDFromUIDString = getNamespaceIDAndInstanceIDFromUIDString(value);
        if (namespaceIDAndInstanceIDFromUIDString != null && namespaceIDAndInstanceIDFromUIDString.length == 2) {
            setNamespaceID(namespaceIDAndInstanceIDFromUIDString[0]);
            setInstanceID(namespaceIDAndInstanceIDFromUIDString[1]);
            // This runs after both setters, which each rebuild uid from the parts, so that uid
            // ends up as the caller's exact string.
            uid = value;
        }
    }

    /**
     * Returns the namespace ID of the Eddystone dictionary.
     */
    public String getNamespaceID() {
        return namespaceID;
    }

    /**
     * Sets the namespace ID of the Eddystone dictionary.
     */
    public void setNamespaceID(String value) {
        namespaceID = value;
        // Java string concatenation renders null as "null", so setting only one part yields a uid
        // containing that text.
        uid = namespaceID + instanceID;
    }

    /**
     * Returns the instance ID of the Eddystone dictionary.
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Sets the instance ID of the Eddystone dictionary.
     */
    public void setInstanceID(String value) {
        instanceID = value;
        uid = namespaceID + instanceID;
    }

    /**
     * Returns the URL of the Eddystone dictionary. This property can be nil.
     */
    public String getURL() {
        return url;
    }

    /**
     * Sets the URL of the Eddystone dictionary.
     */
    public void setURL(String value) {
        url = value;
    }

    /**
     * Returns the encoded URL of the Eddystone dictionary. This property can be nil.
     */
    public String getEncodedUrl() {
        return encodedUrl;
    }

    /**
     * Sets the encoded URL of the Eddystone dictionary.
     */
    public void setEncodedUrl(String value) {
        encodedUrl = value;
    }

    /**
     * Returns the URL Scheme of the Eddystone dictionary. This property can be nil.
     */
    public Integer getUrlSchemePrefixID() {
        return urlSchemePrefixID;
    }

    /**
     * Sets the URL Scheme of the Eddystone dictionary.
     */
    public void setUrlSchemePrefixID(Integer value) {
        urlSchemePrefixID = value;
    }

    /**
     * Returns the encoded URL's raw data
     */
    public byte[] getEncodedUrlData() {
        // Returns null when no encoded URL is set. Otherwise the Base64 text is decoded with
        // NO_WRAP, and input that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        byte[] encodedUrlData = null;
        if (encodedUrl != null) {
            encodedUrlData = Base64.decode(encodedUrl, Base64.NO_WRAP);
        }
        return encodedUrlData;
    }

    /**
     * The default initializer.
     */
    public BCEddystone() {
        super();
    }

    // Parcelable implementation

    private BCEddystone(Parcel parcel) {
        // Fields must be read in exactly the order writeToParcel writes them. Reordering either
        // side shifts every following value.
        uid = parcel.readString();
        url = parcel.readString();
        namespaceID = parcel.readString();
        instanceID = parcel.readString();
        encodedUrl = parcel.readString();
        urlSchemePrefixID = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uid);
        parcel.writeString(url);
        parcel.writeString(namespaceID);
        parcel.writeString(instanceID);
        parcel.writeString(encodedUrl);
        parcel.writeValue(urlSchemePrefixID);
    }

    public static final Parcelable.Creator<BCEddystone> CREATOR = new Parcelable.Creator<BCEddystone>() {
        public BCEddystone createFromParcel(Parcel in) {
            return new BCEddystone(in);
        }
        public BCEddystone[] newArray(int size) {
            return new BCEddystone[size];
        }
    };

    /**
     * The parts are copied before the uid. A 32-character source uid then overwrites both parts.
     * Any other source uid is ignored, so uid stays the concatenation of the copied parts.
     */
    public void copy(BCEddystone src) {
        if (src != null) {
            setURL(src.getURL());
            setEncodedUrl(src.getEncodedUrl());
            setInstanceID(src.getInstanceID());
            setNamespaceID(src.getNamespaceID());
            setUid(src.getUid());
            setUrlSchemePrefixID(src.getUrlSchemePrefixID());
        }
    }


    /**
     * Splits a 32-character UID into a 20-character namespace (indices 0 to 19) and a 12-character
     * instance (indices 20 to 31). Returns null for null or any other length. Characters are not
     * checked.
     */
    public static String[] getNamespaceIDAndInstanceIDFromUIDString(String uid) {
        String namespace;
        String instance;

        String[] namespaceIDInstanceID = null;

        if (uid != null && uid.length() == 32) {
            // Namespace
            namespace = uid.substring(0, 20);
            // Instance
            instance = uid.substring(20);

            namespaceIDInstanceID = new String[]{namespace, instance};
        }

        return namespaceIDInstanceID;
    }
}
