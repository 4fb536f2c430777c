package com.dordanor.Core;

import android.content.Context;

/**
 * Stand-in for the photo detection network: no model can be had here, so there is nothing to
 * load, and Algo.processPhoto finds the photos by colour instead.
 */
public class QuadsCNN {

    public static void loadNetworkIfNeeded(Context context, String fileName) {
    }
}
