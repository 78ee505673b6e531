/*
 * Restarts the SDK service after device boot, enqueuing the shared job directly on Android O and
 * later and going through ValteNorSDK.startPurring on earlier versions.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import java.lang.ref.WeakReference;

public class ValteNorSDKServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "ValteNorSDKServiceReceiver";
    private WeakReference<Context> mWeakContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        BCLog.Log.d(TAG, "onReceive: %s", intent.getAction());

        // Any other broadcast action is logged and otherwise ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The enqueued intent carries no app token extra.
                JobIntentService.enqueueWork(context, ValteNorSDKService.class, ValteNorSDK.BC_VALTENOR_SDK_SERVICE_JOB_ID, new Intent());
            } else {
                ValteNorSDK.startPurring(context);
            }
        }
    }
}
