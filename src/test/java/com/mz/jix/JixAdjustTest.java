package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JixAdjustTest {
    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The Adjust state is static, so it is cleared here rather than by a new instance.
        Adjust.trackedEvents.clear();
        Adjust.resetSessionCallbackParameters();
        Adjust.resetSessionPartnerParameters();
    }

    @Test
    public void everyCallReachesAdjustAsTheAppInitialisedIt() {
        assertEquals("jixadjusttoken", JixAdjust.getAppToken());
        assertEquals(10.0, Adjust.config.delayStart, 0);
        assertTrue(Adjust.measurementConsent && Adjust.resumed);
        // Before any attribution arrives, getAttribution gives an empty string while getAdid gives
        // null.
        assertEquals("", JixAdjust.getAttribution());
        assertNull(JixAdjust.getAdid());

        // start reads a JSON object as session callback parameters and sends the first packages.
        JixAdjust.start("{\"player\":\"42\"}");
        assertTrue(Adjust.firstPackagesSent);
        JixAdjust.addSessionPartnerParameter("p", "1");
        JixAdjust.addSessionCallbackParameter("c", "2");
        JixAdjust.removeSessionCallbackParameter("player");
        // Removing "player" leaves only "c" of the callback parameters added since start.
        assertEquals(Map.of("c", "2"), Adjust.sessionCallbackParameters);
        assertEquals(Map.of("p", "1"), Adjust.sessionPartnerParameters);
        JixAdjust.removeSessionPartnerParameter("p");
        assertTrue(Adjust.sessionPartnerParameters.isEmpty());

        JixAdjust.trackThirdPartySharing(false);
        assertFalse(Adjust.thirdPartySharing.isEnabled);
        JixAdjust.gdprForgetMe();
        assertTrue(Adjust.forgotten);
        // While disabled, trackEvent records nothing.
        JixAdjust.setEnabled(false);
        JixAdjust.trackEvent("{\"eventToken\":\"e1\"}");
        assertTrue(Adjust.trackedEvents.isEmpty());
        JixAdjust.setEnabled(true);
        // toJson writes only the fields that were set, with costAmount as the string "0.5".
        assertEquals("{\"trackerName\":\"t\",\"costAmount\":\"0.5\"}", JixAdjust.toJson(attribution()));
    }

    private static com.adjust.sdk.AdjustAttribution attribution() {
        com.adjust.sdk.AdjustAttribution attribution = new com.adjust.sdk.AdjustAttribution();
        attribution.trackerName = "t";
        attribution.costAmount = 0.5;
        return attribution;
    }

    @Test
    public void trackEventNeedsATokenAndRevenueWithCurrency() {
        // An event without an eventToken, or text that does not parse, is dropped.
        JixAdjust.trackEvent("{\"revenue\":1.5,\"currency\":\"EUR\"}");
        JixAdjust.trackEvent("not json");
        assertTrue(Adjust.trackedEvents.isEmpty());

        // Revenue without a currency, or a currency without revenue, still tracks the event but
        // sets neither, as the two nulls below show.
        JixAdjust.trackEvent("{\"eventToken\":\"a\",\"revenue\":1.5}");
        JixAdjust.trackEvent("{\"eventToken\":\"b\",\"currency\":\"EUR\"}");
        // transactionId ends up as orderId; callbackId and both parameter maps are copied by key.
        JixAdjust.trackEvent("{\"eventToken\":\"c\",\"revenue\":1.5,\"currency\":\"EUR\",\"transactionId\":\"t\",\"callbackId\":\"cb\","
                + "\"callbackParameters\":{\"k\":\"v\"},\"partnerParameters\":{\"p\":\"q\"}}");
        assertEquals(3, Adjust.trackedEvents.size());
        assertNull(Adjust.trackedEvents.get(0).revenue);
        assertNull(Adjust.trackedEvents.get(1).currency);
        AdjustEvent paid = Adjust.trackedEvents.get(2);
        assertEquals(1.5, paid.revenue, 0);
        assertEquals("EUR", paid.currency);
        assertEquals("t", paid.orderId);
        assertEquals("cb", paid.callbackId);
        assertEquals(Map.of("k", "v"), paid.callbackParameters);
        assertEquals(Map.of("p", "q"), paid.partnerParameters);

        // A JSON array instead of an object adds no session parameters.
        JixAdjust.start("[not an object]");
        assertTrue(Adjust.sessionCallbackParameters.isEmpty());
    }
}
