package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mz.jix.libload.LibLoader;

import java.util.HashMap;

/**
 * Hands the activities' lifecycle, surface, back, intent, permission and activity-result calls
 * to the engine, and sets their windows up for full screen.
 */
public class ActivityDelegate {

    static void appStart(Application app, HashMap<String, String> launchOptions) {
        Core.logr("lifecycle: delegate: app start " + launchOptions);
        nativeAppStart(launchOptions);
    }

    static void onCreate(Activity activity) {
        nativeOnCreate();
    }

    static void onStart(Activity activity) {
        nativeOnStart();
    }

    static void onRestart(Activity activity) {
        nativeOnRestart();
    }

    static void onResume(Activity activity) {
        Core.resumed();
        nativeOnResume();
    }

    static void onPause(Activity activity) {
        Core.paused();
        nativeOnPause();
    }

    static void onStop(Activity activity) {
        nativeOnStop();
    }

    static void surfaceOnCreated(Activity activity, Surface surface) {
        nativeOnSurfaceCreated(surface);
    }

    static void surfaceOnChanged(Activity activity, Surface surface, int format, int width, int height) {
        nativeOnSurfaceChanged(surface, format, width, height);
    }

    static void surfaceOnDestroyed(Activity activity) {
        nativeOnSurfaceDestroyed();
    }

    static void onBackPressed() {
        if (LibLoader.loaded()) nativeOnBackPressed();
    }

    /**
     * Extras of a new intent, e.g. a tapped push notification's payload, go to the engine as
     * strings. Like the calls around it, dropped while the engine is not loaded (bad-install page).
     */
    static void checkIntentForExtraData(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !LibLoader.loaded()) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            data.put(key, String.valueOf(extras.get(key)));
        }
        nativeOnIntentExtraData(data);
    }

    /**
     * The partners (Facebook) get every result too; each takes its own request codes.
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LibLoader.loaded()) nativeOnActivityResult(requestCode, resultCode);
        PartnerManager.GetInstance().onActivityResult(requestCode, resultCode, data);
    }

    static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (LibLoader.loaded()) nativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Lets the window draw into the display cutout; call before the content view is set.
     */
    static void prepareCutouts(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment.
     */
    static void hideSystemUI(View view, Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private static native void nativeAppStart(HashMap<String, String> launchOptions);
    private static native void nativeOnCreate();
    private static native void nativeOnStart();
    private static native void nativeOnRestart();
    private static native void nativeOnResume();
    private static native void nativeOnPause();
    private static native void nativeOnStop();
    private static native void nativeOnSurfaceCreated(Surface surface);
    private static native void nativeOnSurfaceChanged(Surface surface, int format, int width, int height);
    private static native void nativeOnSurfaceDestroyed();
    private static native void nativeOnBackPressed();
    private static native void nativeOnIntentExtraData(HashMap<String, String> data);
    private static native void nativeOnActivityResult(int requestCode, int resultCode);
    private static native void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
