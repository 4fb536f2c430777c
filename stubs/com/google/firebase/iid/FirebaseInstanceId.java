package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (push can't be had here): the push token is made locally,
 * once per run, at the first getToken.
 */
public class FirebaseInstanceId
{
	private static FirebaseInstanceId sInstance;

	private String mToken;

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (sInstance == null) {
			sInstance = new FirebaseInstanceId();
		}
		return sInstance;
	}

	public synchronized String getToken()
	{
		if (mToken == null) {
			mToken = "fcm-token:" + UUID.randomUUID();
		}
		return mToken;
	}
}
