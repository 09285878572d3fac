/*
 * Wraps a single lazily created billing helper behind a singleton. Every instance() call runs
 * startup, which captures the current activity and creates and starts the helper only when none
 * exists. So after shutdown, the next instance() call builds a fresh helper. Public methods return
 * early with a failure value until startup has run; real billing results arrive later as
 * EventManager notes posted by the helper.
 */
package com.mz.googleplayiap;

import android.app.Activity;
import android.content.Intent;

import com.mz.jix.Core;

public class GooglePlayIAPController {

	private static GooglePlayIAPController _instance;

	/**
	 * True from startup until shutdown; it means only that a helper exists, not that the billing
	 * service has connected.
	 */
	private boolean _initialized;
	private Activity baseActivity;
	private GooglePlayIAPHelper _helper;
	
	private GooglePlayIAPController() {
		// To start set the initialized to false
		_initialized = false;
	}
	
	/**
	 * Calls startup on every access, so a caller that got the instance after shutdown gets a
	 * rebuilt helper.
	 */
	public static GooglePlayIAPController instance() {
		if (_instance == null) {
			_instance = new GooglePlayIAPController();
		}
		_instance.startup();
		
		return _instance;
	}
	public boolean initialized() {
		return _initialized;
	}
	
	private void startup() {
	
		// The activity is kept for launchPurchaseFlow, which needs it to start the purchase
		// screen.
		if (baseActivity == null) baseActivity = Core.getActivity();
		
		if ( _helper == null ) {
			// If helper object is not created, create
			Core.logd("GooglePlayIAPController: Creating IAB helper.");
			_helper = new GooglePlayIAPHelper(baseActivity);

			Core.logd("GooglePlayIAPController: Starting setup.");
			// Setup finishes asynchronously, so billing readiness is known from the helper's
			// service-connected note, not from initialized().
			_helper.startSetup();
		}
		_initialized = true;
	}
	
	
	/**
	 * Clears the helper and activity; later calls return their failure values until instance()
	 * runs startup again.
	 */
	public void shutdown() {
		Core.logd("GooglePlayIAPController: Calling shutdown.");
		
		if ( _helper != null ) {
			_helper.dispose();
			_helper = null;
		}

		if (baseActivity != null ) baseActivity = null;
		
		_initialized = false;
	}
	
	public void getSkuDetails(String item_type, String bundles) {
		if (!initialized()) return;   
		_helper.getSkuDetailsAsync(item_type,bundles);
	}
	
	/**
	 * 
	 * @param item_type inapp/subs
	 * @param continuationToken empty for first call
	 */
	public void getPurchases(String item_type,String continuationToken) {
		if (!initialized()) return;
		_helper.getPurchasesAsync(item_type,continuationToken);
	}
	
	public int launchPurchaseFlow(String sku, String type, String extraData,int requestId, String userId) {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return GooglePlayIAPHelper.IABHELPER_HELPER_NULL;
		}
		// extraData is passed as the helper's developerPayload; the helper's parameter order
		// differs from this method's.
		return _helper.launchPurchaseFlow(baseActivity, sku, type, requestId,
				extraData, userId);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		
		return _helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public boolean subscriptionsSupported() {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		return _helper.subscriptionsSupported();
	}
	
	public boolean billingSupported() {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		return _helper.billingSupported();
	}

	/**
	 * Returns 0 as soon as the request is queued; the consume result arrives later in the
	 * consume-finished note.
	 */
	public int consumePurchase(String token,String developerPayload) {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return GooglePlayIAPHelper.IABHELPER_HELPER_NULL;
		}
		
		Core.logd("GooglePlayIAPController: consumePurchase " + token);
		
		_helper.consumePurchaseAsync(token,developerPayload);
		return 0;
	}
	
	public String getPackageName() {
		if (!initialized()) return "";
		return _helper.getPackageName();
	}

}
