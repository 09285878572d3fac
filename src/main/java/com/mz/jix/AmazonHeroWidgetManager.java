/*
 * Keeps a short list of notification texts on the Amazon home-screen hero widget and persists them
 * in SharedPreferences so the list survives restarts. The single lazily created instance must have
 * init called first. Until a HomeManager is obtained, isAvailable is false and addItem and
 * clearItems do nothing. Each added item is stored as a JSON object at the front of a saved JSON
 * array, and refresh rebuilds one grouped list from that array and pushes it to the home manager.
 */
package com.mz.jix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.GroupedListHeroWidget.EmptyListProperty;
import com.amazon.device.home.GroupedListHeroWidget.Group;
import com.amazon.device.home.GroupedListHeroWidget.ListEntry;
import com.amazon.device.home.GroupedListHeroWidget.VisualStyle;
import com.amazon.device.home.HeroWidgetActivityStarterIntent;
import com.amazon.device.home.HeroWidgetIntent;
import com.amazon.device.home.HomeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AmazonHeroWidgetManager {
	private static AmazonHeroWidgetManager _instance = null;
	private Context _context;
	private HomeManager _homeManager = null;
	private GroupedListHeroWidget _widget = null;

	private static String PREFERENCES_KEY = "AmazonHeroWidgetManager";
	private static String GROUP_NAME = "Notifications";
	private static int MAX_ITEMS = 20;

	public static AmazonHeroWidgetManager getInstance() {
		if (_instance == null) {
			_instance = new AmazonHeroWidgetManager();
		}

		return _instance;
	}

    private AmazonHeroWidgetManager() {}

	public void init(Context context) {
		// Only the first successful init takes effect; a failed init leaves _homeManager null, so
		// a later call tries again.
		if (_homeManager != null) {
			return;
		}

		_context = context;
		if (_context.getPackageManager().hasSystemFeature("com.amazon.software.home")) {
			try {
				_homeManager = HomeManager.getInstance(_context);
				_widget = createWidget();
				refresh();
			} catch (IllegalArgumentException e) {
				Core.logr("AmazonHeroWidgetManager.init() caught exception: "+e.toString());
				// Resetting here keeps isAvailable false if either the manager lookup or the
				// widget setup threw.
				_homeManager = null;
			}
		} else {
			Core.logr("AmazonHeroWidgetManager.init() unsupported device");
		}
	}

	public boolean isAvailable() {
		return (_homeManager != null);
	}

	public void clearItems() {
		if (isAvailable()) {
			clearSavedItems();
			_widget = createWidget();
		}
	}

	/**
	 * iconUri must not be null, because its string form is stored; a caller with no icon passes
	 * Uri.EMPTY.
	 */
	public void addItem(String primaryText, String secondaryText, Uri iconUri) {
		if (!isAvailable()) {
			return;
		}

		JSONObject item = new JSONObject();
		try {
			item.put("primary", primaryText);
			item.put("secondary", secondaryText);
			item.put("icon", iconUri.toString());
			addSavedItem(item);
		} catch (JSONException e) {
			Core.logr("AmazonHeroWidgetManager: Failed to add item to Hero Widget: " + e.toString());
		}

		// Refresh runs even if storing failed, so the widget still shows the items already saved.
		refresh();
	}

	private JSONArray getSavedItems() {
		SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		// A missing key reads as an empty array, and unparsable data is replaced by an empty array
		// instead of failing.
		String data = prefs.getString("data", "[]");

		JSONArray items;
		try {
			items = new JSONArray(data);
		}
		catch (JSONException e) {
			Core.logr("AmazonHeroWidgetManager: failed to parse saved items from JSON: " + e.toString());
			items = new JSONArray();
		}

		return items;
	}

	private void addSavedItem(JSONObject item) {
		JSONArray cur_items = getSavedItems();

		JSONArray new_items = new JSONArray();
		new_items.put(item);

		// The newest item goes first and at most MAX_ITEMS - 1 older slots are scanned. With 20
		// saved items, adding one keeps the new item plus the first 19 old ones and drops the
		// oldest. Invalid entries still use up a slot, so fewer old items can survive.
		for (int i = 0; (i < cur_items.length()) && (i < MAX_ITEMS - 1); ++i) {
			try {
				new_items.put(cur_items.getJSONObject(i));
			} catch (JSONException e) {
				Core.logr("AmazonHeroWidgetManager: Found invalid item in saved item list: " + e.toString());
			}
		}

		saveItems(new_items);
	}

	private void saveItems(JSONArray items) {
		SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("data", items.toString());
		// commit writes synchronously, so the next getSavedItems call sees the new list.
		editor.commit();
	}

	private void clearSavedItems() {
		SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("data", "[]");
		editor.commit();
	}

	private void refresh() {
		JSONArray items = getSavedItems();
		// With no saved items the widget is left as createWidget set it, showing its empty-list
		// state.
		if (items.length() > 0) {
			ArrayList<Group> groups = new ArrayList<>();
			Group group = new Group();
			group.setGroupName(GROUP_NAME);

			List<ListEntry> entries = new ArrayList<>();
			for (int i = 0; i < items.length(); ++i) {
				try {
					ListEntry entry = createListEntry(items.getJSONObject(i));
					entries.add(entry);
				} catch (JSONException e) {
					Core.logr("AmazonHeroWidgetManager: Failed to add saved item to widget: " + e.toString());
				}
			}
			group.setListEntries(entries);
			groups.add(group);
			_widget.setGroups(groups);

			_homeManager.updateWidget(_widget);
		}
	}

	private GroupedListHeroWidget createWidget() {
        GroupedListHeroWidget widget = new GroupedListHeroWidget();

		EmptyListProperty empty = new EmptyListProperty();
        HeroWidgetActivityStarterIntent intent = new HeroWidgetActivityStarterIntent(MainActivity.class.getName());
		empty.setContentIntent(intent);
		widget.setEmptyListProperty(empty);
		// Uses _homeManager, so this must only run after init has set it; publishing the bare
		// widget clears any entries shown before.
		_homeManager.updateWidget(widget);

        return widget;
	}

	private ListEntry createListEntry(JSONObject item) {
		HeroWidgetIntent intent = new HeroWidgetActivityStarterIntent(MainActivity.class.getName());
		ListEntry entry = new ListEntry(_context);
		entry.setContentIntent(intent);
		entry.setVisualStyle(VisualStyle.SIMPLE);

		String primaryText = "";
		String secondaryText = "";
		Uri iconUri = Uri.EMPTY;
		// Fields are read in order, so an item with a primary text but no secondary keeps its
		// primary text, while the secondary text and icon stay empty.
		try {
			primaryText = item.getString("primary");
			secondaryText = item.getString("secondary");
			iconUri = Uri.parse(item.getString("icon"));
		}
		catch (Exception e) {
			// properties left at their defaults
		}

		entry.setPrimaryText(primaryText);
		entry.setSecondaryText(secondaryText);
		entry.setPrimaryIcon(iconUri);

		return entry;
	}
}
