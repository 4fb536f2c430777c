package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager; Facebook's login can't be had. A login opens
 * StandInLoginActivity for a result, which the activity hands to the CallbackManager (its
 * onActivityResult): the registered callback gets onSuccess with an access token for the user
 * that a test set (StandInLoginActivity.setUser), else onCancel.
 */
public class LoginManager
{
	static final int LOGIN_REQUEST_CODE = 0xfb;

	private static LoginManager sInstance;

	private AccessToken mAccessToken;

	public static synchronized LoginManager getInstance()
	{
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logOut()
	{
		mAccessToken = null;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		Intent intent = new Intent(activity, StandInLoginActivity.class)
				.putStringArrayListExtra(StandInLoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() { @Override public void onActivityResult(int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(StandInLoginActivity.EXTRA_ID)) {
				mAccessToken = new AccessToken(UUID.randomUUID().toString(), data.getStringExtra(StandInLoginActivity.EXTRA_ID),
						data.getStringExtra(StandInLoginActivity.EXTRA_NAME), data.getStringExtra(StandInLoginActivity.EXTRA_EMAIL),
						data.getStringExtra(StandInLoginActivity.EXTRA_PICTURE));
				callback.onSuccess(new LoginResult(mAccessToken));
			}
			else {
				callback.onCancel();
			}
		}});
	}
}
