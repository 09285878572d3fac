/*
 * Wraps the Amazon PurchasingService as a lazily created singleton. Each initiate method starts an
 * asynchronous SDK request and returns its request id as a string, so callers can match it against
 * the requestId field of the later event. Results do not come back through this class:
 * registerObserver hands the SDK an IapAmazonPurchasingListener that gets each response and also
 * stores the user id back here through setCurrentUser. Purchase requests are also recorded in
 * requestIds, keyed by request id.
 */
package com.mz.iap;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.mz.jix.Core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class IapAmazonController {
    private final static String TAG = "jix";
    
    private static IapAmazonController _instance = null;
    /**
     * The first call asserts that Core already has an activity and binds the controller to it for
     * the life of the process, so it must not run before that activity exists.
     */
    public static IapAmazonController instance() {
        if (_instance == null) {
            Assert.assertNotNull("Null activity in IapAmazonController", Core.getActivity());
            _instance = new IapAmazonController(Core.getActivity());
        }
        return _instance;
    }
    
	/**
	 * Maps each purchase request id to the SKU it was started for; only initiatePurchaseRequest
	 * adds entries.
	 */
	public Map<String, String> requestIds = new HashMap<String, String>();
	private final Context ctx;
    
    private IapAmazonController(Context ctx) {
        this.ctx = ctx;        
        Core.logd("AmazonIAP : Controller constructed");
    }
    
    //Initiates purchase request by SKU.
    public String initiatePurchaseRequest(String sku) {
        Core.logd("AmazonIAP : initiatePurchaseRequest started" + sku);
        final RequestId requestId = PurchasingService.purchase(sku);
        // The id is stored before it is returned, so the entry exists before any caller can use
        // the id.
        storeRequestId(requestId.toString(), sku);
        return requestId.toString();
    }
    public String initiateGetUserIdRequest() {
        Core.logd("AmazonIAP initiateGetUserIdRequest ");
        return PurchasingService.getUserData().toString();
    }
    public String initiatePurchaseUpdatesRequest(String offset) {
        // The offset text itself is never sent; it only chooses the reset flag, so "" asks for
        // purchase updates from the start (reset true) and any other value such as "x" asks with
        // reset false.
        return PurchasingService.getPurchaseUpdates(offset.length() == 0).toString();
    }
    public String initiatePurchaseUpdatesRequestReset(boolean reset) {
        Core.logd("JAVA initiatePurchaseUpdatesRequestReset");
        return PurchasingService.getPurchaseUpdates(reset).toString();
    }
    
    //Initiate a product data request for the specified SKUs.
    public String initiateItemDataRequest(String skus) {
        String request_id = "";
        // An empty list returns "" without calling the SDK, so callers see an empty id instead of
        // a request id.
        if (skus.equals("")) {
            return request_id;
        }
        // Tokens are not trimmed and duplicates collapse in the set, so "a,b,a" sends {a, b} while
        // "a, b" sends "a" and " b".
        String[] tokens = skus.split(",");
        Set<String> set_of_skus = new HashSet<String>(Arrays.asList(tokens));
        Core.logd("AmazonIAP initiateItemDataRequest set_of_skus " + set_of_skus.toString());
        request_id = PurchasingService.getProductData(set_of_skus).toString();
        return request_id;
    } 
    //Notify Amazon that the fulfillment for this receipt is successfully complete.
    public void notifyFulfillment(String receiptId) {
        Core.logd("AmazonIAP notifyFulfillment called with receipt " + receiptId);
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    } 
    private boolean _initialized = false;
    // Registers the purchasing listener once; returns false if already registered
    public boolean registerObserver() {
        boolean result = false;
        if (!_initialized) {
            _initialized = true;
            result = true;
            Core.logd("AmazonIAP : registerObserver started");       
            // The listener gets this controller so that a successful user data response can set
            // currentUser.
            PurchasingService.registerListener(ctx, new IapAmazonPurchasingListener(ctx, this));
        }
        return result;
    }
    
    //Store the request id and sku
    private void storeRequestId(String requestId, String sku) {
        requestIds.put(requestId, sku);
        Core.logd("request ids" + requestIds.toString());
    }

    private String currentUser;
    
    //userId will be null until you call PurchasingService.getUserData and 
    //after receiving a getUserData response.
    String getCurrentUser()  
    { 
        return currentUser; 
    }
    void setCurrentUser(String userId)  
    { 
        currentUser = userId; 
    }
    private boolean isSubscribed()
    {
        return true;
    }
    private SharedPreferences getSharedPreferencesForCurrentUser()
    {
        return null;
    }
    private SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return getSharedPreferencesForCurrentUser().edit();
    }


}
