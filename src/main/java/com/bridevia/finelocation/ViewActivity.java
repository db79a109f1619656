/*
 * Drives a local HTML page in a WebView that shows the device's live position, compass heading and
 * network state. onCreate loads one of two asset pages, chosen by the "network" extra and carrying
 * a showmap parameter. It exposes JsInterface to the page as "control" and starts a once-a-second
 * timer. Each tick posts to a main-thread handler, which checks GPS, then pushes the network
 * state, the last location and the intent's type and data into page functions. Location updates
 * begin when the page first reaches full progress, and the sensor listeners begin 3 s after
 * creation. Each fix is sent to the page as JSON and to Tracker.Sent no more than once every 30 s.
 * onDestroy cancels the timer and removes the location and sensor listeners.
 */
package com.bridevia.finelocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.PointData;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.Tracker;
import com.bridevia.classes.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ViewActivity extends BaseActivity {
    /**
     * The timer's own thread only posts messages to handler. onDestroy cancels the timer and sets
     * it to null.
     */
    Timer timer = new Timer();
    String type = "";
    String data = "";
    WebView web_view;
    View view_statusbar;

    /**
     * A Handler built without a Looper binds to the thread that creates it, here the main thread
     * during field setup, so the WebView and dialog calls below run on the UI thread. Message 1
     * arrives once per second, so while GPS is off the alert is requested on every tick.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    iniGps();
                    iniNetwork();
                    sentLocation();
                    sentData();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            tag = "ViewActivity";
            mContext = this;
            setting = new SettingHelper(mContext);

            setContentView(R.layout.activity_view);

            // Sizes the layout_menu spacer to the bottom navigation-bar inset, so a 48 px bar
            // gives a 48 px tall spacer.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_menu), (v, insets) -> {
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = bottomInset;
                v.setLayoutParams(params);
                return insets;
            });

            //状态栏
            view_statusbar = findViewById(R.id.view_statusbar);
            // Gives the status-bar spacer the height stored in StaticClass.statusBarHeight.
            ViewGroup.LayoutParams layoutParams = view_statusbar.getLayoutParams();
            layoutParams.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParams);

            Intent running = getIntent();
            // These are null when the extra is absent. sentData turns that into the text "null"
            // through String.valueOf.
            type = running.getStringExtra("type");
            data = running.getStringExtra("data");

            //webview
            web_view = findViewById(R.id.web_view);
            // Wide viewport with overview mode fits the page to the screen width. Pinch zoom is on
            // with the on-screen buttons hidden. JavaScript is required for the page functions and
            // the control interface.
            WebSettings webSettings = web_view.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            web_view.setWebViewClient(new WebViewClient() {
                View loading;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link the page follows loads in this same WebView instead of leaving
                    // the app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each page start lays a full-size loading view over the WebView.
                    // onPageFinished removes whichever view is held in the field.
                    loading = View.inflate(mContext, R.layout.view_loading, null);
                    view.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.removeView(loading);
                }


            });
            web_view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress == 100) {
                        // Location is set up only once the page has fully loaded, so the first
                        // gps() call finds the page's functions. The null check keeps later loads
                        // from registering again; iniLocation clears the field when setup fails,
                        // so a later load tries again.
                        if (mLocationManager == null) {
                            iniLocation();
                        }
                    }
                }
            });
            // Page script reaches the methods of JsInterface through this name, for example
            // control.pointAdd(name, desc).
            web_view.addJavascriptInterface(new JsInterface(), "control");

            // A missing extra defaults to false, which selects view0.html. true selects
            // view1.html.
            boolean network = running.getBooleanExtra("network", false);
            String showmap = setting.getSetting("map");
            // A missing or empty map setting becomes "0". A user whose flag matches the fixed
            // value below always gets "1".
            if (showmap == null || showmap.contentEquals("")) {
                showmap = "0";
            }
            User user = new User(mContext);
            if (user.flag.equalsIgnoreCase("13000000000")) {
                showmap = "1";
            }
            String url = "file:///android_asset/html/view0.html?showmap=" + showmap;
            if (network) {
                url = "file:///android_asset/html/view1.html?showmap=" + showmap;
            }
            web_view.loadUrl(url);

            Handler handlerd = new Handler();
            // The sensor listeners are registered 3 seconds after creation, not immediately, and
            // not at all once the screen has closed.
            handlerd.postDelayed(new Runnable() {
                public void run() {
                    if (!isDestroyed()) iniSensors();
                }
            }, 3000);

            // The task only posts message 1. The schedule starts at once and repeats every 1000
            // ms, and at a fixed rate, so ticks delayed by a busy thread are caught up.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        android.os.Message message = new android.os.Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            };
            timer.scheduleAtFixedRate(task, 0, 1000);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void sentData() {
        try {
            // JSONObject.quote escapes and double-quotes each value, so a type of a"b reaches the
            // page as "a\"b" and cannot break the call.
            execJavaScript("sentdata(" + JSONObject.quote(String.valueOf(type)) + "," + JSONObject.quote(String.valueOf(data)) + ")");
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Runs on every tick, so turning GPS off mid-session is noticed within a second.
     */
    private void iniGps() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            //GPS开关
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps) {
                ShowAlert("请确保GPS可以使用！");
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Starts at -1, which matches neither 0 nor 1, so the first tick always shows the toast once.
     * After that the toast appears only on a change, while network() is called on every tick.
     */
    int network = -1;

    private void iniNetwork() {
        try {
            boolean isnet = StaticClass.network(mContext);
            int data = isnet ? 1 : 0;
            if (network != data) {
                network = data;
                ShowToast("网络状态变更");
            }
            execJavaScript("network(" + network + ");");
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    SensorManager sensorManager;
    Sensor sensor;

    private void iniSensors() {
        try {
            // Both sensor listeners are registered on the main thread by default, which is why
            // their callbacks can call execJavaScript directly.
            sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }

            // The magnetic field sensor is only checked for presence. Heading is computed from the
            // accelerometer and magnetic field readings.
            if (sensor != null) {
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * The last reading of each sensor is kept, so every event from either sensor recomputes the
     * heading with the freshest value of the other.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {
        float[] accelerometerValues = new float[3];// 定义数组保存传感器的数
        float[] magneticFieldValues = new float[3];// 定义数组保存传感器的数值

        final float sensitivity = 5; // 灵敏度
        float olDegree;

        int navcorrect = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticFieldValues = event.values.clone();
                }
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values.clone();
                }
                float values[] = new float[3];
                float R[] = new float[9];
                SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
                SensorManager.getOrientation(R, values);
                // 经过SensorManager.getOrientation(R, values);得到的values值为弧度
                // values[0]: azimuth（方位角），表示绕Z轴逆时针角度（手机绕Z轴旋转负角度）为正角度
                // values[1]: pitch（倾斜角），表示绕X轴逆时针角度（手机绕X轴旋转负角度）为正角度
                // values[2]: roll（翻转角），表示绕Y轴逆时针角度（手机绕Y轴旋转负角度）为正角度
                float degree = (float) Math.toDegrees(values[0]);
                // Only changes of more than 5 degrees are sent. From an old value of 10, a new 14
                // is dropped, while 16 is sent and becomes the new baseline. Azimuth runs from
                // -180 to 180, so moving from 179 to -179 counts as 358 and is sent.
                if (Math.abs(degree - olDegree) > sensitivity) {
                    olDegree = degree;// 赋新值

                    // The heading in degrees reaches the page as a quoted string, not a number.
                    execJavaScript("direction('" + degree + "');");
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            try {
                // Accuracy below SENSOR_STATUS_ACCURACY_HIGH counts as a poor report. Reports
                // 3 to 9 in a row show a toast, report 10 opens the calibration dialog, and later
                // ones show the toast again. Any high-accuracy report resets the count.
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    navcorrect++;
                    // The dialog appears only when the count is exactly 10, so it opens at most
                    // once per run of poor reports.
                    if (navcorrect == 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("指南针需要校准");
                        builder.setTitle("提示");
                        builder.setPositiveButton("立即校准", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    // Opens the calibration screen. The dialog has already been
                                    // dismissed before this starts.
                                    Intent navcorrect = new Intent(mContext, NavCorrectActivity.class);
                                    startActivity(navcorrect);
                                } catch (Exception ex) {
                                    Logs.add(tag, ex);
                                }
                            }
                        });
                        builder.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (navcorrect > 2) {
                        ShowToast("指南针需要校准");
                    }
                } else {
                    navcorrect = 0;
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    };

    //gps

    LocationManager mLocationManager = null;
    /**
     * The provider name chosen in iniLocation, which is reused by requestLocation and the update
     * registration.
     */
    String pProvider;
    /**
     * Holds the most recent non-null fix so the timer can send it again every second.
     */
    Location locationdata = null;

    private void iniLocation() {
        try {
            //获取系统实例对象
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // 创建一个Criteria对象
            Criteria criteria = new Criteria();
            // 设置精确度
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // 设置是否需要返回海拔信息
            criteria.setAltitudeRequired(true);
            // 设置是否需要返回方位信息
            criteria.setBearingRequired(true);
            // 设置是否需要返回速度信息
            criteria.setSpeedRequired(true);
            // 设置是否允许付费服务
            criteria.setCostAllowed(true);
            // 设置对电量的需求
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // 为提供者选择信息提供最大的标准
            pProvider = mLocationManager.getBestProvider(criteria, true);

            // Either fine or coarse permission is enough. Only when both are missing is setup
            // abandoned and the manager cleared.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mLocationManager = null;
                ShowAlert(" 请开启定位权限！ ");
                return;
            }
            // The last known fix is pushed to the page first, then updates are requested with a 0
            // ms and 0 m minimum so that every new fix is delivered.
            requestLocation();
            mLocationManager.requestLocationUpdates(pProvider, 0, 0, locationListener);
        } catch (Exception ex) {
            mLocationManager = null;
            Logs.add(tag, ex);
        }
    }

    /**
     * Maps GnssStatus constellation constants to display names. Any value not listed gives an
     * empty string.
     */
    private String getConstellationName(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_UNKNOWN:
                return "Unknown";
            case GnssStatus.CONSTELLATION_GPS:
                return "Gps";
            case GnssStatus.CONSTELLATION_SBAS:
                return "Sbas";
            case GnssStatus.CONSTELLATION_GLONASS:
                return "Glonass";
            case GnssStatus.CONSTELLATION_QZSS:
                return "Qzss";
            case GnssStatus.CONSTELLATION_BEIDOU:
                return "Beidou";
            case GnssStatus.CONSTELLATION_GALILEO:
                return "Galileo";
            default:
                return "";
        }
    }

    private void sentLocation() {
        try {
            // Before the first fix, locationdata is null and updateToNewLocation does nothing.
            updateToNewLocation(locationdata);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Static, so the 30 s limit is shared by every instance and persists when the activity is
     * recreated.
     */
    static long time = 0;

    private void updateToNewLocation(Location location) {
        try {
            if (location != null) {
                locationdata = location;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", location.getLatitude());
                jsonObject.put("longitude", location.getLongitude());
                jsonObject.put("provider", location.getProvider());
                // This is the device clock when the message is built, not the time of the fix, so
                // a fix sent again by the timer carries a fresh time each second.
                jsonObject.put("locationtime", getFullTimes());
                jsonObject.put("speed", location.getSpeed());
                jsonObject.put("accuracy", location.getAccuracy());
                jsonObject.put("altitude", location.getAltitude());

                execJavaScript("gps('" + jsonObject.toString() + "');");

                // time 0 means nothing has been sent yet. After a send at T, fixes at T+10 s are
                // skipped and the first one at T+30 s or later is sent.
                if (time == 0 || System.currentTimeMillis() - time >= 30000) {
                    time = System.currentTimeMillis();

                    Tracker.Sent(mContext, location.getLongitude(), location.getLatitude());
                }
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Needs mLocationManager and pProvider set by iniLocation. It is called from there and again
     * whenever a provider is switched on.
     */
    private void requestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ShowAlert(" 请开启定位权限！ ");
                return;
            }

            Location l = mLocationManager.getLastKnownLocation(pProvider);
            updateToNewLocation(l);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Pushes the last known fix straight away instead of waiting for the next update.
        public void onProviderEnabled(String provider) {
            requestLocation();
        }

        public void onProviderDisabled(String provider) {
            // Only an alert is shown. The listener stays registered, so updates resume once the
            // provider is enabled again.
            ShowAlert(" 定位已停止！ ");
        }

        public void onLocationChanged(Location location) {
            //如果位置发生变化,重新显示
            updateToNewLocation(location);
        }
    };


    public class JsInterface {
        @JavascriptInterface
        public void pointAdd(String name, String desc) {// 加入定位点
            try {
                PointData pointData = new PointData(mContext);
                // Stores the named point through PointData. The result string returned by Add is
                // what the alert shows.
                String r = pointData.Add(name, desc);
                if (r != "") {
                    ShowAlert(r);
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    }

    private void execJavaScript(String data) {
        try {
            // Every script is logged before it runs, including the once-a-second calls. The result
            // callback ignores the value the page returns.
            Logs.add(tag, data);
            web_view.evaluateJavascript(data, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private String getFullTimes() {
        // A 24-hour pattern in the device's default time zone, with second precision.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        String date = df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
        return date;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling stops further ticks. Setting the field to null makes any later use of
            // timer fail with an exception instead of scheduling again.
            timer.cancel();
            timer = null;
            // mLocationManager is null when location setup never ran or failed, so there is
            // nothing to remove in that case.
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
            }
            sensorManager.unregisterListener(sensorEventListener);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
