/*
 * Drives the android.hardware.Camera API: it shows the preview in a TextureView's SurfaceTexture
 * and saves full-resolution JPEG stills. open picks the first back-facing camera, the largest
 * picture size and a preview size with a matching aspect ratio, then starts the preview with
 * continuous focus. A capture needs two flags: takePicture sets mRequestedCapture and
 * prepareCapture sets mFocusLocked, either after an autofocus pass or at once in negative mode.
 * executeCapture fires only when both flags are set, so the two calls may come in either order.
 * resetCamera clears the flags and restores continuous focus and the preview; it runs after every
 * picture, when the flash changes and when a capture is aborted. Callbacks are posted through
 * mHandler.
 */
package com.dordanor.Camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * the android.hardware.Camera version of the SnapshotTaker
 */
public class SnapshotTaker1 extends SnapshotTaker
{
	/**
	 * Largest allowed difference between the preview and picture width/height ratios; 4:3 is 1.333
	 * and 16:9 is 1.778, so a 16:9 preview is rejected for a 4:3 picture.
	 */
	private static final float PREVIEW_RATIO_DIFF = 0.1f;
	private Camera mCamera;
	private SurfaceTexture mPreviewSurface;
	/**
	 * Bound to the looper of the thread that builds this object; every callback and each flag
	 * change made from camera callbacks goes through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set by takePicture; executeCapture waits for it together with mFocusLocked, and resetCamera
	 * clears it.
	 */
	private boolean mRequestedCapture;

	private int mCameraId;

	private boolean mNegative;

	/**
	 * Set once focusing is done (or skipped in negative mode), so a pending request can fire.
	 */
	private boolean mFocusLocked;
	/**
	 * True from the moment takePicture is issued on the camera until resetCamera runs; while it is
	 * set, abortCapture refuses to abort.
	 */
	private boolean mCaptureInProgress;

	private Camera.Size mFullResSize;

	private int mSensorOrientation;
	/**
	 * Fixed at construction from the display rotation, so a later rotation is not reflected in
	 * preview orientation or EXIF.
	 */
	private final int mDisplayOrientation;
	protected SnapshotTaker1(TextureView textureView, boolean negative, Callbacks callbacks)
	{
		super(textureView, callbacks);
		mPreviewSurface = textureView.getSurfaceTexture();
		mNegative = negative;
		// The view's context must be an Activity, or this cast fails.
		Display display = ( (Activity) textureView.getContext() ).getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		switch ( rotation )
		{
		case Surface.ROTATION_0:
			mDisplayOrientation = 0;
			break;
		case Surface.ROTATION_90:
			mDisplayOrientation = 90;
			break;
		case Surface.ROTATION_180:
			mDisplayOrientation = 180;
			break;
		case Surface.ROTATION_270:
			mDisplayOrientation = 270;
			break;
		default:
			mDisplayOrientation = 0;
		}
	}

	@Override
	public boolean abortCapture()
	{
		if ( mCaptureInProgress == false )
		{
			resetCamera();
			return true;
		}

		return false;
	}

	@Override
	protected void close(CameraError cameraError)
	{
		// Each step has its own try, so a failure in an earlier step still lets release run.
		try
		{
			mCamera.setPreviewCallbackWithBuffer( null );
			mCamera.cancelAutoFocus();
		}
		catch ( Exception e )
		{
		}
		try
		{
			mCamera.stopPreview();
		}
		catch ( Exception e )
		{
		}
		try
		{
			mCamera.release();
		}
		catch ( Exception e )
		{}

		mCamera = null;
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public boolean open(int w, int h, CameraPosition desiredCamera)
	{
		boolean opened = false;
		try
		{
			// The flags are cleared first, so state left from a previous session cannot start a
			// capture.
			mCaptureInProgress = false;
			mFocusLocked = false;
			mRequestedCapture = false;
			mCamera = Camera.open( mCameraId = findBestCameraId() );

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo( mCameraId, info );
			mSensorOrientation = info.orientation;

			// Must run before calculatePreviewSizeByRatio, which reads mFullResSize for the target
			// ratio.
			updateFullResSize();
			Camera.Size previewSize = calculatePreviewSizeByRatio(mCamera);
			mCamera.setPreviewTexture(mPreviewSurface);
			Camera.Parameters cameraParams = mCamera.getParameters();
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			cameraParams.setPictureSize(mFullResSize.width, mFullResSize.height);
			cameraParams.setPreviewSize(previewSize.width, previewSize.height);
			// TORCH rather than a shot flash, so the light stays on during the preview while the
			// flash is enabled.
			cameraParams.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			// Camera sizes are landscape; when the desired preview is portrait the dimensions are
			// swapped, so a 1920×1080 preview is reported as 1080×1920.
			if (previewSize.width > previewSize.height && mDesiredPreviewHeight > mDesiredPreviewWidth)
				mCallbacks.onPreviewSizeChanged(previewSize.height, previewSize.width, 0);
			else mCallbacks.onPreviewSizeChanged(previewSize.width, previewSize.height, 0);

			mCamera.setParameters(cameraParams);

			mCamera.startPreview();
			// Runs after startPreview; it uses mDisplayOrientation from the constructor.
			applyScreenRotation( mCameraId, mCamera );

			mCamera.enableShutterSound( false );
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					mCallbacks.onCaptureStarted();
				}
			} );

			opened = true;
		}
		catch ( Exception e )
		{
			// Reported as SnapshotTaker2 does, so the caller does not wait for a preview that
			// never starts.
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					mCallbacks.onError( CameraError.DEVICE );
				}
			} );
		}

		return opened;
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public boolean prepareCapture()
	{
		try
		{
			if (mNegative)
			{
				mFocusLocked = true; // skip autofocus and capture directly
				executeCapture();
			}
			else
			{
				Camera.Parameters autoFocusParams = mCamera.getParameters();
				autoFocusParams.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
				mCamera.setParameters( autoFocusParams );
				mCamera.autoFocus( new Camera.AutoFocusCallback()
				{

					@Override
					public void onAutoFocus(boolean success, Camera camera)
					{
						// Posted so the flags are changed on the handler's thread, the same one
						// that calls takePicture.
						mHandler.post( new Runnable()
						{
							@Override
							public void run()
							{
								mFocusLocked = true;
								executeCapture();
							}
						} );
					}
				} );
			}

			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	@Override
	public void setFlashOn(boolean on)
	{
		// Only a real change resets the camera; resetCamera then applies the new flash mode
		// through the parameters.
		if ( isFlashOn() != on )
		{
			super.setFlashOn(on);
			resetCamera();
		}
	}


	@Override
	public void takePicture()
	{
		// If focus is not locked yet, nothing happens now; prepareCapture's callback fires the
		// capture later.
		mRequestedCapture = true;
		executeCapture();
	}

	private void applyScreenRotation(int cameraId, Camera camera)
	{
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo( cameraId, info );

		int result;
		// Example: a back sensor at 90 gives 90 with the display at 0 and 0 with the display at
		// 90; a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0, then 0
		// after the mirror step.
		if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		{
			result = ( info.orientation + mDisplayOrientation ) % 360;
			result = ( 360 - result ) % 360; // compensate the mirror
		}
		else
		{ // back-facing
			result = ( info.orientation - mDisplayOrientation + 360 ) % 360;
		}
		camera.setDisplayOrientation( result );
	}

	/**
	 * Keeps the supported preview sizes within PREVIEW_RATIO_DIFF of the full-resolution ratio,
	 * then picks the largest one whose area does not exceed the desired area, or the smallest of
	 * them if all are larger. With a 4000×3000 picture, 1440×1080 passes and 1920×1080 does not.
	 * If no size passes, get(-1) throws and null is returned; open then fails on previewSize and
	 * posts CameraError.DEVICE.
	 */
	private Camera.Size calculatePreviewSizeByRatio(Camera camera)
	{
		try
		{
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			float fullResRatio = mFullResSize.width / (float) mFullResSize.height;
			List<Camera.Size> filteredSizes = new ArrayList<Camera.Size>();
			for (Camera.Size sz : sizes)
			{
				int w = sz.width;
				int h = sz.height;
				float currentRatio = w / (float) h;
				if (Math.abs(fullResRatio - currentRatio) <= PREVIEW_RATIO_DIFF)
				{
					filteredSizes.add(sz);
				}
			}

			// largest first; pick the first one not exceeding the desired area
			Collections.sort(filteredSizes, new CompareSizesByArea(false));
			int desiredArea = mDesiredPreviewWidth * mDesiredPreviewHeight;
			Camera.Size resolution = null;
			for (Camera.Size candidate : filteredSizes)
			{
				int currArea = candidate.width * candidate.height;
				if (currArea <= desiredArea)
				{
					resolution = candidate;
					break;
				}
			}

			// The list is sorted largest first, so its last item is the smallest area.
			if (resolution == null) resolution = filteredSizes.get(filteredSizes.size() - 1);

			return resolution;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void executeCapture()
	{
		// Both preconditions must hold; whichever of takePicture and prepareCapture comes second
		// triggers the shot.
		if ( mFocusLocked == false || mRequestedCapture == false ) return;

		mCaptureInProgress = true;
		try
		{
			mCamera.takePicture( new Camera.ShutterCallback()
			{

				@Override
				public void onShutter()
				{
					mHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							mCallbacks.onShutterClick();
						}
					} );
				}
			}, null, new JPEGCallback( getScreenRotation() ) );
		}
		catch ( Exception e )
		{
			// If the shot cannot start, the flags are cleared and the preview is restored, so a
			// new capture can be requested.
			resetCamera();
		}
	}

	/**
	 * Returns the first back-facing camera, or 0 if there is none.
	 */
	private int findBestCameraId()
	{
		int numberOfCameras = Camera.getNumberOfCameras();
		int bestCameraId = 0;
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i , info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				bestCameraId = i;
				break;
			}
		}

		return bestCameraId;
	}

	private void resetCamera()
	{
		mCaptureInProgress = false;
		mFocusLocked = false;
		mRequestedCapture = false;

		try
		{
			// Each step has its own try, so a failed cancel does not stop the preview restart.
			mCamera.cancelAutoFocus();
		}
		catch ( Exception e )
		{
		}

		try
		{
			Camera.Parameters cont = mCamera.getParameters();
			cont.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
			cont.setFlashMode( isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );

			mCamera.setParameters( cont );
		}
		catch ( Exception e )
		{
		}

		try
		{
			// The preview has to be started again here, because android.hardware.Camera stops it
			// after takePicture.
			mCamera.startPreview();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Keeps the supported picture size with the largest area in mFullResSize; if the list is empty
	 * it sets null, and it returns false only when reading the sizes throws.
	 */
	private boolean updateFullResSize()
	{
		try
		{
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			long maxResolution = 0;
			Camera.Size resolution = null;
			for (Camera.Size candidate : sizes)
			{
				long curr = candidate.width * candidate.height;
				if (curr > maxResolution)
				{
					maxResolution = curr;
					resolution = candidate;
				}
			}

			mFullResSize = resolution;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Orders sizes by pixel area; false gives descending order, which calculatePreviewSizeByRatio
	 * relies on.
	 */
	private static class CompareSizesByArea implements Comparator<Camera.Size>
	{

		private boolean mAscending;

		public CompareSizesByArea(boolean ascending)
		{
			mAscending = ascending;
		}

		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs)
		{
			// We cast here to ensure the multiplications won't overflow
			return Long.signum( (long) lhs.width * lhs.height - (long) rhs.width * rhs.height ) * ( mAscending ? 1 : -1 );
		}

	}
	private final class JPEGCallback implements Camera.PictureCallback
	{

		private int mOrientation;
		public JPEGCallback(int screenRotationOffset)
		{
			mOrientation = screenRotationOffset;
		}

		private int getExifRotation()
		{
			// Adds the sensor angle and the shot-time rotation offset and subtracts the display
			// angle; sensor 90, display 0 and offset 0 give 90, which maps to
			// ORIENTATION_ROTATE_90, and any result that is not 90, 180 or 270 maps to normal.
			int requiredRotation = ( mSensorOrientation + 360 - mDisplayOrientation + mOrientation ) % 360;
			switch ( requiredRotation )
			{
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			default:
				return ExifInterface.ORIENTATION_NORMAL;
			}
		}

		@Override
		public void onPictureTaken(final byte[] data, @SuppressWarnings( "deprecation" ) Camera camera)
		{
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// The target file is chosen on the handler thread; only the write runs through
					// Promise.runAsync.
					final File capturedFile = mCallbacks.newPictureFile();
					Promise<Object> savingDone = Promise.runAsync( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// Written to a temp file first and renamed only after EXIF is set,
								// so the target path appears only once complete.
								File tmpFile = FileUtils.tempForFile( capturedFile );
								FileOutputStream imageOutput = new FileOutputStream( tmpFile );
								try
								{
									imageOutput.write( data );
								}
								finally
								{
									imageOutput.close();
								}

								try
								{
									ExifInterface ei = new ExifInterface( tmpFile.getAbsolutePath() );
									ei.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf( getExifRotation() ) );
									ei.saveAttributes();
								}
								catch ( Exception e )
								{
									// An EXIF failure is only logged; the picture is still renamed
									// and reported as taken.
									Log.d( "EXIF", "Failed updating EXIF" );
									e.printStackTrace();
								}

								if ( !tmpFile.renameTo( capturedFile ) )
									throw new IOException( "Failed renaming " + tmpFile + " to " + capturedFile );
							}
							catch ( Exception e )
							{
								// Reported through savingDone's onError, not as a snapshot.
								throw new RuntimeException( e );
							}
						}
					} ).onSuccess( new Promise.SuccessCallback<Object>()
					{

						@Override
						public void onSuccess( Object obj )
						{
							mCallbacks.onSnapshotTaken(capturedFile );
						}
					} );

					savingDone.onError( new Promise.Callback<Object>()
					{

						@Override
						public void run()
						{
							mCallbacks.onError(CameraError.SAVE);
						}
					} );
				}
			} );

			// Runs right away, before the file is saved, so the preview resumes and the flags are
			// clear for the next shot.
			resetCamera();
		}
	}
}
