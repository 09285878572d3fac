/*
 * Checks two MainActivity helpers. DataSharing.send trims its subject and body and starts a
 * chooser around an ACTION_SEND intent when the body is not empty. SplashManager adds the splash
 * dialog fragment under kSplashDialogId. The fragment is expected to be removed either by the
 * dismiss event or by a five-second timeout, even after the activity has stopped.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SharingAndSplashTest {
    @Test
    public void sendOpensTheChooserUnlessTheBodyIsEmpty() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A body of only whitespace counts as empty, so no activity is started.
        new DataSharing("Share", " ", " ").send();
        assertNull(shadowOf(activity).getNextStartedActivity());

        new DataSharing("Share", " Subject ", " Body ").send();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Subject and body arrive trimmed: " Body " becomes "Body".
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void splashDialogGoesOnTheDismissNoteOrAfterFiveSeconds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SplashManager.instance().showSplashScreen(R.layout.splashdialog);
        // Idling commits the fragment transaction, so the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashManager.kSplashDialogId));
        // The dismiss event needs no data, so an empty map is posted.
        EventManager.instance().post(SplashManager.kJavaSplashDialogEventDismiss, new java.util.HashMap<String, Object>());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SplashManager.kSplashDialogId));

        SplashManager.instance().showSplashScreen(R.layout.splashdialog);
        // At 4900 ms the dialog is still up; 200 ms more passes the 5000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashManager.kSplashDialogId));
        // The timeout may fire in the background.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SplashManager.kSplashDialogId));
    }
}
