package com.dordanor.Core;

import android.graphics.Bitmap;

/**
 * Image helpers done with android.graphics.
 */
public class OpenCV {

    public enum Interpolation {
        NEAREST,
        LINEAR,
        /** Averages the source pixels each output pixel covers; the one to use for shrinking. */
        AREA,
    }

    /**
     * May return the source itself when the size is unchanged.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, Interpolation interpolation) {
        if (interpolation != Interpolation.AREA) {
            return Bitmap.createScaledBitmap(src, width, height, interpolation == Interpolation.LINEAR);
        }
        // Halving with filtering averages 2x2 blocks, so the big steps keep every source pixel;
        // the last step, less than a halving, is filtered.
        Bitmap current = src;
        while (current.getWidth() / 2 >= width && current.getHeight() / 2 >= height) {
            Bitmap half = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != src) {
                current.recycle();
            }
            current = half;
        }
        Bitmap result = Bitmap.createScaledBitmap(current, width, height, true);
        if (current != src && current != result) {
            current.recycle();
        }
        return result;
    }

    /** The focal length taken, over the image diagonal, when the quad gives none (a phone camera's). */
    private static final double ASSUMED_FOCAL_LENGTH = 0.65;

    /**
     * The width/height ratio of the rectangle seen in perspective as the quad whose corners are at
     * corners[offset..offset+7] as x, y pairs in the order top-left, top-right, bottom-left,
     * bottom-right, in an image of the given size (the optical centre is taken at its middle).
     * The camera's focal length is worked out from the quad (Zhang and He, "Whiteboard scanning
     * and image enhancement"); when the quad gives none that is likely (a pair of its sides is
     * parallel, or the result is not real), a phone camera's is taken. Should that fail, the ratio
     * of the mean side lengths is returned.
     */
    public static double perspectiveCorrectedRatio(double[] corners, int offset, int width, int height) {
        double[] m1 = {corners[offset], corners[offset + 1], 1};
        double[] m2 = {corners[offset + 2], corners[offset + 3], 1};
        double[] m3 = {corners[offset + 4], corners[offset + 5], 1};
        double[] m4 = {corners[offset + 6], corners[offset + 7], 1};
        double u0 = width / 2.0;
        double v0 = height / 2.0;

        double k2 = dot(cross(m1, m4), m3) / dot(cross(m2, m4), m3);
        double k3 = dot(cross(m1, m4), m2) / dot(cross(m3, m4), m2);
        double[] n2 = {k2 * m2[0] - m1[0], k2 * m2[1] - m1[1], k2 - 1};
        double[] n3 = {k3 * m3[0] - m1[0], k3 * m3[1] - m1[1], k3 - 1};

        double ff = -((n2[0] * n3[0] - (n2[0] * n3[2] + n2[2] * n3[0]) * u0 + n2[2] * n3[2] * u0 * u0)
                + (n2[1] * n3[1] - (n2[1] * n3[2] + n2[2] * n3[1]) * v0 + n2[2] * n3[2] * v0 * v0))
                / (n2[2] * n3[2]);
        double diagonal = Math.hypot(width, height);
        if (!(ff > 0.0625 * diagonal * diagonal && ff < 16 * diagonal * diagonal)) {
            ff = ASSUMED_FOCAL_LENGTH * ASSUMED_FOCAL_LENGTH * diagonal * diagonal;
        }
        double ratio = Math.sqrt(normWithFocal(n2, u0, v0, ff) / normWithFocal(n3, u0, v0, ff));
        if (Double.isNaN(ratio) || Double.isInfinite(ratio) || ratio <= 0) {
            double top = Math.hypot(m2[0] - m1[0], m2[1] - m1[1]);
            double bottom = Math.hypot(m4[0] - m3[0], m4[1] - m3[1]);
            double left = Math.hypot(m3[0] - m1[0], m3[1] - m1[1]);
            double right = Math.hypot(m4[0] - m2[0], m4[1] - m2[1]);
            ratio = (top + bottom) / (left + right);
        }
        return ratio;
    }

    /** n^T (A^-T A^-1) n for the camera matrix A with focal length sqrt(ff) and centre (u0, v0). */
    private static double normWithFocal(double[] n, double u0, double v0, double ff) {
        double a = n[0] - u0 * n[2];
        double b = n[1] - v0 * n[2];
        return (a * a + b * b) / ff + n[2] * n[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
