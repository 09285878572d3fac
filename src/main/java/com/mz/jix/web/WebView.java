package com.mz.jix.web;

import android.app.Activity;

/**
 * The app's web view: an Android WebView made with the engine's settings.
 */
public class WebView extends android.webkit.WebView {

    /**
     * The engine's settings for a new web view.
     */
    public static class Settings {
    }

    public WebView(Activity activity, Settings settings) {
        super(activity);
    }
}
