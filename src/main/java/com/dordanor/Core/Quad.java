package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

/**
 * A photo's four corners in its shot, clockwise from the top-left one: (x1, y1) top-left,
 * (x2, y2) top-right, (x3, y3) bottom-right, (x4, y4) bottom-left. They are in the pixels of the
 * shot's thumbnail, whose longer side is QUAD_SPACE pixels, upright.
 */
public class Quad implements Cloneable {

    /** The longer side of the space the corners are in (the shot thumbnail's). */
    static final int QUAD_SPACE = 1000;
    static final int THUMB_SIZE = 256;
    static final int THUMB2_SIZE = 1024;
    /** Photos whose longer side is over this also get a THUMB2_SIZE copy. */
    static final int THUMB2_MIN_PHOTO_SIZE = 1200;

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int x3;
    public int y3;
    public int x4;
    public int y4;

    /**
     * Corners 3 and 4 are stored under "_X2"/"_Y2" and "_X1"/"_Y1".
     */
    public void setNSDictionary(NSDictionary d) {
        x1 = ((NSNumber) d.get("X1")).intValue();
        y1 = ((NSNumber) d.get("Y1")).intValue();
        x2 = ((NSNumber) d.get("X2")).intValue();
        y2 = ((NSNumber) d.get("Y2")).intValue();
        x3 = ((NSNumber) d.get("_X2")).intValue();
        y3 = ((NSNumber) d.get("_Y2")).intValue();
        x4 = ((NSNumber) d.get("_X1")).intValue();
        y4 = ((NSNumber) d.get("_Y1")).intValue();
    }

    NSDictionary toNSDictionary() {
        NSDictionary d = new NSDictionary();
        d.put("X1", x1);
        d.put("Y1", y1);
        d.put("X2", x2);
        d.put("Y2", y2);
        d.put("_X2", x3);
        d.put("_Y2", y3);
        d.put("_X1", x4);
        d.put("_Y1", y4);
        return d;
    }

    /**
     * "_inner_X1-Y1-X2-Y2-_X1-_Y1-_X2-_Y2", the part of the extracted photo's file name that
     * follows the shot's name.
     */
    public String getExtractedShotSuffix() {
        return String.format(Locale.ENGLISH, "_inner_%d-%d-%d-%d-%d-%d-%d-%d", x1, y1, x2, y2, x4, y4, x3, y3);
    }

    /**
     * The photo cut out of the shot and straightened. shot holds the shot's pixels as stored, to
     * be turned by its EXIF orientation (0 or 1: none); it may be of any size, the corners are
     * scaled to it. rotation (0, 90, 180 or 270) turns the result the way the camera animation
     * shows it (90: the photo's top-right corner becomes the top-left). The result is shrunk to
     * fit maxWidth and maxHeight where they are over 0. The adjuster's colour correction is
     * applied unless the auto filter is off (or it is null); a negative is inverted.
     */
    public Bitmap cropFromBitmap(Bitmap shot, int exifOrientation, ColorAdjuster adjuster, int rotation, int maxWidth, int maxHeight, boolean negative) {
        Matrix orient = Algo.exifMatrix(exifOrientation);
        RectF upright = new RectF(0, 0, shot.getWidth(), shot.getHeight());
        orient.mapRect(upright);
        orient.postTranslate(-upright.left, -upright.top);
        float scale = Math.max(upright.width(), upright.height()) / QUAD_SPACE;
        float[] p = {x1 * scale, y1 * scale, x2 * scale, y2 * scale, x3 * scale, y3 * scale, x4 * scale, y4 * scale};

        double ratio = OpenCV.perspectiveCorrectedRatio(new double[]{p[0], p[1], p[2], p[3], p[6], p[7], p[4], p[5]},
                0, (int) upright.width(), (int) upright.height());
        double width = (Math.hypot(p[2] - p[0], p[3] - p[1]) + Math.hypot(p[4] - p[6], p[5] - p[7])) / 2;
        double height = (Math.hypot(p[6] - p[0], p[7] - p[1]) + Math.hypot(p[4] - p[2], p[5] - p[3])) / 2;
        double area = width * height;
        width = Math.sqrt(area * ratio);
        height = Math.sqrt(area / ratio);

        int turns = ((rotation / 90) % 4 + 4) % 4;
        if (turns % 2 == 1) {
            double t = width;
            width = height;
            height = t;
        }
        double fit = 1;
        if (maxWidth > 0) fit = Math.min(fit, maxWidth / width);
        if (maxHeight > 0) fit = Math.min(fit, maxHeight / height);
        int outWidth = Math.max(1, (int) Math.round(width * fit));
        int outHeight = Math.max(1, (int) Math.round(height * fit));

        // The output corner k (clockwise from the top-left) comes from the corner k + turns.
        float[] src = new float[8];
        for (int k = 0; k < 4; k++) {
            int c = (k + turns) % 4;
            src[2 * k] = p[2 * c];
            src[2 * k + 1] = p[2 * c + 1];
        }
        Matrix toStored = new Matrix();
        orient.invert(toStored);
        toStored.mapPoints(src);
        float[] dst = {0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight};
        Matrix warp = new Matrix();
        if (!warp.setPolyToPoly(src, 0, dst, 0, 4)) {
            return null;
        }

        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorAdjuster applied = Algo.sNoAutoFilter ? null : adjuster;
        if (negative || (applied != null && applied.AutoTint != null)) {
            paint.setColorFilter(new ColorMatrixColorFilter(ColorAdjuster.colorMatrix(applied, negative)));
        }
        new Canvas(out).drawBitmap(shot, warp, paint);
        return out;
    }

    /**
     * Crops the photo (see cropFromBitmap) and writes it beside thumbFile, which must end in
     * "_thumb.jpg": "<name>.jpg" at full size, "<name>_thumb2.jpg" with its longer side
     * THUMB2_SIZE when it is over THUMB2_MIN_PHOTO_SIZE, and thumbFile with its longer side
     * THUMB_SIZE. With thumbsOnly the full size is not written. False when a file wasn't written.
     */
    public boolean cropAndSaveAllSizes(Bitmap shot, int exifOrientation, ColorAdjuster adjuster, int rotation, String thumbFile, boolean thumbsOnly, boolean negative) {
        String name = thumbFile.substring(0, thumbFile.length() - "_thumb.jpg".length());
        Bitmap photo = cropFromBitmap(shot, exifOrientation, adjuster, rotation, 0, 0, negative);
        if (photo == null) {
            return false;
        }
        boolean saved = true;
        if (!thumbsOnly) {
            saved = saveJpeg(photo, new File(name + ".jpg"));
        }
        if (Math.max(photo.getWidth(), photo.getHeight()) > THUMB2_MIN_PHOTO_SIZE) {
            saved &= saveScaledJpeg(photo, THUMB2_SIZE, new File(name + "_thumb2.jpg"));
        }
        saved &= saveScaledJpeg(photo, THUMB_SIZE, new File(thumbFile));
        photo.recycle();
        return saved;
    }

    /**
     * Writes the quads as the shot's "_quads.txt" plist reads them. With keepOtherKeys the other
     * keys the file holds (its colour deviation…) are kept, else it holds the quads alone.
     */
    public static boolean serializeToFile(Quad[] quads, boolean keepOtherKeys, File file) {
        NSDictionary root = null;
        if (keepOtherKeys && file.exists()) {
            try {
                root = (NSDictionary) PropertyListParser.parse(file);
            } catch (Exception e) {
            }
        }
        if (root == null) {
            root = new NSDictionary();
        }
        putQuads(root, quads);
        return FileUtils.atomicWritePlist(root, file);
    }

    /**
     * No "Quads" key is left for no quads, as AnnotatedQuad writes them.
     */
    static void putQuads(NSDictionary root, Quad[] quads) {
        root.remove("Quads");
        if (quads.length > 0) {
            NSArray array = new NSArray(quads.length);
            for (int i = 0; i < quads.length; i++) {
                array.setValue(i, quads[i].toNSDictionary());
            }
            root.put("Quads", array);
        }
    }

    private static boolean saveScaledJpeg(Bitmap photo, int size, File file) {
        Bitmap scaled = scaleToLongerSide(photo, size);
        boolean saved = saveJpeg(scaled, file);
        if (scaled != photo) {
            scaled.recycle();
        }
        return saved;
    }

    static Bitmap scaleToLongerSide(Bitmap bitmap, int size) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return OpenCV.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), OpenCV.Interpolation.AREA);
    }

    static boolean saveJpeg(Bitmap bitmap, File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return compressed && FileUtils.atomicWriteFile(out.toByteArray(), file);
    }
}
