/*
 * Robolectric tests of the Amazon in-app purchase bridge, checked through the note lines the
 * engine receives. The first test drives the controller with no Appstore present and expects each
 * request to end with a failed or empty answer. The second calls the purchasing listener directly
 * with hand-built SDK responses and checks where each field lands in its note. The listener posts
 * from background tasks, so every check goes through awaitNotes, which pumps the main looper and
 * polls the log.
 */
package com.mz.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mz.jix.EngineLog;
import com.mz.jix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IapAmazonTest {
    /** The listener posts from background tasks: waits for count notes starting with prefix. */
    private static List<String> awaitNotes(String prefix, int count) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, so a missing note fails after about two seconds. The
        // count must match exactly, so extra matching notes also fail, and the whole log is
        // printed as the failure message.
        List<String> notes = List.of();
        for (int i = 0; i < 200 && notes.size() < count; ++i) {
            // Runs whatever is queued on the main looper before each read, so notes delivered
            // through it are seen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            notes = EngineLog.lines().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        }
        assertEquals(EngineLog.lines().toString(), count, notes.size());
        return notes;
    }

    private static String awaitNote(String prefix) throws InterruptedException {
        return awaitNotes(prefix, 1).get(0);
    }

    @Test
    public void withoutTheAppstoreRequestsEndUnpaid() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        IapAmazonController controller = IapAmazonController.instance();
        assertTrue(controller.registerObserver());
        // A second registration is expected to return false.
        assertFalse(controller.registerObserver());

        String user = controller.initiateGetUserIdRequest();
        // Without the Appstore the user id comes back empty with status FAILED.
        assertEquals("note AmazonGetUserIdResponse {userId=, status=FAILED}", awaitNote("note AmazonGetUserIdResponse"));

        // An empty SKU list is expected to return an empty request id instead of starting a
        // request.
        assertEquals("", controller.initiateItemDataRequest(""));
        String items = controller.initiateItemDataRequest("gems,coins,gems");
        String itemNote = awaitNote("note AmazonItemDataResponse");
        assertTrue(itemNote, itemNote.contains("requestId=" + items) && itemNote.contains("status=SUCCESSFUL") && itemNote.contains("itemData=[]"));
        // indexOf equal to lastIndexOf means "gems" occurs exactly once, so the SKU given twice is
        // sent only once.
        assertTrue(itemNote, itemNote.contains("\"gems\"") && itemNote.contains("\"coins\"") && itemNote.indexOf("gems") == itemNote.lastIndexOf("gems"));

        String purchase = controller.initiatePurchaseRequest("gems");
        // The controller records which SKU each purchase request id was for.
        assertEquals("gems", controller.requestIds.get(purchase));
        assertTrue(awaitNote("note AmazonPurchaseResponse").contains("status=FAILED"));

        String updates = controller.initiatePurchaseUpdatesRequest("");
        String updatesNote = awaitNote("note AmazonPurchaseUpdatesResponse");
        assertTrue(updatesNote, updatesNote.contains("requestId=" + updates) && updatesNote.contains("receipts=[]") && updatesNote.contains("isMore=false"));
        // The test asserts nothing about this call with a receipt id that was never issued, so it
        // passes as long as the call does not throw.
        controller.notifyFulfillment("receipt-1");
        // Request ids from separate calls must differ.
        assertTrue(!user.equals(items) && !items.equals(purchase));
    }

    @Test
    public void paidAnswersBecomeTheirNotes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The listener is called directly with built responses, so nothing goes through the
        // Appstore.
        IapAmazonPurchasingListener listener = new IapAmazonPurchasingListener(null, IapAmazonController.instance());
        UserData user = new UserData("amzn-user");
        Receipt gems = new Receipt("r-1", "gems", ProductType.CONSUMABLE, false);
        Receipt pass = new Receipt("r-2", "pass", ProductType.SUBSCRIPTION, true);

        listener.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.SUCCESSFUL, user));
        // A successful user answer is expected to carry no status field and to become the
        // controller's current user.
        assertEquals("note AmazonGetUserIdResponse {userId=amzn-user}", awaitNote("note AmazonGetUserIdResponse"));
        assertEquals("amzn-user", IapAmazonController.instance().getCurrentUser());

        Map<String, Product> products = new HashMap<>();
        products.put("gems", new Product("gems", ProductType.CONSUMABLE, "Gems", "Shiny", "0.99", "icon"));
        listener.onProductDataResponse(new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.SUCCESSFUL, Set.of("gold"), products));
        String itemNote = awaitNote("note AmazonItemDataResponse");
        // SKUs the store reports as unavailable are expected as a JSON array of strings.
        assertTrue(itemNote, itemNote.contains("\"itemType\":\"CONSUMABLE\"") && itemNote.contains("\"price\":\"0.99\"") && itemNote.contains("unavailableSkus=[\"gold\"]"));

        for (PurchaseResponse.RequestStatus status : List.of(PurchaseResponse.RequestStatus.SUCCESSFUL, PurchaseResponse.RequestStatus.INVALID_SKU,
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED)) {
            // Only the successful answer carries a receipt, and the other two pass null, which the
            // note must show as an empty token and item type.
            listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), status, user, status == PurchaseResponse.RequestStatus.SUCCESSFUL ? gems : null));
        }
        String purchases = awaitNotes("note AmazonPurchaseResponse", 3).toString();
        assertTrue(purchases, purchases.contains("purchaseToken=r-1, itemType=CONSUMABLE") && purchases.contains("status=SUCCESSFUL"));
        // The SDK's ALREADY_PURCHASED status is expected to appear as ALREADY_ENTITLED in the
        // note.
        assertTrue(purchases, purchases.contains("purchaseToken=, itemType=") && purchases.contains("status=INVALID_SKU")
                && purchases.contains("status=ALREADY_ENTITLED"));

        // The pass receipt, built with true where gems has false, is expected under revokedSkus
        // and also in the receipt list with its token; isMore true is passed through.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, List.of(gems, pass), true));
        String updates = awaitNote("note AmazonPurchaseUpdatesResponse");
        assertTrue(updates, updates.contains("revokedSkus=[\"pass\"]") && updates.contains("isMore=true")
                && updates.contains("{\"itemType\":\"SUBSCRIPTION\",\"purchaseToken\":\"r-2\",\"sku\":\"pass\"}"));
    }
}
