package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInResult: the account, or null with the status
 * of a sign-in that did not complete.
 */
public class GoogleSignInResult
{
	private final GoogleSignInAccount mAccount;
	private final Status mStatus;

	GoogleSignInResult(GoogleSignInAccount account, Status status)
	{
		mAccount = account;
		mStatus = status;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return mAccount;
	}

	public Status getStatus()
	{
		return mStatus;
	}
}
