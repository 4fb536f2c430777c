package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleSignIn (Google sign-in can't be had here).
 */
public final class GoogleSignIn
{
	private GoogleSignIn()
	{
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
	{
		return new GoogleSignInClient(context, options);
	}
}
