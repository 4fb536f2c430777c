package com.dordanor.Cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.dordanor.Application;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The app's analytics front. Events go to the log and into a short history that the support
 * details (getAppData) show; every event name is remembered across runs, so loggedEvent can tell
 * whether it ever happened on this device. Nothing is sent anywhere.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    private static final String PREFS_NAME = "EventLogger";
    private static final String PREF_LOGGED_EVENTS = "LoggedEvents";
    private static final String PREF_DEVICE_ID = "DeviceId";
    private static final int HISTORY_SIZE = 50;

    private static final Object sLock = new Object();
    private static Set<String> sLoggedEvents;
    private static final LinkedList<String> sHistory = new LinkedList<>();
    private static WeakReference<Activity> sContext = new WeakReference<>(null);
    private static String sUser;
    private static String sAccessToken;
    private static String sScreen;
    private static AppEventsLogger sFBLogger;

    /**
     * params are key/value pairs, e.g. ("Origin", "MENU", "Count", 3); a single value is logged
     * under the key "Value".
     */
    public static void logEvent(String name, Object... params) {
        StringBuilder text = new StringBuilder(name);
        if (params.length == 1) {
            text.append(" Value=").append(params[0]);
        } else {
            for (int i = 0; i + 1 < params.length; i += 2) {
                text.append(' ').append(params[i]).append('=').append(params[i + 1]);
            }
        }
        Log.i(TAG, text.toString());

        synchronized (sLock) {
            loggedEvents().add(name);
            addToHistory(text.toString());
        }
    }

    public static void debugLog(String message) {
        Log.d(TAG, message);
        synchronized (sLock) {
            addToHistory("- " + message);
        }
    }

    public static void debugEvent(String name, String value) {
        debugLog(name + ": " + value);
    }

    public static void startScreen(String name) {
        synchronized (sLock) {
            sScreen = name;
        }
        debugLog("Screen " + name);
    }

    /**
     * True once an event of this name was logged on this device, in this run or an earlier one.
     */
    public static boolean loggedEvent(String name) {
        synchronized (sLock) {
            return loggedEvents().contains(name);
        }
    }

    public static void setContext(Activity activity) {
        sContext = new WeakReference<>(activity);
    }

    public static void setUser(String userId) {
        synchronized (sLock) {
            sUser = userId;
        }
    }

    public static void setAccessToken(String token) {
        synchronized (sLock) {
            sAccessToken = token;
        }
    }

    /**
     * A random id made on first use and kept for the life of the install.
     */
    public static String getDeviceId() {
        SharedPreferences prefs = prefs();
        synchronized (sLock) {
            String id = prefs.getString(PREF_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_DEVICE_ID, id).apply();
            }
            return id;
        }
    }

    /**
     * The details support asks for: app, device, user and the latest events, one per line.
     */
    public static String getAppData() {
        Application app = Application.get();
        String version = "";
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        }

        StringBuilder data = new StringBuilder();
        data.append("App: ").append(app.getUnLocalizedName()).append(' ').append(version).append('\n');
        data.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        data.append("DeviceId: ").append(getDeviceId()).append('\n');
        synchronized (sLock) {
            data.append("UserId: ").append(sUser).append(sAccessToken != null ? " (signed in)" : "").append('\n');
            data.append("Screen: ").append(sScreen).append('\n');
            for (String line : sHistory) {
                data.append(line).append('\n');
            }
        }
        return data.toString();
    }

    /**
     * Facebook's app-event logger for the current activity, or null when it cannot be made.
     */
    public static AppEventsLogger getFBLogger() {
        synchronized (sLock) {
            if (sFBLogger == null) {
                Activity activity = sContext.get();
                try {
                    sFBLogger = AppEventsLogger.newLogger(activity != null ? activity : Application.get());
                } catch (Exception e) {
                    Log.w(TAG, "No Facebook logger: " + e);
                }
            }
            return sFBLogger;
        }
    }

    /**
     * Stores the event names logged so far; the write happens in the background.
     */
    public static void flush() {
        synchronized (sLock) {
            if (sLoggedEvents != null) {
                prefs().edit().putStringSet(PREF_LOGGED_EVENTS, new HashSet<>(sLoggedEvents)).apply();
            }
        }
    }

    /**
     * As flush, but returns only once the names are on disk.
     */
    public static void flushNow() {
        synchronized (sLock) {
            if (sLoggedEvents != null) {
                prefs().edit().putStringSet(PREF_LOGGED_EVENTS, new HashSet<>(sLoggedEvents)).commit();
            }
        }
    }

    private static SharedPreferences prefs() {
        return Application.get().getSharedPreferences(PREFS_NAME, 0);
    }

    private static Set<String> loggedEvents() {
        if (sLoggedEvents == null) {
            sLoggedEvents = new HashSet<>(prefs().getStringSet(PREF_LOGGED_EVENTS, new HashSet<String>()));
        }
        return sLoggedEvents;
    }

    private static void addToHistory(String line) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        sHistory.addLast(time + " " + line);
        if (sHistory.size() > HISTORY_SIZE) {
            sHistory.removeFirst();
        }
    }
}
