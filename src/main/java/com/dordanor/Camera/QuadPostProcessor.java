/*
 * Runs one post-processing pass for a captured quad: it shows a processing overlay, waits until
 * the extracted image or its thumbnail can be decoded, then runs the subclass's processInternal on
 * a worker thread. The result is handed back through the listener on the main thread: on success
 * the overlay becomes the post-processed view, or completion is reported at once; on failure the
 * overlay is cleared and an error is shown for the original quad. Subclasses supply the two
 * overlay views and the processing step, and may read the margins stored by the latest processQuad
 * call.
 */
package com.dordanor.Camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.util.Arrays;

public abstract class QuadPostProcessor {
    /**
     * Receives overlay changes, completion and errors; the result callbacks in actuallyProcessQuad
     * are posted to the main thread.
     */
    protected final QuadProcessingListener mQuadProcessingListener;
    private final boolean mShouldShowPostProcessingView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Overwritten on every processQuad call, so the overload without margins resets it to null
     * before processing starts.
     */
    protected int[] mPhotoMargins;

    public QuadPostProcessor(QuadProcessingListener quadProcessingListener, boolean shouldShowPostProcessingView) {
        mShouldShowPostProcessingView = shouldShowPostProcessingView;
        mQuadProcessingListener = quadProcessingListener;
    }

    protected abstract View getProcessingView(boolean firstProcessing);

    protected abstract View getPostProcessedView(final AnnotatedQuad quad);

    /**
     * Called on a background thread, not the main thread, once the extracted image decodes; its
     * return value chooses the success or error branch.
     */
    protected abstract boolean processInternal(final AnnotatedQuad quad);


    /**
     * Same as the full overload with no photo margins.
     */
    public void processQuad(final AnnotatedQuad quad, final AnnotatedQuad originalQuad, boolean firstProcessing) {
        processQuad(quad, null, originalQuad, firstProcessing);
    }

    public void processQuad(final AnnotatedQuad quad, int[] photoMargins, final AnnotatedQuad originalQuad, boolean firstProcessing) {

        if (photoMargins != null) {
            Log.i("QuadPostProcessor", "Processing quad with margins : " + Arrays.toString(photoMargins));
        }
        mPhotoMargins = photoMargins;

        // The processing overlay is installed on the caller's thread before any waiting for the
        // image begins.
        View processingView = getProcessingView(firstProcessing);
        mQuadProcessingListener.setOverlayView(processingView);

        actuallyProcessQuad(quad, originalQuad);
    }

    private void actuallyProcessQuad(final AnnotatedQuad quad, final AnnotatedQuad originalQuad) {
        final File extractedFile = new File(quad.getExtractedFile());
        // Thumbnail path is the extracted path with ".jpg" replaced, e.g. "/x/a.jpg" becomes
        // "/x/a_thumb2.jpg".
        final File extractedFileThumb = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));

        // Polls every 50 ms on the main looper until either file exists; this code sets no limit
        // on attempts.
        if (!extractedFile.exists() && !extractedFileThumb.exists()) {
            // Wait for the extracted image to be written before using it
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actuallyProcessQuad(quad, originalQuad);
                }
            }, 50);
        } else {
            // Load the image off the main thread; retry later if it is not readable yet
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    // Prefer the thumbnail, which loads quicker than the full resolution image
                    if (extractedFileThumb.exists()) {
                        bitmap = Algo.loadBitmap(extractedFileThumb);
                    } else {
                        bitmap = Algo.loadBitmap(extractedFile);
                    }

                    // A null decode is treated as a partly written file, so the whole check
                    // restarts from the existence test.
                    if (bitmap == null) {
                        // Wait for the extracted image to be written before using it
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                actuallyProcessQuad(quad, originalQuad);
                            }
                        }, 50);
                    } else {
                        // The decoded bitmap itself is not passed on; its successful load only
                        // shows that the file is ready.
                        final boolean processSuccess = processInternal(quad);

                        // Report the result on the UI thread
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The camera-resume broadcast is sent on every outcome, before the
                                // result is handled.
                                LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CameraFancyAnimationView.CameraResume"));
                                if (processSuccess) {
                                    if (mShouldShowPostProcessingView) {
                                        View postProcessView = getPostProcessedView(quad);
                                        mQuadProcessingListener.setOverlayView(postProcessView);
                                        // A null post-processed view means there is nothing to
                                        // show, so completion is reported straight away; with a
                                        // view, this method reports no completion.
                                        if (postProcessView == null) {
                                            mQuadProcessingListener.onPostProcessingCompleted(true);
                                        }
                                    } else {
                                        mQuadProcessingListener.onPostProcessingCompleted(true);
                                        mQuadProcessingListener.setOverlayView(null);
                                    }
                                } else {
                                    // On failure the listener gets the original quad, not the
                                    // processed one.
                                    mQuadProcessingListener.setOverlayView(null);
                                    mQuadProcessingListener.showError(originalQuad);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public interface QuadProcessingListener {
        void onPostProcessingCompleted(boolean shouldAddQuadToContext);
        void setOverlayView(View overlay);
        void showError(final AnnotatedQuad quad);
    }

    /**
     * The dialog's button has no listener, so tapping it only dismisses the dialog.
     */
    public static void showGenericError(Context ctx) {
        (new AlertDialog.Builder(ctx))
                .setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                .show();
    }
}
