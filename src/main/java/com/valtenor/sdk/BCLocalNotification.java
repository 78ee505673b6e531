package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * BCLocalNotification uses criteria like BCCategory, BCProximity, and date after.
 * They are used to fire a custom UI and callback based on the qualifying criteria.
 * Use with BCLocalNotificationManager.
 */
public class BCLocalNotification {
    private int mID;
    private BCSite mFireInSite;
    private List<BCCategory> mFireInCategories;
    private BCBeacon.BCProximity mFireInProximity;
    private Date mFireAfter;
    private TimeZone mTimeZone;
    private String mAlertContentTitle;
    private String mAlertContentText;
    /**
     * Holds a drawable resource ID; null means the manager falls back to the application icon when
     * firing.
     */
    private Integer mAlertSmallIcon; // @DrawableRes
    private Uri mAlertSound;
    /**
     * Needs an explicit component: storage saves its class name and firing builds the parent stack
     * from it, so an intent without a component fails both.
     */
    private Intent mContentIntent;

    /**
     * Get the ID for BCLocalNotification.
     */
    public int getID(){
        return mID;
    }

    /**
     * Set the ID for BCLocalNotification.
     */
    public void setID(int value){
        mID = value;
    }

    /**
     * Get the BCSite used for firing BCLocalNotification.
     */
    public BCSite getFireInSite(){
        return mFireInSite;
    }

    /**
     * Set the BCSite used for firing BCLocalNotification.
     */
    public void setFireInSite(BCSite value){
        mFireInSite = value;
    }

    /**
     * Get the list of BCCategory used for firing BCLocalNotification.
     */
    public List<BCCategory> getFireInCategories(){
        return mFireInCategories;
    }

    /**
     * Set the list of BCCategory used for firing BCLocalNotification.
     */
    public void setFireInCategories(List<BCCategory> value){
        mFireInCategories = value;
    }

    /**
     * Get the BCProximity used for firing BCLocalNotification.
     */
    public BCBeacon.BCProximity getFireInProximity(){
        return mFireInProximity;
    }

    /**
     * Set the BCProximity used for firing BCLocalNotification.
     */
    public void setFireInProximity(BCBeacon.BCProximity value){
        mFireInProximity = value;
    }

    /**
     * Get the Date used for firing BCLocalNotification.
     */
    public Date getFireAfter(){
        return mFireAfter;
    }

    /**
     * Set the Date used for firing BCLocalNotification.
     */
    public void setFireAfter(Date value){
        mFireAfter = value;
    }

    /**
     * Get the TimeZone used for firing BCLocalNotification.
     */
    public TimeZone getTimeZone(){
        return mTimeZone;
    }

    /**
     * Set the TimeZone used for firing BCLocalNotification.
     */
    public void setTimeZone(TimeZone value){
        mTimeZone = value;
    }

    /**
     * Get the notification title setup
     */
    public String getAlertContentTitle(){
        return mAlertContentTitle;
    }

    /**
     * Set the alert title that appears in the notification.
     */
    public void setAlertContentTitle(String value){
        mAlertContentTitle = value;
    }

    /**
     * Get the notification text setup.
     */
    public String getAlertContentText(){
        return mAlertContentText;
    }

    /**
     * Set the alert text that appears in the notification.
     */
    public void setAlertContentText(String value){
        mAlertContentText = value;
    }

    /**
     * Get the notification content intent.
     */
    public Intent getContentIntent(){
        return mContentIntent;
    }

    /**
     * Set the alert content intent that appears in the notification.
     */
    public void setContentIntent(Intent value){
        mContentIntent = value;
    }

    /**
     * Get the notification icon.
     */
    public Integer getAlertSmallIcon(){
        return mAlertSmallIcon;
    }

    /**
     * Set a new alert icon that appears in the notification.
     */
    public void setAlertSmallIcon(Integer value){
        mAlertSmallIcon = value;
    }

    /**
     * Get the notification alert sound.
     */
    public Uri getAlertSound(){
        return mAlertSound;
    }

    /**
     * Set a new alert sound for when the notification gets fired.
     */
    public void setAlertSound(Uri value){
        mAlertSound = value;
    }

    /**
     * The ID is the only identity: equals and hashCode use it alone, and the manager keys its
     * schedule, stored preferences and posted notification by it.
     */
    public BCLocalNotification(int id){
        mID = id;
        // Defaults to unknown proximity, which the manager treats as "fire at any proximity"; all
        // other fields stay null until set.
        mFireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Hash depends on mID only, so it stays consistent with equals; changing the ID of an instance
     * held in a hash set or map strands it under the old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mID;
        return result;
    }

    /**
     * Two notifications with the same ID are equal even if every criterion and alert field
     * differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a base instance with the
        // same ID.
        if (getClass() != obj.getClass())
            return false;
        BCLocalNotification other = (BCLocalNotification) obj;
        if (mID != other.mID)
            return false;
        return true;
    }
}
