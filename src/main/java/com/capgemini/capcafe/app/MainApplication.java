/*
 * Sets up the process before any activity runs. It loads three Ubuntu font files from the assets
 * into static Typeface fields, which the custom TextViews and adapters read, and it stops startup
 * if the ValteNor token is empty. It then logs the installed Google Play services version and
 * starts the Marketing Cloud SDK with a notification builder and a callback that only logs the
 * result. runSDK starts the ValteNor service with the token, and startMainActivity opens the
 * coffee selection screen from outside any activity.
 */
package com.capgemini.capcafe.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.capgemini.capcafe.interfaces.ValteNorSDKInterfaceService;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

/** Main application class containing initialization of Font type,ValteNor support and Marketing cloud support */
public class MainApplication extends Application {
    protected static final String TAG = "MainApplication";
    /**
     * Must not be empty, or onCreate throws and the app stops at launch; runSDK passes this same
     * value to the service.
     */
    public static final String VALTENOR_APP_TOKEN = "YOUR_VALTENOR_APP_TOKEN";
    /**
     * All three stay null until onCreate assigns them, so views built earlier get no custom font.
     */
    public static Typeface medium;
    public static Typeface italic;
    public static Typeface regular;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, so the extra dex files are loaded before onCreate and any
        // class inside them is used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        medium = Typeface.createFromAsset(getAssets(),  "fonts/Ubuntu-Medium.ttf");
        italic = Typeface.createFromAsset(getAssets(),  "fonts/Ubuntu-Italic.ttf");
        regular = Typeface.createFromAsset(getAssets(),  "fonts/Ubuntu-Regular.ttf");

        // This check runs after the fonts are loaded and before any SDK setup.
        if (TextUtils.isEmpty(VALTENOR_APP_TOKEN)) {
            throw new RuntimeException("VALTENOR_APP_TOKEN is invalid in MainApplication.java.");
        }

        try{
            // Only logs the version code of Google Play services. If that package is missing, the
            // stack trace is printed and startup continues.
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            int versionCode = pInfo.versionCode;
            Log.d(TAG, "googleplayservice_ver "+versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // init returns before the SDK is ready; the listener only logs the final status and does
        // not retry.
        MarketingCloudSdk.init(this, MarketingCloudConfig.builder()
                .setApplicationId("YOUR_MARKETING_CLOUD_APP_ID")
                .setApplicationLabel("CapCafe")
                .setAccessToken("YOUR_MARKETING_CLOUD_ACCESS_TOKEN")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .setNotificationBuilder(new NotificationManager.NotificationBuilder() {
                    @NonNull
                    @Override
                    public NotificationCompat.Builder setupNotificationBuilder(@NonNull Context context, @NonNull NotificationMessage notificationMessage) {
                        // Returns the SDK's default builder unchanged, so notifications look the
                        // way the SDK builds them.
                        NotificationCompat.Builder notificationBuilder = NotificationManager.setupNotificationBuilder(context, notificationMessage);
                        return notificationBuilder;
                    }
                })
                .setNotificationChannelName("CapcafeChannel")
                .build(), new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(@NonNull InitializationStatus status) {
                Log.i("status",":"+status.status());
            }
        });
    }

    /**
     * The ValteNor service reads the token from the "ValteNorSDK_APP_TOKEN" extra.
     */
    public static void runSDK(Context context) {
        // Starts the ValteNor SDK service with the app token
        Intent valtenorSDKIntent = new Intent(context, ValteNorSDKInterfaceService.class);
        Bundle appTokenBundle = new Bundle();
        // The extra key has to match the one named in the method comment above.
        appTokenBundle.putString("ValteNorSDK_APP_TOKEN", MainApplication.VALTENOR_APP_TOKEN);
        valtenorSDKIntent.putExtras(appTokenBundle);
        context.startService(valtenorSDKIntent);
    }

    public void startMainActivity(){
        // Opens the main screen with the coffee selection
        Intent dialogIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);
        // The "takeYourSeat" extra tells the activity to open with coffee selection.
        dialogIntent.putExtra("takeYourSeat", "coffeeselection");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
    }

}
