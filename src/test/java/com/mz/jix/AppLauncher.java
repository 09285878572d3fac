/*
 * Runs the app's start inside Robolectric as a plain program: main runs this class's single test
 * through JUnitCore, prints any failure traces and exits with 0 or 1. The test builds the launch
 * intent from system properties and reports whether the native library loaded. It then either
 * passes through SplashActivity or, for a deep link, goes straight to MainActivity. Finally it
 * gives MainActivity a 1080 by 1920 surface, runs the main looper, and prints the view trees and
 * the log lines under the ixengine tag.
 */
package com.mz.jix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mz.jix.libload.LibLoader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The app's start (README): Robolectric is the host, and this does only the host's part. It
 * launches SplashActivity as the launcher would, lets its second pass, follows the intent it
 * starts to MainActivity, gives MainActivity a surface, and prints the screens and the lines that
 * reached the engine stand-in. Not a test: surefire does not pick it up.
 *
 * System properties: launch.arguments and launch.environment (the launch intent's extras; the
 * environment makes the install a debuggable build),
 * launch.deeplink (a VIEW intent for MainActivity, as its intent filter gets it), launch.exit=true
 * (the engine's CoreExitRequest at the end).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The process exits with 0 only when every test passed, so a shell caller can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String property(String name) {
        // An unset property and an empty one both count as absent.
        String value = System.getProperty(name, "");
        return value.isEmpty() ? null : value;
    }

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String deeplink = property("launch.deeplink");
        if (deeplink != null) {
            // A deep link replaces the launcher intent entirely, so it has no launcher category,
            // and the splash screen is skipped below.
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        }
        if (property("launch.arguments") != null) {
            launch.putExtra("arguments", property("launch.arguments"));
        }
        if (property("launch.environment") != null) {
            launch.putExtra("environment", property("launch.environment"));
            // Installed as a debuggable build, the only kind that takes the environment extra.
            Core.getApp().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        System.out.println("engine loaded: " + LibLoader.loaded());
        if (!LibLoader.loaded()) {
            // Prints the load failure and then each cause in its chain, outermost first, one per
            // line.
            for (Throwable t = LibLoader.nativeLoadFailure().throwable; t != null; t = t.getCause()) {
                System.out.println("  " + t);
            }
        }

        Intent main = launch;
        if (deeplink == null) {
            // setClass points the intent at SplashActivity but keeps its action and extras, and
            // setup takes the activity through to a resumed, visible state.
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch.setClass(Core.getApp(), SplashActivity.class)).setup();
            SplashActivity splash = controller.get();
            show(splash);
            // Advances the main looper's clock by one second, which runs any task the splash
            // posted with a delay of up to a second, before the started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main = shadowOf(splash).getNextStartedActivity();
            // Only a splash that has called finish is taken through the rest of its lifecycle.
            if (splash.isFinishing()) {
                controller.pause().stop().destroy();
            }
            System.out.println("SplashActivity started: " + (main == null ? "nothing" : main.getComponent().getClassName()));
            // If the splash started nothing, MainActivity still gets the original launch intent.
            if (main == null) {
                main = launch;
            }
        }
        // setClass overrides whatever component the splash chose, so MainActivity is built in
        // either case.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main.setClass(Core.getApp(), MainActivity.class)).setup().get();
        SurfaceView surfaceView = activity.findViewById(R.id.surface);
        if (surfaceView != null) {
            // Robolectric creates no surface, so each registered callback is called by hand with
            // the fake holder. It gets created first and then changed to 1080 by 1920 in
            // RGBA_8888, the order a real surface follows.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
            }
        }
        // Runs the work the surface callbacks queued before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);

        System.out.println("engine calls:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ixengine")) {
            System.out.println("  " + item.msg);
        }
        if ("true".equals(property("launch.exit"))) {
            System.out.println("engine posts CoreExitRequest");
            // Posts the exit request as the engine would, then idles the looper so its handlers
            // run.
            EventManager.instance().post("CoreExitRequest", null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity) {
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        show(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void show(View view, String indent) {
        // Views without an id print no name; all others print their resource entry name after @.
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String more = "";
        if (view instanceof android.webkit.WebView) {
            // A web view shows the last URL Robolectric recorded a load for, and an image view
            // shows whether a drawable is set.
            more = " url=" + ((ShadowWebView) shadowOf((android.webkit.WebView) view)).getLastLoadedUrl();
        } else if (view instanceof android.widget.ImageView) {
            more = ((android.widget.ImageView) view).getDrawable() == null ? " (empty)" : " (image)";
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + more);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
