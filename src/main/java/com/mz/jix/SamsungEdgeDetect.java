package com.mz.jix;

import android.os.Build;

/**
 * Samsung's Edge devices announce their edge panel as a system feature.
 */
class SamsungEdgeDetect {
    private static final String kEdgeFeature = "com.sec.feature.cocktailpanel";

    static boolean isSamsungEdgeEnabled() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Core.getApp().getPackageManager().hasSystemFeature(kEdgeFeature);
    }
}
