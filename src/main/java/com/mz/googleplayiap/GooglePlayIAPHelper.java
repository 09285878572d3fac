/*
 * Binds to the Play Store in-app billing service and turns its remote calls into EventManager
 * notes. startSetup binds with an explicit intent, and the connection callback probes support on a
 * worker thread, fills the support flags and _service, and posts the connected note. The SKU,
 * purchase and consume queries each run on a new thread that reads the shared _service and posts
 * one result note. launchPurchaseFlow starts the store's buy screen and records the request code,
 * which handleActivityResult later matches to decide which note to post. dispose unbinds and
 * clears the connection so startSetup can run again.
 */
package com.mz.googleplayiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.mz.jix.Core;
import com.mz.jix.EventManager;
import com.mz.jix.report.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class GooglePlayIAPHelper {

    /**
     * Helper codes are negative and start at -1000, so they never collide with billing service
     * codes 0 to 8; getResponseDesc turns -1000 minus the code into a table index, e.g. -1003
     * gives index 3.
     */
    static public final int IABHELPER_ERROR_BASE = -1000;
    static public final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static public final int IABHELPER_BAD_RESPONSE = -1002;
    static public final int IABHELPER_VERIFICATION_FAILED = -1003;
    static public final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static public final int IABHELPER_USER_CANCELLED = -1005;
    static public final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static public final int IABHELPER_MISSING_TOKEN = -1007;
    static public final int IABHELPER_UNKNOWN_ERROR = -1008;
    static public final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static public final int IABHELPER_INVALID_CONSUMPTION = -1010;
    /**
     * These -11xx codes lie outside getResponseDesc's table: -1100 gives index 100 and is reported
     * as "-1100:Unknown IAB Helper Error".
     */
    static public final int IABHELPER_HELPER_NULL = -1100;
    static public final int IABHELPER_SERVICE_NOT_CONNECTED = -1101;
    static public final int IABHELPER_RESPONSE_MISTYPED = -1102;
    /**
     * Note names posted through EventManager; listeners must match these exact strings.
     */
    static public final String kGooglePlayServiceConnected = "GooglePlayServiceConnected";
    static public final String kGooglePlaySkuDetailsReceived = "GooglePlaySkuDetailsReceived";
    static public final String kGooglePlayPurchasesReceived = "GooglePlayPurchasesReceived";
    static public final String kGooglePlayPurchaseResponse = "GooglePlayPurchaseResponse";
    static public final String kGooglePlayPurchasesLog = "GooglePlayPurchasesLog";
    static public final String kGooglePlayConsumeFinished = "GooglePlayConsumeFinished";
    static public final String kCrashKeyGoogIapException = "Exception - Google IAP";
    /**
     * Bundle keys and item types exchanged with the billing service.
     */
    static public final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    static public final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    static public final String RESPONSE_CODE = "RESPONSE_CODE";
    static public final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static public final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static public final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static public final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static public final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static public final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static public final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static public final String ITEM_TYPE_INAPP = "inapp";
    static public final String ITEM_TYPE_SUBS = "subs";
    static public final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static public final int BILLING_RESPONSE_RESULT_OK = 0;
    static public final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static public final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static public final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static public final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static public final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static public final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static public final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Billing API version used both to probe for account-id support and to call
     * getBuyIntentExtraParams with an accountId.
     */
    private static final int kIdAnalysisApiVersion = 6;
    ServiceConnection mServiceConn;
    /**
     * Set by the connection thread and read by the worker threads; it is null before connection
     * and after a disconnect or dispose.
     */
    IInAppBillingService _service;
    Context _context;
    /**
     * Becomes true only after every support probe succeeds, so a failed probe leaves setup
     * repeatable.
     */
    boolean _setupDone = false;
    private boolean _subscriptionsSupported = false;
    private boolean _billingSupported = false;
    /**
     * These two flags decide whether launchPurchaseFlow sends the user id through
     * getBuyIntentExtraParams for subscriptions or for one-time items.
     */
    private boolean _idSubscriptionsSupported = false;
    private boolean _idSupported = false;
    /**
     * Guards against binding twice and tells dispose whether unbindService is needed.
     */
    boolean _bound = false;
    /**
     * Request code of the last launched purchase; handleActivityResult compares incoming codes
     * against it.
     */
    int _requestCode;
    String _purchasingItemType;


    public GooglePlayIAPHelper(Context ctx) {
        // The application context outlives any activity, and the same context is used for
        // bindService and unbindService.
        _context = ctx.getApplicationContext();
        Core.logd("GooglePlayIAPHelper: IAB helper created.");
    }

    /**
     * Starts the setup process. This will start up the setup process asynchronously. You will be
     * notified through an event when the setup process is complete. This method is safe to call
     * from a UI thread.
     */
    public void startSetup() {
        // Once setup has completed, a repeat call neither rebinds nor rebuilds the connection.
        if (_setupDone) {
            return;
        }
        Core.logd("GooglePlayIAPHelper: Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Core.logd("GooglePlayIAPHelper: startSetup -- onServiceDisconnected");
                Core.logd("GooglePlayIAPHelper: Billing service disconnected.");
                // Later calls then return IABHELPER_SERVICE_NOT_CONNECTED or fail inside their try
                // blocks; _setupDone keeps its value.
                _service = null;
            }

            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {

                // The support probes are remote calls, so they run on a new thread instead of the
                // main thread that delivers onServiceConnected.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Core.logd("GooglePlayIAPHelper: Billing service connected.");
                        _service = IInAppBillingService.Stub.asInterface(service);
                        String packageName = _context.getPackageName();
                        try {
                            Core.logd("GooglePlayIAPHelper: Checking for in-app billing 3 support.");

                            // check for in-app billing v3 support
                            int response = _service.isBillingSupported(3, packageName, "inapp");
                            _billingSupported = (response == BILLING_RESPONSE_RESULT_OK);
                            Core.logd("GooglePlayIAPHelper: In-app billing version 3 supported for " +
                                    packageName + ": " + _billingSupported);
                            // Defaults to OK so that when the version-6 subscription probe passes,
                            // the note reports subscriptions as OK without running a version-3
                            // check.
                            int subsResponse = BILLING_RESPONSE_RESULT_OK;

                            // If version 6 supports subscriptions, all three flags are set at
                            // once; otherwise account ids are probed for inapp items at version 6
                            // and subscriptions at version 3.
                            if (_service.isBillingSupported(kIdAnalysisApiVersion, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK) {
                                _subscriptionsSupported = true;
                                _idSupported = true;
                                _idSubscriptionsSupported = true;
                                Core.logd("GooglePlayIAPHelper: Id analysis with subscriptions available");
                            } else {
                                _idSupported = (_service.isBillingSupported(kIdAnalysisApiVersion, packageName,
                                        ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK);
                                Core.logd("GooglePlayIAPHelper: Id analysis available: " + _idSupported);

                                subsResponse = _service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
                                _subscriptionsSupported = (subsResponse == BILLING_RESPONSE_RESULT_OK);
                                Core.logd("GooglePlayIAPHelper: Subscriptions available: " + _subscriptionsSupported);
                            }

                            // The note carries the raw version-3 inapp code and the subscription
                            // code, so listeners can tell billing-unavailable (3) apart from other
                            // failures.
                            HashMap<String, Object> map = new HashMap<String, Object>(2);
                            map.put("inappResponse", response);
                            map.put("subscriptionResponse", subsResponse);

                            EventManager.instance().postIxNote(kGooglePlayServiceConnected, map);

                            // On a RemoteException below, no connected note is posted and
                            // _setupDone stays false.
                            _setupDone = true;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
                        }
                    }
                }).start();
            }
        };

        // bindService needs an explicit intent on newer Android versions, so the Play Store
        // package is set on it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        PackageManager pkgManager = _context.getPackageManager();
        // Binding is attempted only when a matching service resolves and none is bound yet;
        // otherwise no connected note will ever arrive.
        List<ResolveInfo> intentList = pkgManager.queryIntentServices(serviceIntent, 0);
        if (intentList != null && !intentList.isEmpty() && !_bound) {
            _bound = _context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {

            Core.loge("GooglePlayIAPHelper: Billing service unavailable on device.");
        }
    }

    /**
     * Call when the activity is destroyed, ensures there are no leaks.
     */
    public void dispose() {
        Core.logd("GooglePlayIAPHelper: Disposing.");
        // Cleared first so startSetup can run again after dispose.
        _setupDone = false;
        if (mServiceConn != null) {
            if (_context != null && _bound) {
                Core.logd("GooglePlayIAPHelper: Unbinding from service.");

                // Unbinding only when bound, since unbindService throws IllegalArgumentException
                // for a connection that is not bound.
                _context.unbindService(mServiceConn);
                _bound = false;
            }
            mServiceConn = null;
            _service = null;
        }
    }

    public boolean subscriptionsSupported() {
        return _subscriptionsSupported;
    }

    public boolean billingSupported() {
        return _billingSupported;
    }

    public String getPackageName() {
        return _context.getPackageName();
    }

    /**
     * Returns 0 when the buy screen was started, a billing code when the service refused, or a
     * negative helper code; the purchase outcome arrives later through handleActivityResult.
     */
    public int launchPurchaseFlow(Activity act, String sku, String itemType,
                                  int requestCode, String developerPayload, String userId) {
        Core.logd("GooglePlayIAPHelper: launchPurchaseFlow Start");
        if (_service == null) {
            return IABHELPER_SERVICE_NOT_CONNECTED;
        }
        boolean subs = itemType.equals(ITEM_TYPE_SUBS);

        if (subs && !_subscriptionsSupported) {
            Core.logd("GooglePlayIAPHelper: Subscriptions are not available.");
            return IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE;
        }
        int response;
        PendingIntent buyIntent;

        try {
            Core.logd("GooglePlayIAPHelper: Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle;


            // Example: a subs purchase with userId "u1" and _idSubscriptionsSupported true uses
            // version 6 with accountId "u1"; a null or empty userId always falls back to version-3
            // getBuyIntent.
            if (userId != null && !userId.isEmpty() && ((subs && _idSubscriptionsSupported) || (!subs && _idSupported))) {
                Bundle extraParams = new Bundle();
                extraParams.putString("accountId", userId);
                buyIntentBundle = _service.getBuyIntentExtraParams(kIdAnalysisApiVersion,
                        _context.getPackageName(), sku, itemType, developerPayload, extraParams);
            } else {
                buyIntentBundle = _service
                        .getBuyIntent(3, _context.getPackageName(), sku, itemType,
                                developerPayload);
            }

            // A bundle with no response code counts as OK here.
            response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Core.loge("GooglePlayIAPHelper: Unable to buy item, Error response: "
                        + getResponseDesc(response));

                return response;
            }

            buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            Core.logd("GooglePlayIAPHelper: Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Recorded before the buy screen starts so the result can be matched in
            // handleActivityResult.
            _requestCode = requestCode;
            _purchasingItemType = itemType;
            Core.logd("GooglePlayIAPHelper: Forcing the pendingIntent to start");
            // An empty fill-in Intent and zero flag values start the service's IntentSender
            // unchanged.
            act.startIntentSenderForResult(buyIntent.getIntentSender(),
                    requestCode, new Intent(), Integer.valueOf(0),
                    Integer.valueOf(0), Integer.valueOf(0));
            return response;
        } catch (IntentSender.SendIntentException e) {
            Core.loge("GooglePlayIAPHelper: SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
        } catch (RemoteException e) {
            Core.loge("GooglePlayIAPHelper: RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
        } catch (Exception e) {
            Core.loge("GooglePlayIAPHelper: " + "UNKNOWN Exception");
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
        }
        Core.logd("GooglePlayIAPHelper: " + "launchPurchaseFlow END");
        return IABHELPER_UNKNOWN_ERROR;
    }

    /**
     * Returns true when the request code matches the last launched purchase; that result goes out
     * as a purchase-response note and any other result as a log note.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Core.logd("GooglePlayIAPHelper: " + "handleActivityResult");
        boolean thisPurchaseResponse = false;
        if (requestCode == _requestCode) {
            thisPurchaseResponse = true;
        }

        // With null data, true is returned whatever the request code, and only a log note is
        // posted.
        if (data == null) {
            Core.loge("GooglePlayIAPHelper: " + "Null data in IAB activity result.");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("_requestCode", _requestCode);
            map.put("requestCode", requestCode);
            map.put("resultCode", resultCode);
            map.put("dataError", "data is empty");
            EventManager.instance().postIxNote(kGooglePlayPurchasesLog, map);
            return true;
        }

        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        String developerPayload = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Missing extras become empty strings so the note always carries string values.
        if (purchaseData == null) purchaseData = "";
        if (dataSignature == null) dataSignature = "";
        if (developerPayload == null) developerPayload = "";

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("_requestCode", _requestCode);
        map.put("requestCode", requestCode);
        map.put("resultCode", resultCode);
        map.put("responseCode", responseCode);
        map.put("purchaseData", purchaseData);
        map.put("dataSignature", dataSignature);
        map.put("developerPayload", developerPayload);
        
        if (thisPurchaseResponse){
			EventManager.instance().postIxNote(kGooglePlayPurchaseResponse, map);
        }
        else {
			EventManager.instance().postIxNote(kGooglePlayPurchasesLog, map);
        }
        
        return thisPurchaseResponse;
    }

    /**
     * Maps a code to "code:text"; e.g. 7 gives "7:Item Already Owned", -1005 gives index 5 and
     * "-1005:User cancelled", and 9 gives "9:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iab_msgs.length)
            return String.valueOf(code) + ":Unknown";
        else
            return iab_msgs[code];
    }

    /**
     * The service may send the code as Integer or Long; a Long is narrowed to int, and any other
     * type yields IABHELPER_RESPONSE_MISTYPED (-1102).
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        Object response = bundle.get(RESPONSE_CODE);
        if (response == null) {
            Core.logd("GooglePlayIAPHelper: Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (response instanceof Integer) {
            return ((Integer) response).intValue();
        } else if (response instanceof Long) {
            return (int) ((Long) response).longValue();
        } else {
            Core.loge("GooglePlayIAPHelper: Unexpected type for bundle response code.");
            Core.loge("GooglePlayIAPHelper: " + response.getClass().getName());
            return IABHELPER_RESPONSE_MISTYPED;
        }
    }

    /**
     * Serializes the list as JSON array text for the note maps.
     */
    public static String _toJSONArray(ArrayList<String> theArray) {
        JSONArray jsonList = new JSONArray(theArray);
        return jsonList.toString();
    }

    /**
     * Pass "" for the first page, then the continuationToken from the previous note to fetch the
     * next page.
     */
    public void getPurchasesAsync(final String item_type, final String continuationToken) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Core.logd("GooglePlayIAPHelper: " + "getPurchasesAsync");

                Bundle ownednitems = null;

                try {
                    String token = null;
                    // The empty string becomes a null token, which asks the service for the first
                    // page; a null argument throws here and the general handler returns without
                    // posting a note.
                    if (continuationToken.equals("")) {
                        Core.logd("GooglePlayIAPHelper: " + "getPurchasesAsync setting continuationToken to NULL");
                        token = null;
                    } else {
                        token = continuationToken;
                    }

                    Core.logd("GooglePlayIAPHelper: " + "getPurchasesAsync item_type " + item_type + " continuationToken " + token);

                    // If _service is null, this throws inside the try and the general handler
                    // returns without any note, so listeners hear nothing.
                    ownednitems = _service.getPurchases(3, _context.getPackageName(), item_type, token);

                } catch (RemoteException e) {
                    e.printStackTrace();
                    CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

                    HashMap<String, Object> map = new HashMap<String, Object>(4);
                    map.put("responseCode", IABHELPER_REMOTE_EXCEPTION);
                    map.put("purchaseItems", "");
                    map.put("purchaseData", "");
                    map.put("dataSignatures", "");


                    EventManager.instance().postIxNote(kGooglePlayPurchasesReceived, map);

                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

                    return;
                }

                // getInt returns 0 when the key is absent, which reads as OK.
                int response = ownednitems.getInt(RESPONSE_CODE);
                ArrayList<String> itemList = ownednitems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                ArrayList<String> purchaseList = ownednitems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownednitems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Null when the service returned no continuation token.
                String continuationToken = ownednitems.getString(INAPP_CONTINUATION_TOKEN);
                String purchaseItems = _toJSONArray(itemList);
                String purchaseData = _toJSONArray(purchaseList);
                String dataSignatures = _toJSONArray(signatureList);

                HashMap<String, Object> map = new HashMap<String, Object>(4);

                map.put("responseCode", response);
                map.put("purchaseItems", purchaseItems);
                map.put("purchaseData", purchaseData);
                map.put("dataSignatures", dataSignatures);
                map.put("continuationToken", continuationToken);


                EventManager.instance().postIxNote(kGooglePlayPurchasesReceived, map);
            }
        }).start();


    }

    /**
     * bundles is a comma-separated SKU list; "a,b" becomes ["a","b"], with no trimming, so "a, b"
     * yields " b".
     */
    public void getSkuDetailsAsync(final String item_type, final String bundles) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                Core.logd("GooglePlayIAPHelper: " + "getSkuDetailsAsync");

                ArrayList<String> items = new ArrayList<String>(Arrays.asList(bundles.split(",")));
                Bundle skus = new Bundle();
                skus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, items);
                Bundle getBundle = null;
                try {

                    Core.logd("GooglePlayIAPHelper: " + "getSkuDetails item_type " + item_type + " skus " + skus);

                    getBundle = _service.getSkuDetails(3, _context.getPackageName(), item_type, skus);
                } catch (RemoteException e) {

                    e.printStackTrace();
                    CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

                    HashMap<String, Object> map = new HashMap<String, Object>(2);

                    map.put("responseCode", IABHELPER_REMOTE_EXCEPTION);


                    EventManager.instance().postIxNote(kGooglePlaySkuDetailsReceived, map);

                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

                    // Records which inputs were null, for crash reports; no note is posted on this
                    // path.
                    if (_service == null) {
                        CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, "_service is null!");
                    }
                    if (_context == null) {
                        CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, "_context is null!");
                    }
                    if (item_type == null) {
                        CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, "item_type is null!");
                    }

                    return;
                }

                int response = getBundle.getInt(RESPONSE_CODE);
                ArrayList<String> detailsList = getBundle.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                String detailsJSON = "";
                // A missing list leaves data as ""; otherwise ArrayList.toString joins the JSON
                // strings inside brackets with ", ".
                if (detailsList != null) {
                    detailsJSON = detailsList.toString();
                }
                HashMap<String, Object> map = new HashMap<String, Object>(2);
                map.put("responseCode", response);
                map.put("data", detailsJSON);

                EventManager.instance().postIxNote(kGooglePlaySkuDetailsReceived, map);
            }

        }).start();

    }


    private int consumePurchaseInternal(String token) {
        Core.logd("GooglePlayIAPHelper: " + "consumePurchase " + token);
        // Reading _service once into a local keeps a concurrent disconnect from nulling it between
        // the check and the call.
        IInAppBillingService service = _service;
        if (service == null) return IABHELPER_HELPER_NULL;
        try {
            return service.consumePurchase(3, _context.getPackageName(), token);
        } catch (RemoteException e) {
            return IABHELPER_REMOTE_EXCEPTION;
        }
    }

    /**
     * The payload is not sent to the service; it is only echoed back in the consume-finished note
     * with the token and result code.
     */
    public void consumePurchaseAsync(final String token, final String payload) {
        Core.logd("GooglePlayIAPHelper: " + "consumePurchaseAsync token " + token);
        new Thread(new Runnable() {

            @Override
            public void run() {

                Core.logd("GooglePlayIAPHelper: " + "consumePurchaseAsync calling consumePurchaseInternal");

                int response = consumePurchaseInternal(token);

                HashMap<String, Object> map = new HashMap<String, Object>(3);

                map.put("responseCode", response);
                map.put("token", token);
                map.put("developerPayload", payload);

                EventManager.instance().postIxNote(kGooglePlayConsumeFinished, map);
            }
        }).start();

    }
}
