/* Stand-in for the Amazon home hero widget (stubs/, see README): called members only; keeps the widget last pushed. */
package com.amazon.device.home;

import android.content.Context;

public class HomeManager {
    private static final HomeManager _instance = new HomeManager();

    /** The widget the home screen shows: the one pushed last. */
    public GroupedListHeroWidget widget;

    public static HomeManager getInstance(Context context) {
        return _instance;
    }

    public void updateWidget(GroupedListHeroWidget widget) {
        this.widget = widget;
    }
}
