package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the activity hands its results to
 * onActivityResult, which passes those of a registered request code (the login's) on.
 */
public class CallbackManager
{
	public interface ResultCallback
	{
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	private final Map<Integer, ResultCallback> mCallbacks = new HashMap<>();

	private CallbackManager()
	{
	}

	public void registerCallback(int requestCode, ResultCallback callback)
	{
		mCallbacks.put(requestCode, callback);
	}

	/** Returns whether the result was one of the registered request codes. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ResultCallback callback = mCallbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
