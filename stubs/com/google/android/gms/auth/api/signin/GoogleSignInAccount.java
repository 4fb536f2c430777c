package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for Google Play services' GoogleSignInAccount. Its id token is "google-id-token:"
 * followed by the mail, which the backend replacement checks.
 */
public class GoogleSignInAccount
{
	private final String mEmail;
	private final String mGivenName;
	private final String mFamilyName;
	private final Uri mPhotoUrl;

	GoogleSignInAccount(String email, String givenName, String familyName, Uri photoUrl)
	{
		mEmail = email;
		mGivenName = givenName;
		mFamilyName = familyName;
		mPhotoUrl = photoUrl;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public String getIdToken()
	{
		return "google-id-token:" + mEmail;
	}

	public String getGivenName()
	{
		return mGivenName;
	}

	public String getFamilyName()
	{
		return mFamilyName;
	}

	public Uri getPhotoUrl()
	{
		return mPhotoUrl;
	}
}
