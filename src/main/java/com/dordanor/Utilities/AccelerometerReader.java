/*
 * Listens for accelerometer events and keeps an exponentially smoothed value per axis, which getX,
 * getY and getZ return remapped for a display rotation. attach registers the listener and throws
 * if called again without an intervening detach, which unregisters it and allows a later attach.
 * Subclasses can change the averaging, sampling period and report latency through the protected
 * factory and getters.
 */
package com.dordanor.Utilities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class AccelerometerReader implements SensorEventListener {
	/**
	 * Standard gravity in m/s², the units of the accelerometer values.
	 */
	public static final float G = 9.81f;
	private final ValueAvg mAvgX = createValueAvg();
	private final ValueAvg mAvgY = createValueAvg();
	private final ValueAvg mAvgZ = createValueAvg();
	private SensorManager mSensorManager;

	public void attach(SensorManager sensorManager) {
		if (mSensorManager != null) {
			throw new RuntimeException(getClass().getName() +
				" is already attached");
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor,
			getSamplingPeriodUs(), getMaxReportLatencyUs());
		mSensorManager = sensorManager;
	}

	protected ValueAvg createValueAvg() {
		return new ExpAvg(0.1f);
	}

	public void detach() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		/* noop */
	}

	protected int getMaxReportLatencyUs() {
		return 2;
	}

	protected int getSamplingPeriodUs() {
		return SensorManager.SENSOR_DELAY_NORMAL;
	}

	float getX() {
		return getX(Surface.ROTATION_0);
	}

	/**
	 * Maps device axes into the frame of a rotated display; at ROTATION_90, a reading of x=0,
	 * y=9.81 gives getX -9.81 and getY 0. Unknown rotations are treated as ROTATION_0.
	 */
	float getX(int displayRotation) {
		switch (displayRotation) {
		case Surface.ROTATION_90:
			return -1.f * mAvgY.getValue();
		case Surface.ROTATION_180:
			return -1.f * mAvgX.getValue();
		case Surface.ROTATION_270:
			return mAvgY.getValue();
		default:
			return mAvgX.getValue();
		}
	}

	float getY() {
		return getY(Surface.ROTATION_0);
	}

	float getY(int displayRotation) {
		switch (displayRotation) {
		case Surface.ROTATION_90:
			return mAvgX.getValue();
		case Surface.ROTATION_180:
			return -1.f * mAvgY.getValue();
		case Surface.ROTATION_270:
			return -1.f * mAvgX.getValue();
		default:
			return mAvgY.getValue();
		}
	}

	float getZ() {
		return getZ(Surface.ROTATION_0);
	}

	/**
	 * Z is returned unchanged because display rotation turns only within the screen plane.
	 */
	float getZ(int displayRotation) {
		return mAvgZ.getValue();
	}

	@Override public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		// Accelerometer events carry x, y and z in values 0 to 2.
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		mAvgX.addValue(x);
		mAvgY.addValue(y);
		mAvgZ.addValue(z);
	}

	public interface ValueAvg {
		float addValue(float value);
		float getValue();
	}

	public static final class ExpAvg implements ValueAvg {
		private float mBias;
		private float mValue;
		private boolean mGotFirstValue = false;

		public ExpAvg(float bias) {
			mBias = bias;
		}

		public float addValue(float value) {
			if (mGotFirstValue) {
				// Each new sample gets weight mBias; with 0.1, a first value of 10 followed by 0
				// gives 0.1*0 + 0.9*10 = 9.
				mValue = mBias*value + (1.0f - mBias)*mValue;
			} else {
				// The first sample seeds the average directly, so it does not start pulled toward
				// 0.
				mValue = value;
				mGotFirstValue = true;
			}
			return mValue;
		}

		public float getValue() {
			return mValue;
		}
	}
}
