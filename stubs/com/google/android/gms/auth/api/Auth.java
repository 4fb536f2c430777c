package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google Play services' Auth entry point (Google sign-in can't be had here); only
 * GoogleSignInApi is used.
 */
public final class Auth
{
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth()
	{
	}
}
