package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services' GoogleSignInClient: its sign-in intent opens
 * StandInSignInActivity, which answers with the account a test set, else cancels.
 */
public class GoogleSignInClient
{
	private final Context mContext;

	GoogleSignInClient(Context context, GoogleSignInOptions options)
	{
		mContext = context;
	}

	public Intent getSignInIntent()
	{
		return new Intent(mContext, StandInSignInActivity.class);
	}

	/** No account is kept signed in between sign-ins here, so there is nothing to sign out of. */
	public Task<Void> signOut()
	{
		return Tasks.forResult(null);
	}
}
