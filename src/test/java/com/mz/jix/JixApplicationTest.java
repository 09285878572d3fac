package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JixApplicationTest {
    @Test
    public void startCreatesEngineChannelAndSystemListeners() {
        JixApplication app = (JixApplication) RuntimeEnvironment.getApplication();
        // Index 0 requires nativeOnCreate to be the first engine call of the run.
        assertEquals("JixApplication.nativeOnCreate", EngineLog.lines().get(0));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.lines().contains("LocaleChangedReceiver.nativeOnLocaleChanged en-US"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Losing the active network is reported to the engine as "unreachable".
        callback.onLost(cm.getActiveNetwork());
        assertTrue(EngineLog.lines().contains("ConnectivityReceiver.nativeOnConnectivityChanged unreachable"));
    }
}
