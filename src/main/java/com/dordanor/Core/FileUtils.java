package com.dordanor.Core;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File, string, plist and asset helpers. Writes go through a temporary file that is renamed over
 * the target, so readers never see a half-written file.
 */
public class FileUtils {

    public static File tempForFile(File file) {
        return new File(file.getParentFile(), file.getName() + ".tmp");
    }

    public static boolean pathExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean createFolderIfNeeded(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Deletes a file or a whole folder. With markDeleted, a "<name>.deleted" marker is left beside
     * what was deleted, so the cloud sync removes the remote copy as well.
     */
    public static boolean deleteFile(File file, boolean markDeleted) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child, false);
            }
        }
        boolean deleted = file.delete();
        if (deleted && markDeleted) {
            atomicWriteFile(new byte[0], new File(file.getParentFile(), file.getName() + ".deleted"));
        }
        return deleted;
    }

    public static boolean atomicWriteFile(byte[] data, File file) {
        File temp = tempForFile(file);
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (Exception e) {
            Log.e("FileUtils", "Unable to write " + file, e);
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }

    public static boolean atomicWritePlist(NSDictionary plist, File file) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PropertyListParser.saveAsXML(plist, out);
            return atomicWriteFile(out.toByteArray(), file);
        } catch (Exception e) {
            Log.e("FileUtils", "Unable to write " + file, e);
            return false;
        }
    }

    public static boolean copyFile(File source, File dest) {
        try (InputStream in = new FileInputStream(source)) {
            return atomicWriteFile(readAll(in), dest);
        } catch (Exception e) {
            Log.e("FileUtils", "Unable to copy " + source, e);
            return false;
        }
    }

    public static boolean storeString(String string, File file) {
        return atomicWriteFile(string.getBytes(StandardCharsets.UTF_8), file);
    }

    /**
     * Null when the file can't be read.
     */
    public static String loadString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadString(String path) {
        return loadString(new File(path));
    }

    /**
     * Null when the asset can't be read.
     */
    public static String loadStringAsset(String asset, Context context) {
        try (InputStream in = context.getAssets().open(asset)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("FileUtils", "Unable to read asset " + asset, e);
            return null;
        }
    }

    /**
     * A real file path for an asset (for players and URIs that need one): the asset is copied into
     * the cache folder once, and that copy's path is returned; null when it can't be copied.
     */
    public static String pathForAsset(String asset, Context context) {
        File file = new File(new File(context.getCacheDir(), "assets"), asset);
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(asset)) {
                createFolderIfNeeded(file.getParentFile());
                if (!atomicWriteFile(readAll(in), file)) {
                    return null;
                }
            } catch (Exception e) {
                Log.e("FileUtils", "Unable to copy asset " + asset, e);
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * "a/b.jpg" gives "jpg"; a name without an extension gives "".
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    /**
     * "a/b.jpg" gives "a/b"; a name without an extension is returned as it is.
     */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
