/*
 * Checks that the calibration screen listens to the magnetic sensor and reacts only to that
 * sensor's accuracy reports. It asks for calibration while accuracy is low, finishes once accuracy
 * is high, and unregisters when destroyed.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The compass calibration screen. */
public class CompassCalibrationTest extends AppBase {

    @Test
    public void onlyCompassAccuracyCountsAndClosingReleasesTheSensors() {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before setup, since the screen's listener is registered while it
        // starts.
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetometer);
        ActivityController<NavCorrectActivity> screen = Robolectric.buildActivity(NavCorrectActivity.class).setup();
        NavCorrectActivity activity = screen.get();
        assertTrue(shadowOf(manager).hasListener(activity.sensorEventListener, magnetometer));

        // the accelerometer reports high accuracy at once; it says nothing of the compass
        activity.sensorEventListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        idle();
        assertNull(dialog());

        // Low accuracy from the magnetometer brings the calibration request, and confirming it
        // leaves the screen open.
        activity.sensorEventListener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        click(dialogWith("请校准指南针"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // High accuracy from the magnetometer ends calibration, and confirming that dialog closes
        // the screen.
        activity.sensorEventListener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        click(dialogWith("指南针已校准"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The listener is checked only after a full destroy.
        screen.pause().stop().destroy();
        assertFalse(shadowOf(manager).hasListener(activity.sensorEventListener, magnetometer));
    }
}
