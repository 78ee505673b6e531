/*
 * A parcelable value object for one monitorable beacon region: its identity, beacon proximity UUID
 * with major and minor, namespace, keep-alive beacon values, cache time and two flags. equals and
 * hashCode define region identity from the major, minor, UUID and namespace values, comparing
 * strings ignoring case, so the manager's lookups and list filters can match regions.
 * supportsBeaconMode checks a mode's numeric ID against which of the UUID and namespace are
 * present. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order, and reading a region back upper-cases both UUIDs.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * BeaconRegion
 * <p/>
 * Information about a Region that can be monitored. You can also create your own Regions using
 * the SDK.
 */
public class BCBeaconRegion implements Parcelable {

    private String id;
    private String name;
    /**
     * Read and written through getIdentifier and setIdentifier; BCBeaconRegionManager keys its
     * cache by this value, and equals compares it ignoring case.
     */
    private String regionIdentifier;
    /**
     * Kept exactly as passed to setProximityUUIDString; it is upper-cased only by the two public
     * value constructors, by setProximityUUIDStringUpperCase and when read from a Parcel.
     */
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private String teamID;
    /**
     * Stamped by BCBeaconRegionManager.cacheRegion; on service start the manager schedules its
     * next fetch one day after this time.
     */
    private Date cachedAt;
    private boolean monitorOnly;
    /**
     * Regions with this false are the ones BCBeaconRegionManager drops when a successful fetch no
     * longer lists them.
     */
    private boolean isAppManaged;
    /**
     * The keep-alive UUID, major and minor travel through the Parcel but play no part in equals,
     * hashCode or supportsBeaconMode.
     */
    private String keepAliveProximityUUID;
    private Integer keepAliveMajor;
    private Integer keepAliveMinor;
    private String namespaceID;

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public String getIdentifier() {
        return regionIdentifier;
    }

    public void setIdentifier(String _identifier) {
        regionIdentifier = _identifier;
    }

    public String getProximityUUIDString() {
        return proximityUUID;
    }

    public void setProximityUUIDString(String _proximityUUID) {
        proximityUUID = _proximityUUID;
    }

    /**
     * Locale.US keeps the upper-casing the same whatever the device's default locale is; a null
     * UUID is left as null.
     */
    public void setProximityUUIDStringUpperCase() {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer _major) {
        major = _major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer _minor) {
        minor = _minor;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date _cachedAt) {
        cachedAt = _cachedAt;
    }

    public boolean getMonitorOnly() {
        return monitorOnly;
    }

    public void setMonitorOnly(boolean _monitorOnly) {
        monitorOnly = _monitorOnly;
    }

    /**
     * Boxes the primitive field, so the result is never null, and callers such as handleResponse
     * can unbox it safely.
     */
    public Boolean isAppManaged() {
        return isAppManaged;
    }

    public void setIsAppManaged(boolean _isAppManaged) {
    	isAppManaged = _isAppManaged;
    }

    public String getKeepAliveProximityUUID() {
        return keepAliveProximityUUID;
    }

    public void setKeepAliveProximityUUID(String _keepAliveProximityUUID) {
    	keepAliveProximityUUID = _keepAliveProximityUUID;
    }
    
    public void setKeepAliveProximityUUIDStringUpperCase() {
        if (keepAliveProximityUUID != null) {
            keepAliveProximityUUID = keepAliveProximityUUID.toUpperCase(Locale.US);
        }
    }

    public Integer getKeepAliveMajor() {
        return keepAliveMajor;
    }

    public void setKeepAliveMajor(Integer _major) {
    	keepAliveMajor = _major;
    }

    public Integer getKeepAliveMinor() {
        return keepAliveMinor;
    }

    public void setKeepAliveMinor(Integer _minor) {
    	keepAliveMinor = _minor;
    }
    
    public String getNamespaceID() {
        return namespaceID;
    }

    public void setNamespaceID(String _namespaceID) {
    	namespaceID = _namespaceID;
    }

    /**
     * Mode IDs 1, 5 and 6 are always supported, 2 and 3 need a non-empty UUID, 4 needs a non-empty
     * namespace, and 7 needs both. For example, a region with a UUID but no namespace supports
     * mode 3 and not mode 7, and a null mode gives false.
     */
    public boolean supportsBeaconMode(BCBeaconMode mode) {
        if(mode == null) {
            return false;
        }

        boolean ret = false;
        // An ID outside 1 to 7 matches no case, so ret stays false.
        switch(mode.getBeaconModeID()) {
            case 1:
                ret = true;
                break;
            case 2:
            case 3:
                ret = (getProximityUUIDString() != null && getProximityUUIDString().length() > 0
                        ? true : false);
                break;
            case 4:
                ret = getNamespaceID() != null && getNamespaceID().length() > 0 ? true : false;
                break;
            case 5:
            case 6:
                ret = true;
                break;
            case 7:
                ret = getProximityUUIDString() != null && getProximityUUIDString().length() > 0
                        && getNamespaceID() != null && getNamespaceID().length() > 0 ?
                        true : false;;
                break;
        }
        return ret;
    }

    /**
     * Default consztructor
     */
    public BCBeaconRegion() {
    }

    /**
     * Constructor
     *
     * @param _proximityUUIDString (Set a valid UUID)
     * @param _identifier          (Set a valid identifier)
     */
    public BCBeaconRegion(String _proximityUUIDString, String _identifier) {
    	proximityUUID = _proximityUUIDString;
    	regionIdentifier = _identifier;
        // Upper-cased after the assignment, so a lower-case UUID passed here is stored in upper
        // case.
        setProximityUUIDStringUpperCase();
    }

    /**
     * Constructor
     *
     * @param _proximityUUIDString (Set a valid UUID)
     * @param _major               (Set a Major value)
     * @param _identifier          (Set a valid identifier)
     */
    public BCBeaconRegion(String _proximityUUIDString, Integer _major, String _identifier) {
    	proximityUUID = _proximityUUIDString;
    	// minor stays null, so equals matches this region only to regions whose minor is also
    	// null.
    	major = _major;
    	regionIdentifier = _identifier;
        setProximityUUIDStringUpperCase();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // The identity check needs no field comparisons.
        if(obj != null && obj == this) {
            result = true;
        }
        else if(obj != null && obj.getClass() == getClass()) {
            BCBeaconRegion that = (BCBeaconRegion)obj;

            result = true;
            result = result && (this.major == null ? that.major == null
                                                   : this.major.equals(that.major));
            result = result && (this.minor == null ? that.minor == null
                                                   : this.minor.equals(that.minor));
            result = result && (this.proximityUUID == null ? that.proximityUUID == null
                                                           : this.proximityUUID.equalsIgnoreCase(that.proximityUUID));
            result = result && (this.namespaceID == null ? that.namespaceID == null
                                                         : this.namespaceID.equalsIgnoreCase(that.namespaceID));
            result = result && (this.regionIdentifier == null ? that.regionIdentifier == null
                                                              : this.regionIdentifier.equalsIgnoreCase(that.regionIdentifier));
        }
        return result;
    }

    /**
     * Uses the same fields as equals except the identifier, which only widens collisions. The
     * UUID and namespace are hashed in upper case, so regions that equals treats as equal but
     * whose UUID or namespace differ in case still hash alike. The setters and the no-arg
     * constructor do not normalise case.
     */
    @Override
    public int hashCode() {
        // Example: with major 1, minor 2 and null UUID and namespace, the steps give 32, then 994,
        // then 30814, then 955234.
        int result = 1;
        result = 31 * result + (major == null ? 0 : major.hashCode());
        result = 31 * result + (minor == null ? 0 : minor.hashCode());
        result = 31 * result + (proximityUUID == null ? 0 : proximityUUID.toUpperCase(Locale.US).hashCode());
        result = 31 * result + (namespaceID == null ? 0 : namespaceID.toUpperCase(Locale.US).hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format and must match the private Parcel constructor.
        // isAppManaged comes before the keep-alive fields, and monitorOnly comes last.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(regionIdentifier);
        dest.writeString(proximityUUID);
        // writeValue is used for the Integer fields so that a null major or minor is read back as
        // null rather than 0.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(teamID);
        // The date is sent as epoch milliseconds in a Long, or as null; the constructor turns it
        // back into a Date only when it is present.
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        // Booleans go as 1 or 0, since this code writes them with writeInt.
        dest.writeInt(isAppManaged ? 1 : 0);
        dest.writeString(keepAliveProximityUUID);
        dest.writeValue(keepAliveMajor);
        dest.writeValue(keepAliveMinor);
        dest.writeString(namespaceID);
        dest.writeInt(monitorOnly ? 1 : 0);
    }

    /**
     * Android finds this static CREATOR field to rebuild regions and arrays of regions from a
     * Parcel.
     */
    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
        public BCBeaconRegion createFromParcel(Parcel in) {
            return new BCBeaconRegion(in);
        }

        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them; a change to one method needs the
     * same change in the other.
     */
    private BCBeaconRegion(Parcel in) {
        id = in.readString();
        name = in.readString();
        regionIdentifier = in.readString();
        proximityUUID = in.readString();
        // Upper-casing on read means a region that passes through a Parcel always comes back with
        // an upper-case UUID, even if it was set in lower case.
        setProximityUUIDStringUpperCase();
        // The cast matches writeValue(Integer); a null that was written reads back as null.
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        teamID = in.readString();

        Long cachedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if(cachedAtLong != null) {
            cachedAt = new Date(cachedAtLong);
        }
        // isAppManaged needs exactly 1 while monitorOnly below accepts any positive value; both
        // agree with the 1 or 0 that writeToParcel writes.
        isAppManaged = in.readInt() == 1;
        keepAliveProximityUUID = in.readString();
        setKeepAliveProximityUUIDStringUpperCase();
        keepAliveMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        keepAliveMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespaceID = in.readString();
        monitorOnly = in.readInt() > 0;
    }
}
