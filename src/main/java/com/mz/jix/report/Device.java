/*
 * Keeps the screen facts in static fields: each setter overwrites the last value and each getter
 * returns it, so readers see 0 or null until the matching setter has run. The cutout is the only
 * input to the two derived queries, and with none set they report no unsafe edge and a zero bottom
 * inset.
 */
package com.mz.jix.report;

import android.content.res.Configuration;
import android.view.DisplayCutout;

/**
 * What the activities learn of the device's screen: its configuration, the surface size, the real
 * size and the display cutout. Read by the engine and the keyboard.
 */
public class Device {
    private static Configuration _configuration;
    private static int _surfaceWidth;
    private static int _surfaceHeight;
    private static int _realDeviceWidth;
    private static int _realDeviceHeight;
    private static DisplayCutout _displayCutout;

    public static void setConfiguration(Configuration configuration) {
        // Stores a copy, so later changes to the caller's Configuration object do not reach
        // readers.
        _configuration = new Configuration(configuration);
    }

    public static Configuration configuration() {
        return _configuration;
    }

    public static void setSurfaceSize(int width, int height) {
        _surfaceWidth = width;
        _surfaceHeight = height;
    }

    public static int surfaceWidth() {
        return _surfaceWidth;
    }

    public static int surfaceHeight() {
        return _surfaceHeight;
    }

    public static void setRealDeviceSize(int width, int height) {
        _realDeviceWidth = width;
        _realDeviceHeight = height;
    }

    public static int realDeviceWidth() {
        return _realDeviceWidth;
    }

    public static int realDeviceHeight() {
        return _realDeviceHeight;
    }

    /**
     * Null when the window has no cutout.
     */
    public static void setDisplayCutout(DisplayCutout displayCutout) {
        _displayCutout = displayCutout;
    }

    public static boolean hasUnsafeEdges() {
        // True only with a cutout and at least one positive safe inset, so a cutout whose four
        // insets are all 0 counts as no cutout.
        return _displayCutout != null && (_displayCutout.getSafeInsetTop() > 0 || _displayCutout.getSafeInsetBottom() > 0
                || _displayCutout.getSafeInsetLeft() > 0 || _displayCutout.getSafeInsetRight() > 0);
    }

    public static int safeAreaBottom() {
        return _displayCutout == null ? 0 : _displayCutout.getSafeInsetBottom();
    }
}
