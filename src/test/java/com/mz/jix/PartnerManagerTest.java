/*
 * Drives the partner manager through engine events posted on the EventManager and checks the notes
 * they leave in EngineLog. An availability query posted before InitializePartners answers false,
 * and the same query posted after it answers true, so the order of the posts matters. Login, the
 * installed friends list and the invite dialog each start FacebookActivity for a result.
 * facebookScreenCloses finishes that screen with a chosen result code, and the manager turns the
 * result into a note carrying the request's callbackId. Last, the permissions from the init
 * request are checked on the active Facebook partner.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartnerManagerTest {
    /**
     * Pairs alternating arguments into a map, so request("callbackId", 5, "title", "Play") gives
     * {callbackId=5, title=Play}. An odd count throws at keysAndValues[i + 1], and a key that is
     * not a String fails the cast.
     */
    private static HashMap<String, Object> request(Object... keysAndValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** The Facebook screen the request started closes as canceled, and its result comes back. */
    private static void facebookScreenCloses(MainActivity activity, int resultCode) {
        // Returns the next activity started for a result; if the request started none, it is null
        // and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // Hands the result back to the activity's result handling, which is where the pending
        // Facebook request completes.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
    }

    @Test
    public void engineRequestsEndInTheirNotesWithTheirCallbackIds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventManager events = EventManager.instance();
        PartnerManager partners = PartnerManager.GetInstance();
        // No partner is initialized yet, so this query expects isAvailable=false for callbackId 1.
        events.post("PartnerManagerIsFacebookAvailable", request("callbackId", 1));
        partners.InitializePartners();
        events.post("PartnerManagerIsFacebookAvailable", request("callbackId", 2));
        events.post("FacebookInitRequest", request("permissions", new String[] {"email", "user_friends"}));
        events.post("FacebookLoginRequest", request("callbackId", 3));
        // Runs the main looper's queued work, so the login request gets to start the Facebook
        // screen before it is closed.
        shadowOf(Looper.getMainLooper()).idle();
        // A canceled login is expected to end in FacebookLoginFailure with "User cancelled login
        // flow".
        facebookScreenCloses(activity, Activity.RESULT_CANCELED);
        events.post("InstalledFrendsList", request("callbackId", 4));
        // Even with RESULT_OK, the friends list request is expected to end in
        // FacebookFriendsListFailure with "User denied permissions.".
        facebookScreenCloses(activity, Activity.RESULT_OK);
        events.post("FacebookLogoutRequest", request());
        events.post("LaunchInvitableFriendsDialog", request("callbackId", 5, "title", "Play", "message", "Join"));
        facebookScreenCloses(activity, Activity.RESULT_CANCELED);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = EngineLog.lines();
        // containsAll checks presence, not order; the whole log is the failure message.
        assertTrue(lines.toString(), lines.containsAll(List.of(
                "note PartnerManagerIsFacebookAvailableResult {isAvailable=false, callbackId=1}",
                "note FacebookIsAvailable",
                "note PartnerManagerIsFacebookAvailableResult {isAvailable=true, callbackId=2}",
                "note FacebookLoginFailure {callbackId=3, error=User cancelled login flow}",
                "note FacebookFriendsListFailure {callbackId=4, error=User denied permissions.}")));
        // Only a prefix is matched, because the invitees array prints as its type name and
        // identity hash.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("note FacebookInviteDialogComplete {callbackId=5, invitees=[Ljava.lang.String;")));
        // The init request listed email before user_friends, and the partner is expected to hold
        // them as user_friends, email.
        assertEquals(List.of("user_friends", "email"), ((FacebookPartner) partners.GetActivePartners().get(PartnerManager.kFacebookPartner))._defaultPermissions);
    }
}
