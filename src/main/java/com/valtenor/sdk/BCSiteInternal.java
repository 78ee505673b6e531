/*
 * Holds one site's details, with each field behind its own lock object and marked volatile, so
 * every getter and setter pair locks on its own and no two fields are read under one lock. copy()
 * builds a new instance field by field through these accessors, cloning arrays but sharing the
 * objects inside them. copyApiPropertiesFromSite() overwrites only the server-side fields and
 * leaves the local cache fields alone. Equality and hash use only the inherited id.
 * writeToParcel() and the private Parcel constructor must handle fields in exactly the same order,
 * because a Parcel carries no field names.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class BCSiteInternal extends BCSiteApi implements Parcelable, BCSite {

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    public BCSiteInternal() {
        // A new site starts as not synced, with zero beacons and zero beacons cached; the other
        // fields declared in this class start as null.
        syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        beaconCount = 0;
        mNumberOfBeaconsCached = 0;
    }

    // -------------------------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------------------------

    private final Object mNameLock = new Object();
    /**
     * Like every field below, this is guarded by the lock object just above it; the lock covers a
     * single read or write, so reading two fields one after another is not one atomic step.
     */
    private volatile String name;

    @Override
    public String getName() {
        synchronized (mNameLock) {
            return name;
        }
    }

    @Override
    public void setName(String value) {
        synchronized (mNameLock) {
            name = value;
        }
    }

    private final Object mBeaconCountLock = new Object();
    private volatile int beaconCount;

    @Override
    public int getBeaconCount() {
        synchronized (mBeaconCountLock) {
            return beaconCount;
        }
    }


    @Override
    public void setBeaconCount(int value) {
        synchronized (mBeaconCountLock) {
            beaconCount = value;
        }
    }

    private final Object mSiteAccessTypeLock = new Object();
    private volatile BCSiteAccessType siteAccessType;

    @Override
    public BCSiteAccessType getSiteAccessType() {
        synchronized (mSiteAccessTypeLock) {
            return siteAccessType;
        }
    }

    @Override
    public void setSiteAccessType(BCSiteAccessType value) {
        synchronized (mSiteAccessTypeLock) {
            siteAccessType = value;
        }
    }

    private final Object mCreatedAtLock = new Object();
    /**
     * Dates are stored and returned by reference, so a caller that mutates the returned Date
     * changes this site's value too, and the same holds for the other dates below.
     */
    private volatile Date createdAt;

    @Override
    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    public void setCreatedAt(Date value) {
        synchronized (mCreatedAtLock) {
            createdAt = value;
        }
    }

    private final Object mModifiedAtLock = new Object();
    private volatile Date modifiedAt;

    @Override
    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    public void setModifiedAt(Date value) {
        synchronized (mModifiedAtLock) {
            modifiedAt = value;
        }
    }

    private final Object mSyncedAtLock = new Object();
    private volatile Date syncedAt;

    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    public void setSyncedAt(Date value) {
        synchronized (mSyncedAtLock) {
            syncedAt = value;
        }
    }

    private final Object mCachedAtLock = new Object();
    private volatile Date cachedAt;

    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return this.cachedAt;
        }
    }

    public void setCachedAt(Date value) {
        synchronized (mCachedAtLock) {
            this.cachedAt = value;
        }
    }

    private final Object mSyncStatusLock = new Object();
    protected volatile BCBeacon.BCSyncStatus syncStatus;

    @Override
    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus value) {
        synchronized (mSyncStatusLock) {
            syncStatus = value;
        }
    }

    private final Object mNotesLock = new Object();
    private volatile String notes;

    @Override
    public String getNotes() {
        synchronized (mNotesLock) {
            return notes;
        }
    }

    @Override
    public void setNotes(String value) {
        synchronized (mNotesLock) {
            notes = value;
        }
    }

    private final Object mAddressLock = new Object();
    private volatile BCAddress address;

    @Override
    public BCAddress getAddress() {
        synchronized (mAddressLock) {
            return address;
        }
    }

    @Override
    public void setAddress(BCAddress value) {
        synchronized (mAddressLock) {
            address = value;
        }
    }

    private final Object mMapsLock = new Object();
    /**
     * getMaps() hands out the stored array itself, so changes to its elements show up in this
     * site; copy() clones it instead of sharing it.
     */
    private volatile BCMap[] maps;

    @Override
    public BCMap[] getMaps() {
        synchronized (mMapsLock) {
            return maps;
        }
    }

    public void setMaps(BCMap[] value) {
        synchronized (mMapsLock) {
            maps = value;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Convenience API
    // -------------------------------------------------------------------------------------------

    @Override
    public BCSiteInternal copy() {
        // The copy is filled through the public setters, so each field is written under its own
        // lock; objects such as the address, the dates and the array elements are shared with this
        // site, not duplicated.
        BCSiteInternal copy = new BCSiteInternal();

        copy.setSiteID(this.getSiteID());
        copy.setName(this.getName());
        copy.setNotes(this.getNotes());
        copy.setAddress(this.getAddress());
        copy.setSiteAccessType(this.getSiteAccessType());
        // The array is cloned so the copy can replace entries without touching this site, but
        // clone() is shallow: both arrays point at the same element objects.
        if (this.getCustomValues() != null) {
            copy.setCustomValues(this.getCustomValues().clone());
        }
        if (this.getMaps() != null) {
            copy.setMaps(this.getMaps().clone());
        }
        copy.setCreatedAt(this.getCreatedAt());
        copy.setModifiedAt(this.getModifiedAt());
        copy.setBeaconCount(this.getBeaconCount());
        copy.setTeamID(this.getTeamID());
        copy.setCachedAt(this.getCachedAt());
        copy.setSyncedAt(this.getSyncedAt());
        copy.setSyncStatus(this.getSyncStatus());
        copy.setCachedCategoriesAt(this.getCachedCategoriesAt());
        // Cached categories come back as a collection; the copy gets a new array built from it, so
        // later additions or removals in this site's collection do not reach the copy.
        if (this.getCachedCategories() != null) {
            copy.setCachedCategories(this.getCachedCategories().toArray(new BCCategory[this.getCachedCategories().size()]).clone());
        }
        copy.setCachedBeaconsAt(this.getCachedBeaconsAt());
        copy.setNumberOfBeaconsCached(this.getNumberOfBeaconsCached());
        return copy;
    }

    @Override
    public List<BCBeacon> getCachedBeacons() {
        // Returns a new list on each call, so callers can add or remove items without changing the
        // stored list; the beacon objects themselves are shared.
        List<BCBeacon> cachedBeaconsCopy = new ArrayList<>(super.getCachedBeacons());
        return cachedBeaconsCopy;
    }

    /**
     * Copies the API properties of the given site into this site.
     *
     * @param site the site to copy from
     */
    public void copyApiPropertiesFromSite(BCSiteInternal site) {
        // The site ID is set first because the check just below reads it back from this site
        // rather than from the source.
        this.setSiteID(site.getSiteID());
        if (!TextUtils2.isBlank(getSiteID())) {
            this.setSyncedAt(new Date());
            this.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        }
        // The remaining fields are copied by reference, so maps and custom values share the source
        // site's arrays, unlike copy(), which clones them; the cached-at date, cached categories,
        // cached beacons and cached beacon count are never touched here, so local cache data
        // survives.
        this.setName(site.getName());
        this.setTeamID(site.getTeamID());
        this.setSiteAccessType(site.getSiteAccessType());
        this.setAddress(site.getAddress());
        this.setMaps(site.getMaps());
        this.setCustomValues(site.getCustomValues());
        this.setNotes(site.getNotes());
        this.setBeaconCount(site.getBeaconCount());
        this.setCreatedAt(site.getCreatedAt());
        this.setModifiedAt(site.getModifiedAt());
        this.setSyncedAt(site.getSyncedAt());
        this.setSyncStatus(site.getSyncStatus());
    }

    // -------------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------------

    @Override
    public boolean isSyncedOrRestored() {
        // Both synced and restored count as up to date; every other status, including the
        // not-synced default set by the constructor, returns false.
        return this.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || this.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }


    @Override
    public Location getLocation() {
        // Returns null when no address is set; otherwise the location comes from the address
        // object.
        return getAddress() != null ? getAddress().getLocation() : null;
    }

    public String description() {
        return this.getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Two sites are equal when they are of exactly this class and their inherited ids match,
        // with two null ids counting as a match; name, dates and every other field are ignored, so
        // an edited copy still equals its source.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCSiteInternal other = (BCSiteInternal) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only id feeds the hash, matching equals(); for example a site with a null id hashes to
        // 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    // -------------------------------------------------------------------------------------------
    // Parcelable
    // -------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild a site from a Parcel; it delegates to the
     * private Parcel constructor.
     */
    public static final Creator<BCSiteInternal> CREATOR = new Creator<BCSiteInternal>() {

        @Override
        public BCSiteInternal createFromParcel(Parcel source) {
            return new BCSiteInternal(source);
        }

        @Override
        public BCSiteInternal[] newArray(int size) {
            return new BCSiteInternal[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are read straight from the volatile fields, not through the locked getters, and
        // are written in the order the Parcel constructor reads them.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.teamID);
        dest.writeInt(this.beaconCount);
        dest.writeParcelable(this.siteAccessType, flags);
        // Each date goes through writeValue as a boxed epoch-milliseconds Long, or as null;
        // writeValue records the type, so a missing date comes back as null rather than zero.
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
        dest.writeValue(this.syncedAt == null ? null : this.syncedAt.getTime());
        dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
        dest.writeSerializable(this.syncStatus);
        dest.writeString(this.notes);
        dest.writeParcelable(this.address, flags);
        // writeTypedArray records a null array as a length of -1, which createTypedArray turns
        // back into null.
        dest.writeTypedArray(this.maps, flags);

        dest.writeInt(this.mNumberOfBeaconsCached);
        dest.writeValue(this.cachedBeaconsAt == null ? null : this.cachedBeaconsAt.getTime());
        dest.writeTypedArray(this.cachedCategories, flags);
        dest.writeValue(this.cachedCategoriesAt == null ? null : this.cachedCategoriesAt.getTime());

        dest.writeTypedArray(this.customValues, flags);
    }

    /**
     * Must read every value in the same order and with the same type as writeToParcel; one value
     * out of place shifts every value read after it.
     */
    private BCSiteInternal(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.teamID = in.readString();
        this.beaconCount = in.readInt();
        this.siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
        // readValue returns the boxed Long or null written earlier; for example a stored 86400000
        // becomes new Date(86400000), one day after the epoch, while null leaves createdAt null.
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.createdAt = tmpCreatedAt != null ? new Date(tmpCreatedAt) : null;
        Long tmpModifiedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.modifiedAt = tmpModifiedAt != null ? new Date(tmpModifiedAt) : null;
        Long tmpSyncedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.syncedAt = tmpSyncedAt != null ? new Date(tmpSyncedAt) : null;
        Long tmpCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedAt = tmpCachedAt != null ? new Date(tmpCachedAt) : null;
        // The status enum is read back as a Serializable and cast; it is not defaulted here, so a
        // parcel written with a null status yields a null status.
        this.syncStatus = (BCBeacon.BCSyncStatus) in.readSerializable();
        this.notes = in.readString();
        this.address = in.readParcelable(BCAddress.class.getClassLoader());
        this.maps = in.createTypedArray(BCMap.CREATOR);

        this.mNumberOfBeaconsCached = in.readInt();
        Long tmpCachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedBeaconsAt = tmpCachedBeaconsAt != null ? new Date(tmpCachedBeaconsAt) : null;
        this.cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long tmpCachedCategoriesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedCategoriesAt = tmpCachedCategoriesAt != null ? new Date(tmpCachedCategoriesAt) : null;

        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }
}
