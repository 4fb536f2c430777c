package com.dordanor.Core;

import android.graphics.ColorMatrix;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

/**
 * The colour correction applied to a photo when it is cropped. AutoTint is the colour cast found
 * in the shot (each channel's mean over the grey mean, less 1), and AutoTintLevel how much of it
 * is taken out: 0 leaves the colours, 1 removes the whole cast.
 */
public class ColorAdjuster {

    public static class RGBAColor implements Cloneable {
        public double r;
        public double g;
        public double b;
        public double a;

        @Override
        public RGBAColor clone() {
            try {
                return (RGBAColor) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        NSDictionary toNSDictionary() {
            NSDictionary d = new NSDictionary();
            d.put("R", r);
            d.put("G", g);
            d.put("B", b);
            d.put("A", a);
            return d;
        }
    }

    public double AutoTintLevel;
    public RGBAColor AutoTint;

    public NSDictionary toNSDictionary() {
        NSDictionary d = new NSDictionary();
        d.put("AutoTintLevel", AutoTintLevel);
        if (AutoTint != null) {
            d.put("AutoTint", AutoTint.toNSDictionary());
        }
        return d;
    }

    public void loadFromNSDictionary(NSDictionary d) {
        AutoTintLevel = ((NSNumber) d.get("AutoTintLevel")).doubleValue();
        NSDictionary tint = (NSDictionary) d.get("AutoTint");
        if (tint != null) {
            AutoTint = new RGBAColor();
            AutoTint.r = ((NSNumber) tint.get("R")).doubleValue();
            AutoTint.g = ((NSNumber) tint.get("G")).doubleValue();
            AutoTint.b = ((NSNumber) tint.get("B")).doubleValue();
            AutoTint.a = ((NSNumber) tint.get("A")).doubleValue();
        }
    }

    /**
     * The colour matrix that inverts a negative (when asked) and then takes out the cast.
     */
    static ColorMatrix colorMatrix(ColorAdjuster adjuster, boolean negative) {
        float[] gains = {1, 1, 1};
        if (adjuster != null && adjuster.AutoTint != null) {
            double[] cast = {adjuster.AutoTint.r, adjuster.AutoTint.g, adjuster.AutoTint.b};
            for (int i = 0; i < 3; i++) {
                gains[i] = (float) (1 / Math.max(0.2, 1 + adjuster.AutoTintLevel * cast[i]));
            }
        }
        float sign = negative ? -1 : 1;
        float offset = negative ? 255 : 0;
        return new ColorMatrix(new float[]{
                sign * gains[0], 0, 0, 0, offset * gains[0],
                0, sign * gains[1], 0, 0, offset * gains[1],
                0, 0, sign * gains[2], 0, offset * gains[2],
                0, 0, 0, 1, 0,
        });
    }
}
