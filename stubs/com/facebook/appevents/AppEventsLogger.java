package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger; Facebook's analytics can't be had, so the
 * events only go to the log.
 */
public class AppEventsLogger
{
	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger()
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
		Log.d(TAG, "event " + eventName);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency)
	{
		Log.d(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
