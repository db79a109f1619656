/*
 * Keeps a compass calibration screen open until the magnetic field sensor reports high accuracy.
 * onCreate inflates the layout, sizes the status bar spacer and calls iniSensors. From then on the
 * listener's accuracy callback drives the screen: it prompts the user again on low accuracy and
 * confirms, then finishes, on high accuracy. onDestroy removes the listener from every sensor in
 * one call.
 */
package com.bridevia.finelocation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

/**
 * 校准指南针
 */
public class NavCorrectActivity extends BaseActivity {

	/**
	 * Compass calibration screen. It reacts only to the magnetic field sensor's accuracy changes
	 * and closes once accuracy reaches high.
	 */
	SensorManager sensorManager;
	/**
	 * Holds the magnetic field sensor. It is null when the device has none or no SensorManager was
	 * obtained, and then nothing is registered.
	 */
	Sensor sensor;
	View view_statusbar;

	SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Accuracy changes from the accelerometer are ignored here, although it is registered
			// too.
			if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
			// Confirming the dialog finishes the activity; lower values just prompt again.
			if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("指南针已校准");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.create().show();
			} else {
				ShowAlert("请校准指南针");
			}
		}

		// Readings are not used, so the screen reacts only to accuracy changes.
		public void onSensorChanged(SensorEvent event) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			tag = "NavCorrectActivity";
			mContext = this;
			setting = new SettingHelper(mContext);
			
			setContentView(R.layout.activity_navcorrect);
			
			view_statusbar = findViewById(R.id.view_statusbar);
			ViewGroup.LayoutParams statusParams = view_statusbar.getLayoutParams();
			// Sets the spacer's height to StaticClass.statusBarHeight in pixels.
			statusParams.height = StaticClass.statusBarHeight;
			view_statusbar.setLayoutParams(statusParams);

			iniSensors();
		} catch (Exception ex) {
			Logs.add(tag, ex);
		}
	}

	/**
	 * The magnetic field sensor's presence gates registration. The listener goes on the
	 * accelerometer and magnetic field sensors; only the magnetic field's accuracy counts.
	 */
	private void iniSensors() {
		try {
			this.sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
			// When sensorManager is null, sensor is never assigned and stays null, so neither
			// registration runs.
			if (sensor != null) {
				sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception ex) {
			Logs.add(tag, ex);
		}
	}    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (sensorManager != null) {
				// Unregistering by listener alone removes it from both the accelerometer and the
				// magnetic field sensor.
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception ex) {
			Logs.add(tag, ex);
		}
	}
}
