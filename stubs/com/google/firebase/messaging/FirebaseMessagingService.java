package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service, which receives new push tokens and push messages.
 * Push can't be had here, so nothing calls onNewToken or onMessageReceived but the app or a test.
 */
public class FirebaseMessagingService extends Service
{
	public void onNewToken(String token)
	{
	}

	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
