package com.mz.jix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

/**
 * Registers for push through the app's registry, tells the engine the token, and shows the push
 * messages that arrive while the app is in the background.
 */
public class PushManager {
    static final String kPushRegisteredNote = "PushRegistered";
    static final String kPushRegistrationFailedNote = "PushRegistrationFailed";
    private static final String kDefaultBody = "You've received new messages.";
    /** Tags the pushes apart from the local notifications, which have the engine's ids. */
    private static final String kPushTag = "push";
    private static final String kLastNotificationIdKey = "lastNotificationId";

    private static PushManager _instance = null;
    private final PushNotificationRegistry _registry = new FlavorPushNotificationRegistry();

    public static PushManager instance() {
        if (_instance == null) {
            _instance = new PushManager();
        }
        return _instance;
    }

    public void registerForPush(Context context) {
        _registry.enregister(context);
    }

    public void unregisterForPush(Context context) {
        _registry.deregister(context);
    }

    /**
     * Shows the payload's "body" at once on the default channel; a tap opens MainActivity with the
     * payload as extras. Returns the text shown. Push ids count on across processes, so no push
     * replaces an earlier one.
     */
    public String generateNotification(Bundle data) {
        Context context = Core.getApp();
        String body = data == null ? null : data.getString("body");
        if (body == null) {
            body = kDefaultBody;
        }
        SharedPreferences prefs = context.getSharedPreferences(kPushTag, Context.MODE_PRIVATE);
        int id = prefs.getInt(kLastNotificationIdKey, 0) + 1;
        prefs.edit().putInt(kLastNotificationIdKey, id).apply();
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            open.putExtras(data);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_default_channel_id))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(body)
                .setSmallIcon(Core.appResId("note_icon", "drawable"))
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(kPushTag, id, builder.build());
        return body;
    }

    public static void postRegistration(String regId, String service) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("regId", regId);
        data.put("service", service);
        EventManager.instance().postIxNote(kPushRegisteredNote, data);
    }

    public static void registrationFailed(String error) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("error", error);
        EventManager.instance().postIxNote(kPushRegistrationFailedNote, data);
    }
}
