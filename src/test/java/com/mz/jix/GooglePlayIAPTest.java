/*
 * Runs GooglePlayIAP where no billing store answers and checks that each call reports to the
 * engine as a note and none succeeds. Notes are read back through EngineLog, and noted matches a
 * prefix where the rest of a note's fields are not fixed by the test.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {
    private static boolean noted(String prefix) {
        return EngineLog.lines().stream().anyMatch(line -> line.startsWith(prefix));
    }

    @Test
    public void withoutAStoreEveryCallEndsInTheStoresUnpaidAnswer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        GooglePlayIAP iap = new GooglePlayIAP();
        assertFalse(iap.billingSupported());
        // The connection result arrives later; the loop idles the main looper and sleeps 20 ms up
        // to 100 times, about 2 seconds, until the connected note appears.
        for (int i = 0; i < 100 && !noted("note GooglePlayServiceConnected"); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(EngineLog.lines().toString(), EngineLog.lines().contains(
                "note GooglePlayServiceConnected {inappResponse=3, subscriptionResponse=-1}"));
        assertFalse(iap.billingSupported());
        assertFalse(iap.subscriptionsSupported());
        assertEquals("com.mz.jix", iap.getPackageName());

        iap.getSkuDetails(BillingClient.SkuType.INAPP, "gems,coins");
        iap.getPurchases(BillingClient.SkuType.INAPP);
        iap.consumePurchase("token-1", "payload");
        iap.acknowledgePurchase("token-2");
        String sku = "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"1\",\"price_amount_micros\":1000000,\"price_currency_code\":\"EUR\",\"title\":\"Gems\",\"description\":\"\"}";
        // Text that does not parse as a SKU is refused at once with DEVELOPER_ERROR.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, iap.launchPurchaseFlow("not json", "user", "account"));
        // A well-formed SKU still cannot be bought without a store; any answer but OK passes.
        assertTrue(iap.launchPurchaseFlow(sku, "user", "account") != BillingClient.BillingResponseCode.OK);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = EngineLog.lines();
        // Each note carries responseCode -1, and the consume note also echoes its token and
        // payload.
        assertTrue(lines.toString(), lines.containsAll(List.of(
                "note GooglePlaySkuDetailsReceived {data=, responseCode=-1}",
                "note GooglePlayConsumeFinished {developerPayload=payload, responseCode=-1, token=token-1}",
                "note GooglePlayAcknowledgeFinished {responseCode=-1}")));
        // getPurchases sends no note here, and the purchase flow never reports an OK response.
        assertFalse(noted("note GooglePlayPurchasesReceived"));
        assertFalse(noted("note GooglePlayPurchaseResponse {resultCode=-1, responseCode=0"));
    }
}
