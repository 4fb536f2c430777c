package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom SDK's client (support chat); the chat service can't be had. It only
 * records what it was asked: the user registered last and how often the messenger was opened.
 */
public class Intercom
{
	private static Intercom sClient;

	private Registration mRegistration;
	private int mMessengerDisplayCount;

	public static synchronized Intercom client()
	{
		if (sClient == null) {
			sClient = new Intercom();
		}
		return sClient;
	}

	public synchronized void registerIdentifiedUser(Registration registration)
	{
		mRegistration = registration;
	}

	public synchronized void displayMessenger()
	{
		mMessengerDisplayCount++;
	}

	/** For tests: the user registered last, or null. */
	public synchronized Registration getRegistration()
	{
		return mRegistration;
	}

	/** For tests: how many times the messenger was asked to open. */
	public synchronized int getMessengerDisplayCount()
	{
		return mMessengerDisplayCount;
	}
}
