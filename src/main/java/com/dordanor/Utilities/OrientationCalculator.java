/*
 * Extends the accelerometer reader to choose a screen orientation of 0, 90, 180 or 270 degrees
 * from the smoothed gravity vector. After attach, a Timer runs updateOrientationAngles immediately
 * and then every 300 ms on the timer's thread. Changes reach the listener through a Handler
 * created on the constructing thread. detach cancels the task and timer and expects a prior
 * attach, since it uses mUpdateTask directly.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Determines what your ideal orientation should be, based on the current
 * gravity vector reported by the accelerometer.
 */
public class OrientationCalculator extends AccelerometerReader {
	private static final long SAMPLE_MS = 300;
	/**
	 * A Surface.ROTATION_* constant, not degrees, passed to getX and getY so the axes are read in
	 * that display's frame.
	 */
	private final int mNativeOrientation;

	private int mOrientation = 0;

	private Handler mHandler = new Handler();
	private OrientationListener mOrientationListener;
	private TimerTask mUpdateTask;
	private Timer mUpdateTimer = new Timer();

	public OrientationCalculator(Activity activity) {
		mNativeOrientation =
			activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	private void setOrientation(int orientation) {
		if (mOrientation != orientation) {
			mOrientation = orientation;
			final OrientationListener listener = mOrientationListener;
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override public void run() {
						// The listener receives mOrientation as it is when the post runs, which
						// may be newer than the value that triggered it.
						listener.onOrientationChanged(mOrientation);
					}
				});
			}
		}
	}

	private void updateOrientationAngles() {
		int orientation = getOrientation();
		final float fx = Math.abs(getX(mNativeOrientation));
		final float fy = Math.abs(getY(mNativeOrientation));
		final float fiffy = Math.abs(getY(mNativeOrientation));
		float max = Math.max(fx, Math.max(fy, fiffy));
		// Only readings between G/2 and 1.5G, about 4.9 to 14.7, are accepted; anything else keeps
		// the current orientation.
		if (max < G/2.0f ||
			max > G * 3.0f/2.0f) {
			// reading too weak or too strong to be gravity alone
			return;
		}
		// The dominant axis decides; for example, x=-9 and y=2 makes fx the maximum, and negative
		// x gives 90.
		if (max == fx) {
			if (getX(mNativeOrientation) > 0) {
				orientation = 270;
			} else {
				orientation = 90;
			}
		} else if (max == fy) {
			if (getY(mNativeOrientation) > 0) {
				orientation = 0;
			} else {
				orientation = 180;
			}
		}
		setOrientation(orientation);
	}

	@Override public void attach(SensorManager sensorManager) {
		super.attach(sensorManager);
		mUpdateTask = new TimerTask() {
			@Override public void run() {
				updateOrientationAngles();
			}
		};
		// detach cancels and nulls the timer, and a cancelled Timer cannot schedule again, so a
		// fresh one is made here.
		if (mUpdateTimer == null) {
			mUpdateTimer = new Timer();
		}
		mUpdateTimer.scheduleAtFixedRate(mUpdateTask, 0, SAMPLE_MS);
	}

	@Override public void detach() {
		mUpdateTask.cancel();
		mUpdateTask = null;
		mUpdateTimer.cancel();
		mUpdateTimer = null;
		super.detach();
	}

	public int getOrientation() {
		return mOrientation;
	}

	public OrientationListener getOrientationListener() {
		return mOrientationListener;
	}

	public void setOrientationListener(OrientationListener orientationListener) {
		mOrientationListener = orientationListener;
	}

	public interface OrientationListener {
		void onOrientationChanged(int orientation);
	}
}
