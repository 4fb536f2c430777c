/*
 * Keeps the device's Firebase push token stored in user prefs and in step with the cloud backend.
 * When Firebase issues a token, updateToken swaps it into prefs and sends register and unregister
 * commands through CloudUploader. setPushDisabled stores a flag, then either unregisters the
 * stored token or fetches and registers the current one inside Promise.runAsync. The stored token
 * and the flag are the state that both paths read.
 */
package com.dordanor.PushMessages;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.Promise;

import java.util.Objects;

public class InstanceIDService extends FirebaseInstanceIdService {
    private static final String TOKEN_KEY = "FCMToken";
    private static final String PUSH_DISABLED_KEY = "PushDisabled";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        updateToken(token);
    }

    public static void updateToken(String token) {
        Algo.loadDependenciesIfNeeded();

        UserPrefs prefs = Library.getDefaultUserPrefs();
        String oldToken = prefs.getString(TOKEN_KEY);
        // The new token is stored and flushed before any cloud call, so prefs hold it even if
        // registration throws.
        prefs.put(TOKEN_KEY, token);
        prefs.flush();

        Log.d("devtag","Push token: " + token);
        boolean pushDisabled = getPushDisabled();
        // Only a non-empty token is registered, and only while push is enabled; a failure is
        // logged and swallowed.
        if (null != token && token.length() > 0 && !pushDisabled) {
            try {
                CloudUploader.executeCommand("RegisterFCMToken", "Token", token);
            } catch (Exception e) {
                Log.d("devtag","Error registering push token: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Drops the old token when push is disabled or the token changed. Example: with old "a",
        // new "b" and push enabled, "b" is registered and then "a" is unregistered; with old and
        // new both "a", only the register runs.
        if (null != oldToken && oldToken.length() > 0 &&
            (pushDisabled || !Objects.equals(oldToken, token)))
        {
            try {
                CloudUploader.executeCommand("UnregisterFCMToken", "Token", oldToken);
            } catch (Exception e) {
                Log.d("devtag","Error unregistering push token: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void setPushDisabled(boolean disabled) {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put(PUSH_DISABLED_KEY, disabled);
        prefs.flush();
        Log.d("devtag", "Push token disabled: " + disabled);

        if (disabled) {
            //Unregister push token
            final String token = prefs.getString(TOKEN_KEY);
            if (null != token && token.length() > 0) {
                Promise.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudUploader.executeCommand("UnregisterFCMToken", "Token", token);
                        } catch (Exception e) {
                            Log.d("devtag",  "Error unregistering push token: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }

        } else {
            //Register push token
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    // The flag was already put as false above, so updateToken sees push enabled
                    // and registers the fetched token.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    updateToken(token);
                }
            });
        }

        // Logged in both branches with the new flag value.
        EventLogger.logEvent("TOGGLE_PUSH", new Object[] { "Value", disabled });
    }

    public static boolean getPushDisabled() {
        return Library.getDefaultUserPrefs().getBoolean(PUSH_DISABLED_KEY);
    }
}
