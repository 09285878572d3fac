/*
 * Checks push registration and push display. RegisterPush and UnregisterPush events, token
 * refresh, GcmRegistry and AdmRegistry each end in PushRegistered or PushRegistrationFailed notes
 * in EngineLog. Incoming messages arrive through three paths: the GCM listener service, the ADM
 * service's onMessage, and the GCM broadcast whose receiver starts PushGcmIntentService. They are
 * expected to show as notifications after Core.paused() and not after Core.resumed(). Some
 * handlers run on their own loopers, so each step idles the right looper before asserting.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private static List<String> registrations() {
        // Every application of this test run registered for the request, each of them answers alike.
        return EngineLog.lines().stream().filter(line -> line.startsWith("note PushRegistered")).distinct().collect(Collectors.toList());
    }

    private static List<String> shownTexts() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Sorted so the expected list does not depend on the order the paths posted their
        // notifications.
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).sorted().collect(Collectors.toList());
    }

    private static Intent push(String body) {
        // The body extra is what the notification is expected to show as its text.
        return new Intent().putExtra("from", "sender").putExtra("body", body);
    }

    /** The service that the manifest routes an action of this app to. */
    private static String serviceFor(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // resolveService returns null when the manifest routes the action nowhere, and the chained
        // field access then throws.
        return app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0).serviceInfo.name;
    }

    /** Delivers the pending ADM broadcast: its receiver starts the handler, which runs the intent. */
    private static void runAdmHandler(Application app) {
        // Delivers the pending broadcast, whose receiver starts the messaging service; that start
        // is picked up on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the service with the started intent and runs onStartCommand, which hands the
        // intent to a handler.
        Robolectric.buildService(AmazonMessagingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The handler runs on a looper of its own, so every looper is idled, not just the main
        // one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void registerPushRequestEndsInATokenNoteAndUnregisterDropsTheToken() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The register event needs no payload, so null is posted.
        EventManager.instance().post("RegisterPush", null);
        shadowOf(Looper.getMainLooper()).idle();
        EventManager.instance().post("UnregisterPush", null);
        // Unregistering drops the token, so registering again yields a second, different note.
        EventManager.instance().post("RegisterPush", null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> notes = registrations();
        assertEquals(2, notes.size());
        // The token carries an "fcm:" prefix and the note names the gcm service.
        assertTrue(notes.get(0), notes.get(0).contains("regId=fcm:") && notes.get(0).contains("service=gcm"));
        assertNotEquals(notes.get(0), notes.get(1));
    }

    @Test
    public void eachHandlerShowsABackgroundPushOnceAndNoneInTheForeground() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as backgrounded, the state in which pushes are shown.
        Core.paused();
        // The manifest must route the GCM receive action to this listener service, or the first
        // path would never be reached.
        assertEquals(IxGcmListenerService.class.getName(), serviceFor("com.google.android.c2dm.intent.RECEIVE"));
        Robolectric.buildService(IxGcmListenerService.class, push("gcm listener")).create().startCommand(0, 1);
        new AmazonMessagingService().onMessage(push("adm"));
        app.sendBroadcast(push("gcm receiver").setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        // Idling delivers the broadcast; its receiver starts PushGcmIntentService, whose intent is
        // taken next and handled by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushGcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushGcmIntentService.class).create().get().onHandleIntent(started);
        // Each of the three paths shows its message once.
        assertEquals(List.of("adm", "gcm listener", "gcm receiver"), shownTexts());

        // In the foreground none of the paths shows its message, so the count stays at 3.
        Core.resumed();
        Robolectric.buildService(IxGcmListenerService.class, push("hidden")).create().startCommand(0, 1);
        new AmazonMessagingService().onMessage(push("hidden"));
        Robolectric.buildService(PushGcmIntentService.class).create().get().onHandleIntent(push("hidden"));
        assertEquals(3, shownTexts().size());

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("default", shown.getChannelId());
        // Tapping the notification opens MainActivity with the same body as an extra.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), opens.getStringExtra("body"));
        // With a null message the generated text is the generic default.
        assertEquals("You've received new messages.", PushManager.instance().generateNotification(null));
    }

    @Test
    public void tokenRefreshAndOtherRegistriesPostTheirIds() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(GcmInstanceIDListenerService.class.getName(), serviceFor("com.google.android.gms.iid.InstanceID"));
        // Starting the instance ID listener, as a token refresh does, is expected to post one
        // registration note.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, registrations().size());

        new GcmRegistry("12345").enregister(app);
        GcmRegistrationIntentService service = Robolectric.buildService(GcmRegistrationIntentService.class).create().get();
        // GcmRegistry with sender "12345" starts the registration service; handling that intent
        // yields a note whose token ends with ":12345".
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        service.onHandleIntent(new Intent());
        assertTrue(registrations().toString(), registrations().get(1).contains(":12345") && registrations().get(1).contains("service=gcm"));

        // In the background, where a registration intent taken for a message would show a push.
        Core.paused();
        AdmRegistry adm = new AdmRegistry();
        adm.enregister(app);
        // The ADM registration arrives as a broadcast and is expected to end in an "adm:" token
        // note for the adm service.
        runAdmHandler(app);
        assertTrue(registrations().toString(), registrations().get(2).contains("regId=adm:") && registrations().get(2).contains("service=adm"));
        adm.deregister(app);
        runAdmHandler(app);
        // Neither the registration nor the deregistration intent may show up as a push
        // notification.
        assertEquals(List.of(), shownTexts());
        new AmazonMessagingService().onRegistrationError("SERVICE_NOT_AVAILABLE");
        // A registration error reported by ADM becomes a PushRegistrationFailed note with the same
        // error text.
        assertTrue(EngineLog.lines().contains("note PushRegistrationFailed {error=SERVICE_NOT_AVAILABLE}"));

        // Offline, a GCM registration fails the same way.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new GcmRegistry("678").enregister(app);
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        // The offline GCM attempt adds a second failure note with SERVICE_NOT_AVAILABLE.
        assertEquals(2, EngineLog.lines().stream().filter("note PushRegistrationFailed {error=SERVICE_NOT_AVAILABLE}"::equals).count());
    }
}
