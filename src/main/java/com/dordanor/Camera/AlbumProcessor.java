/*
 * Runs album fixing on a private looper thread that the constructor starts. Each fixAlbum call
 * queues a message; the worker then lists the album folder, picks the .jpg shots that have no
 * matching "_quads.txt" file and passes their paths to Album.runDetectionForShots. Detection
 * progress is turned into localized text and posted to the callbacks on the main thread. terminate
 * quits the worker's looper, and onTerminated is posted once the loop has returned. The worker
 * publishes its looper and handler through volatile fields, so fixAlbum only queues work after the
 * worker has created its handler.
 */
package com.dordanor.Camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumProcessor {

    /**
     * Both methods are invoked on the main thread through mMainHandler.
     */
    public interface Callbacks {
        void onProgress(String shortPhrase);
        void onTerminated(final File mAlbumFile);
    }

    private final File mAlbumFile;
    private final Callbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static final int MSG_FIX_ALBUM = 1;
    private volatile Looper mLooper;
    private volatile Handler mHandler;
    private volatile boolean mIsWorking;
    private volatile boolean mTerminateRequested;

    public AlbumProcessor(File albumFile, Callbacks callbacks) {
        mAlbumFile = albumFile;
        mCallbacks = callbacks;
        mThread.start();
    }

    /**
     * Does nothing when the worker has not yet created its handler or terminate has already
     * cleared it; repeated calls queue one scan each.
     */
    public void fixAlbum() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_FIX_ALBUM);
        }
    }

    /**
     * If the worker has not published its looper yet, only the flag is set and the worker quits
     * its own looper before looping. quitSafely lets messages that are already due finish before
     * loop returns.
     */
    public void terminate() {
        mTerminateRequested = true;
        if (mLooper != null) {
            mLooper.quitSafely();
            mLooper = null;
            mHandler = null;
        }
    }

    /**
     * True only while a scan is running on the worker; messages still waiting in the queue are not
     * counted.
     */
    public boolean hasPendingFixes() {
        return mIsWorking;
    }

    private final Album.ProgressListener mProgressListener = new Album.ProgressListener() {

        @Override
        public void onProgress(final ProgressStage stage, final float prec) {

            // Stages other than the two handled below keep this generic text.
            String message = StringsLocalizer.localize("Processing...");
            // The fraction is truncated to a whole percent, so 0.456 becomes "45", then formatted
            // for the default locale.
            String formatPrec = NumberFormat.getNumberInstance().format((int)(prec * 100f));
            switch (stage) {
                case DETECTION:
                    message = String.format(StringsLocalizer.Localize("Detecting") + " %s%%...", formatPrec);
                    // Near 0% or 100% the number is dropped and only "Detecting" is shown.
                    if (prec > .99f || prec < .01f) {
                        message = StringsLocalizer.localize("Detecting");
                    }
                    break;

                case CROPPING:
                    message = String.format(StringsLocalizer.Localize("Cropping") + " %s%%...", formatPrec);
                    break;
            }

            final String msg = message;
            // Copied into a final local so the posted Runnable can capture it; the callback runs
            // on the main thread.
            mMainHandler.post(new Runnable() { public void run() { mCallbacks.onProgress(msg); }});
        }

        @Override
        public boolean shouldCancel() {
            // Detection is never cancelled from here.
            return false;
        }
    };

    private final Thread mThread = new Thread() {
        public void run() {
            // Must run before the handler below is created, because that handler binds to this
            // thread's looper.
            Looper.prepare();

            // Both settings are read once per worker thread and reused by every scan.
            final boolean isNegative = Application.get().getResources().getBoolean(R.bool.shootingNegative);
            final boolean isJustOne = Application.get().getResources().getBoolean( R.bool.shootingJustOne);

            mLooper = Looper.myLooper();
            mHandler = new Handler(mLooper) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_FIX_ALBUM: {
                            mIsWorking = true;

                            long start = System.currentTimeMillis();

                            final Set<String> allFiles = new HashSet<String>();
                            final List<String> filesToScan = new ArrayList<String>();

                            try {
                                // If the folder cannot be listed, the loop throws and the
                                // exception is caught, leaving the set empty, so detection runs
                                // with no files.
                                String[] fileList = mAlbumFile.list();
                                for (String file : fileList) {
                                    allFiles.add(file);
                                }
                            } catch (Exception e) {
                                // no-op
                            }

                            String mAlbumPath = mAlbumFile.getAbsolutePath();
                            // Lets file names be appended directly to form full paths.
                            if (!mAlbumPath.endsWith("/")) {
                                mAlbumPath += "/";
                            }

                            for (String fileName : allFiles) {

                                // Only .jpg shots count; names containing "inner" or "thumb" are
                                // skipped.
                                if (!fileName.endsWith(".jpg") || fileName.contains("inner") || fileName.contains("thumb")) {
                                    continue;
                                }

                                // A shot that was already processed has a sibling file, e.g.
                                // "a.jpg" next to "a_quads.txt", and is not scanned again.
                                String quadFileName = fileName.replaceAll(".jpg", "_quads.txt");
                                if (allFiles.contains(quadFileName)) {
                                    continue;
                                }

                                filesToScan.add(mAlbumPath + fileName);
                            }
                            Log.d("omer", String.format("ALBUM TIME look for new shots: %d", (System.currentTimeMillis() - start)));

                            try {
                                start = System.currentTimeMillis();
                                Album.runDetectionForShots(Application.get(), filesToScan, isNegative, isJustOne, mProgressListener);
                                Log.d("omer", String.format("ALBUM TIME detect&crop: %d", (System.currentTimeMillis() - start)));
                            } catch (Exception e) {
                            }

                            // Reset after detection whether it succeeded or threw.
                            mIsWorking = false;
                            break;
                        }
                        default:
                            throw new RuntimeException("Received unknown message: " + msg.what);
                    }
                }
            };
            // Covers terminate being called before mLooper was published, when terminate itself
            // could not quit the looper.
            if (mTerminateRequested) {
                Looper.myLooper().quitSafely();
                mHandler = null;
            }
            Looper.loop();

            // Reached only after the looper quits, so onTerminated is delivered after the worker
            // has stopped looping.
            mMainHandler.post(new Runnable() { public void run() { mCallbacks.onTerminated(mAlbumFile); }});
        }
    };
}
