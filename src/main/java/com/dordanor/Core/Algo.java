package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finding the photos in a shot, cropping them out, and the bitmap helpers around it.
 * <p>
 * No detection network can be had here, so the photos are found by colour: the shot's border
 * gives the colour of the surface the photos lie on, each large solid region that stands out from
 * it is a photo, and its quad is fitted to the region's outline.
 */
public class Algo {

    public static class ProcessingInfo {
        /** How long finding the photos took, in ms. */
        public long CNNTime;
    }

    /** The longer side of the image the detector works on (the shot thumbnail's). */
    private static final int DETECTION_SIZE = Quad.QUAD_SPACE;
    /** The least colour distance from the surface that counts as standing out. */
    private static final int MIN_CONTRAST = 40;
    /** A border whose colours are this far from their median is no plain surface: the photo fills the shot. */
    private static final int MAX_SURFACE_SPREAD = 45;
    /** A photo covers at least this part of the shot. */
    private static final double MIN_PHOTO_AREA = 0.02;
    /** And fills at least this part of its quad. */
    private static final double MIN_FILL = 0.7;

    static volatile boolean sNoAutoFilter;

    public static void loadDependenciesIfNeeded() {
        // Nothing to load: the detection and the cropping use android.graphics alone.
    }

    /**
     * With the auto filter off, photos are cropped without colour correction.
     */
    public static void setNoAutoFilter(boolean noAutoFilter) {
        sNoAutoFilter = noAutoFilter;
    }

    /**
     * Null while the file is missing or can't be decoded.
     */
    public static Bitmap loadBitmap(File file) {
        return loadBitmap(file.getAbsolutePath());
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scaled to exactly width x height; filter averages the pixels when shrinking. May return the
     * source when the size is unchanged.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
        return OpenCV.createScaledBitmap(src, width, height, filter ? OpenCV.Interpolation.AREA : OpenCV.Interpolation.NEAREST);
    }

    /**
     * Turned upright by its EXIF orientation and shrunk, keeping its shape, until it just covers
     * width x height; never enlarged. May return the source when nothing changes.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, int exifOrientation, boolean filter) {
        boolean turned = exifOrientation >= ExifInterface.ORIENTATION_TRANSPOSE && exifOrientation <= ExifInterface.ORIENTATION_ROTATE_270;
        int uprightWidth = turned ? src.getHeight() : src.getWidth();
        int uprightHeight = turned ? src.getWidth() : src.getHeight();
        float scale = Math.min(1f, Math.max((float) width / uprightWidth, (float) height / uprightHeight));
        Bitmap scaled = src;
        if (scale < 1) {
            scaled = createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                    Math.max(1, Math.round(src.getHeight() * scale)), filter);
        }
        Bitmap upright = orient(scaled, exifOrientation, filter);
        if (upright != scaled && scaled != src) {
            scaled.recycle();
        }
        return upright;
    }

    /**
     * Finds the photos in the shot (only the largest when justOne) and writes, beside it,
     * "<shot>_thumb.jpg" (upright, longer side Quad.QUAD_SPACE), "<shot>_quads.txt" (the quads
     * and the shot's colour cast, in that thumbnail's pixels; no "Quads" key when none is found)
     * and each photo cropped in all sizes, its cast taken out by tint (the auto tint level). A
     * negative is inverted. Nothing is written when the shot can't be decoded.
     */
    public static void processPhoto(File shot, ProcessingInfo info, boolean negative, boolean justOne, double tint) {
        Bitmap stored = TurboJpeg.decodeFile(shot);
        if (stored == null) {
            Log.e("Algo", "Unable to decode " + shot);
            return;
        }
        int orientation = exifOrientation(shot);
        String name = FileUtils.removeExtension(shot.getAbsolutePath());

        long start = SystemClock.uptimeMillis();
        float scale = (float) Quad.QUAD_SPACE / Math.max(stored.getWidth(), stored.getHeight());
        Bitmap small = OpenCV.createScaledBitmap(stored, Math.max(1, Math.round(stored.getWidth() * scale)),
                Math.max(1, Math.round(stored.getHeight() * scale)), OpenCV.Interpolation.AREA);
        Bitmap thumb = orient(small, orientation, true);
        if (small != thumb && small != stored) {
            small.recycle();
        }
        Quad.saveJpeg(thumb, new File(name + "_thumb.jpg"));
        ColorAdjuster.RGBAColor cast = new ColorAdjuster.RGBAColor();
        Quad[] quads = findPhotos(thumb, justOne, negative, cast);
        if (thumb != stored) {
            thumb.recycle();
        }
        info.CNNTime = SystemClock.uptimeMillis() - start;

        NSDictionary plist = new NSDictionary();
        Quad.putQuads(plist, quads);
        plist.put("ColorDeviation", cast.toNSDictionary());
        FileUtils.atomicWritePlist(plist, new File(name + "_quads.txt"));

        ColorAdjuster adjuster = new ColorAdjuster();
        adjuster.AutoTintLevel = tint;
        adjuster.AutoTint = cast;
        for (Quad quad : quads) {
            quad.cropAndSaveAllSizes(stored, orientation, adjuster, 0, name + quad.getExtractedShotSuffix() + "_thumb.jpg", false, negative);
        }
        stored.recycle();
    }

    /**
     * 1 (normal) when the file has no readable orientation.
     */
    static int exifOrientation(File file) {
        try {
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns stored pixels upright for an EXIF orientation (anything unknown, 0 included, is
     * normal); the result is not moved back to the origin.
     */
    static Matrix exifMatrix(int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
        }
        return m;
    }

    private static Bitmap orient(Bitmap bitmap, int orientation, boolean filter) {
        Matrix m = exifMatrix(orientation);
        if (m.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, filter);
    }

    /** One region that stands out from the surface. */
    private static class Region {
        float[] corners; // clockwise from the top-left, in detection pixels
        long area;
        float centerX;
        float centerY;
        float height;
        double sumR;
        double sumG;
        double sumB;
        long pixels;
    }

    /**
     * The photos in an upright shot, in reading order, as quads in its pixels; cast gets the
     * colour cast of the photos (of their inverted colours for a negative).
     */
    static Quad[] findPhotos(Bitmap shot, boolean justOne, boolean negative, ColorAdjuster.RGBAColor cast) {
        float shrink = Math.min(1f, (float) DETECTION_SIZE / Math.max(shot.getWidth(), shot.getHeight()));
        int w = Math.max(1, Math.round(shot.getWidth() * shrink));
        int h = Math.max(1, Math.round(shot.getHeight() * shrink));
        Bitmap small = OpenCV.createScaledBitmap(shot, w, h, OpenCV.Interpolation.AREA);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != shot) {
            small.recycle();
        }

        // The surface's colour is the median of a band along the border.
        int band = Math.max(2, Math.round(0.02f * Math.min(w, h)));
        int[] border = new int[w * h];
        int borderCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < band || x >= w - band || y < band || y >= h - band) {
                    border[borderCount++] = pixels[y * w + x];
                }
            }
        }
        int[][] histograms = new int[3][256];
        for (int i = 0; i < borderCount; i++) {
            histograms[0][(border[i] >> 16) & 0xff]++;
            histograms[1][(border[i] >> 8) & 0xff]++;
            histograms[2][border[i] & 0xff]++;
        }
        int surface = (percentile(histograms[0], borderCount, 0.5) << 16)
                | (percentile(histograms[1], borderCount, 0.5) << 8) | percentile(histograms[2], borderCount, 0.5);
        int[] distances = new int[443];
        for (int i = 0; i < borderCount; i++) {
            distances[distance(border[i], surface)]++;
        }
        int spread = percentile(distances, borderCount, 0.5);

        List<Region> regions = new ArrayList<>();
        if (spread > MAX_SURFACE_SPREAD) {
            Region all = new Region();
            all.corners = new float[]{0, 0, w, 0, w, h, 0, h};
            for (int c : pixels) {
                addColor(all, c, negative);
            }
            regions.add(all);
        } else {
            int threshold = Math.max(MIN_CONTRAST, 3 * spread + 15);
            boolean[] mask = new boolean[w * h];
            for (int i = 0; i < mask.length; i++) {
                mask[i] = distance(pixels[i], surface) > threshold;
            }
            // Opening drops specks and thin bridges (shadows, edges of the surface).
            mask = grow(shrinkMask(mask, w, h, 3), w, h, 3);
            regions = findRegions(mask, pixels, w, h, negative);
        }

        if (justOne && regions.size() > 1) {
            Region largest = regions.get(0);
            for (Region r : regions) {
                if (r.area > largest.area) largest = r;
            }
            regions = new ArrayList<>(Collections.singletonList(largest));
        }
        sortInReadingOrder(regions);

        double sumR = 0, sumG = 0, sumB = 0;
        long count = 0;
        for (Region r : regions) {
            sumR += r.sumR;
            sumG += r.sumG;
            sumB += r.sumB;
            count += r.pixels;
        }
        cast.r = cast.g = cast.b = cast.a = 0;
        double grey = (sumR + sumG + sumB) / 3;
        if (count > 0 && grey > 0) {
            cast.r = sumR / grey - 1;
            cast.g = sumG / grey - 1;
            cast.b = sumB / grey - 1;
        }

        Quad[] quads = new Quad[regions.size()];
        for (int i = 0; i < quads.length; i++) {
            int[] p = new int[8];
            for (int k = 0; k < 8; k++) {
                int limit = k % 2 == 0 ? shot.getWidth() : shot.getHeight();
                p[k] = Math.max(0, Math.min(limit, Math.round(regions.get(i).corners[k] / shrink)));
            }
            Quad quad = new Quad();
            quad.x1 = p[0];
            quad.y1 = p[1];
            quad.x2 = p[2];
            quad.y2 = p[3];
            quad.x3 = p[4];
            quad.y3 = p[5];
            quad.x4 = p[6];
            quad.y4 = p[7];
            quads[i] = quad;
        }
        return quads;
    }

    private static List<Region> findRegions(boolean[] mask, int[] pixels, int w, int h, boolean negative) {
        List<Region> regions = new ArrayList<>();
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int[] rowMin = new int[h];
        int[] rowMax = new int[h];
        int[] columnMin = new int[w];
        int[] columnMax = new int[w];
        for (int seed = 0; seed < mask.length; seed++) {
            if (!mask[seed] || seen[seed]) {
                continue;
            }
            Region region = new Region();
            Arrays.fill(rowMin, Integer.MAX_VALUE);
            Arrays.fill(rowMax, -1);
            Arrays.fill(columnMin, Integer.MAX_VALUE);
            Arrays.fill(columnMax, -1);
            int top = h, bottom = -1;
            int size = 0;
            stack[size++] = seed;
            seen[seed] = true;
            while (size > 0) {
                int i = stack[--size];
                int x = i % w, y = i / w;
                rowMin[y] = Math.min(rowMin[y], x);
                rowMax[y] = Math.max(rowMax[y], x);
                columnMin[x] = Math.min(columnMin[x], y);
                columnMax[x] = Math.max(columnMax[x], y);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                addColor(region, pixels[i], negative);
                if (x > 0 && mask[i - 1] && !seen[i - 1]) { seen[i - 1] = true; stack[size++] = i - 1; }
                if (x < w - 1 && mask[i + 1] && !seen[i + 1]) { seen[i + 1] = true; stack[size++] = i + 1; }
                if (y > 0 && mask[i - w] && !seen[i - w]) { seen[i - w] = true; stack[size++] = i - w; }
                if (y < h - 1 && mask[i + w] && !seen[i + w]) { seen[i + w] = true; stack[size++] = i + w; }
            }
            // The area counts the holes in each row too: a photo's dark parts may match the
            // surface. The outline is the outermost pixels of each row and column, at their centres.
            List<float[]> outline = new ArrayList<>();
            for (int y = top; y <= bottom; y++) {
                if (rowMax[y] < 0) continue;
                region.area += rowMax[y] - rowMin[y] + 1;
                outline.add(new float[]{rowMin[y] + 0.5f, y + 0.5f});
                outline.add(new float[]{rowMax[y] + 0.5f, y + 0.5f});
            }
            for (int x = 0; x < w; x++) {
                if (columnMax[x] < 0) continue;
                outline.add(new float[]{x + 0.5f, columnMin[x] + 0.5f});
                outline.add(new float[]{x + 0.5f, columnMax[x] + 0.5f});
            }
            if (region.area < MIN_PHOTO_AREA * w * h) {
                continue;
            }
            List<float[]> hull = convexHull(new ArrayList<>(outline));
            if (hull.size() < 4) {
                continue;
            }
            region.corners = fitQuad(hull, outline);
            double quadArea = Math.abs(signedArea(region.corners));
            if (quadArea <= 0 || region.area < MIN_FILL * quadArea) {
                continue;
            }
            float cx = 0, cy = 0, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                cx += region.corners[2 * k] / 4;
                cy += region.corners[2 * k + 1] / 4;
                minY = Math.min(minY, region.corners[2 * k + 1]);
                maxY = Math.max(maxY, region.corners[2 * k + 1]);
            }
            region.centerX = cx;
            region.centerY = cy;
            region.height = maxY - minY;
            regions.add(region);
        }
        return regions;
    }

    private static void addColor(Region region, int c, boolean negative) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        region.sumR += negative ? 255 - r : r;
        region.sumG += negative ? 255 - g : g;
        region.sumB += negative ? 255 - b : b;
        region.pixels++;
    }

    /**
     * Rows top to bottom (photos whose centres are within half a photo's height share a row),
     * each left to right.
     */
    private static void sortInReadingOrder(List<Region> regions) {
        Collections.sort(regions, (a, b) -> Float.compare(a.centerY, b.centerY));
        int rowStart = 0;
        for (int i = 1; i <= regions.size(); i++) {
            if (i == regions.size() || regions.get(i).centerY - regions.get(rowStart).centerY > regions.get(rowStart).height / 2) {
                Collections.sort(regions.subList(rowStart, i), (a, b) -> Float.compare(a.centerX, b.centerX));
                rowStart = i;
            }
        }
    }

    /**
     * The four hull points spanning the largest quad, whose sides are then fitted as lines to the
     * outline points along them; corners are where the fitted sides meet. Clockwise from the
     * top-left.
     */
    private static float[] fitQuad(List<float[]> hull, List<float[]> outline) {
        while (hull.size() > 200) {
            List<float[]> fewer = new ArrayList<>();
            for (int i = 0; i < hull.size(); i += 2) fewer.add(hull.get(i));
            hull = fewer;
        }
        int n = hull.size();
        int[] best = {0, 1, 2, 3};
        double bestArea = -1;
        for (int a = 0; a < n; a++) {
            for (int c = a + 2; c < n; c++) {
                int bestB = -1, bestD = -1;
                double areaB = -1, areaD = -1;
                for (int b = a + 1; b < c; b++) {
                    double t = Math.abs(triangle(hull.get(a), hull.get(b), hull.get(c)));
                    if (t > areaB) { areaB = t; bestB = b; }
                }
                for (int d = c + 1; d < n; d++) {
                    double t = Math.abs(triangle(hull.get(a), hull.get(c), hull.get(d)));
                    if (t > areaD) { areaD = t; bestD = d; }
                }
                if (bestB >= 0 && bestD >= 0 && areaB + areaD > bestArea) {
                    bestArea = areaB + areaD;
                    best = new int[]{a, bestB, c, bestD};
                }
            }
        }

        // Each side's line is fitted to the outline points near it, leaving out the rounded ends.
        float[][] lines = new float[4][];
        for (int s = 0; s < 4; s++) {
            float[] from = hull.get(best[s]);
            float[] to = hull.get(best[(s + 1) % 4]);
            float length = (float) Math.hypot(to[0] - from[0], to[1] - from[1]);
            float dx = (to[0] - from[0]) / length, dy = (to[1] - from[1]) / length;
            float tolerance = 0.03f * length + 3;
            List<float[]> points = new ArrayList<>();
            for (float[] p : outline) {
                float t = (p[0] - from[0]) * dx + (p[1] - from[1]) * dy;
                float d = (p[0] - from[0]) * dy - (p[1] - from[1]) * dx;
                if (t > 0.1f * length && t < 0.9f * length && Math.abs(d) < tolerance) points.add(p);
            }
            lines[s] = points.size() >= 10 ? fitLine(points) : new float[]{from[0], from[1], dx, dy};
        }
        float[] corners = new float[8];
        for (int k = 0; k < 4; k++) {
            float[] corner = hull.get(best[k]);
            float[] meet = intersect(lines[(k + 3) % 4], lines[k]);
            boolean near = meet != null && Math.hypot(meet[0] - corner[0], meet[1] - corner[1]) < 0.1 * Math.sqrt(bestArea);
            corners[2 * k] = near ? meet[0] : corner[0];
            corners[2 * k + 1] = near ? meet[1] : corner[1];
        }

        // Clockwise on screen (y down), starting at the corner nearest the top-left.
        if (signedArea(corners) < 0) {
            float tx = corners[2], ty = corners[3];
            corners[2] = corners[6];
            corners[3] = corners[7];
            corners[6] = tx;
            corners[7] = ty;
        }
        int first = 0;
        for (int k = 1; k < 4; k++) {
            if (corners[2 * k] + corners[2 * k + 1] < corners[2 * first] + corners[2 * first + 1]) first = k;
        }
        float[] ordered = new float[8];
        for (int k = 0; k < 4; k++) {
            ordered[2 * k] = corners[2 * ((k + first) % 4)];
            ordered[2 * k + 1] = corners[2 * ((k + first) % 4) + 1];
        }
        return ordered;
    }

    /** Total least squares: a point on the line and its unit direction. */
    private static float[] fitLine(List<float[]> points) {
        double mx = 0, my = 0;
        for (float[] p : points) {
            mx += p[0];
            my += p[1];
        }
        mx /= points.size();
        my /= points.size();
        double sxx = 0, syy = 0, sxy = 0;
        for (float[] p : points) {
            sxx += (p[0] - mx) * (p[0] - mx);
            syy += (p[1] - my) * (p[1] - my);
            sxy += (p[0] - mx) * (p[1] - my);
        }
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        return new float[]{(float) mx, (float) my, (float) Math.cos(angle), (float) Math.sin(angle)};
    }

    private static float[] intersect(float[] a, float[] b) {
        float cross = a[2] * b[3] - a[3] * b[2];
        if (Math.abs(cross) < 1e-3) {
            return null;
        }
        float t = ((b[0] - a[0]) * b[3] - (b[1] - a[1]) * b[2]) / cross;
        return new float[]{a[0] + t * a[2], a[1] + t * a[3]};
    }

    /** Andrew's monotone chain. */
    private static List<float[]> convexHull(List<float[]> points) {
        Collections.sort(points, (a, b) -> a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[1], b[1]));
        float[][] hull = new float[2 * points.size()][];
        int k = 0;
        for (float[] p : points) {
            while (k >= 2 && triangle(hull[k - 2], hull[k - 1], p) <= 0) k--;
            hull[k++] = p;
        }
        for (int i = points.size() - 2, lower = k + 1; i >= 0; i--) {
            float[] p = points.get(i);
            while (k >= lower && triangle(hull[k - 2], hull[k - 1], p) <= 0) k--;
            hull[k++] = p;
        }
        List<float[]> result = new ArrayList<>();
        for (int i = 0; i < k - 1; i++) result.add(hull[i]);
        return result;
    }

    private static double triangle(float[] a, float[] b, float[] c) {
        return ((double) b[0] - a[0]) * ((double) c[1] - a[1]) - ((double) b[1] - a[1]) * ((double) c[0] - a[0]);
    }

    private static double signedArea(float[] corners) {
        double sum = 0;
        for (int k = 0; k < 4; k++) {
            int next = (k + 1) % 4;
            sum += (double) corners[2 * k] * corners[2 * next + 1] - (double) corners[2 * next] * corners[2 * k + 1];
        }
        return sum / 2;
    }

    private static int distance(int c1, int c2) {
        int dr = ((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff);
        int dg = ((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff);
        int db = (c1 & 0xff) - (c2 & 0xff);
        return (int) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static int percentile(int[] histogram, int count, double fraction) {
        int seen = 0;
        for (int i = 0; i < histogram.length; i++) {
            seen += histogram[i];
            if (seen > count * fraction) return i;
        }
        return histogram.length - 1;
    }

    /** Erosion by a (2r+1)-pixel square. */
    private static boolean[] shrinkMask(boolean[] mask, int w, int h, int r) {
        return morph(mask, w, h, r, false);
    }

    /** Dilation by a (2r+1)-pixel square. */
    private static boolean[] grow(boolean[] mask, int w, int h, int r) {
        return morph(mask, w, h, r, true);
    }

    /** Done row-wise then column-wise; outside the image counts as the surface. */
    private static boolean[] morph(boolean[] mask, int w, int h, int r, boolean dilate) {
        boolean[] rows = new boolean[mask.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean v = !dilate;
                for (int d = -r; d <= r; d++) {
                    int xx = x + d;
                    boolean m = xx >= 0 && xx < w && mask[y * w + xx];
                    v = dilate ? v || m : v && m;
                }
                rows[y * w + x] = v;
            }
        }
        boolean[] result = new boolean[mask.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean v = !dilate;
                for (int d = -r; d <= r; d++) {
                    int yy = y + d;
                    boolean m = yy >= 0 && yy < h && rows[yy * w + x];
                    v = dilate ? v || m : v && m;
                }
                result[y * w + x] = v;
            }
        }
        return result;
    }
}
