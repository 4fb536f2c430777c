package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's RemoteMessage, a push message. The app reads nothing from it.
 */
public class RemoteMessage
{
}
