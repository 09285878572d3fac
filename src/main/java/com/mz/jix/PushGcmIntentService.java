/*
 * Handles each GCM intent that the wakeful receiver forwards, running on the IntentService worker
 * thread. It reads the message type, logs send errors and server-side deletions, and for ordinary
 * messages asks the shared PushManager to build a notification. Completing the wakeful intent at
 * the end releases the wake lock taken by startWakefulService in the receiver.
 */
package com.mz.jix;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushGcmIntentService extends IntentService {
    public static final String TAG = "jix";

    public PushGcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // A null or unknown type matches no branch, so only the wake lock is released.
        String messageType = gcm.getMessageType(intent);

        if ("send_error".equals(messageType)) {
            Core.logd("Send error");
        } else if ("deleted_messages".equals(messageType)) {
            Core.logd("Deleted messages on server");
        } else if ("gcm".equals(messageType)) {
            Core.logd("Received GCM message");
            // While the app is in the foreground no notification is built and the message is only
            // logged.
            if (!Core.isVisible()) {
                PushManager.instance().generateNotification(intent.getExtras());
            } else {
                Core.logd("GCM: Ignoring PushNotification request -- application is currently active!");
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushGcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
