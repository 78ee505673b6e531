/*
 * Holds a team's name, owner, role, counts, creation date, recent alerts and beacon regions,
 * alongside cached data and cached-at dates inherited from BCTeamApi, and carries all of it
 * through a Parcel. The counts are boxed Integers that the constructor starts at zero, and they go
 * through writeValue so that a null count survives a round trip. Only the alert and region arrays
 * have synchronized accessors; the other fields are plain. Equality and hash depend on the
 * inherited id alone, and writeToParcel and the private Parcel constructor must keep one shared
 * field order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A simple enclosure that defines a collection of sites and apps, as well as users.
 */
public class BCTeam extends BCTeamApi implements Parcelable {

    // -------------------------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------------------------

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    private BCPerson owner;

    public BCPerson getOwner() {
        return owner;
    }

    public void setOwner(BCPerson value) {
        owner = value;
    }

    private BCTeamRole teamRole;

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole value) {
        teamRole = value;
    }

    /**
     * Counts are Integer rather than int, so they can be null after a null is set or read from a
     * Parcel; code that unboxes them must check for null first.
     */
    private Integer appCount;

    public Integer getAppCount() {
        return appCount;
    }

    public void setAppCount(Integer value) {
        appCount = value;
    }

    private Integer teammateCount;

    public Integer getTeammateCount() {
        return teammateCount;
    }

    public void setTeammateCount(Integer value) {
        teammateCount = value;
    }

    private Integer beaconCount;

    public Integer getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(Integer value) {
        beaconCount = value;
    }

    private Integer categoryCount;

    public Integer getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(Integer value) {
        categoryCount = value;
    }

    private Date createdAt;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        createdAt = value;
    }

    /**
     * The two arrays here are volatile and their accessors synchronize on this team, so they share
     * one lock; the getter returns the array itself, so changes to its elements are seen by every
     * holder.
     */
    private volatile BCAlert[] recentAlerts;

    public synchronized BCAlert[] getRecentAlerts() {
        return recentAlerts;
    }

    public synchronized void setRecentAlerts(BCAlert[] value) {
        this.recentAlerts = value;
    }

    private volatile BCBeaconRegion[] beaconRegions;

    public synchronized BCBeaconRegion[] getBeaconRegions() {
        return beaconRegions;
    }

    public synchronized void setBeaconRegions(BCBeaconRegion[] beaconRegions) {
        this.beaconRegions = beaconRegions;
    }

    // -------------------------------------------------------------------------------------------
    // Constructors and Lifecycle
    // -------------------------------------------------------------------------------------------

    public BCTeam() {
        // siteCount is inherited but is also set to zero here, so a new team reports zero for
        // every count rather than null.
        siteCount = 0;
        appCount = 0;
        teammateCount = 0;
        beaconCount = 0;
        categoryCount = 0;
    }

    // -------------------------------------------------------------------------------------------
    // Helpers Methods
    // -------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Only id feeds the hash, matching equals(); for example a team with a null id hashes to
        // 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Teams match when they are of exactly the same class and their ids are equal or both
        // null; name, counts and cached data are ignored.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCTeam other = (BCTeam) obj;
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Parcelable
    // -------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild a team; the overridden methods just forward to
     * createTeam and newTeamArray.
     */
    public static final Creator<BCTeam> CREATOR = new Creator<BCTeam>() {
        public BCTeam createTeam(Parcel parcel) {
            return new BCTeam(parcel);
        }

        public BCTeam[] newTeamArray(int size) {
            return new BCTeam[size];
        }

        @Override
        public BCTeam createFromParcel(Parcel parcel) {
            return createTeam(parcel);
        }

        @Override
        public BCTeam[] newArray(int size) {
            return newTeamArray(size);
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are written directly from the fields rather than through the synchronized
        // getters, in the order the Parcel constructor reads them: this class's own fields first,
        // then the inherited cache fields.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.owner, flags);
        dest.writeParcelable(this.teamRole, flags);
        // writeValue tags each boxed count with its type, so a null count is written as null and
        // read back as null, not as zero.
        dest.writeValue(this.siteCount);
        dest.writeValue(this.appCount);
        dest.writeValue(this.teammateCount);
        dest.writeValue(this.beaconCount);
        dest.writeValue(this.categoryCount);
        // The date goes as epoch milliseconds in a Long, or as null when unset.
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeTypedArray(this.recentAlerts, flags);
        dest.writeTypedArray(this.beaconRegions, flags);

        // The inherited caches follow, each array paired with the date it was cached; a null array
        // is written as a length of -1 and read back as null.
        dest.writeTypedArray(this.mCachedApps, flags);
        dest.writeValue(this.mCachedAppsAt == null ? null : this.mCachedAppsAt.getTime());
        dest.writeTypedArray(this.mCachedTeammates, flags);
        dest.writeValue(this.mCachedTeammatesAt == null ? null : this.mCachedTeammatesAt.getTime());

        // The cached site and beacon counts also go through writeValue, so they are read back
        // below as boxed Integers.
        dest.writeValue(this.mNumberOfSitesCached);
        dest.writeValue(this.mCachedSitesAt == null ? null : this.mCachedSitesAt.getTime());
        dest.writeTypedArray(this.mCachedBeaconRegions, flags);
        dest.writeValue(this.mCachedBeaconRegionsAt == null ? null : this.mCachedBeaconRegionsAt.getTime());
        dest.writeTypedArray(this.mCachedCategories, flags);
        dest.writeValue(this.mCachedCategoriesAt == null ? null : this.mCachedCategoriesAt.getTime());
        dest.writeValue(this.mNumberOfBeaconsCached);
        dest.writeValue(this.mCachedBeaconsAt == null ? null : this.mCachedBeaconsAt.getTime());
        dest.writeTypedArray(this.mCachedTeamInvites, flags);
        dest.writeValue(this.mCachedTeamInvitesAt == null ? null : this.mCachedTeamInvitesAt.getTime());
    }

    private BCTeam(Parcel in) {
        // Reads mirror writeToParcel value for value; adding or moving a field on one side without
        // the other shifts every later read.
        this.id = in.readString();
        this.name = in.readString();
        this.owner = in.readParcelable(BCPerson.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        // Each cast matches the Integer boxed by writeValue, and a null written there comes back
        // as null here.
        this.siteCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.appCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.teammateCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.beaconCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.categoryCount = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.createdAt = tmpCreatedAt != null ? new Date(tmpCreatedAt) : null;
        this.recentAlerts = in.createTypedArray(BCAlert.CREATOR);
        this.beaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);

        // Cached apps are rebuilt with BCAppInternal.CREATOR, so the array holds that type.
        this.mCachedApps = in.createTypedArray(BCAppInternal.CREATOR);
        Long tmpCachedAppsAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedAppsAt = tmpCachedAppsAt != null ? new Date(tmpCachedAppsAt) : null;
        this.mCachedTeammates = in.createTypedArray(BCPerson.CREATOR);
        Long tmpCachedTeammatesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedTeammatesAt = tmpCachedTeammatesAt != null ? new Date(tmpCachedTeammatesAt) : null;

        this.mNumberOfSitesCached = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCachedSitesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedSitesAt = tmpCachedSitesAt != null ? new Date(tmpCachedSitesAt) : null;
        this.mCachedBeaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        Long tmpCachedBeaconRegionsAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedBeaconRegionsAt = tmpCachedBeaconRegionsAt != null ? new Date(tmpCachedBeaconRegionsAt) : null;
        this.mCachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long tmpCachedCategoriesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedCategoriesAt = tmpCachedCategoriesAt != null ? new Date(tmpCachedCategoriesAt) : null;
        this.mNumberOfBeaconsCached = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpCachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedBeaconsAt = tmpCachedBeaconsAt != null ? new Date(tmpCachedBeaconsAt) : null;
        this.mCachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);
        Long tmpCachedTeamInvitesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.mCachedTeamInvitesAt = tmpCachedTeamInvitesAt != null ? new Date(tmpCachedTeamInvitesAt) : null;
    }
}
