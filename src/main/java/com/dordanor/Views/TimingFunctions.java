package com.dordanor.Views;

/**
 * Easing curves for animation progress: each maps t in [0, 1] to [0, 1], starting and ending
 * slowly, the steeper the higher the power.
 */
public class TimingFunctions {

    public static float easeInOutQuad(float t) {
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
    }

    public static float easeInOutCubic(float t) {
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    public static float easeInOutQuart(float t) {
        return t < 0.5f ? 8 * t * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 4) / 2;
    }
}
