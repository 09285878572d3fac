package com.mz.jix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}.
 */
public class PushGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    public static final String TAG = "jix";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that PushGcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), PushGcmIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the broadcast as handled. The actual message work happens later in
        // PushGcmIntentService, under the wake lock taken above.
        setResultCode(Activity.RESULT_OK);
    }
}
