/*
 * Forwards Android application lifecycle callbacks to AppDelegate, logging each one first and
 * running the framework's default handling before the delegate.
 */
package com.cytavel.ody;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import com.mz.jix.AppDelegate;
import com.mz.jix.Core;

public class OdyApplication extends Application {

    /**
     * Prefix put in front of the low-memory and trim-memory log messages.
     */
    private final static String TAG = "[ody] ";

    @Override
    public void onCreate() {
        Core.logr("lifecycle: ody app on create");
        super.onCreate();
        // Delegate setup runs only after super.onCreate() and receives "ody" as its name argument.
        AppDelegate.onCreate(this, "ody");
    }

    @Override
    public void onLowMemory() {
        Core.logr(TAG + " low mem");
        super.onLowMemory();
        AppDelegate.onLowMemory(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        Core.logr(String.format("%s on trim mem %d", TAG, level));
        // Application.onTrimMemory exists only from API 14, so the super call is guarded, while
        // the delegate still receives the level on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTrimMemory(level);
        }
        AppDelegate.onTrimMemory(this, level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppDelegate.onTerminate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Core.logd("onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        AppDelegate.onConfigurationChanged(this, newConfig);
    }
}
