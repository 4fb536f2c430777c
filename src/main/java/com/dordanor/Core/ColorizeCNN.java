package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the on-device colorization network: no model can be had here, so it is reported
 * unavailable and the caller colorizes on the server (Cloud.Grease.colorize) instead.
 */
public class ColorizeCNN {

    public enum RESULT {
        SUCCESS,
        UNAVAILABLE,
    }

    /**
     * versionCode is left as given: there is no network version.
     */
    public static RESULT loadNetworkIfNeeded(Context context, AtomicLong versionCode) {
        return RESULT.UNAVAILABLE;
    }

    /**
     * Colorizes in place; only to be called after loadNetworkIfNeeded gave SUCCESS, which it never
     * does here.
     */
    public static void colorize(Bitmap bitmap) {
        throw new IllegalStateException("No colorization network");
    }
}
