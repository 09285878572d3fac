/*
 * Wraps the Play Billing client for a host that talks to it through named notes. Each query or
 * action is issued here, and its outcome comes back through EventManager.postIxNote as a response
 * code plus JSON strings; launchPurchaseFlow also returns a code directly. connect() builds the
 * client lazily, and every public billing call runs it first, returning early until the setup
 * callback has set _setupDone. A disconnect drops the client, so the next call builds a new one.
 * Purchase results arrive through the listener installed when the client is built.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mz.jix.report.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP {
    private BillingClient _billingClient;
    /**
     * Set only when setup finishes and cleared on disconnect; connect() returns it, so it gates
     * every billing call.
     */
    private boolean _setupDone = false;
    /**
     * This flag and the next are read only after setup has finished; before that, the query
     * methods return false without reading them.
     */
    private boolean _subscriptionsSupported = false;
    private boolean _billingSupported = false;
    /**
     * Application context of the activity present at construction; it stays null if Core had no
     * activity then.
     */
    private Context _context;
    /**
     * Captured once at construction and used both to build the client and to launch the purchase
     * screen, so a later activity change is not seen.
     */
    private Activity _baseActivity;

    private static final int ACTIVITY_RESULT_OK = Activity.RESULT_OK;
    private static final int ACTIVITY_RESULT_CANCELED = Activity.RESULT_CANCELED;

    private static final String kCrashKeyGoogIapException = "Exception - Google IAP";

    /**
     * Connecting starts here, but its result arrives later in the setup listener, so calls made
     * right after construction can still find setup unfinished.
     */
    public GooglePlayIAP() {
        _baseActivity = Core.getActivity();
        if (_baseActivity != null) {
            _context = _baseActivity.getApplicationContext();
        }
        connect();
    }

    /**
     * Returns true only after setup has finished. If a client already exists and setup is pending,
     * it returns false and does not start a second connection. If the client is null, for example
     * after a disconnect, a new client is built and connecting restarts, and that call still
     * returns false.
     */
    public boolean connect() {
        if (_billingClient == null) {
            _billingClient = BillingClient.newBuilder(_baseActivity)
                    .setListener(_makePurchasesUpdatedListener())
                    .enablePendingPurchases()
                    .build();
            _billingClient.startConnection(_makeBillingClientStateListener());
        }
        return _setupDone;
    }

    /**
     * Names under which each billing result is posted through EventManager.
     */
    public class NotificationType {
        public static final String ServiceConnected = "GooglePlayServiceConnected";
        public static final String SkuDetailsReceived = "GooglePlaySkuDetailsReceived";
        public static final String PurchasesReceived = "GooglePlayPurchasesReceived";
        public static final String PurchaseResponse = "GooglePlayPurchaseResponse";
        public static final String ConsumeFinished = "GooglePlayConsumeFinished";
        public static final String AcknowledgeFinished = "GooglePlayAcknowledgeFinished";
    }

    private BillingClientStateListener _makeBillingClientStateListener() {
        return new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // A disconnect can null the client before this callback runs; in that case a fresh
                // client is built instead of reading results.
                if (_billingClient == null) {
                    connect();
                } else {
                    int inappResponse = billingResult.getResponseCode();
                    // In-app support comes from the setup result itself, while subscription
                    // support needs a separate feature query on the connected client.
                    _billingSupported = (inappResponse == BillingClient.BillingResponseCode.OK);

                    BillingResult subscriptionResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    int subscriptionResponse = subscriptionResult.getResponseCode();
                    _subscriptionsSupported = (subscriptionResponse == BillingClient.BillingResponseCode.OK);

                    HashMap<String, Object> data = new HashMap<>(2);
                    data.put("inappResponse", inappResponse);
                    data.put("subscriptionResponse", subscriptionResponse);

                    EventManager.instance().postIxNote(NotificationType.ServiceConnected, data);

                    _setupDone = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reports the disconnect with the same note and keys as a setup result, with both
                // codes set to SERVICE_DISCONNECTED.
                HashMap<String, Object> data = new HashMap<>(2);
                data.put("inappResponse", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                data.put("subscriptionResponse", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);

                EventManager.instance().postIxNote(NotificationType.ServiceConnected, data);

                // With the client gone, the next connect() builds and connects a new one.
                _billingClient = null;
                _setupDone = false;
            }
        };
    }

    /**
     * Returns false both when billing is unsupported and when setup has not finished, so the
     * return value alone cannot tell these apart.
     */
    public boolean billingSupported() {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return false;
        }
        return _billingSupported;
    }

    public boolean subscriptionsSupported() {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return false;
        }
        return _subscriptionsSupported;
    }

    /**
     * Returns an empty string rather than null when no context was captured.
     */
    public String getPackageName() {
        if (_context == null) {
            Core.loge("No Context available");
            return "";
        }
        return _context.getPackageName();
    }

    /**
     * items is a comma-separated list of product IDs, split without trimming, so "a, b" yields "a"
     * and " b". The result comes back later as a SkuDetailsReceived note.
     */
    public void getSkuDetails(String itemType, String items) {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return;
        }

        ArrayList<String> skuList = new ArrayList<> (Arrays.asList(items.split(",")));
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType).build();

        _billingClient.querySkuDetailsAsync(params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK){
                            Core.loge("GooglePlayIAP: onSkuDetailsResponse responseCode " + responseCode + " " + billingResult.getDebugMessage());
                        }

                        // The note is posted even on error. Its data is the list's toString form,
                        // each SKU's raw JSON inside brackets and joined by ", " (two items give
                        // "[{...}, {...}]"), or an empty string when the list is null.
                        String skuData = "";
                        if (skuDetailsList != null) {
                            ArrayList<String> skuList = new ArrayList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuList.add(skuDetails.getOriginalJson());
                            }
                            skuData = skuList.toString();
                        }

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("responseCode", responseCode);
                        data.put("data", skuData);

                        EventManager.instance().postIxNote(NotificationType.SkuDetailsReceived, data);
                    }
                });
    }

    /**
     * Unlike the other queries, this runs synchronously and posts its note before returning; a
     * non-OK response posts nothing.
     */
    public void getPurchases(String skuType) {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return;
        }

        Purchase.PurchasesResult result = _billingClient.queryPurchases(skuType);
        BillingResult billingResult = result.getBillingResult();

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Core.loge("GooglePlayIAP: queryPurchases responseCode " + responseCode + " " + billingResult.getDebugMessage());
            return;
        }

        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchaseData = new ArrayList<>();
        ArrayList<String> dataSignature = new ArrayList<>();

        List<Purchase> purchases = result.getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String jsonData = purchase.getOriginalJson();
                // A purchase whose JSON has no productId keeps an empty SKU, so the three lists
                // stay aligned by index.
                String sku = "";
                try {
                    JSONObject purchaseObj = new JSONObject(jsonData);
                    sku = purchaseObj.getString("productId");

                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

                }
                skus.add(sku);
                purchaseData.add(jsonData);
                dataSignature.add(purchase.getSignature());
            }
        }
        // Each list becomes a JSON array string, so entry i of purchaseItems, purchaseData and
        // dataSignatures describes the same purchase.
        JSONArray allSkus = new JSONArray(skus);
        JSONArray allPurchaseData = new JSONArray(purchaseData);
        JSONArray allDataSignatures = new JSONArray(dataSignature);

        HashMap<String, Object> data = new HashMap<>();
        data.put("responseCode", responseCode);
        data.put("purchaseItems", allSkus.toString());
        data.put("purchaseData", allPurchaseData.toString());
        data.put("dataSignatures", allDataSignatures.toString());

        EventManager.instance().postIxNote(NotificationType.PurchasesReceived, data);

    }

    /**
     * skuDetails is one SKU's raw JSON, as sent in the SkuDetailsReceived note. Returns -1 before
     * setup, DEVELOPER_ERROR when the JSON cannot be parsed, and otherwise the launch response
     * code. The purchase outcome itself arrives through the purchases-updated listener.
     */
    public int launchPurchaseFlow(String skuDetails, String userID, String obfuscatedAccountID) {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return -1;
        }

        SkuDetails skuDetailsInfo;
        try {
            skuDetailsInfo = new SkuDetails(skuDetails);
        }
        catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }

        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsInfo)
                .setObfuscatedAccountId(userID)
                .setObfuscatedProfileId(obfuscatedAccountID).build();

        // The activity captured at construction hosts the purchase screen.
        BillingResult billingResult = _billingClient.launchBillingFlow(_baseActivity, billingParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Core.loge("GooglePlayIAP: launchBillingFlow responseCode " + responseCode + " " + billingResult.getDebugMessage());
        }

        return responseCode;
    }

    private PurchasesUpdatedListener _makePurchasesUpdatedListener() {
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Core.logd("GooglePlayIAP: onPurchasesUpdated responseCode " + responseCode + " " + billingResult.getDebugMessage());
                }

                // Only USER_CANCELED maps to the canceled activity result. Every other code,
                // errors included, is reported as RESULT_OK, so responseCode must be checked for
                // success.
                int resultCode = (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) ? ACTIVITY_RESULT_CANCELED : ACTIVITY_RESULT_OK;

                // One note is posted per purchase; when the list is null, a single note without
                // purchaseData or dataSignature is posted instead.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        String purchaseData = purchase.getOriginalJson();
                        String dataSignature = purchase.getSignature();

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("resultCode", resultCode);
                        data.put("responseCode", responseCode);
                        data.put("purchaseData", purchaseData);
                        data.put("dataSignature", dataSignature);

                        EventManager.instance().postIxNote(NotificationType.PurchaseResponse, data);
                    }
                }
                else {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("resultCode", resultCode);
                    data.put("responseCode", responseCode);

                    EventManager.instance().postIxNote(NotificationType.PurchaseResponse, data);
                }
            }
        };
    }

    /**
     * developerPayload is not passed to billing; it is only echoed back in the ConsumeFinished
     * note next to the token.
     */
    public void consumePurchase(String purchaseToken, String developerPayload) {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        _billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Core.loge("GooglePlayIAP: onConsumeResponse responseCode " + responseCode + " " + billingResult.getDebugMessage());
                        }

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("responseCode", responseCode);
                        data.put("token", token);
                        data.put("developerPayload", developerPayload);

                        EventManager.instance().postIxNote(NotificationType.ConsumeFinished, data);
                    }
                });

    }

    /**
     * The AcknowledgeFinished note carries only the response code; unlike consumption, the token
     * is not echoed back.
     */
    public void acknowledgePurchase(String purchaseToken) {
        if (!connect()) {
            Core.loge("Still waiting for onBillingSetupFinished");
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        _billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Core.loge("GooglePlayIAP: onAcknowledgePurchaseResponse responseCode " + responseCode + " " + billingResult.getDebugMessage());
                        }
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("responseCode", responseCode);

                        EventManager.instance().postIxNote(NotificationType.AcknowledgeFinished, data);
                    }
                });
    }
}
