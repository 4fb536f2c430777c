package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Stand-in for Google's sign-in screen, which GoogleSignInClient's sign-in intent opens. Google
 * sign-in can't be had: it closes at once, with RESULT_OK and the account that a test's own call
 * to setAccount named, else with RESULT_CANCELED and the status "canceled".
 */
public class StandInSignInActivity extends Activity
{
	static final String EXTRA_EMAIL = "email";
	static final String EXTRA_GIVEN_NAME = "givenName";
	static final String EXTRA_FAMILY_NAME = "familyName";
	static final String EXTRA_PHOTO_URL = "photoUrl";
	static final String EXTRA_STATUS = "status";

	private static Intent sAccount;

	/** Test hook: the Google account that signs in (photoUrl may be null); a null email signs nobody in. */
	public static synchronized void setAccount(String email, String givenName, String familyName, Uri photoUrl)
	{
		sAccount = email == null ? null : new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_GIVEN_NAME, givenName)
				.putExtra(EXTRA_FAMILY_NAME, familyName).putExtra(EXTRA_PHOTO_URL, photoUrl);
	}

	private static synchronized Intent getAccount()
	{
		return sAccount == null ? null : new Intent(sAccount);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent account = getAccount();
		if (account != null) {
			setResult(RESULT_OK, account);
		}
		else {
			setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, CommonStatusCodes.CANCELED));
		}
		finish();
	}
}
