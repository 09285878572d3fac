/*
 * Keeps the single registry of active partners, keyed by identifier, and answers the
 * Facebook-availability event. The first GetInstance call requires Core.getActivity() to return an
 * activity and registers the observer. InitializePartners adds Facebook only if its Initialize
 * succeeds. onActivityResult forwards results to every registered partner.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PartnerManager {

// ============================== Consts ====================================
	public static final String kFacebookPartner = "FacebookPartner";

	/**
	 * The incoming event name handled by IsFacebookAvailableObserver. Its result goes out under
	 * the name on the next line.
	 */
	private static final String kIsFacebookAvailable = "PartnerManagerIsFacebookAvailable";
	private static final String kIsFacebookAvailableResult = "PartnerManagerIsFacebookAvailableResult";

// ============================= Fields =====================================
	private static PartnerManager _instance = null;

	private boolean _initialized;
	private Activity _activity;
	private Context _context;
	private Map<String, IPartner> _partners;

	private IsFacebookAvailableObserver _isFacebookAvailableObserver;

// ============================= Ctor =======================================
	private PartnerManager() {

		_initialized = false;
		_activity = Core.getActivity();
		_context = _activity.getApplicationContext();

		_partners = new HashMap<String, IPartner>();

		_isFacebookAvailableObserver = new IsFacebookAvailableObserver();
		EventManager.instance().registerObserver(kIsFacebookAvailable, _isFacebookAvailableObserver);
	}

// =============================== Methods ==================================
	private class IsFacebookAvailableObserver extends EventObserver {
		@Override
		public void onIxEvent(String name, HashMap<String, Object> details) {

			// The callbackId stays in the details map that is posted back, so the requester can
			// match the reply to its request.
			Integer callbackId = (Integer) details.get("callbackId");
			Core.logd("PartnerManager IsFacebookAvailable: callbackId=" + callbackId);

			boolean isAvailable = PartnerManager.GetInstance().IsPartnerActive(kFacebookPartner);

			// The same details map is extended and reposted instead of building a new one.
			details.put("isAvailable", isAvailable);

			EventManager.instance().postIxNote(kIsFacebookAvailableResult,
					details);
		}
	}

	public static PartnerManager GetInstance() {
		if (_instance == null) {
			_instance = new PartnerManager();
		}
		return _instance;
	}

	/**
	 * The flag is set even when Facebook fails to initialize, so a failed partner is not retried
	 * on later calls.
	 */
	public void InitializePartners() {
		if (!_initialized) {
			Core.logr("PartnerManager : InitializePartners Initializing Facebook Partner");
			FacebookPartner facebook = new FacebookPartner();
			if(facebook.Initialize())
			{
				_partners.put(kFacebookPartner, facebook);
			}
			else
			{
				Core.logr("Failed to initialize Facebook!");
			}

			_initialized = true;
		}
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public Map<String, IPartner> GetActivePartners() {
		return _partners;
	}

	public boolean IsPartnerActive(String partnerIdentifier) {
		return _partners.containsKey(partnerIdentifier);
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Iterator<IPartner> partners = _partners.values().iterator();
		while (partners.hasNext()) {
			IPartner partner = partners.next();
			partner.onActivityResult(requestCode, resultCode, data);
		}
	}

}
