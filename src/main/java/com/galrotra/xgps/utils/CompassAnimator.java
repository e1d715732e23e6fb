/*
 * Turns accelerometer and magnetometer readings into a compass heading, rotating every registered
 * ImageView to match and keeping a text heading such as NE. Each sensor's values are smoothed by
 * lowPassFilter. Once both sensors have reported, onSensorChanged builds a rotation matrix,
 * converts the azimuth to degrees, corrects it for landscape and wraps it. It then animates all
 * compasses from the last angle to the new one. register starts both sensors when the first view
 * is added and unregister stops them when the last is removed.
 */
package com.galrotra.xgps.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CompassAnimator implements SensorEventListener {

    private float currentDegree = 0f;
    private float previousAzimuth = 0f;

    /*
    Low-pass filter factors: accelerometer readings are smoothed more strongly than magnetometer readings
     */
    private float alphaGPS = 0.05f;
    /**
     * Weight given to each new magnetometer reading; a higher value follows changes faster.
     */
    private float alphaCompass = 0.5f;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private List<ImageView> compasses;

    /**
     * Null until each sensor first reports; that first reading is stored as-is and becomes the
     * smoothing buffer.
     */
    private float[] gravity;
    private float[] geomagnetic;

    private Context appContext;
    private String headingText;

    public CompassAnimator(Context context) {
        appContext = context.getApplicationContext();
        sensorManager = (SensorManager)
                appContext.getSystemService(Context.SENSOR_SERVICE);
        accelerometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        compasses = new ArrayList<ImageView>();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int orientation =appContext.getResources().getConfiguration().orientation;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The clone, not the event's own array, becomes the stored buffer that later readings
            // are blended into in place.
            gravity = lowPassFilter(event.values.clone(), gravity, true);
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = lowPassFilter(event.values.clone(), geomagnetic, false);
        }

        if (gravity != null && geomagnetic != null) {
            float R[] = new float[9];
            // getRotationMatrix returns false in some conditions, such as free fall, and such
            // readings are dropped.
            boolean success = SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);

            if (success) {
                float orientationAxis[] = new float[3];
                SensorManager.getOrientation(R, orientationAxis);
                float azimuth = orientationAxis[0];
                // Radians to degrees, for example -π/2 becomes -90.
                azimuth = (float) (360 * azimuth / (2 * Math.PI));

                Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // In landscape the screen is turned a quarter, so 90 is added for ROTATION_90 and
                // subtracted for any other rotation.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(display.getRotation() == Surface.ROTATION_90) {
                        azimuth = azimuth + 90;
                    } else {
                        azimuth = azimuth - 90;
                    }

                }
                // Only one wrap is applied, bringing the angle into 0 to 360; for example -90 - 90
                // = -180 becomes 180.
                if (azimuth < 0) {
                    azimuth = azimuth + 360;
                }
                else if (azimuth > 360) {
                    azimuth = azimuth - 360;
                }
                setHeadingText(azimuth);

                // The rotation pivots at each view's center and runs from the angle left by the
                // last animation to the negative azimuth, so the image turns opposite to the
                // heading.
                RotateAnimation ra = new RotateAnimation(
                        currentDegree,
                        -azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);

                ra.setDuration(210L);

                // fillAfter holds the final angle after the 210 ms run, so the next animation
                // starts where this one ended.
                ra.setFillAfter(true);

                for (ImageView compass : compasses) {
                    compass.startAnimation(ra);
                }
                currentDegree = -azimuth;
                previousAzimuth = azimuth;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Exponential smoothing done in place: new = old + alpha × (current − old). With alpha 0.05,
     * old 0 and a reading of 10, the value moves to 0.5.
     */
    private float[] lowPassFilter(float[] currentSensorValues, float[] smoothedValues, boolean isGPS) {
        float alpha = alphaCompass;
        if (isGPS) {
            alpha = alphaGPS;
        }

        if (smoothedValues != null) {
            for (int i = 0; i < currentSensorValues.length; i++) {
                smoothedValues[i] = smoothedValues[i] + alpha * (currentSensorValues[i] - smoothedValues[i]);
            }
            return smoothedValues;
        }
        return currentSensorValues;
    }

    private void setHeadingText(float azimuth) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(6);
        // Eight 45-degree sectors centered on each direction; for example 30 falls in (22.5, 67.5]
        // and gives NE. The last branch is reached only by values in no range, such as NaN.
        if (azimuth > 337.5 || azimuth <= 22.5) {
            headingText = "N";
        } else if (azimuth > 22.5 && azimuth <= 67.5) {
            headingText = "NE";
        } else if (azimuth > 67.5 && azimuth <= 112.5) {
            headingText = "E";
        } else if (azimuth > 112.5 && azimuth <= 157.5) {
            headingText = "SE";
        } else if (azimuth > 157.5 && azimuth <= 202.5) {
            headingText = "S";
        } else if (azimuth > 202.5 && azimuth <= 247.5) {
            headingText = "SW";
        } else if (azimuth > 247.5 && azimuth <= 292.5) {
            headingText = "W";
        } else if (azimuth > 292.5 && azimuth <= 337.5) {
            headingText = "NW";
        } else {
            headingText = "Heading Unavailable";
        }
    }

    public String getHeadingText() {
        return headingText;
    }

    public void register(ImageView obj) {
        // Duplicate views are ignored, and sensors are registered only when the list goes from
        // zero views to one.
        if(!compasses.contains(obj)) {
            compasses.add(obj);
            if (compasses.size() == 1) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void unregister(ImageView obj) {
        compasses.remove(obj);
        // Removing a view that was never registered leaves the list unchanged, yet the sensors are
        // still unregistered whenever the list ends up empty.
        if (compasses.size() == 0) {
            sensorManager.unregisterListener(this);
            sensorManager.unregisterListener(this);
        }
    }
}
