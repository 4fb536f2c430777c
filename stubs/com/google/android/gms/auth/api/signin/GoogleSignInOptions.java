package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInOptions. The stand-in sign-in always gives the
 * account's mail, id and id token, so the options hold nothing.
 */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions()
	{
	}

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		public Builder requestEmail()
		{
			return this;
		}

		public Builder requestId()
		{
			return this;
		}

		public Builder requestIdToken(String serverClientId)
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
