/*
 * Colorizes one black-and-white photo from an album and saves the result as a new standalone photo
 * beside it. A confirmation popup leads to a background thread that downloads the source file if
 * needed. It then colors the photo either on the device with a locally loaded network or through a
 * server call. The result is written to disk as a set of JPEG and quad files and inserted into the
 * caller's photo list. Back on the UI thread, it either notifies a listener or shows a shareable
 * collage with a footer logo.
 */
package com.dordanor.SingleShot;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorizeCNN;
import com.dordanor.Core.Quad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MultiSelect.AllAlbumsMultiSelectController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance handles one colorization run; the cancel flag it holds is never reset, so a
 * canceled instance stays canceled.
 */
public class ColorizationController {
    private BaseActivity mActivity;
    private Handler mHandler;
    private OnColorizationDone mListener;
    /**
     * Set from the loading screen's back button on the UI thread and read by the worker thread,
     * hence volatile; the worker checks it only after the download wait and after coloring.
     */
    private volatile boolean mIsCanceled = false;

    /**
     * The no-argument Handler binds to the current thread's looper, so the constructor must run on
     * the UI thread for the worker's posts to reach the UI.
     */
    public ColorizationController(BaseActivity activity, OnColorizationDone listener) {
        mActivity = activity;
        mHandler = new Handler();
        mListener = listener;
    }

    /**
     * Lets the user pick one photo from all albums, then returns to the caller and colorizes it.
     */
    public static void colorize(final Controller caller) {
        final BaseActivity activity = caller.getActivity();
        AllAlbumsMultiSelectController picker = new AllAlbumsMultiSelectController(activity,
                StringsLocalizer.Localize("Colorize"), StringsLocalizer.localize("Colorize black-and-white photo"),
                StringsLocalizer.localize("Select 1 photo"));
        picker.setMinSelection(1);
        picker.setMaxSelection(1);
        picker.showOver(caller, new AllAlbumsMultiSelectController.OnPhotosSelectedListener() {
            @Override
            public void onPhotosSelected(List<String> photoFileNames, List<AnnotatedQuad> photosAnnotatedQuads) {
                // The listener is null here, so a successful run ends in the collage share screen
                // rather than a callback.
                new ColorizationController(activity, null).colorizeImage(photosAnnotatedQuads, 0);
            }
        });
    }

    /**
     * Only the popup's positive button starts the work; Cancel just dismisses, and nothing is
     * logged beyond the popup event.
     */
    public void colorizeImage(final List<AnnotatedQuad> photosList, final int photoIndex) {
        EventLogger.logEvent("COLORIZE_SHOW_POPUP");
        PopupMessageController.show(mActivity, "main/colorized", StringsLocalizer.localize("Colorize black-and-white photo"), StringsLocalizer.localize("Turn this black-and-white photo into a vibrant memory! Tap below to instantly colorize this photo."), StringsLocalizer.localize("Colorize this photo"), StringsLocalizer.localize("Cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeImageInternal(photosList, photoIndex);
            }
        });
    }

    /**
     * The worker reads photosList and inserts the new photo into it at photoIndex + 1, so the
     * caller must not modify the list concurrently.
     */
    private void colorizeImageInternal(final List<AnnotatedQuad> photosList, final int photoIndex) {
        AtomicLong versionCode = new AtomicLong(-1);
        ColorizeCNN.RESULT coloringResult = ColorizeCNN.loadNetworkIfNeeded(mActivity, versionCode);
        // Any result other than SUCCESS, such as a network that fails to load, falls back to
        // server coloring.
        boolean localColoring = coloringResult == ColorizeCNN.RESULT.SUCCESS;

        EventLogger.logEvent("COLORIZE_SEND_TO_SERVER", "Location", localColoring ? "Local" : "Server");
        EventLogger.logEvent("COLORIZE_LOCAL_NETWORK", "VersionCode", versionCode.get(), "Result", coloringResult.toString());

        AnnotatedQuad quad = photosList.get(photoIndex);
        String fileName = quad.getExtractedFile();
        String fileName2 = quad.getExtractedThumb2File();
        int innerPhotoIndex = quad.getInnerPhotoIndex();
        // Server coloring reads the thumb2 file when it exists on disk; local coloring always
        // reads the extracted file.
        if (!localColoring && new File(fileName2).exists()) {
            fileName = fileName2;
        }
        final String filename = fileName;

        LoadingController loading = new LoadingController(mActivity);
        loading.setBackListener(new LoadingController.BackListener() {
            @Override
            public void onBack() {
                mIsCanceled = true;
            }
        });
        // The longer wait message is used only for server coloring; its <br> tag is turned into a
        // newline for the loading text.
        String msgStr = StringsLocalizer.localize("Hold on, adding colors...<br>This can take up to 30 seconds.").replaceAll("<br>", "\n");
        loading.setText(localColoring ? StringsLocalizer.localize("Hold on, adding colors...") : msgStr);
        mActivity.getControllerStack().push(loading, ControllerStack.fadeTransition());

        new Thread(new Runnable() {
            // Cleared by the download callback, which may run on another thread, so it is volatile
            // for the polling loop below.
            private volatile boolean downloading = false;
            @Override
            public void run() {
                File file = new File(filename);
                try {
                    if (!file.exists()) {
                        downloading = true;
                        CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String fileName, boolean succeded) {
                                downloading = false;
                            }
                        });
                        // Polls every 100 ms until the download callback fires or the user
                        // cancels; a failed download still clears the flag, and the failure
                        // surfaces later when decoding or uploading the missing file.
                        while (downloading && !mIsCanceled) {
                            Thread.sleep(100);
                        }
                    }

                    // Checked after the download so a cancel during the wait skips the costly
                    // coloring step.
                    if (mIsCanceled) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });
                        return ;
                    }

                    File photoDir = file.getParentFile();
                    String shotName = quad.getShotFile().getName().replace(".jpg", "");
                    String fileNameExt;
                    int suffix = 1;
                    // Finds the first unused name: for shot "IMG", it tries IMG.1, and if
                    // IMG.1.jpg exists, IMG.2, and so on.
                    do {
                        fileNameExt = String.format(Locale.ENGLISH, "%s.%d", shotName, suffix++);
                    } while (new File(photoDir, String.format(Locale.ENGLISH, "%s.jpg", fileNameExt)).exists());

                    double startTime = iOSTime.getTimestampDouble();
                    final Bitmap coloredPhoto;
                    if (localColoring) {
                        Bitmap bmp = TurboJpeg.decodeFile(filename);
                        // The network colors the decoded bitmap in place; its return value is not
                        // used, and bmp itself becomes the result.
                        ColorizeCNN.colorize(bmp);
                        coloredPhoto = bmp;
                        EventLogger.logEvent("COLORIZE_TIME_LOCAL", iOSTime.getTimestampDouble() - startTime);
                    }
                    else {
                        coloredPhoto = Grease.colorize(filename);
                        EventLogger.logEvent("COLORIZE_TIME_SERVER", iOSTime.getTimestampDouble() - startTime);
                    }

                    // A cancel during coloring discards the result without saving anything.
                    if (mIsCanceled) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });
                        return ;
                    }

                    // A null bitmap means coloring failed; the loading screen is removed and an
                    // error dialog is shown.
                    if (coloredPhoto == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });
                        showError();
                        EventLogger.logEvent("COLORIZE_ERROR");
                        return;
                    }

                    AnnotatedQuad colorizedQuad = saveStandalonePhoto(photoDir, shotName, fileNameExt, innerPhotoIndex, coloredPhoto);
                    // Placed right after the source photo so the new photo sits next to it in the
                    // caller's list.
                    photosList.add(photoIndex + 1, colorizedQuad);

                    // UI work must run on the handler's thread; the loading screen is removed
                    // before either the callback or the result popup.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);

                            EventLogger.logEvent("COLORIZE_SHOW_RESULT");
                            if (mListener != null) {
                                mListener.onColorizationDone();
                            }
                            else {
                                showResultPopup(quad, coloredPhoto);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception, including a failed save, removes the loading screen and shows
                    // the generic error dialog.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);
                        }
                    });
                    showError();
                }
            }
        }).start();
    }

    /**
     * Safe to call from the worker thread, because the dialog itself is built inside a posted
     * runnable.
     */
    private void showError() {
        EventLogger.logEvent("COLORIZE_ERROR");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                        .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                        .show();
            }
        });
    }

    /**
     * Writes the full image, a 1000-px thumbnail, and copies under the extracted-shot suffix. The
     * reorder list is updated before any image file is written. Any IO or parse error propagates
     * to the worker's catch block.
     */
    private AnnotatedQuad saveStandalonePhoto(File photoDir, String shotName, String fileNameExt, int innerPhotoIndex, Bitmap coloredPhoto) throws Exception {
        float before = Math.max(coloredPhoto.getHeight(), coloredPhoto.getWidth());

        float scale1 = 256 / before;
        float scale2 = 1000 / before;
        // Scales are relative to the longest side. For a 3000 px side: the thumb is 256, thumb2 is
        // 1000 and thumb3 is 1024. For 800 px, scale3 is 0, so no thumb3 is made, and thumb2 is
        // enlarged to 1000.
        float scale3 = before > 1200 ? 1024 / before : 0;

        Bitmap thumb = Algo.createScaledBitmap(coloredPhoto, (int) (coloredPhoto.getWidth() * scale1), (int) (coloredPhoto.getHeight() * scale1), true);
        Bitmap thumb2 = Algo.createScaledBitmap(coloredPhoto, (int) (coloredPhoto.getWidth() * scale2), (int) (coloredPhoto.getHeight() * scale2), true);
        Bitmap thumb3 = null;
        if (scale3 != 0) {
            thumb3 = Algo.createScaledBitmap(coloredPhoto, (int) (coloredPhoto.getWidth() * scale3), (int) (coloredPhoto.getHeight() * scale3), true);
        }

        // The quad covers the whole of thumb2, from corner (0,0) to (width,height), since the
        // colorized photo needs no cropping.
        AnnotatedQuad quad = AnnotatedQuad.fromPoints(0, 0, thumb2.getWidth(), 0, thumb2.getWidth(), thumb2.getHeight(), 0, thumb2.getHeight());
        File reorderFile = new File(photoDir, "reorder.txt");
        // reorder.txt is a plist array of photo names. The new name "<fileNameExt>_0" is inserted
        // right after "<shotName>_<innerPhotoIndex>". If the source name is absent, the file is
        // left unchanged.
        if (reorderFile.exists()) {
            @SuppressWarnings("deprecation")
            NSArray extractedPhotoNames = (NSArray) PropertyListParser.parse(reorderFile);
            int index = extractedPhotoNames.indexOfObject(String.format(Locale.ENGLISH, "%s_%d", shotName, innerPhotoIndex));
            if (index >= 0) {
                List<NSObject> names = new ArrayList<>(Arrays.asList(extractedPhotoNames.getArray()));
                names.add(index + 1, new NSString(String.format("%s_0", fileNameExt)));
                PropertyListParser.saveAsXML(new NSArray(names.toArray(new NSObject[0])), reorderFile);
            }
        }

        File shotFile = new File(photoDir, fileNameExt + ".jpg");

        saveToFile(shotFile, coloredPhoto);
        saveToFile(new File(photoDir, fileNameExt + "_thumb.jpg"), thumb2);
        saveToFile(new File(photoDir, fileNameExt + quad.getExtractedShotSuffix() + ".jpg"), coloredPhoto);
        saveToFile(new File(photoDir, fileNameExt + quad.getExtractedShotSuffix() + "_thumb.jpg"), thumb);
        if (thumb3 != null) {
            saveToFile(new File(photoDir, fileNameExt + quad.getExtractedShotSuffix() + "_thumb2.jpg"), thumb3);
        }
        Quad.serializeToFile(new Quad[]{quad}, false, new File(photoDir, fileNameExt + "_quads.txt"));

        // Index 0 matches the "_0" entry added to the reorder list.
        quad.setInnerPhotoIndex(0);
        quad.setShotFile(shotFile);

        return quad;
    }

    /**
     * Nothing is shown if the collage cannot be built.
     */
    private void showResultPopup(AnnotatedQuad quad, Bitmap coloredPhoto) {
        String collageImage = createCollage(quad, coloredPhoto);
        if (collageImage == null) {
            return ;
        }
        mActivity.getControllerStack().push(new ShareSinglePhotoController(mActivity, collageImage, "COLORIZE", StringsLocalizer.localize("Share the magic")), mActivity.getControllerStack().fadeSlideBottomTransition());
    }

    private String createCollage(AnnotatedQuad quad, Bitmap coloredPhoto) {
        if (coloredPhoto == null) {
            return null;
        }

        int width = coloredPhoto.getWidth();
        int height = coloredPhoto.getHeight();
        Bitmap collage = null;
        Bitmap logo = null;
        Bitmap logoIcon = null;
        try {
            // The footer is 10% of the longest side. A 1000×800 photo yields a 1000×900 canvas,
            // with white filling the area below the photo.
            int footerHeight = (int) (Math.max(width, height) * 0.1);
            int padding = (int) UIUtils.dpToPx(4, mActivity);

            collage = Bitmap.createBitmap(width, height + footerHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(collage);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(coloredPhoto, 0, 0, paint);

            InputStream is = mActivity.getAssets().open("Images/colorized_by_dordanor.png");
            logoIcon = BitmapFactory.decodeStream(is);
            is.close();

            int logoFinalHeight = (int) (footerHeight * 0.4);
            // The logo is scaled to 40% of the footer height while keeping its aspect ratio; a 100
            // px footer gives a 40 px logo.
            logo = Bitmap.createScaledBitmap(logoIcon, logoIcon.getWidth() * logoFinalHeight / logoIcon.getHeight(), logoFinalHeight, true);

            // Right-aligned with a 12 dp margin; vertically at height + 30% of (padding + footer),
            // which is 800 + (4dp + 100) × 0.3 in the example above.
            canvas.drawBitmap(logo, width - logo.getWidth() - UIUtils.dpToPx(12, mActivity), (float) (height + (padding + footerHeight) * 0.3), paint);

            // Always written to the same cache path, so each collage overwrites the previous one.
            File f = new File(mActivity.getExternalCacheDir(), "collage");
            f.mkdirs();
            f = new File(f, "collage.jpg");
            saveToFile(f, collage);

            return f.getAbsolutePath();
        } catch (Exception e){
            return null;
        }
        finally {
            // Only bitmaps created here are recycled; coloredPhoto belongs to the caller and stays
            // usable.
            if (collage != null) {
                collage.recycle();
            }
            if (logo != null) {
                logo.recycle();
            }
            if (logoIcon != null) {
                logoIcon.recycle();
            }
        }
    }

    /**
     * Overwrites any existing file with JPEG at quality 85.
     */
    private static void saveToFile(File f, Bitmap b) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        fos.flush();
        fos.close();
    }

    public interface OnColorizationDone {
        void onColorizationDone();
    }
}
