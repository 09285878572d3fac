/*
 * Starts MainActivity on a fake surface and checks that the engine receives launch options,
 * lifecycle steps, surface size and each forwarded activity callback. startWithSurface resets the
 * static splashShown flag as a new process would, sets up the activity, calls each registered
 * surface callback with created and then changed at 720 by 1280, and idles the main looper so
 * posted work runs.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> startWithSurface(Intent intent) throws Exception {
        // Without this, a splash shown by an earlier activity would carry into this start.
        EngineLog.setStatic(MainActivity.class, "splashShown", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startHandsLaunchOptionsLifecycleAndSurfaceToTheEngine() throws Exception {
        startWithSurface(new Intent().putExtra("environment", "{\"JIX_RELEASE\":\"on\"}"));
        // Without the debuggable flag the environment extra is ignored and never logged.
        assertFalse("a release build took the environment", ShadowLog.getLogsForTag(Core.TAG).stream().anyMatch(
                item -> item.msg.contains("JIX_RELEASE")));

        // Marking the app debuggable lets the next start take the environment extra.
        Core.getApp().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("jix://shop"))
                .putExtra("arguments", "[\"-x\"]").putExtra("environment", "{\"JIX_TEST_MODE\":\"on\"}");
        startWithSurface(intent);

        List<String> lines = EngineLog.lines();
        // nativeAppStart carries the arguments and the launch URL, comes after nativeOnCreate and
        // is followed directly by start, resume and the surface change.
        int start = lines.indexOf("ActivityDelegate.nativeAppStart {args=[\"-x\"], launchUrl=jix://shop}");
        assertTrue(lines.toString(), start > lines.indexOf("ActivityDelegate.nativeOnCreate"));
        assertEquals(List.of("ActivityDelegate.nativeOnStart", "ActivityDelegate.nativeOnResume",
                "ActivityDelegate.nativeOnSurfaceChanged 1 720 1280"), lines.subList(start + 1, start + 4));
        assertTrue(ShadowLog.getLogsForTag(Core.TAG).stream().anyMatch(
                item -> item.msg.startsWith("Activity received environment variables: {\"JIX_TEST_MODE\":\"on\"}")));
        // The launch URL also reaches JixAdjust as its deep link.
        assertEquals("jix://shop", JixAdjust.deeplink);
        assertEquals("jixadjusttoken", Adjust.config.appToken);
        assertTrue(Core.isVisible());
        // The surface width reported by the device is the 720 passed to surfaceChanged.
        assertEquals(720, com.mz.jix.report.Device.surfaceWidth());
    }

    @Test
    public void everyCallOfTheActivityReachesTheEngine() throws Exception {
        ActivityController<MainActivity> controller = startWithSurface(new Intent());
        MainActivity activity = controller.get();
        long now = SystemClock.uptimeMillis();
        // Each call below must produce one engine line, with the values shown in the list.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        activity.onBackPressed();
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
        activity.onActivityResult(3, -1, null);
        activity.onNewIntent(new Intent().putExtra("push", "hello"));
        // Pausing and stopping reach the engine and leave the activity no longer visible.
        controller.pause().stop();
        assertTrue(EngineLog.lines().toString(), EngineLog.lines().containsAll(List.of(
                "InputDispatcher.nativeOnTouch 0 0 10.0 20.0",
                "ActivityDelegate.nativeOnBackPressed",
                "ActivityDelegate.nativeOnRequestPermissionsResult 7 [android.permission.CAMERA] [0]",
                "ActivityDelegate.nativeOnActivityResult 3 -1",
                "ActivityDelegate.nativeOnIntentExtraData {push=hello}",
                "ActivityDelegate.nativeOnPause",
                "ActivityDelegate.nativeOnStop")));
        assertTrue(!Core.isVisible());
    }
}
