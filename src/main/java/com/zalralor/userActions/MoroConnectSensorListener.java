/*
 * Watches accelerometer readings and logs a shake whenever the total acceleration exceeds two and
 * a half times gravity. Accuracy changes are ignored.
 */
package com.zalralor.userActions;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorEvent;

import com.zalralor.helpers.Logger;

/**
 * Notices a shake of the device from the accelerometer.
 */
public class MoroConnectSensorListener implements SensorEventListener {
	public static final String TAG = MoroConnectSensorListener.class.getName();
	/**
	 * About 24.5 m/s². Readings include gravity, so a device at rest reads about 9.81 and stays
	 * well below this.
	 */
	private static final float SHAKE_THRESHOLD = 2.5f * 9.81f;

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Length of the acceleration vector: for example, x=20, y=10, z=9.81 gives about 24.4,
		// which is not a shake.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			Logger.logi(TAG, "Shake detected");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
