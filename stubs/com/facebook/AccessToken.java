package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken. Besides the token and the user id it keeps the
 * profile that the stand-in login returned, which GraphRequest's "me" answers from.
 */
public class AccessToken
{
	private final String mToken;
	private final String mUserId;
	final String mName;
	final String mEmail;
	final String mPictureUrl;

	public AccessToken(String token, String userId, String name, String email, String pictureUrl)
	{
		mToken = token;
		mUserId = userId;
		mName = name;
		mEmail = email;
		mPictureUrl = pictureUrl;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
