package com.bridevia.finelocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

/** Job 22: the compass calibration screen. */
public class CompassCalibrationTest extends AppBase {

    @Test
    public void lowAccuracyAsksAgainAndHighConfirmsAndCloses() {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        NavCorrectActivity activity = Robolectric.setupActivity(NavCorrectActivity.class);
        assertTrue(shadowOf(manager).hasListener(activity.sensorEventListener, accelerometer));

        activity.sensorEventListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        click(dialogWith("请校准指南针"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity.sensorEventListener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        click(dialogWith("指南针已校准"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
