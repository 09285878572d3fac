/*
 * Receives the Amazon IAP callbacks and turns each response into an event for the rest of the app.
 * Each callback hands its response to a matching AsyncTask, and that task's doInBackground
 * flattens it into a HashMap of strings (lists encoded as JSON array text) and posts it with
 * EventManager.postIxNote under one of the k constants. Statuses and product types become fixed
 * string literals, and "" stands for a missing value. The user data task is the only one that
 * writes back to the controller, storing the user id there.
 */
package com.mz.iap;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapAmazonPurchasingListener implements PurchasingListener {
    private final static String TAG = "jix";
    /**
     * Event names that receivers of postIxNote match on; each task below posts under exactly one
     * of the last four.
     */
    public static final String kAmazonSdkAvailable = "AmazonSdkAvailable";
    public static final String kAmazonPurchaseUpdatesResponse = "AmazonPurchaseUpdatesResponse";
    public static final String kAmazonItemDataResponse = "AmazonItemDataResponse";
    public static final String kAmazonGetUserIdResponse = "AmazonGetUserIdResponse";
    public static final String kAmazonPurchaseResponse = "AmazonPurchaseResponse";
    
    private final Context ctx;
    private final IapAmazonController controller;
    
    public IapAmazonPurchasingListener(Context ctx, IapAmazonController c) {
        this.ctx = ctx;
        controller = c;
    }
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Core.logd("MB_IAP: onUserDataResponse");       
        // Handing off to an AsyncTask moves the mapping and the event posting into doInBackground,
        // off the thread that runs the callback; the other three callbacks do the same.
        new UserDataAsyncTask().execute(response);        
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Core.logd("MB_IAP: onProductDataResponse." );
        new ProductDataAsyncTask().execute(response);    
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Core.logd("MB_IAP: onPurchaseUpdatesResponse");
        Core.logd("onPurchaseUpdatesResponse, RequestID:" + response.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Core.logd("MB_IAP: onPurchaseResponse");
        new PurchaseAsyncTask().execute(response);
    }
    
                    
    /**
     * Posts the result of a getPurchaseUpdates request, including the canceled SKUs and whether
     * more pages remain.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
            boolean ret = true;
            final PurchaseUpdatesResponse response = params[0];
            
            String r_status = "";
            String r_receipts = "";
            String r_requestId = response.getRequestId().toString();
            String r_userId = response.getUserData().getUserId();
            // isMore is stored as a Boolean, which is why this event map holds Object values,
            // unlike the user data map.
            boolean r_isMore = response.hasMore();
            
            JSONArray lst_revokedSkus = new JSONArray();
            
            // Canceled receipts are collected before the status is checked, so revokedSkus is
            // filled for any status, for example ["sku1"] when sku1 was canceled, and is "[]" when
            // none were.
            for (Receipt receipt : response.getReceipts()) {
                if (receipt.isCanceled()) {
                    lst_revokedSkus.put(receipt.getSku());
                }
            }
            
            String r_revokedSkus = lst_revokedSkus.toString();
            
            JSONArray lst_receipts = new JSONArray();
            
            // Only SUCCESSFUL fills receipts. FAILED sets status "FAILED" and returns false. Any
            // other status has no case, so status and receipts stay "" and the task returns true.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL: 
                    r_status = "SUCCESSFUL";
                    for (final Receipt receipt : response.getReceipts()) {
                        // Each receipt, canceled ones included, becomes an object such as
                        // {"itemType":"ENTITLED","purchaseToken":<receipt id>,"sku":"sku1"}. A
                        // receipt whose put throws JSONException is left out of the list, and the
                        // rest are still encoded.
                        JSONObject enc_receipt = new JSONObject();
                        try {
                            String itemType = "";
                            switch (receipt.getProductType()) {
                                case CONSUMABLE:
                                    itemType = "CONSUMABLE";
                                    break;
                                case ENTITLED:
                                    itemType = "ENTITLED";
                                    break;
                                case SUBSCRIPTION:
                                    itemType = "SUBSCRIPTION";
                                    break;
                                default:
                                    itemType = "";
                                    break;
                            }
                            enc_receipt.put("itemType", itemType);
                            enc_receipt.put("purchaseToken", receipt.getReceiptId());
                            enc_receipt.put("sku", receipt.getSku());
                            lst_receipts.put(enc_receipt);
                        } catch(final JSONException ignored) {
                        }
                   }
                    r_receipts = lst_receipts.toString();
                    ret = true;
                    break;
            
                case FAILED:
                    r_status = "FAILED";
                    ret = false;
                    break;
            }
            final HashMap<String, Object> eventData = new HashMap<String, Object>();
            // offset is always sent as "", which matches initiatePurchaseUpdatesRequest, where an
            // empty offset means reset.
            eventData.put("offset", "");
            eventData.put("status", r_status);
            eventData.put("receipts", r_receipts);
            eventData.put("requestId", r_requestId);
            eventData.put("revokedSkus", r_revokedSkus);
            
            eventData.put("userId", r_userId);
            eventData.put("isMore", r_isMore);
            
            // The Boolean returned below is not part of the event, so receivers only learn the
            // outcome from status.
            EventManager.instance().postIxNote(kAmazonPurchaseUpdatesResponse, eventData);
            return ret;
         }
    } 
    
    /**
     * Posts the outcome of a single purchase with the receipt fields flattened beside the status.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseResponse... params) {
            final PurchaseResponse response = params[0];
            
            String r_status = "";
            String r_sku = "";
            String r_purchaseToken = "";
            String r_userId = "";
            String r_requestId= "";
            String r_itemType = "";
            
            r_requestId = response.getRequestId().toString();
            r_userId = response.getUserData().getUserId();
            
            Receipt r_receipt = response.getReceipt();
            // Without a receipt, purchaseToken, sku and itemType are posted as "", so receivers
            // must not treat an empty token as a receipt id.
            if (r_receipt != null) {
                r_purchaseToken = r_receipt.getReceiptId();
                r_sku = r_receipt.getSku();
                switch (r_receipt.getProductType()) {
                    case CONSUMABLE:
                        r_itemType = "CONSUMABLE";
                        break;
                    case ENTITLED:
                        r_itemType = "ENTITLED";
                        break;
                    case SUBSCRIPTION:
                        r_itemType = "SUBSCRIPTION";
                        break;
                    default:
                        r_itemType = "";
                        break;
                }
            }
         
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    r_status = "SUCCESSFUL";
                    break;
                case FAILED:
                    r_status = "FAILED";
                    break;
                case INVALID_SKU:
                    r_status = "INVALID_SKU";
                    break;
                // The SDK's ALREADY_PURCHASED is posted as "ALREADY_ENTITLED", so receivers have
                // to compare against that string and not the enum name.
                case ALREADY_PURCHASED:
                    r_status = "ALREADY_ENTITLED";
                    break;
                // Any other status, such as NOT_SUPPORTED, is posted as "", the same value used
                // for a missing receipt field.
                default:
                    r_status = "";
                    break;
            }
            Core.logd("MB_IAP: JAVA PurchaseAsyncTask OnPurchaseResponse " + r_status + " itemType " + r_itemType + " r_purchaseToken " + r_purchaseToken + " r_sku " + r_sku + " r_userId " + r_userId + " r_requestId " + r_requestId);
            
            final HashMap<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("requestId", r_requestId);
            eventData.put("userId", r_userId);
            eventData.put("purchaseToken", r_purchaseToken);
            eventData.put("sku", r_sku);
            eventData.put("status", r_status);
            eventData.put("itemType", r_itemType);

            // This task returns true for every status, so its result carries no information.
            EventManager.instance().postIxNote(kAmazonPurchaseResponse, eventData);
            
            return true;
         }
    } 
    
    /**
     * Posts product details for a getProductData request, or only the status when the request did
     * not succeed.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(final ProductDataResponse... params) {
            Core.logd("IapAmazonPurchasingListener  " + params.toString());
            final ProductDataResponse response = params[0];
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Core.logd("IapAmazonPurchasingListener ProductDataAsyncTask getProductDataRequestStatus " + status);
            
            String r_status = "";
            String r_itemData = "";
            String r_requestId = response.getRequestId().toString();
            String r_unavailableSkus = "";
            
            switch (status) {
                case SUCCESSFUL: 
                    r_status = "SUCCESSFUL";
                    //collect the unavailable SKUs
                    JSONArray lst_unavailableSkus = new JSONArray();
                    // unavailableSkus lists the requested SKUs the store does not know, as a JSON
                    // array string, and is filled only on success.
                    for (final String s : response.getUnavailableSkus()) {
                        Core.logd("ProductDataAsyncTask Unavailable SKU:" + s);
                        lst_unavailableSkus.put(s);                        
                    }

                    r_unavailableSkus = lst_unavailableSkus.toString();
                    JSONArray lst_itemData = new JSONArray();
                    //Get all items and print out their data
                    final Map<String, Product> items = response.getProductData();
                    // One object per product is added in map key order, which need not match the
                    // order of the requested SKUs.
                    for (final String key : items.keySet()) {
                        final Product i = items.get(key);
                        JSONObject item_data = new JSONObject();
                        try {
                            item_data.put("description", i.getDescription());
                            // itemType is stored as the ProductType value itself, while the
                            // receipt encoders write a fixed string literal for it.
                            item_data.put("itemType", i.getProductType());
                            item_data.put("price", i.getPrice());
                            item_data.put("sku", i.getSku());
                            item_data.put("smallIconUrl", i.getSmallIconUrl());
                            item_data.put("title", i.getTitle());
                            lst_itemData.put(item_data);
                        } catch(JSONException ignored) {
                        }                        
                        Core.logd(String.format("ProductDataAsyncTask Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getProductType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    r_itemData = lst_itemData.toString();
                    break;
                    
                case FAILED:
                    r_status = "FAILED";
                    Core.logd("ProductDataAsyncTask FAILED");
                    break;
                // Other statuses are passed on by their enum name, for example "NOT_SUPPORTED". As
                // with FAILED, itemData and unavailableSkus stay "".
                default:   
                    r_status = status.toString();
                    Core.logd("ProductDataAsyncTask UNKNOWN CODE");
                    break;
            }
            
            Core.logd("ProductDataAsyncTask returning out....");
                    
            // All four keys are always present, so receivers can read them without checking.
            final HashMap<String, Object> eventData = new HashMap<String, Object>(4);
            eventData.put("status", r_status);
            eventData.put("itemData", r_itemData);
            eventData.put("requestId", r_requestId);
            eventData.put("unavailableSkus", r_unavailableSkus);
            
            EventManager.instance().postIxNote(kAmazonItemDataResponse, eventData);
            
            return null;
         }         
    } 

    
    
    /**
     * Posts the user id from a getUserData request and stores it on the controller on success.
     */
    private class UserDataAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final UserDataResponse... params) {
            final UserDataResponse response = params[0];
            Core.logd("IapAmazonPurchasingListener UserDataAsyncTask");
            final HashMap<String, String> eventData = new HashMap<String, String>(1);
            
            boolean userIdSuccess = false;
            
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final String userId = response.getUserData().getUserId();
                    // The controller is updated before the event is posted, so a receiver that
                    // calls getCurrentUser after the event sees the new id.
                    controller.setCurrentUser(userId);
                    Core.logd("IapAmazonPurchasingListener user id is " + userId);
                    eventData.put("userId", userId);
                    userIdSuccess = true;
                    break;
                // On any status other than SUCCESSFUL the event gets status with the enum name and
                // userId "". On success status is left out, so receivers tell the cases apart by
                // the presence of status.
                default:        
                    Core.logd("onUserDataResponse: Unable to get user ID.");
                    eventData.put("status", status.toString());
                    eventData.put("userId", "");
                    break;
            }
            
            EventManager.instance().postIxNote(kAmazonGetUserIdResponse, eventData);
            
            // The result only reports whether a user id was found and is not part of the event.
            return userIdSuccess;
         }
    } 

    
}
