/*
 * Turns Amazon in-app purchasing SDK callbacks into named notes posted through EventManager. Each
 * callback except SDK availability hands its response to a new AsyncTask. The task flattens the
 * response into a map of strings and Booleans, serializes lists as JSON array text, and posts the
 * map from its worker thread. The user-id task does not post a note; it stores the id on the
 * shared controller. The private SharedPreferences helpers read that id back to choose a per-user
 * preferences file.
 */
package com.mz.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapAmazonObserver extends BasePurchasingObserver {
	
	private static final String TAG = "jix";
	/**
	 * Kept only so the preference helpers can open per-user SharedPreferences files.
	 */
	private final Context ctx; 
	
	/**
	 * Shared with the user-id task, which writes the current user, and with
	 * getSharedPreferencesForCurrentUser, which reads it.
	 */
	private final IapAmazonController controller;
	
	// Event notes
	public static final String kAmazonSdkAvailable = "AmazonSdkAvailable";
	public static final String kAmazonGetUserIdResponse = "AmazonGetUserIdResponse";
	public static final String kAmazonItemDataResponse = "AmazonItemDataResponse";
	public static final String kAmazonPurchaseResponse = "AmazonPurchaseResponse";
	public static final String kAmazonPurchaseUpdatesResponse = "AmazonPurchaseUpdatesResponse";
	
	/**
	 * Returns true only for a SUCCESSFUL status. onPostExecute only calls super, so the Boolean
	 * result has no further effect.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<com.amazon.inapp.purchasing.GetUserIdResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) { 
			
			
			final com.amazon.inapp.purchasing.GetUserIdResponse getUserIdResponse = params[0];
		
			Boolean ret = false;
			
			Core.logd("AmazonIAPObserver GetUserIdAsyncTask");
			
			final HashMap<String, String> eventData = new HashMap<String, String>(1);
		
			// Any status other than SUCCESSFUL leaves the controller's current user unchanged.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = getUserIdResponse.getUserId();
				// This is the value the SharedPreferences helpers later use as the preferences
				// file name.
				controller.setCurrentUser(userId);
				Core.logd("AmazonIAPObserver user id is " + userId);
				eventData.put(kAmazonGetUserIdResponse, userId);
				ret = true;
				return ret;
			} else {
				Core.logd("onGetUserIdResponse: Unable to get user ID.");
				eventData.put(kAmazonGetUserIdResponse, "");
				ret = false;
				return ret;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}
	
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
	{

		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			Core.logd("AmazonIAPObserver ItemDataAsyncTask " + params.toString());
			final ItemDataResponse itemDataResponse = params[0];
			Core.logd("AmazonIAPObserver ItemDataAsyncTask getItemDataRequestStatus " + itemDataResponse.getItemDataRequestStatus().ordinal());
			String r_itemData = "";
			String r_status = "";
			String r_requestId = itemDataResponse.getRequestId();
			String r_unavailableSkus = "";
			
			// SUCCESSFUL_WITH_UNAVAILABLE_SKUS has no break, so it falls into the SUCCESSFUL
			// branch. For example, 2 unavailable SKUs and 3 items give a two-entry unavailableSkus
			// array, a three-object itemData array and status "SUCCESSFUL".
			switch (itemDataResponse.getItemDataRequestStatus()) {

			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				Core.logd("ItemDataAsyncTask SUCCESSFUL_WITH_UNAVAILABLE_SKUS");
				//Get unavailable SKUs
				final JSONArray lst_unavailableSkus = new JSONArray();
				for (final String sku : itemDataResponse.getUnavailableSkus()) {
					Core.logd("ItemDataAsyncTask Unavailable SKU:" + sku);
					lst_unavailableSkus.put(sku);
				}
				r_unavailableSkus = lst_unavailableSkus.toString();
			// Reached both directly and by fall-through; in both cases status is reported as
			// "SUCCESSFUL".
			case SUCCESSFUL:
				r_status = "SUCCESSFUL";
				Core.logd("ItemDataAsyncTask SUCCESSFUL");
				JSONArray lst_itemData = new JSONArray();
				final Map<String, Item> items = itemDataResponse.getItemData();
				for (final String key : items.keySet()) {
					final Item i = items.get(key);
					JSONObject item_data = new JSONObject();
					// lst_itemData.put is the last step, so a JSONException on any field leaves
					// that item out of the list. The item is still logged below.
					try {
						item_data.put("description",i.getDescription());
						item_data.put("itemType",i.getItemType());
						item_data.put("price",i.getPrice());
						item_data.put("sku",i.getSku());
						item_data.put("smallIconUrl",i.getSmallIconUrl());
						item_data.put("title",i.getTitle());
						lst_itemData.put(item_data);
					}catch (JSONException e)
					{
					}
					
					Core.logd(String.format("ItemDataAsyncTask Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
							i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
				}
				r_itemData = lst_itemData.toString();
				break;
				
			case FAILED:
				r_status = "FAILED";
				Core.logd("ItemDataAsyncTask FAILED");
				break;
				
			// Unknown statuses leave status, itemData and unavailableSkus as empty strings.
			default:
				Core.logd("ItemDataAsyncTask UNKNOWN CODE");
				break;
			}

			Core.logd("ItemDataAsyncTask returning out....");
			
			// All four keys are always present; a missing value is an empty string rather than an
			// absent key.
			final HashMap<String, Object> eventData = new HashMap<String, Object>(4);
			eventData.put("status",r_status);
			eventData.put("itemData",r_itemData);
			eventData.put("requestId",r_requestId);
			eventData.put("unavailableSkus",r_unavailableSkus);

			EventManager.instance().postIxNote(kAmazonItemDataResponse, eventData);
			
			return null;
		}

		
	}
	
	/**
	 * Always returns true; the posted status field carries the outcome.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			String r_status = "";
			String r_itemType = "";
			String r_purchaseToken = "";
			String r_requestId = purchaseResponse.getRequestId();
			String r_sku = "";
			String r_userId = purchaseResponse.getUserId();
			
			Receipt r_receipt = purchaseResponse.getReceipt();
			
			boolean ret = true;
			// With no receipt, purchaseToken, sku and itemType are all posted as empty strings.
			if (r_receipt != null)
			{
				r_purchaseToken = r_receipt.getPurchaseToken();
				r_sku = r_receipt.getSku();
				// Item type is sent as its name here, while PurchaseUpdatesAsyncTask sends the
				// ordinal number.
				switch (r_receipt.getItemType()) {
				case ENTITLED:
					r_itemType = "ENTITLED";
					break;
				case CONSUMABLE:
					r_itemType ="CONSUMABLE";
					break;
				case SUBSCRIPTION:
					r_itemType = "SUBSCRIPTION";
					break;
				default:
					r_itemType = "";
				}
			}

			// An unrecognised status is posted as an empty string.
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case ALREADY_ENTITLED:
				r_status = "ALREADY_ENTITLED";
				break;
			case FAILED:
				r_status = "FAILED";
				break;
			case INVALID_SKU:
				r_status = "INVALID_SKU";
				break;
			case SUCCESSFUL:
				r_status = "SUCCESSFUL";
				break;
			default:
				r_status = "";
			}

			Core.logd("AmazonIAPObserver JAVA PurchaseAsyncTask OnPurchaseResponse " + r_status + " itemType " + r_itemType + " r_purchaseToken " + r_purchaseToken + " r_sku " + r_sku + " r_userId " + r_userId + " r_requestId " + r_requestId);
			
			// Six keys are always posted, even when their values are empty.
			final HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("requestId", r_requestId);
			eventData.put("userId", r_userId);
			eventData.put("purchaseToken", r_purchaseToken);
			eventData.put("sku", r_sku);
			eventData.put("status", r_status);
			eventData.put("itemType",r_itemType);

			EventManager.instance().postIxNote(kAmazonPurchaseResponse, eventData);
			
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
		
	}
	
	
	/**
	 * Returns false only for FAILED. The posted map is the only result listeners see.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			// Offset is sent as text, and isMore as a Boolean, so the listener receives the paging
			// state of this response.
			String r_offset = purchaseUpdatesResponse.getOffset().toString();
			String r_status = "";
			String r_receipts = "";
			String r_requestId = purchaseUpdatesResponse.getRequestId();
			String r_revokedSkus = "";
			String r_userId = purchaseUpdatesResponse.getUserId();
			boolean r_isMore = purchaseUpdatesResponse.isMore();
			
			//Get all revoked skus
			final JSONArray lst_revokedSkus = new JSONArray();
			// Revoked SKUs are collected before the status check, so they are posted for every
			// status.
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				lst_revokedSkus.put(sku);
			}
			r_revokedSkus = lst_revokedSkus.toString();

			JSONArray lst_receipts = new JSONArray();
			boolean ret = true;
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			
			case SUCCESSFUL:
				//Loop through receipts
				r_status = "SUCCESSFUL";
				
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					JSONObject enc_receipt = new JSONObject();
					try
					{
						// ordinal() makes the number depend on the SDK enum's declaration order,
						// unlike the name strings used for purchase responses.
						enc_receipt.put("itemType", receipt.getItemType().ordinal());
						enc_receipt.put("purchaseToken", receipt.getPurchaseToken());
						enc_receipt.put("sku", receipt.getSku());
						lst_receipts.put(enc_receipt);
						
					}catch (JSONException e)
					{
						
					}
					// Only a default branch exists, so every receipt is logged whatever its type.
					switch (receipt.getItemType()) {
					
					default:
						printReceipt(receipt);
					
						break;
					}
					
				}
				r_receipts = lst_receipts.toString();

				ret = true;
				break;

			case FAILED:
				r_status = "FAILED";
				ret = false;
				break;
				
			// Other statuses post an empty status and an empty receipts string, and ret stays
			// true.
			default:
				
				break;
			}

			// Values are mixed String and Boolean, hence the Object-valued map.
			final HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("offset",r_offset);
			eventData.put("status",r_status);
			eventData.put("receipts",r_receipts);
			eventData.put("requestId",r_requestId);
			eventData.put("revokedSkus",r_revokedSkus);
			eventData.put("userId",r_userId);
			eventData.put("isMore",r_isMore);
			
			EventManager.instance().postIxNote(kAmazonPurchaseUpdatesResponse, eventData);
			
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
		
	}
	
	
	public IapAmazonObserver(Context ctx, IapAmazonController c) {
		// The base observer needs the context passed up.
		super(ctx);
		this.ctx = ctx;
		this.controller = c;
		
		Core.logd("AmazonIAP : Observer constructed");
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Core.logd("onSdkAvailable recieved: Response -" + isSandboxMode);
		final HashMap<String, Boolean> eventData = new HashMap<String, Boolean>(1);
		eventData.put("isSandboxMode", isSandboxMode);
		EventManager.instance().postIxNote("AmazonSdkAvailable", eventData);
	}

	
	/**************************************************
	 * 
	 * When this call back occurs, an Async task is executed.
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Core.logd("onGetUserIdResponse : onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Core.logd("onGetUserIdResponse: RequestId:" + getUserIdResponse.getRequestId());
		Core.logd("onGetUserIdResponse : IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		// A new task is created each time because an AsyncTask instance can be executed only once.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Core.logd("onItemDataResponse : onItemDataResponse recieved");
		Core.logd("onItemDataResponse : ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Core.logd("onItemDataResponse : ItemDataRequestId" + itemDataResponse.getRequestId());
		new ItemDataAsyncTask().execute(itemDataResponse);
		
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Core.logd("onPurchaseResponse recieved");
		Core.logd("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Core.logd("onPurchaseUpdatesResponse, onPurchaseUpdatesRecived recieved: Response -"+ purchaseUpdatesResponse);
		Core.logd("onPurchaseUpdatesResponse, PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Core.logd("onPurchaseUpdatesResponse, RequestID:" + purchaseUpdatesResponse.getRequestId());
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	
	
	/**
	 * Debug logging only; it formats the whole receipt's toString after the selected fields.
	 */
	private void printReceipt(final Receipt receipt) {
		Core.logd("printReceipt: "+ String.format(
						"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s receipt-data: %s",
						receipt.getItemType(), receipt.getSku(),
						receipt.getSubscriptionPeriod(), receipt));
	}

	
	/**
	 * The file name is whatever controller.getCurrentUser() returns at call time, so it changes
	 * after GetUserIdAsyncTask stores a new id.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		final SharedPreferences sp = ctx.getSharedPreferences(controller.getCurrentUser(), Context.MODE_PRIVATE);
		return sp;
	}

	/**
	 * Each call returns a fresh Editor, and its edits are saved only after commit() or apply().
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
}
