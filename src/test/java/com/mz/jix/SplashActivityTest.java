/*
 * Checks SplashActivity: it shows the splash image, then after a one-second delay starts
 * MainActivity with the launch intent's "arguments" extra and finishes. A pause cancels the
 * pending launch and a resume starts the full delay again. Pressing back cancels the launch and
 * finishes the activity.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void showsSplashThenStartsMainWithExtrasAfterOneSecond() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("arguments", "[\"-x\"]");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        // The splash image view has a drawable as soon as setup completes.
        assertNotNull(((ImageView) splash.findViewById(R.id.splash)).getDrawable());

        // A pause drops the pending launch; the resume starts the second again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().resume();
        // 500 ms before the pause do not count: 900 ms after the resume nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // At 1000 ms after the resume the launch happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("[\"-x\"]", main.getStringExtra("arguments"));
        assertTrue(splash.isFinishing());
        // Only one start happens, so the resume did not leave a second launch pending.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backCancelsTheLaunch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Two seconds is well past the delay, and still nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
