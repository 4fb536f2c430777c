package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's purchase screen that the BUY_INTENT of StandInBillingService
 * opens. No payment can be made here: it closes at once with RESULT_CANCELED and the response
 * code "item already owned" when a test's setPurchase owns the item, otherwise "billing
 * unavailable".
 */
public class StandInPurchaseActivity extends Activity
{
	static final String EXTRA_SKU = "sku";
	static final String EXTRA_TYPE = "type";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean owned = StandInBillingService.isOwned(getIntent().getStringExtra(EXTRA_TYPE), getIntent().getStringExtra(EXTRA_SKU));
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE",
				owned ? StandInBillingService.RESULT_ITEM_ALREADY_OWNED : StandInBillingService.RESULT_BILLING_UNAVAILABLE));
		finish();
	}
}
