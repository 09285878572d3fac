/*
 * Schedules local notifications through AlarmManager and cancels them again. generateNotification
 * resolves the main activity class by name, then _generateNotification reads the Bundle keys and
 * builds a Notification whose tap opens that activity. It wraps the notification in a broadcast
 * PendingIntent for NotificationPublisher and records the ID both in a SharedPreferences file and
 * in an in-memory map before setting the alarm. cancelNotification only sees IDs in the in-memory
 * map. cancelAllNotifications works from the stored IDs, so it also reaches alarms recorded by
 * earlier runs, and then clears both stores.
 */
package com.mz.jix;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LocalNotifManager {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String localNotifFileName = "localNotifData";

	private static final String kRawDir = "raw";
	private static final String kResourcePath = "android.resource://";
	private static final int kErrorNotifId = 0;

	// ===========================================================
	// Fields
	// ===========================================================
	
	private static LocalNotifManager _instance = null;
	/**
	 * Maps each notification ID (boxed Integer) to its alarm PendingIntent. It lives only in
	 * memory, so it is empty after the process restarts, unlike the preferences file.
	 */
	private HashMap _postedNotifs;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	//TODO: resurrect saved notifications if app was closed
	
	private LocalNotifManager()
	{
		_postedNotifs = new HashMap();
	}

	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static LocalNotifManager instance() 
	{
		if (_instance == null)
		{
			_instance = new LocalNotifManager();
		}
		return _instance;
	}
	
	/**
	 * Returns the private preferences file that holds the scheduled IDs, or null when there is no
	 * app or base context. recordNotif then skips persisting and keeps only the in-memory entry.
	 */
	private SharedPreferences getLocalSharedPreferences()
	{
		final Application app = Core.getApp();
		if (app != null) {
			final Context context = app.getBaseContext();
			if (context != null) {
				return context.getSharedPreferences(localNotifFileName, Context.MODE_PRIVATE);
			}
		}
		
		return null;
	}
	
	private void recordNotif(int notifId, PendingIntent pendingIntent)
	{
		SharedPreferences pref = getLocalSharedPreferences();
		
		//Save off this notif ID so the alarm can be cancelled later
		if (pref != null)
		{
			Core.logd("LocalNotifManager: saving " + notifId + " in registerNotif");
			
			SharedPreferences.Editor edit = pref.edit();
			// The key is the decimal string of the ID and the value is the ID itself, so
			// cancelAllNotifications can read the values back as Integers. Scheduling the same ID
			// again overwrites the same key.
			edit.putInt(Integer.toString(notifId), notifId);
			
			edit.commit();
		}
		
		// A duplicate ID replaces the earlier PendingIntent, so only the newest one can be
		// cancelled through this map.
		_postedNotifs.put(notifId, pendingIntent);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private Uri _getSoundUri(Context context, String sound)
	{
		// extract the base filename, something like "chicken_clucking"
		if (sound.endsWith(".aac")) {
			// Strips the extension, e.g. "chicken_clucking.aac" becomes "chicken_clucking",
			// because raw resource names carry no extension.
			int index_to_extension = sound.indexOf(".aac", 0);
			sound = sound.substring(0, index_to_extension);
		}

		Uri soundURI = null;
		int resId = 0;
		try {
			// getIdentifier returns 0 when no raw resource has that name, including the default
			// empty sound.
			resId = context.getResources().getIdentifier(sound, kRawDir, context.getPackageName());
			if (resId != 0) {
				Core.logd("Found sound resource id:" + resId + ", for sound name:" + sound);
				soundURI = Uri.parse(kResourcePath + context.getPackageName() + "/" + resId);
			} else {
				Core.logw("Failed to load sound for resource id:" + resId + ", sound name:" + sound);
			}
		} catch (NullPointerException e) {
			Core.loge(e.getMessage());
		}

		return soundURI;
	}
	
	/**
	 * Uses the notification ID as the request code, so each ID gets its own PendingIntent.
	 * FLAG_CANCEL_CURRENT replaces an older one with the same ID. The whole Bundle is passed as
	 * extras, so the activity receives body, ID and the other keys.
	 */
	private PendingIntent _createNotifIntent(Context context, Class<?> mainActClass, Bundle data, int notifId)
	{
		Intent i = new Intent(context, mainActClass);
		i.putExtras(data);
		// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
		// context rather than from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context, notifId, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}
	
	private PendingIntent _createAlarmIntent(Context context, Notification notification, int notifId)
	{
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this ID but replaces its extras
		// with the new notification.
		return PendingIntent.getBroadcast(context, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private String _generateNotification(Bundle data, Class<?> mainActClass)
	{
		Context context = Core.getApp();

		// set default values, but override these with the data present in the bundle
		// For safety, all of these have default values anyhow. Just in case the bundle is missing the values.
		String bodyText = "You've received new messages.";
		final Set<String> keys = data.keySet();
		String sound = "";
		int smallIcon = Core.appResId("icon", "drawable");
		int smallIconInTray = Core.appResId("note_icon", "drawable");
		long when = System.currentTimeMillis(); // get the current timestamp
		int newId = 0;
		boolean criticalAlert = false;
		
		for (String key : keys)
		{
			Core.logd("LocalNotifManager received key: " + key);
			if (key.equals("body"))
			{
				bodyText = data.getString(key);
				Core.logd("received body: " + bodyText);
			}
			else if (key.equals("sound"))
			{
				sound = data.getString(key);
				Core.logd("received sound: " + sound);
			}
			else if (key.equals("when"))
			{
				// The value is read as whole seconds and scaled to epoch milliseconds; since
				// `when` is a long, 1700000000 becomes 1700000000000 without int overflow. If the
				// key is absent, `when` stays at the current time and the alarm fires at once.
				when = data.getInt(key);
				when *= 1000;
				Core.logd("received when: " + when);
			}
			else if (key.equals("critical"))
			{
				criticalAlert = data.getBoolean(key);
				Core.logd("received critical: " + criticalAlert);
			}
			else if (key.equals("ID"))
			{
				newId = data.getInt(key);
				Core.logd("received new Id: " + newId);
			}
		}

		// A missing ID leaves newId at 0. The method then schedules nothing but still returns the
		// body text, so callers cannot tell failure from the return value.
		if (newId == kErrorNotifId)
		{
			//Notifications must have a non-zero unique ID
			Core.loge("Local Notification: No unique ID was given");
			return bodyText;
		}

		// build and issue notification
		String titleText = context.getString(R.string.app_name);

		PendingIntent intent = _createNotifIntent(context, mainActClass, data, newId);
		
		// build the actual notification
		Uri soundUri = _getSoundUri(context, sound);

		// the app icon is shown as the large icon, "note_icon" as the small one
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), smallIcon);
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.addLine(bodyText);
		inboxStyle.setBigContentTitle(titleText);

		// setNumber shows the notification ID as the badge count.
		Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_default_channel_id)).setContentTitle(titleText)
				.setContentText(bodyText).setSmallIcon(smallIconInTray).setContentIntent(intent).setLargeIcon(icon)
				.setAutoCancel(true)
				.setNumber(newId)
				.setStyle(inboxStyle)
				.setSound(soundUri)
				.setWhen(when)
				.build();
		
		// This is built after the notification because it carries the finished Notification as an
		// extra.
		PendingIntent pendingIntent = _createAlarmIntent(context, notification, newId);
		
		recordNotif(newId, pendingIntent);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//try to be more precise on API 19+ if it's a "critical" alert
		//otherwise, use a regular alarm
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && criticalAlert)
		{
			am.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
		
		return bodyText;
	}

	/**
	 * Returns the body text that was used, or null when the main activity class cannot be found.
	 */
	public String generateNotification(Bundle data)
	{
		Core.logd("LocalNotifManager generateNotification");
		
		Class<?> mainActClass = null;
		try {
			mainActClass = Class.forName(Core.getMainActivityName());
			return _generateNotification(data, mainActClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Core.loge("Activity could not be found, cannot set up pending intent for LocalNotifManager notification!");
		}
		
		return null;
	}
	
	/**
	 * Only IDs scheduled by this process are known here; an unknown ID returns false. The stored
	 * preference entry is left in place.
	 */
	public boolean cancelNotification(int notifId)
	{
		if (_postedNotifs.containsKey(notifId) == false)
		{
			return false;
		}
		
		AlarmManager am = (AlarmManager) Core.getApp().getSystemService(Context.ALARM_SERVICE);
		am.cancel((PendingIntent) _postedNotifs.get(notifId));
		_postedNotifs.remove(notifId);
		
		return true;
	}
	
	/**
	 * Cancels every ID stored in preferences, including those from earlier runs. It then empties
	 * both stores and always returns true.
	 */
	public boolean cancelAllNotifications()
	{
		Context context = Core.getApp();
		AlarmManager am = (AlarmManager) Core.getApp().getSystemService(Context.ALARM_SERVICE);
		
		SharedPreferences pref = getLocalSharedPreferences();
		Map<String, ?> localList = pref.getAll();
		Iterator localIter = localList.values().iterator();
		while (localIter.hasNext())
		{
			Integer localId = (Integer) localIter.next();
			
			//create matching alarm intent to cancel it
			PendingIntent pendingIntent = _createAlarmIntent(context, null, localId);
			am.cancel(pendingIntent);
		}
		
		_postedNotifs.clear();
		
		SharedPreferences.Editor localEdit = pref.edit();			
		localEdit.clear();			
		localEdit.commit();
		
		return true;
	}
}
