/*
 * Manages the app's Android notification channels and groups through a lazily created single
 * instance. Most operations fetch the NotificationManager from the application context on each
 * call. Below API 26, where channels do not exist, they do nothing or return an empty or false
 * result. Channels are built from a JSON settings string with defaults for omitted fields, or, for
 * the default channel, from a fixed importance profile. getAllChannelDetails reports channels back
 * as JSON under the same key names. initializeDefaultChannel takes an explicit context, unlike the
 * methods that go through Core.getApp().
 */
package com.mz.jix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushChannelManager
 *
 * Responsible for manipulating push notification channels.
 */
public class PushChannelManager
{
    /**
     * Key names shared by the JSON read in createChannelFromJson and written in
     * getAllChannelDetails, so a reported channel uses the same keys as its settings input; group
     * is only read.
     */
    private static final String kIdName = "id";
    private static final String kNameName = "name";
    private static final String kDescriptionName = "description";
    private static final String kImportanceName = "importance";
    private static final String kLightColorName = "lightColor";
    private static final String kSoundName = "sound";
    private static final String kVibrationPatternName = "vibrationPattern";
    private static final String kLockScreenVisibilityName = "lockscreenVisibility";
    private static final String kAudioAttributesName = "audioAttributes";
    private static final String kBypassDndName = "bypassDnd";
    private static final String kShowBadgeName = "showBadge";
    private static final String kEnableLightsName = "enableLights";
    private static final String kEnableVibrationName = "enableVibration";
    private static final String kGroupName = "group";

    private static PushChannelManager _instance;

    /**
     * Created on first call and reused afterwards; it holds no state of its own.
     */
    public static PushChannelManager instance() {
        if (_instance == null) {
            _instance = new PushChannelManager();
        }
        return _instance;
    }

    /**
     * Notification channels exist from API 26; the other methods apply the same version check
     * themselves.
     */
    boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Update a NotificationChannel's name and description
     *
     * @param channelId the Notification Channel identifier
     * @param name the user facing channel name
     * @param description the user facing channel description
     */
    void updateChannel(String channelId, String name, String description) {

        // Only an existing channel is changed: handing it back to createNotificationChannel
        // applies the new name and description. An unknown id, a missing manager or an API level
        // below 26 leaves everything as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.logd("PushChannelManager: updateChannel: Updating channel...");
            Context context = Core.getApp().getApplicationContext();
            
            // Fetch notification manager for this application
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                // Fetch the existing channel
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (channel != null) {
                    // Update the existing notification channel
                    channel.setName(name);
                    channel.setDescription(description);
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Create a new NotificationChannel from the specified json channel settings.
     *
     * @param jsonChannelSettings the notification channel settings as a json string.
     * @return true if the channel was created successfully, false otherwise
     */
    boolean createChannelFromJson(String jsonChannelSettings) {
        // Takes the application context from Core, so Core's app must be set; the work is done by
        // the two-argument overload below.
        Context context = Core.getApp().getApplicationContext();
        return createChannelFromJson(context, jsonChannelSettings);
    }

    /**
     * Create a notification channel group
     *
     * @param groupId the group identifier
     * @param groupName the user facing group name
     */
    void createNotificationGroup(String groupId, String groupName) {
        // Adds a channel group with the given id and user-facing name on API 26 and up; channels
        // join it through the "group" key in createChannelFromJson.
        Core.logd("PushChannelManager: createNotificationGroup");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = Core.getApp().getApplicationContext();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
            }
        }
    }

    /**
     * Get the details of all NotificationChannels as json
     *
     * @return a json object holding the channel details under "channels"
     */
    String getAllChannelDetails() {
        // The result wraps an array under "channels", for example
        // {"channels":[{"id":"x","name":"X",...}]}. The array is empty below API 26 or when no
        // manager is available.
        JSONArray jsonChannels = new JSONArray();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.logd("PushChannelManager: getAllChannelDetails: Getting all channel ids...");
            Context context = Core.getApp().getApplicationContext();
            // Fetch notification manager for this application
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                for (NotificationChannel channel : manager.getNotificationChannels()) {
                    try {
                        JSONObject jsonChannelDetails = new JSONObject();
                        jsonChannelDetails.put(kIdName, channel.getId());
                        jsonChannelDetails.put(kNameName, channel.getName());
                        jsonChannelDetails.put(kDescriptionName, channel.getDescription());
                        jsonChannelDetails.put(kImportanceName, channel.getImportance());
                        jsonChannelDetails.put(kLightColorName, channel.getLightColor());
                        // org.json drops a key whose value is null, so a channel without a sound,
                        // description or audio attributes simply lacks that key. The sound Uri and
                        // audio attributes are stored as objects and appear in their string form
                        // in the output.
                        jsonChannelDetails.put(kSoundName, channel.getSound());

                        // The vibration pattern may be null
                        long[] vibrationPattern = channel.getVibrationPattern();
                        if (vibrationPattern != null) {
                            jsonChannelDetails.put(kVibrationPatternName, new JSONArray(vibrationPattern));
                        }
                        jsonChannelDetails.put(kLockScreenVisibilityName, channel.getLockscreenVisibility());
                        jsonChannelDetails.put(kAudioAttributesName, channel.getAudioAttributes());
                        jsonChannelDetails.put(kBypassDndName, channel.canBypassDnd());
                        jsonChannelDetails.put(kShowBadgeName, channel.canShowBadge());
                        jsonChannelDetails.put(kEnableLightsName, channel.shouldShowLights());
                        jsonChannelDetails.put(kEnableVibrationName, channel.shouldVibrate());

                        jsonChannels.put(jsonChannelDetails);
                        Core.logd("PushChannelManager: getAllChannelDetails: jsonChannelDetails: " + jsonChannelDetails);
                    }
                    catch (JSONException e) {
                        Core.loge("PushChannelManager: getAllChannelDetails: Unable to jsonify channel details! " + e.getMessage());
                        // A channel that cannot be converted stops the loop; channels already
                        // added stay in the result.
                        break;
                    }
                }
            }
        }
        else {
            Core.logw("PushChannelManager: getAllChannelDetails: Cannot obtain all channel ids on Android M and below!");
        }

        JSONObject jsonFinalChannelDetails = new JSONObject();
        try {
            jsonFinalChannelDetails.put("channels", jsonChannels);
        }
        catch (JSONException e) {
            Core.loge("PushChannelManager: getAllChannelDetails: Unable to join channels! " + e.getMessage());
        }
        return jsonFinalChannelDetails.toString();
    }

    /**
     * Open NotificationChannel settings
     *
     * @param channelId the Notification Channel identifier
     */
    void openChannelSettings(String channelId) {
        // Opens the system settings screen for one channel of this package. It needs a current
        // activity from Core to start the intent and does nothing without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.logd("PushChannelManager: openChannelSettings: Opening channel settings...");
            FragmentActivity activity = Core.getActivity();
            if (activity != null) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, Core.appPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                activity.startActivity(intent);
            }
        }
        else {
            Core.logd("PushChannelManager: openChannelSettings: Cannot open channel settings on Android M and below!");
        }
    }

    /**
     * Delete an existing NotificationChannel from the specified channelId.
     *
     * @param channelId the Notification Channel identifier
     */
    void deleteChannel(String channelId) {
        // Below API 26 only this log line is written.
        Core.logd(String.format(Locale.getDefault(), "PushChannelManager: deleteChannel: %s", channelId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.logd("PushChannelManager: deleteChannel: Deleting channel...");
            Context context = Core.getApp().getApplicationContext();
            // Fetch notification manager for this application
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Clear all previously displayed notifications for this application.
     */
    void clearNotifications() {
        Core.logd("PushChannelManager: clearNotifications: Clearing all notifications...");
        // Cancels every notification this app has posted, on all API levels. The string-based
        // service lookup works on every level, unlike the class-based one used elsewhere, which
        // needs API 23.
        Context context = Core.getApp().getApplicationContext();
        // Fetch notification manager for this application; cancelAll exists on every version
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Initialize the default NotificationChannel on Android
     */
    void initializeDefaultChannel(Context context) {
        // Creates the default channel from string resources with default importance and the
        // profile from setChannelSettingsBasedOnImportance, then deletes the fallback channel id.
        // The context comes from the caller rather than from Core.getApp().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Fetch notification manager for this application
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                String channelId = context.getResources().getString(R.string.notification_default_channel_id);

                String channelName = context.getResources().getString(R.string.notification_default_channel_name);

                // Override this channel and set default importance settings.
                // If the channel already exists, the importance will not be changed.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // With IMPORTANCE_DEFAULT this turns badges and lights on, turns vibration on with
                // the 100-200-200-200 pattern, and turns Do Not Disturb bypass off.
                setChannelSettingsBasedOnImportance(channel, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);

                // The default channel is initialized manually, so the fallback channel is removed.
                String fallbackChannelId = "fcm_fallback_notification_channel";
                Core.logd("PushChannelManager: initializeDefaultChannel: Deleting: " + fallbackChannelId + "...");
                notificationManager.deleteNotificationChannel(fallbackChannelId);
            }
        }
    }

    /**
     * Create a NotificationChannel from the specified configuration json string.
     *
     * @param context the app context
     * @param jsonChannelSettings the notification channel settings as a json string.
     * @return true if the channel was created successfully, false otherwise
     */
    boolean createChannelFromJson(Context context, String jsonChannelSettings) {
        // Requires "id", "name" and a numeric "importance"; a missing one throws JSONException,
        // which is logged and gives false. Other exceptions, such as the platform rejecting a
        // setting, are logged and also give false. True is returned only after the channel was
        // submitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.logd("PushChannelManager: createChannelFromJson: Creating channel...");
            try {
                // JSON payload datatype
                JSONObject jsonChannelSettingsObject = new JSONObject(jsonChannelSettings);
                Core.logd("PushChannelManager: createChannelFromJson: Parsed channel settings from string!");
                Core.logd("PushChannelManager: createChannelFromJson: jsonChannelSettings: " + jsonChannelSettingsObject.toString());
                // Fetch notification manager for this application
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    String channelId = jsonChannelSettingsObject.getString(kIdName);
                    String channelName = jsonChannelSettingsObject.getString(kNameName);
                    int importance = jsonChannelSettingsObject.getInt(kImportanceName);
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

                    // Without a "sound" key, the name events_push is resolved through
                    // Core.getSoundUri, so every channel made here gets a sound with notification
                    // usage attributes.
                    String sound = jsonChannelSettingsObject.optString(kSoundName, "events_push");
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(Core.getSoundUri(sound), attributes);

                    // A "vibrationPattern" array, for example [0,300,200,300], is copied into a
                    // long array and forces vibration on. Without it, "enableVibration" decides
                    // and defaults to true. A non-numeric element throws JSONException.
                    JSONArray vibrationPattern = jsonChannelSettingsObject.optJSONArray(kVibrationPatternName);
                    if (vibrationPattern != null) {
                        long[] vibrationValue = new long[vibrationPattern.length()];
                        for (int i=0; i<vibrationPattern.length(); i++) {
                            vibrationValue[i] = vibrationPattern.getLong(i);
                        }
                        channel.setVibrationPattern(vibrationValue);
                        channel.enableVibration(true);
                    }
                    else {
                        channel.enableVibration(jsonChannelSettingsObject.optBoolean(kEnableVibrationName, true));
                    }

                    // Configure the notification LED only if the event provides a color.
                    if (jsonChannelSettingsObject.has(kLightColorName)) {
                        // The has check only tests presence, so a lightColor that is not a number
                        // falls back to Color.BLUE rather than failing. Without the key,
                        // "enableLights" decides and defaults to true.
                        int lightColor = jsonChannelSettingsObject.optInt(kLightColorName, Color.BLUE);
                        channel.setLightColor(lightColor);
                        channel.enableLights(true);
                    }
                    else {
                        channel.enableLights(jsonChannelSettingsObject.optBoolean(kEnableLightsName, true));
                    }
                    // A missing description or group becomes null, leaving the channel without
                    // either. Badges default to on, Do Not Disturb bypass to off, and lock-screen
                    // visibility to public.
                    channel.setDescription(jsonChannelSettingsObject.optString(kDescriptionName, null));
                    channel.setGroup(jsonChannelSettingsObject.optString(kGroupName, null));
                    channel.setShowBadge(jsonChannelSettingsObject.optBoolean(kShowBadgeName, true));
                    channel.setBypassDnd(jsonChannelSettingsObject.optBoolean(kBypassDndName, false));
                    channel.setLockscreenVisibility(jsonChannelSettingsObject.optInt(kLockScreenVisibilityName, Notification.VISIBILITY_PUBLIC));
                    notificationManager.createNotificationChannel(channel);
                    return true;
                }
            }
            catch (JSONException e) {
                Core.loge("PushChannelManager: createChannelFromJson: Unable to parse channel settings! e: " + e.getMessage());
            }
            catch (Exception e) {
                Core.loge("PushChannelManager: createChannelFromJson: Invalid channel settings! e: " + e.getMessage());
            }
        }
        return false;
    }


    /**
     * Enables and disables channel settings depending on the importance.
     *
     * @param channel the NotificationChannel
     * @param importance the NotificationManager importance level for all notifications sent to the channel
     */
    private void setChannelSettingsBasedOnImportance(NotificationChannel channel, int importance) {
        // Fills the channel's badge, Do Not Disturb, light and vibration settings from an
        // importance level. The pattern waits 100 ms, vibrates 200 ms, pauses 200 ms and vibrates
        // 200 ms again.
        long[] vibrationPattern = new long[]{100, 200, 200, 200};

        channel.setShowBadge(true);

        // MAX and HIGH get identical settings. DEFAULT differs from them only by not bypassing Do
        // Not Disturb. LOW also turns vibration off but still sets the pattern.
        switch (importance) {
            case NotificationManager.IMPORTANCE_MAX:
                channel.setBypassDnd(true);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                break;
            case NotificationManager.IMPORTANCE_HIGH:
                channel.setBypassDnd(true);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                break;
            case NotificationManager.IMPORTANCE_DEFAULT:
                channel.setBypassDnd(false);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                break;
            case NotificationManager.IMPORTANCE_LOW:
                channel.setBypassDnd(false);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setVibrationPattern(vibrationPattern);
                break;
            // Any other level, such as IMPORTANCE_MIN or IMPORTANCE_NONE, turns lights and
            // vibration off and leaves the vibration pattern unset.
            default:
                channel.setBypassDnd(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                break;
        }
    }
}
