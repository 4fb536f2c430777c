package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Facebook's login screen, which LoginManager opens. Facebook can't be had: it
 * closes at once, with RESULT_OK and the user that a test's own call to setUser named, else
 * with RESULT_CANCELED (no user signs in).
 */
public class StandInLoginActivity extends Activity
{
	static final String EXTRA_PERMISSIONS = "permissions";
	static final String EXTRA_ID = "id";
	static final String EXTRA_NAME = "name";
	static final String EXTRA_EMAIL = "email";
	static final String EXTRA_PICTURE = "picture";

	private static Intent sUser;

	/** Test hook: the Facebook user who signs in (email and pictureUrl may be null); a null id signs nobody in. */
	public static synchronized void setUser(String id, String name, String email, String pictureUrl)
	{
		sUser = id == null ? null : new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name)
				.putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PICTURE, pictureUrl);
	}

	private static synchronized Intent getSignedInUser()
	{
		return sUser == null ? null : new Intent(sUser);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent user = getSignedInUser();
		setResult(user != null ? RESULT_OK : RESULT_CANCELED, user);
		finish();
	}
}
