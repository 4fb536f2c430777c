/*
 * Reads only the plain extras StandInSignInActivity returns, not the result of Google's own
 * sign-in screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi: reads the result that
 * StandInSignInActivity returned to the activity.
 */
public final class GoogleSignInApi
{
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		if (data == null) {
			return null;
		}
		String email = data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL);
		if (email == null) {
			return new GoogleSignInResult(null, new Status(data.getIntExtra(StandInSignInActivity.EXTRA_STATUS, Status.RESULT_INTERNAL_ERROR.getStatusCode())));
		}
		GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra(StandInSignInActivity.EXTRA_GIVEN_NAME),
				data.getStringExtra(StandInSignInActivity.EXTRA_FAMILY_NAME), (Uri) data.getParcelableExtra(StandInSignInActivity.EXTRA_PHOTO_URL));
		return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
	}
}
