package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service (bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND"); the store can't be had here. It
 * answers unpaid: no purchases and no SKU details, and a buy ends in StandInPurchaseActivity
 * without a payment. Only a test's own call to setPurchase makes an item owned.
 *
 * Under Robolectric nothing answers a bind on its own. A test (or the start command) hands the
 * binder to the app's bind:
 *   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
 *   IBinder binder = Robolectric.setupService(StandInBillingService.class).onBind(bind);
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
 *       new ComponentName(application, StandInBillingService.class), binder);
 */
public class StandInBillingService extends Service
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	// type ("inapp" or "subs") -> sku -> purchase data (JSON)
	private static final Map<String, Map<String, String>> sPurchases = new LinkedHashMap<>();

	/** Test hook: the user owns sku (type "inapp" or "subs"), bought now with this order id. */
	public static synchronized void setPurchase(String type, String sku, String orderId)
	{
		try {
			JSONObject data = new JSONObject();
			data.put("orderId", orderId);
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			data.put("purchaseToken", UUID.randomUUID().toString());
			purchasesOf(type).put(sku, data.toString());
		}
		catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	/** Test hook: forgets every purchase. */
	public static synchronized void clearPurchases()
	{
		sPurchases.clear();
	}

	static synchronized boolean isOwned(String type, String sku)
	{
		return purchasesOf(type).containsKey(sku);
	}

	private static Map<String, String> purchasesOf(String type)
	{
		Map<String, String> purchases = sPurchases.get(type);
		if (purchases == null) {
			purchases = new LinkedHashMap<>();
			sPurchases.put(type, purchases);
		}
		return purchases;
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
	{
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Intent purchase = new Intent(StandInBillingService.this, StandInPurchaseActivity.class)
					.putExtra(StandInPurchaseActivity.EXTRA_SKU, sku)
					.putExtra(StandInPurchaseActivity.EXTRA_TYPE, type);
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, purchase,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> datas = new ArrayList<>();
			synchronized (StandInBillingService.class) {
				for (Map.Entry<String, String> purchase : purchasesOf(type).entrySet()) {
					skus.add(purchase.getKey());
					datas.add(purchase.getValue());
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (StandInBillingService.class) {
				Iterator<String> datas = purchasesOf("inapp").values().iterator();
				while (datas.hasNext()) {
					try {
						if (new JSONObject(datas.next()).getString("purchaseToken").equals(purchaseToken)) {
							datas.remove();
							return RESULT_OK;
						}
					}
					catch (JSONException e) { throw new IllegalStateException(e); }
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			// no store, so no product is known: an empty list
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return bundle;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
}
