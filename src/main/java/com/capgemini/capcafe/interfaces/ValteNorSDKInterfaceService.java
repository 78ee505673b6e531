/*
 * Starts the SDK each time the service gets a start request and offers no binding.
 */
package com.capgemini.capcafe.interfaces;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valtenor.sdk.ValteNorSDK;

/**
 * Starts the ValteNor SDK with the app token of the "ValteNorSDK_APP_TOKEN" extra.
 */
public class ValteNorSDKInterfaceService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Skips the start when no intent arrives, since the token is read from it.
        if (intent != null) {
            ValteNorSDK.startPurringWithAppToken(getApplicationContext(), intent.getStringExtra("ValteNorSDK_APP_TOKEN"));
        }
        // The service is not restarted after its process is killed until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
