package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

/**
 * Stand-in for the Intercom SDK's Registration: who registers with the chat (id, mail, attributes).
 */
public class Registration
{
	private String mUserId;
	private String mEmail;
	private UserAttributes mUserAttributes;

	private Registration()
	{
	}

	public static Registration create()
	{
		return new Registration();
	}

	public Registration withUserId(String userId)
	{
		mUserId = userId;
		return this;
	}

	public Registration withEmail(String email)
	{
		mEmail = email;
		return this;
	}

	public Registration withUserAttributes(UserAttributes userAttributes)
	{
		mUserAttributes = userAttributes;
		return this;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public UserAttributes getUserAttributes()
	{
		return mUserAttributes;
	}
}
