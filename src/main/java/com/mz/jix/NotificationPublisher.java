/*
 * Receives the alarm's broadcast and posts the Notification carried in its extras, under the id
 * stored beside it. An intent without an id falls back to 0, so such notifications replace one
 * another.
 */
package com.mz.jix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that LocalNotifManager scheduled when its alarm fires.
 */
public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Extra keys that the scheduling side must use when it builds the broadcast intent.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
