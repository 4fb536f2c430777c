/*
 * Base class for camera snapshot takers that opens the camera only once every pause has been
 * matched by a resume, and closes it on the first pause. Subclasses implement opening, closing and
 * capture, and report results through Callbacks. A Handler made at construction is shared with
 * subclasses. The static factory picks a subclass from the negative and slides flags.
 */
package com.dordanor.Camera;

import android.os.Handler;
import android.view.TextureView;

import java.io.File;

public abstract class SnapshotTaker {

	public enum CameraPosition {
		FRONT, BACK, EXTERNAL;

		/**
		 * BACK has no case of its own and takes the default branch, so it yields 1.
		 */
		public int getFacing() {
			switch ( this ) {
				case FRONT:
					return 0;
				case EXTERNAL:
					return 2;
				default:
					return 1;
			}
		}
	}

	public interface Callbacks {

		File newPictureFile();

		void onPreviewSizeChanged( int previewWidth, int previewHeight, int desiredPreviewWidth );

		void onError( SnapshotTaker.CameraError cameraError );

		void onShutterClick();

		void onBacklightDetected();

		void onCaptureStarted();

		void onSnapshotTaken( File file );

		void onCaptureEnded();
	}

	public enum CameraError {DEVICE, SAVE}

	protected int mDesiredPreviewWidth;
	protected int mDesiredPreviewHeight;

	/**
	 * Starts at 1, so a new object is paused and its first resume opens the camera.
	 */
	private int mPauseCount = 1;
	private int mScreenRotation = 0;
	private boolean mFlashOn;
	protected Handler mHandler = new Handler();
	protected Callbacks mCallbacks;

	protected SnapshotTaker( TextureView textureView, Callbacks callbacks ) {
		mCallbacks = callbacks;
	}

	public abstract boolean prepareCapture();

	public abstract void takePicture();

	public abstract boolean abortCapture();

	protected abstract void close( CameraError error );

	protected abstract boolean open( int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition cameraPosition );

	public boolean isPaused() {
		return mPauseCount > 0;
	}

	public void pause() {
		// Closes only when the count goes from 0 to 1, so a nested pause does not close again;
		// null means no error.
		if ( 1 == ++mPauseCount ) { close( null ); }
	}

	public void resume( int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition cameraPosition ) {
		mDesiredPreviewWidth = desiredPreviewWidth;
		mDesiredPreviewHeight = desiredPreviewHeight;

		--mPauseCount;
		// Each resume must match an earlier pause, with the starting count counting as one, so an
		// extra resume throws.
		if ( mPauseCount < 0 ) { throw new RuntimeException( "Negative pause count: " + mPauseCount ); }

		// For example, from open, pause, pause, resume leaves the count at 1 and the camera
		// closed; a second resume reaches 0 and opens it.
		if ( 0 == mPauseCount ) { open( desiredPreviewWidth, desiredPreviewHeight, cameraPosition ); }
	}

	public int getScreenRotation() { return mScreenRotation; }

	public void setScreenRotation( int screenRotation ) { mScreenRotation = screenRotation; }

	public static SnapshotTaker newSnapshotTaker( TextureView textureView, boolean negative, boolean slides, Callbacks callbacks ) {
		// The first subclass is used only when both flags are false.
		if ( !negative && !slides ) {
			return new SnapshotTaker1( textureView, negative, callbacks );
		} else {
			return new SnapshotTaker2( textureView, negative, slides, callbacks );
		}
	}

	public boolean isFlashOn() {
		return mFlashOn;
	}

	public void setFlashOn( boolean flashOn ) {
		mFlashOn = flashOn;
	}
}
