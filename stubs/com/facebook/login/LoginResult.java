package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginResult: the access token a login gave.
 */
public class LoginResult
{
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken)
	{
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken()
	{
		return mAccessToken;
	}
}
