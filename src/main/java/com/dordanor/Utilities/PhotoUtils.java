/*
 * Exports images and videos to the device's shared Pictures and Movies folders, and turns CameraX
 * frames into JPEG bytes. Saving a selection goes savePhotos → shareToZip, which builds a
 * JSON-described options dialog; the "LOCAL" choice hands the quads to QuadsSaver, and the other
 * choices open a deep link or the account screen. Saving a single file goes savePhoto → storage
 * permission request → savePhotoWithPermissions, which downloads the file through CloudUploader
 * when it is missing and then calls saveImageToExternalStorage. Each storage writer uses a pending
 * MediaStore row on Android Q and later, or a plain file under the public directory on older
 * versions, and then broadcasts a media scan. Frame conversion enters at getImageBytes, whose YUV
 * branch chains toYuvImage into toJpegImage.
 */
package com.dordanor.Utilities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

/**
 * Only static helpers live here; the one piece of state they share is the application object
 * reached through Application.get().
 */
public class PhotoUtils {

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private PhotoUtils() {
    }

    public static void savePhotos (final BaseMainActivity activity, final List<AnnotatedQuad> selectedQuads) {
        // An empty selection returns at once with no dialog; any other list goes whole to
        // shareToZip, which shows the save options instead of writing files itself.
        if (selectedQuads.size() == 0)
            return;

        shareToZip(activity, selectedQuads);
    }

    /**
     * Saves one quad by the path of its extracted file, using the same permission-gated flow as
     * the public String overload.
     */
    private static void savePhoto(final BaseActivity activity, final AnnotatedQuad quad){

        String fileName = quad.getExtractedFile();
        savePhoto(activity, fileName);
    }

    public static void savePhoto(final BaseActivity activity, final String fileName){

        // Writing starts only from onGrantedPermissions, after both storage permissions are
        // granted; on denial only the permission dialog is shown and nothing is written.
        activity.requestPermissionsIfNeeded(new PermissionsRequester() {

            @Override
            public String[] requiredPermissions() {
                return new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
            }

            @Override
            public void onGrantedPermissions(boolean initial) {
                savePhotoWithPermissions(activity, fileName);
            }

            @Override
            public void onDeniedPermissions(boolean initial) {
                UIUtils.showPermissionDialog(activity, true);
            }
        } );
    }

    /**
     * A loading fragment tagged "SAVING" covers the whole operation, and every branch below
     * dismisses it. The "Saved" popup and the export broadcast appear only when the write
     * succeeds; failures are just logged.
     */
    private static void savePhotoWithPermissions(final AppCompatActivity activity, String fileName) {

        final LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.setText(StringsLocalizer.Localize("Saving..."));
        loadingFragment.show(activity.getSupportFragmentManager(), "SAVING");

        // The given path is treated as a local cache. When the file is absent it is fetched under
        // the same name, and the callback reads extractedFile, so the download has to land at
        // exactly this path.
        final File extractedFile = new File(fileName);
        if (extractedFile.exists() == false) {
            CloudUploader.getInstance().downloadFile(fileName, null, false, new CloudUploader.FileDownloadCallback() {
                @Override
                public void afterDownload(String fileName, boolean success) {
                    // Inside this callback, fileName is the callback's own parameter and shadows
                    // the method argument; the log lines below use that value.
                    if (success == true) {
                        boolean saved = saveImageToExternalStorage(extractedFile);
                        loadingFragment.dismiss();
                        if (saved) {
                            // The export broadcast goes out from the popup's success callback, so
                            // listeners hear about it only after the message has been handled.
                            PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved")
                                    .onSuccess(new Promise.SuccessCallback<Object>() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CloudUploader.SUCCESSFUL_EXPORT"));
                                        }
                                    });
                        } else {
                            Log.e("PhotoUtils", "Error saving image (downloaded) " + fileName);
                        }
                    } else {
                        Log.e("PhotoUtils", "Error downloading file " + fileName);
                        loadingFragment.dismiss();
                    }
                }
            });
        } else {
            boolean saved = saveImageToExternalStorage(extractedFile);
            loadingFragment.dismiss();
            if (saved) {
                // This is the same success handling as in the download branch, run at once because
                // the file is already on disk.
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved")
                        .onSuccess(new Promise.SuccessCallback<Object>() {
                            @Override
                            public void onSuccess(Object o) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CloudUploader.SUCCESSFUL_EXPORT"));
                            }
                        });
            } else {
                Log.e("PhotoUtils", "Error saving image " + fileName);
            }
        }
    }

    public static void shareToZip(final BaseMainActivity activity, final List<AnnotatedQuad> selectedQuads) {
        PhotoUtils.shareToZip(activity, null, selectedQuads);
    }

    /**
     * In read-only mode the dialog is skipped and the selection is saved right away. Otherwise the
     * chosen button tag decides what happens, and the method returns as soon as the dialog is
     * shown.
     */
    public static void shareToZip(final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> selectedQuads) {

        // This is computed before the read-only check, so the lock state is looked up even when no
        // dialog follows.
        boolean lockHires = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, activity);

        if(Application.get().isReadOnly()){
            actualSavePhotos(activity, selectedQuads);
            return;
        }

        // Each button is a JSON fragment for NataliTaliMemo, and its "Tag" value is the string
        // onAction receives. Both "LOCAL" buttons therefore lead to the same save.
        String localButton =    "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save to this device\", \"Icon\" : \"menu/device\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }";
        String localLocked =    "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }" +
                                "," +
                                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" }";
        String pcButton =       "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Send to my computer\", \"Icon\" : \"item/pc_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"PC\" }";

        // When locked, the list is "good quality" (LOCAL), "best quality" (LOCAL_BEST, with a lock
        // badge) and PC. When unlocked, it is one LOCAL button and PC. USER_LOCKED_SAVES is logged
        // every time a locked dialog is built.
        String types = lockHires ? localLocked + ","  + pcButton : localButton + "," + pcButton;
        if(lockHires) EventLogger.logEvent("USER_LOCKED_SAVES");

        // %s is the only format specifier in this template, so String.format only splices the
        // comma-joined button list into the "Buttons" array.
        String json       = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [%s] },{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },{ \"Type\" : \"BigSpace\" } ] }";
        String options    = String.format(json, types);
        final Handler handler = new Handler();
        NataliTaliMemo memo = new NataliTaliMemo(activity, options, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String tag) {
                // The dialog closes first for every tag, including CANCEL. CANCEL matches none of
                // the checks below, so for it closing is all that happens.
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SAVE_OPTIONS");

                // Tags are compared case-insensitively in separate ifs. Because the three values
                // differ, at most one branch runs per action.
                if (tag.equalsIgnoreCase("PC")) {
                    activity.handleDordanorDeepLink(Application.getDeeplinkScheme() + "desktopaccess", Application.getDeeplinkScheme());
                    EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_SHARE");
                }
                if (tag.equalsIgnoreCase("LOCAL_BEST")) {
                    // Best quality does not save here; it opens the account controller instead.
                    activity.gotoAccountController("SAVEBEST", true);
                }
                if (tag.equalsIgnoreCase("LOCAL")) {
                    actualSavePhotos(activity, selectedQuads);
                }
            }
        });
        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "SAVE_OPTIONS");
    }

    /**
     * Every write for the chosen quads happens inside QuadsSaver.saveQuads; this method adds no
     * checks or feedback of its own.
     */
    private static void actualSavePhotos(final BaseMainActivity activity, final List<AnnotatedQuad> selectedQuads) {

        QuadsSaver quadsSaver = new QuadsSaver(activity);
        quadsSaver.saveQuads(selectedQuads);

    }


    /**
     * The scan request is sent through the application context, so no activity is needed. All
     * three storage writers call it after a successful write.
     */
    public static void sendImageSavedIntent(Uri uri) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        Application.get().sendBroadcast(mediaScanIntent);

    }

    /**
     * Returns true only once the full copy has finished and the entry is published; any exception
     * is logged and turned into false. The target name is the source file's name, and the MIME
     * type is always image/jpeg.
     */
    public static boolean saveImageToExternalStorage(File extractedImage) {

        String filename = extractedImage.getName();

        String RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();
        try {
            // A non-null cb marks the MediaStore path. It both selects the publish step and
            // decides whether a failed copy deletes the inserted row.
            Utils.GenericCallback cb = null;
            Uri imageUri = null;
            OutputStream fos = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH);
                // IS_PENDING 1 keeps the new row hidden from other apps until cb clears it after
                // the copy.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);


                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // A null row from insert becomes a NullPointerException here, which the outer
                // catch turns into false.
                fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                final Uri finalImageUri = imageUri;
                cb = new Utils.GenericCallback() {
                    @Override
                    public void run() {
                        ContentValues cv1 = new ContentValues();
                        cv1.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(finalImageUri, cv1, null, null);
                        sendImageSavedIntent(finalImageUri);
                    }
                };

            } else {
                String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName();
                // If the folder cannot be created, the method returns false before any stream is
                // opened.
                if (FileUtils.createFolderIfNeeded(new File(root)) == false)
                    return false;
                File myDir = new File(root);
                File file = new File(myDir, filename);
                fos = new FileOutputStream(file);
                imageUri = Uri.fromFile(file);
            }

            // Try-with-resources closes both streams even when the copy fails. The copy runs in
            // 1024-byte chunks and stops when read returns 0 or -1.
            try (OutputStream out = fos; InputStream in = new FileInputStream(extractedImage)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                in.close();

                fos.flush();
                Objects.requireNonNull(fos).close();
            } catch (Exception e) {
                // On the MediaStore path a failed copy deletes the pending row. The exception is
                // then rethrown so the outer catch logs it and returns false.
                if (cb != null)
                    Application.get().getContentResolver().delete(imageUri, null, null);
                throw e;
            }

            // Publishing on the legacy path is only a scan broadcast. On Q and later, cb first
            // clears IS_PENDING and then broadcasts.
            if (cb == null) {
                PhotoUtils.sendImageSavedIntent(imageUri);
            } else {
                cb.run();
            }

        } catch (Exception e) {
            Log.w("PhotoUtils", "Error saving image " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Uses the same storage layout and publish steps as saveImageToExternalStorage, but encodes
     * the bitmap as JPEG at quality 90 under a caller-supplied name instead of copying bytes.
     */
    public static boolean saveBitmapToExternalStorage(Bitmap bitmap, String filename) {

        String RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();
        try {
            Utils.GenericCallback cb = null;
            Uri imageUri = null;
            OutputStream fos = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                final Uri finalImageUri = imageUri;
                cb = new Utils.GenericCallback() {
                    @Override
                    public void run() {
                        ContentValues cv1 = new ContentValues();
                        cv1.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(finalImageUri, cv1, null, null);
                        sendImageSavedIntent(finalImageUri);
                    }
                };

            } else {
                String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName();
                if (FileUtils.createFolderIfNeeded(new File(root)) == false)
                    return false;
                File myDir = new File(root);
                File file = new File(myDir, filename);
                fos = new FileOutputStream(file);
                imageUri = Uri.fromFile(file);
            }

            boolean compressed;
            try (OutputStream out = fos) {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                Objects.requireNonNull(fos).close();
            }
            // compress reports failure through its return value, not an exception, so the pending
            // row is removed here and false is returned without a publish step.
            if (!compressed) {
                if (cb != null)
                    Application.get().getContentResolver().delete(imageUri, null, null);
                return false;
            }

            if (cb == null) {
                PhotoUtils.sendImageSavedIntent(imageUri);
            } else {
                cb.run();
            }

        } catch (Exception e) {
            Log.w("PhotoUtils", "Error saving bitmap " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Streams the content at videoUrl into Movies/folderName, named after the URL's last path
     * segment. The string must be accepted by java.net.URL; anything else throws and the method
     * returns false. On Q and later the row is inserted without IS_PENDING, so no follow-up update
     * is needed.
     */
    public static boolean saveVideoToExternalStorage(Uri videoUrl, final String folderName, Album.ProgressListener progressListener) {

        String filename = videoUrl.getLastPathSegment();

        try{
            OutputStream output = null;
            Uri videoUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final String RELATIVE_PATH = Environment.DIRECTORY_MOVIES + "/" + folderName;
                final ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH);
                videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

                output = resolver.openOutputStream(Objects.requireNonNull(videoUri));
            } else {
                String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + "/" + folderName;
                if (FileUtils.createFolderIfNeeded(new File(root)) == false)
                    return false;
                File myDir = new File(root);
                File file = new File(myDir, filename);
                output = new FileOutputStream(file);
                videoUri = Uri.fromFile(file);
            }

            URL url = new URL(videoUrl.toString());
            URLConnection connection = url.openConnection();

            try (OutputStream out = output; InputStream input = connection.getInputStream();
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(input)) {

                // getContentLength is -1 when the server sends no length. Progress is then
                // skipped, and the listener is called only when the length is known.
                int fileLength = connection.getContentLength();

                // total is a float, so the ratio is a fraction: 8192 bytes of 16384 gives 0.5,
                // reported once per 4096-byte read.
                float total = 0;
                int len;
                byte[] buffer = new byte[4096];
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    total += len;
                    if (fileLength > 0)
                        progressListener.onProgress(Album.ProgressListener.ProgressStage.SAVING, total / fileLength);
                }

                bufferedInputStream.close();
                input.close();
                output.flush();
                Objects.requireNonNull(output).close();
            }
            // The video is published with the same scan broadcast used for images.
            PhotoUtils.sendImageSavedIntent(videoUri);
        }  catch(Exception e){
            Log.w("PhotoUtils", "Error saving video " + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Only YUV_420_888 frames are accepted; any other format throws IllegalArgumentException. The
     * result wraps one byte array holding the Y plane followed by the V and U planes, labelled
     * NV21, with the frame's width and height.
     */
    public static YuvImage toYuvImage(ImageProxy image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // The array size is the sum of the bytes remaining in the three buffers, so any row
        // padding in the planes is copied as-is.
        byte[] nv21 = new byte[ySize + uSize + vSize];
        // U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        // Both reads move the buffers' positions, so calling this a second time on the same
        // ImageProxy finds less data.
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        int width = image.getWidth();
        int height = image.getHeight();

        YuvImage ret = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        return ret;
    }

    /**
     * The frame is compressed over its full rectangle, and imageQuality goes straight to
     * compressToJpeg. If compression throws, the error is logged and null is returned, so callers
     * must handle a null result.
     */
    public static byte[] toJpegImage(ImageProxy image, int imageQuality) {

        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        YuvImage yuvImage = PhotoUtils.toYuvImage(image);

        byte[] ret = null;
        int width = image.getWidth();
        int height = image.getHeight();
        Rect imageRect = new Rect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            yuvImage.compressToJpeg(imageRect, imageQuality, out);
            ret = out.toByteArray();
        } catch (Exception e) {
            Log.e("PhotoUtils","Unable to load image: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Picks the conversion by pixel format and logs a GET_IMAGE_BYTES event on every call. A null
     * result means either an unsupported format or a failed YUV compression.
     */
    public static byte[] getImageBytes(ImageProxy image) {

        byte[] ret = null;
        int format = image.getFormat();

        switch (format) {
            case ImageFormat.JPEG: {
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "JPEG");
                // A JPEG frame already holds encoded bytes in its first plane, so they are copied
                // unchanged. The get call uses up the buffer's remaining bytes.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpegBytes = new byte[buffer.remaining()];
                buffer.get(jpegBytes);
                ret = jpegBytes;
                break;
            }
            case ImageFormat.YUV_420_888: {
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "YUV_420_888");
                // YUV frames are encoded at quality 100, the highest JPEG setting, to limit loss
                // at this step.
                ret = PhotoUtils.toJpegImage(image, 100);
                break;
            }
            default: {
                // Unsupported formats are logged with their numeric value and return null without
                // throwing.
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "Unknown", "Value", format);
                Log.w("PhotoUtils", "Inavlid image format : " + format);
                return null;
            }
        }

        return ret;
    }
}
