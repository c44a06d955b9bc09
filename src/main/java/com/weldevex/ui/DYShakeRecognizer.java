/*
 * Turns accelerometer readings into a preview gesture event. start registers this object with the
 * sensor, and each reading is converted to g-force and compared with a threshold. At most one
 * event is raised per second, and it is dispatched synchronously to every registered consumer on
 * the sensor callback thread.
 */
package com.weldevex.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;

/**
 * Listens to the accelerometer and raises DY_GESTURE_RECOGNIZED with PREVIEW_EXP_GESTURE when the
 * device is shaken, at most once a second.
 */
public class DYShakeRecognizer implements SensorEventListener
{
	/**
	 * Compared with the total acceleration divided by standard gravity; a device lying at rest
	 * reads about 1.
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	/**
	 * Starts at zero, so the first shake always passes the one-second gap check.
	 */
	private long mLastShake;

	/**
	 * Registers with the accelerometer; a device without one never raises the gesture.
	 */
	public void start(Context context)
	{
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Example: a reading of (20, 20, 9.81) m/s² becomes about (2.04, 2.04, 1.0) g, whose
		// magnitude of 3.05 exceeds 2.7.
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY && now - mLastShake > 1000)
		{
			mLastShake = now;
			DYAbstractEventsDispatcher.dispatch(new DYEventMsgHolder(DYEvents.DY_GESTURE_RECOGNIZED, new DYGestureRecognizedMsg(DYGestureRecognizedMsg.DYGesture.PREVIEW_EXP_GESTURE)));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
