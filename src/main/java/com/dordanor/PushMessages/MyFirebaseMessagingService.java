/*
 * Keeps the device's push token in user preferences and keeps the cloud registration in step with
 * both that token and a stored "push disabled" flag. A new token from the messaging service goes
 * to updateToken, which saves it, registers it with the cloud unless push is disabled, and
 * unregisters the previously saved token when the token changed or push is off. setPushDisabled
 * saves the flag and then hands work to Promise.runAsync: it either unregisters the saved token or
 * runs updateToken again with the current instance token. Every cloud failure is only logged.
 */
package com.dordanor.PushMessages;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.Promise;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TOKEN_KEY = "FCMToken";
    private static final String PUSH_DISABLED_KEY = "PushDisabled";

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        updateToken(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Reads the previously saved token before overwriting it, so the old one can still be
     * unregistered afterwards. Example: saved "A", new "B", push enabled: B is registered, then A
     * is unregistered. Same token "A" again with push enabled: A is registered again and nothing
     * is unregistered.
     */
    public static void updateToken(String token) {
        Algo.loadDependenciesIfNeeded();

        UserPrefs userPrefs = Library.getDefaultUserPrefs();
        String currentToken = userPrefs.getString(TOKEN_KEY);

        userPrefs.put(TOKEN_KEY, token);
        userPrefs.flush();
        Log.d("devlog", "Push token: " + token);

        boolean disabled = getPushDisabled();

        //register new token
        if (token != null && token.length() > 0 && !disabled) {
            try {
                CloudUploader.getInstance().registerFCMToken(token);
            } catch (Exception ex) {
                Log.d("devlog", "Error registering FCM token: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        //unregister current token
        if (currentToken != null && currentToken.length() > 0 && (disabled || !Objects.equals(currentToken, token))) {
            try {
                Grease.executeCommand("api/push", "UnregisterApnsToken", "ApnsToken", currentToken);
            } catch (Exception ex) {
                Log.d("devlog", "Error unregistering push token: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public static void setPushDisabled(boolean disabled) {
        UserPrefs userPrefs = Library.getDefaultUserPrefs();
        userPrefs.put(PUSH_DISABLED_KEY, disabled);
        userPrefs.flush();

        Log.d("devlog", "Push token disabled: " + disabled);

        // Disabling only unregisters the saved token and leaves it in preferences, so enabling
        // later can register it again.
        if (disabled) {
            final String token = userPrefs.getString(TOKEN_KEY);
            //unregister current token from cloud
            if (token != null && token.length() > 0) {
                Promise.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Grease.executeCommand("api/push", "UnregisterApnsToken", "ApnsToken", token);
                        } catch (Exception ex) {
                            Log.d("devlog", "Error unregistering push token: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else {
            //reregister current token
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    updateToken(FirebaseInstanceId.getInstance().getToken());
                }
            });
        }

        EventLogger.logEvent("TOGGLE_PUSH", "Value", disabled);
    }

    /**
     * This is the same flag that updateToken checks before it registers a token.
     */
    public static boolean getPushDisabled() {
        return Library.getDefaultUserPrefs().getBoolean(PUSH_DISABLED_KEY);
    }
}
