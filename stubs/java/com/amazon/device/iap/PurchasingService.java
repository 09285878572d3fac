/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Answers each request later on the main thread, through the registered listener, as a device
 * without the Amazon Appstore and without a signed-in user would: no user, no products, every
 * purchase failed, no receipts.
 */
public final class PurchasingService {
    private static PurchasingListener _listener;
    private static final Handler _handler = new Handler(Looper.getMainLooper());
    private static final UserData kNoUser = new UserData("");

    public static void registerListener(Context context, PurchasingListener listener) {
        _listener = listener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        answer(() -> _listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        answer(() -> _listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
                skus, new HashMap<String, Product>())));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        answer(() -> _listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, kNoUser, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        answer(() -> _listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                kNoUser, new ArrayList<Receipt>(), false)));
        return id;
    }

    /**
     * There are no receipts to fulfil.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void answer(Runnable response) {
        _handler.post(() -> {
            if (_listener != null) {
                response.run();
            }
        });
    }
}
