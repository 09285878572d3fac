/*
 * Checks local and push notifications, notification channels and the hero widget. notif builds the
 * bundle the managers read: an "ID" only when it is not zero, a delay in seconds under "when" and
 * the body. Alarms are read from the shadow alarm manager and fired by handing their saved intent
 * to NotificationPublisher.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HomeManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private static Bundle notif(int id, int whenSeconds, String body) {
        Bundle data = new Bundle();
        // Leaving out "ID" lets a test schedule nothing while the body is still returned.
        if (id != 0) {
            data.putInt("ID", id);
        }
        data.putInt("when", whenSeconds);
        data.putString("body", body);
        return data;
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFiresAndCanBeCancelled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        LocalNotifManager manager = LocalNotifManager.instance();

        assertEquals("none", manager.generateNotification(notif(0, 90, "none")));
        assertNull(alarms.getNextScheduledAlarm());

        assertEquals("later", manager.generateNotification(notif(1, 90, "later")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The delay of 90 seconds becomes a trigger time of 90000 ms.
        assertEquals(90000L, alarm.triggerAtTime);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // The test fires the alarm itself by passing its saved broadcast to the publisher, which
        // posts notification 1 on the "default" channel.
        new NotificationPublisher().onReceive(app, broadcast);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("later", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", posted.getChannelId());
        // Pushes, each in a new process, replace neither the local notification nor each other.
        for (String body : new String[] {"push", "push after a restart"}) {
            // Resets PushManager's static instance as a new process would, before each push.
            EngineLog.setStatic(PushManager.class, "_instance", null);
            PushManager.instance().generateNotification(notif(0, 0, body));
        }
        // One local notification and two pushes give 3 posted notifications.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());

        assertTrue(manager.cancelNotification(1));
        // A second cancel of id 1 returns false, and no alarm remains.
        assertFalse(manager.cancelNotification(1));
        assertNull(alarms.getNextScheduledAlarm());
        manager.generateNotification(notif(8, 100, "a"));
        manager.generateNotification(notif(9, 100, "b"));
        // cancelAllNotifications removes the alarms of both 8 and 9.
        assertTrue(manager.cancelAllNotifications());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void channelsAreMadeFromJsonAndManaged() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PushChannelManager channels = PushChannelManager.instance();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);

        assertFalse(channels.createChannelFromJson("{not json"));
        // Text that does not parse, or an object with only an id, creates no channel.
        assertFalse(channels.createChannelFromJson("{\"id\":\"x\"}"));
        channels.createNotificationGroup("g", "Group");
        // The group is created first so the channel can name it.
        assertTrue(channels.createChannelFromJson("{\"id\":\"news\",\"name\":\"News\",\"importance\":4,\"group\":\"g\","
                + "\"vibrationPattern\":[1,2],\"lightColor\":255,\"bypassDnd\":true}"));
        NotificationChannel news = manager.getNotificationChannel("news");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
        assertEquals("g", news.getGroup());
        assertEquals(255, news.getLightColor());
        assertTrue(news.shouldVibrate() && news.shouldShowLights());
        // The channel's sound is the app's raw events_push resource.
        assertEquals(Uri.parse("android.resource://com.mz.jix/" + R.raw.events_push), news.getSound());

        NotificationChannel fallback = manager.getNotificationChannel("default");
        // The default channel vibrates and shows lights but does not bypass Do Not Disturb.
        assertTrue(fallback.shouldVibrate() && fallback.shouldShowLights() && !fallback.canBypassDnd());

        channels.updateChannel("news", "Headlines", "All the news");
        assertEquals("Headlines", manager.getNotificationChannel("news").getName().toString());
        JSONObject details = new JSONObject(channels.getAllChannelDetails());
        // Only "default" and "news" exist, so the details list two channels.
        assertEquals(2, details.getJSONArray("channels").length());

        channels.openChannelSettings("news");
        // openChannelSettings starts the channel settings screen with the channel id as an extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("news", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        channels.deleteChannel("news");
        assertNull(manager.getNotificationChannel("news"));
        // A push from an empty bundle is still posted after the channel is deleted, and
        // clearNotifications then removes all of them.
        PushManager.instance().generateNotification(new Bundle());
        channels.clearNotifications();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void heroWidgetKeepsTheNewestTwentyTextsOnlyWithTheHomeFeature() {
        Application app = RuntimeEnvironment.getApplication();
        AmazonHeroWidgetManager widgets = AmazonHeroWidgetManager.getInstance();
        widgets.init(app);
        widgets.addItem("ignored", "", android.net.Uri.EMPTY);
        // Without the Amazon home feature, init leaves the widget unavailable and addItem builds
        // no widget.
        assertFalse(widgets.isAvailable());
        assertNull(HomeManager.getInstance(app).widget);

        shadowOf(app.getPackageManager()).setSystemFeature("com.amazon.software.home", true);
        widgets.init(app);
        // 21 texts are added; the newest stays first and only 20 are kept, so "text 1" is dropped.
        for (int i = 1; i <= 21; ++i) {
            widgets.addItem("text " + i, "", android.net.Uri.EMPTY);
        }
        List<GroupedListHeroWidget.ListEntry> entries = HomeManager.getInstance(app).widget.groups.get(0).listEntries;
        assertEquals(20, entries.size());
        assertEquals("text 21", entries.get(0).primaryText);
        assertEquals("text 2", entries.get(19).primaryText);
    }
}
