/*
 * Simulates a camera for a demo by playing a bundled video in a VideoView and, when a picture is
 * requested, copying a matching image asset into the callback-supplied file. setupVideo must run
 * first: it loads the video and installs hooks that pause at start and jump back to 3000 ms at the
 * end, then playVideo resumes playback and records the start time that prepareCapture checks.
 * takePicture schedules its work on mHandler, and the shared mCaptureStart and mTookPhoto fields
 * let abortCapture cancel a pending shot and block repeat shots.
 */
package com.dordanor.Camera;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.dordanor.Core.FileUtils;
import com.dordanor.Views.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SnapshotTakerDemo extends SnapshotTaker {

    /**
     * Set once the demo photo has been written; it makes prepareCapture and abortCapture return
     * false until setupVideo clears it.
     */
    private boolean mTookPhoto;
    private Activity mActivity;
    private final int mDisplayOrientation;
    private VideoView mVideoView;

    private Handler mHandler = new Handler();
    /**
     * Time of the latest takePicture call; zero means no shot is pending, which is how
     * abortCapture cancels the delayed runnable.
     */
    private long mCaptureStart;
    private String mVideoPath;
    /**
     * Wall-clock time when playVideo resumed playback, used for the 3-second gate in
     * prepareCapture.
     */
    private long mVideoStartTime;

    protected SnapshotTakerDemo(VideoView videoView, Callbacks callbacks) {
        super(null, callbacks);
        mActivity = (Activity) videoView.getContext();
	    mVideoView = videoView;

        // Converts the Surface rotation constant to degrees; any value other than 90, 180 or 270
        // becomes 0.
        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (orientation) {
        case Surface.ROTATION_90:
            mDisplayOrientation = 90;
            break;
        case Surface.ROTATION_180:
            mDisplayOrientation = 180;
            break;
        case Surface.ROTATION_270:
            mDisplayOrientation = 270;
            break;
        case Surface.ROTATION_0:
        default:
            mDisplayOrientation = 0;
        }

	    mCallbacks.onCaptureStarted();
    }

    /**
     * Cancels a pending shot by zeroing mCaptureStart so the delayed runnable exits early; returns
     * false once the photo has already been produced.
     */
    @Override
    public boolean abortCapture() {
        if (mTookPhoto) {
            return false;
        }
        mCaptureStart = 0;
        return true;
    }

    @Override
    protected void close(CameraError aError) {
    }

    @Override
    public boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition cameraPosition)
	{
		// The callback is posted rather than called directly, so it arrives after open has
		// returned true.
		mHandler.post(new Runnable() {
			public void run() {
				mCallbacks.onCaptureStarted();
			}
		});
		return true;
	}

    public void playVideo() {
        // Removes the pause-on-start hook installed by setupVideo before resuming.
        mVideoView.setStartRunnable(null);
        mVideoView.resume();
        mVideoStartTime = System.currentTimeMillis();
    }

	@Override
	public boolean prepareCapture()
	{
        if (mVideoPath == null) {
            return false;
        }

        if (!mVideoView.isPlaying()) {
            return false;
        }

        if (mTookPhoto) {
            return false;
        }

        // Capture is allowed only after more than 3000 ms of playback; for example, playback
        // started at t=10000 is ready at t=13001.
        return System.currentTimeMillis() - mVideoStartTime > 3000;
    }

    public void setupVideo(String videoPath) {
        // True when a video was already set up, in which case the delayed resume below is skipped.
        boolean restart = mVideoPath != null;
        mTookPhoto = false;
        mVideoPath = videoPath;

        mVideoView.setStartRunnable(new Runnable() {
            @Override
            public void run() {
                mVideoView.pause();
            }
        });
        mVideoView.setEndRunnable(new Runnable() {
            @Override
            public void run() {
                mVideoView.seekTo(3000);
            }
        });
        String videoPathFinal = FileUtils.pathForAsset(videoPath, mActivity);
        mVideoView.setup(Uri.parse("file://" + videoPathFinal), false);

        if (!restart) {
            // On the first setup, resume playback after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoView.resume();
                }
            }, 100);
        }
    }

    public void stopDemoVideo() {
        mVideoView.teardown();
    }

    @Override
    public void takePicture() {
        // The timestamp goes into both the field and a final local, so the runnable can tell
        // whether a later call replaced it.
        final long captureStart = mCaptureStart = System.currentTimeMillis();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, a call at t=1000 runs at about t=1650 and proceeds because 650 ≥
                // 600; if another call at t=1300 reset mCaptureStart, this runnable sees only 350
                // ms and returns.
                if (mCaptureStart == 0) {
                    return;
                }
                if (System.currentTimeMillis() - mCaptureStart < 600) {
                    return;
                }
                if (captureStart != mCaptureStart) {
                    // Another capture was scheduled since
                    return;
                }
                mCallbacks.onShutterClick();

				mTookPhoto = true;
				// The photo asset shares the video's name with .mp4 replaced by .jpg, e.g.
				// clip.mp4 becomes clip.jpg.
				String photoAsset = mVideoPath.replace(".mp4", ".jpg");
                final File localFile = mCallbacks.newPictureFile();

                try {
                    // The asset is copied into a temporary file and then renamed onto localFile;
                    // any failure is logged and onSnapshotTaken is never called.
                    final File outTmpFile = FileUtils.tempForFile(localFile);
                    try (InputStream from = mActivity.getAssets().open(photoAsset);
                         OutputStream to = new FileOutputStream(outTmpFile)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = from.read(buffer)) > 0) {
                            to.write(buffer, 0, bytesRead);
                        }
                    }
                    if (!outTmpFile.renameTo(localFile))
                        throw new Exception("Failed renaming " + outTmpFile + " to " + localFile);
                } catch (Exception e) {
                    Log.e("SnapshotDemo", "Unable to take demo photo.", e);
                    return;
                }

                // onSnapshotTaken fires 400 ms after the copy, about 1050 ms after takePicture.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onSnapshotTaken(localFile);
                    }
                }, 400);
            }
        }, 650);
    }
}
