package com.briritia.neotreksgrid;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.briritia.neotreksgrid.utilities.TSUtils;

/** this object is a wrapper for Accelerometer and a Magnetic field sensors
 * which should support Compass behaviour. This class is used to detect support only at the moment
 */
public class Compass {
	boolean initialized = false;
	Sensor accelerometer;
	Sensor magField;
	SensorManager sensorManager;
	boolean isAvailable = false;
	
	public Compass(SensorManager sensorManager)
	{
		this.sensorManager = sensorManager;
	}
	
	/** Sensors are supported and this is not tablet */
	public boolean isSupported(Activity currentActivity)
	{
		boolean supported = false;
		// Tablets always report unsupported, without querying any sensor.
		if (!TSUtils.isTablet(currentActivity)) {
			// Sensors are looked up only on the first call and then reused, including a null
			// result.
			if(!initialized)
			{
				this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				this.magField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				initialized = true;
			}
			// Both sensors are required; either one alone is not enough.
			supported = (this.accelerometer != null && this.magField != null) ? true : false;
		}
		return supported;
	}

}
