package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * JPEG decoding. The pixels come as stored: the EXIF orientation is not applied.
 */
public class TurboJpeg {

    /**
     * Null when the file is missing or can't be decoded (yet).
     */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeFile(File file) {
        return decodeFile(file.getAbsolutePath());
    }
}
