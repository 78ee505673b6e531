/*
 * Holds beacon-triggered local notifications in memory, keyed by ID, and mirrors them into the
 * app's SharedPreferences. The constructor hooks a ranging callback into the site manager, so each
 * ranged site runs the matching against the scheduled notifications. The first match is posted
 * through the platform NotificationManager, callbacks registered under its ID are told, and it is
 * cancelled so it fires only once. When the SDK service is not running yet, persistence waits for
 * the service-start callback, which then writes every scheduled notification. A separate static
 * map records a platform notification per context for background use.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BCLocalNotification & BCLocalNotificationManager can be used to fire a notification
 * and execute listener callback methods if ranged beacons match your notification criteria.
 *
 * Using BCLocalNotification, provide the site, categories, proximity and set a fire after date and then
 * schedule the local notification using BCLocalNotificationManager.
 *
 * When a site is ranged, the first scheduled notification matching the beacons is fired
 * and the callback registered for its ID is informed.
 */
public class BCLocalNotificationManager {
    private final static String TAG = "BCLocalNotificationManager";
    /**
     * Static and lazily created by registerForBackgroundNotifications, so it is null until the
     * first registration; every instance and caller shares it.
     */
    private static Map<Context, Map.Entry<Integer, Notification>> mApplicationNotifications;

    /**
     * Weak keys are boxed Integers; each key object is also held in mCallbackIds so a registered
     * callback stays until it is removed.
     */
    private WeakHashMap<Integer, BCLocalNotificationManagerCallback> mLocalNotificationManagerCallbacks = new WeakHashMap<>();
    private final Set<Integer> mCallbackIds = new HashSet<>();
    /**
     * A concurrent map lets ranging callbacks read and cancel entries while the app schedules or
     * cancels on another thread; scheduling an existing ID replaces the entry.
     */
    private Map<Integer, BCLocalNotification> mLocalNotifications = new ConcurrentHashMap<>(); // with IDs as keys
    private SiteManagerInternal mSiteManagerInternal;

    // singleton class
    private static class InstanceHolder {
        /**
         * The holder class is loaded only when getInstance first runs, so the singleton and its
         * ranging registration are created lazily and exactly once.
         */
        final static BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }

    /**
     * Get the singleton instance of BCLocalNotificationManager.
     */
    public static BCLocalNotificationManager getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Get the a new instance of BCLocalNotificationManager.
     */
    public static BCLocalNotificationManager newInstance(){
        // Each new instance has its own notification map and registers its own ranging callback,
        // but all instances write to the same preference keys.
        return new BCLocalNotificationManager();
    }

    /**
     * Get the map of application contexts & its notifications
     */
    public static Map<Context, Map.Entry<Integer, Notification>> getApplicationNotifications(){
        // Returns the shared static map itself, or null if nothing has been registered yet.
        return mApplicationNotifications;
    }

    private BCLocalNotificationManager(){

        // Instance field initializers run before this body, so mLocalNotificationManagerCallback
        // is already assigned when it is registered.
        mSiteManagerInternal = ServiceLocator.getInstance().getConfiguration();
        mSiteManagerInternal.registerCallback(mLocalNotificationManagerCallback);
    }   

    /**
     *  Get informed when the BCLocalNotification was fired.
     */
    public void registerLocalNotificationManagerCallback(int id, BCLocalNotificationManagerCallback callback){
        // A null callback is ignored rather than stored; registering again for the same ID
        // replaces the earlier callback.
        if (callback != null) {
            synchronized(mLocalNotificationManagerCallbacks) {
                // Boxing once and using the same Integer object for both collections is what keeps
                // the weak key reachable through mCallbackIds.
                Integer key = id;
                mLocalNotificationManagerCallbacks.put(key, callback);
                mCallbackIds.add(key);
            }
        }
    }

    /**
     * Remove callback
     */
    public void removeValteNorSDKCallback(int id){
        // The same lock as registration and firing, so a callback cannot be removed halfway
        // through the firing loop; the int is boxed, and both collections match it by equality.
        synchronized (mLocalNotificationManagerCallbacks) {
            mLocalNotificationManagerCallbacks.remove(id);
            mCallbackIds.remove(id);
        }
    }

    /**
     * Schedule a new local notification.
     * Once a local notification is scheduled, it will store the notification to this application's preferences.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification){
        // The one-argument form always persists; pass false to the two-argument form to keep a
        // notification only in memory.
        boolean storeLocalNotificationToPreferences = true;
        scheduleLocalNotification(localNotification, storeLocalNotificationToPreferences);
    }

    /**
     * Store local notification to application's preferences
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification, boolean storeLocalNotificationToPreferences){

        BCLog.Log.d(TAG, "scheduleLocalNotification");

        // A missing fire-after date becomes the current time, so the notification is eligible at
        // once.
        if (localNotification.getFireAfter() == null){
            localNotification.setFireAfter(new Date());
        }

        // The notification goes into memory before any storage attempt, so ranging can match it
        // even while persistence is still waiting for the service.
        mLocalNotifications.put(localNotification.getID(), localNotification);

        if (storeLocalNotificationToPreferences) {
            // Without a service context there are no preferences to write to; the service callback
            // is registered under this class name and saves all scheduled notifications once the
            // service starts.
            if (ValteNorSDKService.getServiceContext() == null){
                BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
                // register for callback to store the notifications to the application's preferences when the service starts.
                ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
            }else{
                // Only the newly scheduled notification is written; entries already stored are
                // left as they are.
                List<BCLocalNotification> localNotifications = new ArrayList<>();
                localNotifications.add(localNotification);
                saveLocalNotificationsToStorage(localNotifications);
            }

        }
    }

    /**
     * Cancel specified notification by id
     */
    public void cancelLocalNotification(int localNotificationID){

        BCLog.Log.d(TAG, "cancelLocalNotification");
        // Unknown IDs are a no-op; storage is cleared first, using the in-memory object for its
        // ID, and the entry is then dropped from memory.
        if (mLocalNotifications.containsKey(localNotificationID)) {
            removeLocalNotificationFromStorage(mLocalNotifications.get(localNotificationID));
            mLocalNotifications.remove(localNotificationID);
        }
    }

    /**
     * Cancel all scheduled notifications
     */
    public void cancelAllLocalNotifications(){

        BCLog.Log.d(TAG, "cancelAllLocalNotifications");
        // Each notification's preference keys and its ID in the stored set are removed one by one
        // before the map is emptied.
        for (BCLocalNotification localNotification : mLocalNotifications.values()){
            removeLocalNotificationFromStorage(localNotification);
        }

        mLocalNotifications.clear();
    }

    /**
     * Return all scheduled notifications
     */
    public List<BCLocalNotification> getScheduledLocalNotifications(){

        // A copy, so callers can modify the list without touching the scheduled map.
        return new ArrayList<>(mLocalNotifications.values());
    }

    /**
    * Add the context of your app/activity, with the notification id & the platform notification
    *
    *   NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
    *   ....
    *   BCLocalNotificationManager.registerForBackgroundNotifications(this, mBuilder.hashCode(), mBuilder.build());
    */
    static public void registerForBackgroundNotifications(Context context, int notificationId, Notification notification){
        // Created on the first registration; a context registered again replaces its earlier
        // entry.
        if (mApplicationNotifications == null){
            mApplicationNotifications = new ConcurrentHashMap<>();
        }

        // The pair keeps the caller's notification ID next to the platform Notification, so both
        // can be read back for the context.
        Map.Entry<Integer, Notification> value = new AbstractMap.SimpleEntry<>(notificationId, notification);
        mApplicationNotifications.put(context, value);
    }

    /**
    * Remove the background notification registered for the context.
    *
    *   BCLocalNotificationManager.removeBackgroundNotification(this);
    */
    static public void removeBackgroundNotification(Context context){

        // Safe to call before any registration, since the map may still be null.
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(context);
        }
    }

    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications){

        BCLog.Log.d(TAG, "storeLocalNotifications");

        // With no service context nothing is written; the notifications remain only in memory.
        if (ValteNorSDKService.getServiceContext() != null) {

            // Preferences are stored in a file named after the app package; for example, ID 7 with
            // a fire-after date is written under BCLocalNotification_7_FireAfter as epoch
            // milliseconds.
            String prefName = ValteNorSDKService.getServiceContext().getPackageName();
            SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The stored ID set is the index of persisted notifications; new IDs are added to it
            // and the whole set is written back after the loop.
            Set<String> localNotificationsSet = preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());

            for (BCLocalNotification localNotification : localNotifications){

                String localNotificationID = String.valueOf(localNotification.getID());
                localNotificationsSet.add(localNotificationID);

                if (localNotification.getFireInSite() != null) {

                    // The site is stored only as its ID and name, not the full site object.
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
                }

                if (localNotification.getFireAfter() != null) {

                    editor.putLong(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
                }

                if (localNotification.getFireInCategories() != null) {

                    Set<String> categories = new HashSet<>();
                    // Categories are reduced to their names, which is also how ranging matches
                    // them against beacon categories.
                    BCCategory[] categoriesArray = localNotification.getFireInCategories().toArray(new BCCategory[localNotification.getFireInCategories().size()]);
                    for (BCCategory category : categoriesArray) {
                        categories.add(category.getName());
                    }
                    editor.putStringSet(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationID), categories);
                }

                if (localNotification.getFireInProximity() != null){
                    // The proximity is stored as the enum's string form.
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
                }

                if (localNotification.getAlertContentTitle() != null){
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
                }

                if (localNotification.getAlertContentText() != null){
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
                }

                if (localNotification.getAlertSmallIcon() != null) {
                    // The drawable resource ID is stored as a decimal string, and the sound URI in
                    // its string form.
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
                }

                if (localNotification.getAlertSound() != null) {
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
                }

                // Only the target component's class name is kept, so intent extras, actions and
                // flags are not persisted.
                if (localNotification.getContentIntent() != null && localNotification.getContentIntent().getComponent() != null) {
                    editor.putString(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
                }


                BCLog.Log.d(TAG, "Stored localNotification %s", localNotificationID);
            }

            editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
    }

    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification){

        // Any exception during removal is swallowed, so a cancel always continues to its in-memory
        // removal.
        try {

            if (ValteNorSDKService.getServiceContext() != null) {

                String prefName = ValteNorSDKService.getServiceContext().getPackageName();
                SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                String localNotificationID = String.valueOf(localNotification.getID());

                SharedPreferences.Editor editor = preferences.edit();

                // The same ten per-ID keys that saving can write; keys that were never written are
                // simply no-ops.
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationID));

                // only this notification's ID leaves the stored set
                Set<String> localNotificationsSet = new HashSet<>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
                localNotificationsSet.remove(localNotificationID);
                editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
                editor.commit();
            }
        }
        catch (Exception e){ }

    }

    /**
     * Returns the first scheduled notification with a category name equal to one of a ranged
     * beacon's category names, at an allowed proximity, or null.
     */
    private BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeaconInternal> beacons, BCSite fromSite) {


        // Early exits: nothing scheduled, no beacons, or no site each mean that no notification
        // can match.
        if (mLocalNotifications.size() <= 0)
            return null;

        if (beacons == null || beacons.size() <= 0){
            return null;
        }

        // Only get beacons categories specific for the detected site
        if (fromSite == null) {
            return null;
        }

        // A copy of the scheduled values is passed with the site and the current time to
        // ListFilters.filterNotificationsFor, and its result is walked in the order it returns, so
        // that order decides which match wins.
        List<BCLocalNotification> sortedLocalNotifications = ListFilters.filterNotificationsFor(new ArrayList<>(mLocalNotifications.values()), fromSite, new Date());
        if (sortedLocalNotifications.size() <= 0) {
            return null;
        }

        // find local notifications for beacons that match the local notifications categories
        for (BCLocalNotification localNotification : sortedLocalNotifications) {

            // Notifications without categories can never match, because matching is by category
            // name only.
            if (localNotification.getFireInCategories() == null || localNotification.getFireInCategories().size() <= 0) {
                continue;
            }

            for (BCBeaconInternal beacon : beacons) {

                BCCategory[] beaconCategories = beacon.getCategories();

                // Beacons without categories are skipped, and proximity is checked per beacon
                // before any names are compared.
                if (beaconCategories == null || beaconCategories.length <= 0) {
                    continue;
                }

                boolean shouldNotify = shouldNotifyForRequestedProximity(localNotification.getFireInProximity(), beacon.getProximity());
                if (shouldNotify){

                    for (BCCategory category : beaconCategories){

                        for (BCCategory localNotificationCategory : localNotification.getFireInCategories()){

                            // Names are compared with equals, so matching is case-sensitive; the
                            // first hit returns at once and later notifications are not checked.
                            if (localNotificationCategory.getName().equals(category.getName())){

                                BCLog.Log.d(TAG, "found first local notification for beacons");
                                return localNotification;

                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    // determine whether to fire the notification or not based on the requested proximity value
    // against the current detected proximity value
    private boolean shouldNotifyForRequestedProximity(BCBeacon.BCProximity requestedProximity, BCBeacon.BCProximity detectedProximity){

        boolean shouldNotify = false;

        // The requested value is the farthest allowed band. UNKNOWN accepts any detected value;
        // IMMEDIATE needs IMMEDIATE; NEAR accepts IMMEDIATE or NEAR; FAR accepts those plus FAR.
        // For example, requested NEAR with detected FAR gives false, and a detected UNKNOWN
        // matches only a requested UNKNOWN.
        switch (requestedProximity){

            case BC_PROXIMITY_UNKNOWN:

                shouldNotify = true;
                break;

            case BC_PROXIMITY_IMMEDIATE:

                shouldNotify = detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
                break;

            case BC_PROXIMITY_NEAR:

                if (detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE ||
                        detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {

                    shouldNotify = true;
                }
                break;

            case BC_PROXIMITY_FAR:

                if (detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE ||
                        detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR ||
                            detectedProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {

                    shouldNotify = true;
                }
                break;

            // Any other requested value is logged and treated as not matching.
            default: BCLog.Log.d(TAG, "should not notify for requested proximity");

        }

        return shouldNotify;
    }

    private  SiteRangingCallback mLocalNotificationManagerCallback = new SiteRangingCallback(){

        @Override
        public void onSiteRanged(BCSiteInternal fromSite, List<BCBeaconInternal> beacons) {

            // The match runs outside the try, and the posting below needs a service context as
            // well as a match.
            BCLocalNotification localNotificationFromRegistered = findFirstLocalNotificationForBeacons(beacons, fromSite);


            try {

                if (localNotificationFromRegistered != null && ValteNorSDKService.getServiceContext() != null) {

                    // The parent stack of the content intent's component is built ahead of the
                    // intent, so the back button from the opened activity goes through its
                    // declared parents.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
                    stackBuilder.addParentStack(localNotificationFromRegistered.getContentIntent().getComponent());
                    stackBuilder.addNextIntent(localNotificationFromRegistered.getContentIntent());
                    // Request code 0 with FLAG_UPDATE_CURRENT means every fired notification
                    // shares one PendingIntent slot, and the latest intent's extras replace
                    // earlier ones.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext())
                    .setContentTitle(localNotificationFromRegistered.getAlertContentTitle())
                    .setContentText(localNotificationFromRegistered.getAlertContentText())
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

                    // Without a custom icon the app's launcher icon is used; if the package lookup
                    // fails, the icon stays 0.
                    if (localNotificationFromRegistered.getAlertSmallIcon() == null) {
                        PackageManager pm = ValteNorSDKService.getServiceContext().getPackageManager();
                        int applicationIcon = 0;
                        try {
                            applicationIcon = pm.getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0).applicationInfo.icon;
                        } catch (PackageManager.NameNotFoundException e) {
                            BCLog.Log.e(TAG, e.toString());
                        }

                        mBuilder.setSmallIcon(applicationIcon);
                    } else {
                        mBuilder.setSmallIcon(localNotificationFromRegistered.getAlertSmallIcon());
                    }

                    // Without a custom sound, the device's current default notification ringtone
                    // is used.
                    if (localNotificationFromRegistered.getAlertSound() == null) {
                        mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
                    } else {
                        mBuilder.setSound(localNotificationFromRegistered.getAlertSound());
                    }

                    BCLog.Log.d(TAG, "firing local notification");

                    // Posting with the notification's own ID means that firing the same ID again
                    // replaces the notification already shown.
                    NotificationManager notificationManager =
                            (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // the notification ID allows you to update the notification later on.
                    notificationManager.notify(localNotificationFromRegistered.getID(), mBuilder.build());

                    BCLog.Log.d(TAG, "fired local notification");

                    // inform the delegate if available
                    synchronized (mLocalNotificationManagerCallbacks) {
                        // Every callback registered under the fired ID is called while the lock is
                        // held; an entry whose value reads back as null is removed during the
                        // walk.
                        Iterator<Map.Entry<Integer, BCLocalNotificationManagerCallback>> i = mLocalNotificationManagerCallbacks.entrySet().iterator();
                        while (i.hasNext()) {
                            Map.Entry<Integer, BCLocalNotificationManagerCallback> temp = i.next();

                            // The Integer key is unboxed for the comparison, so it compares
                            // values.
                            if (temp.getKey() == localNotificationFromRegistered.getID()) {

                                final BCLocalNotificationManagerCallback localNotificationManagerCallback = temp.getValue();
                                if (localNotificationManagerCallback != null) {
                                    localNotificationManagerCallback.onDidNotify(localNotificationFromRegistered.getID());
                                } else {
                                    // callback has been removed
                                    i.remove();
                                }
                            }
                        }
                    }

                    // Cancelling right after posting removes the notification from memory and
                    // storage, so it fires once; an exception anywhere before this line leaves it
                    // scheduled for the next ranged site.
                    cancelLocalNotification(localNotificationFromRegistered.getID());

                }
            }
            catch (Exception e){
                // errors while posting the notification are ignored
            }

        }
    };

    /**
     * Registered only while persistence waits for the service; on start it saves every scheduled
     * notification, including ones scheduled with storage turned off. The other events are
     * ignored.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback(){

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");

            // Copying the values first lets scheduling and cancelling go on while the save runs.
            if (mLocalNotifications != null){
                List<BCLocalNotification> notifications = new ArrayList<>(mLocalNotifications.values());
                saveLocalNotificationsToStorage(notifications);
            }
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanStart(String s, long l) {

        }

        @Override
        public void onScanStop(String s, long l) {

        }

        @Override
        public void onScanResult(String s) {

        }

        @Override
        public void onDidFailWithError(BCError bcerror) {

        }
    };

}
