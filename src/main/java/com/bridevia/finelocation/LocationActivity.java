/*
 * Hosts a local HTML map page in a WebView and feeds it device data by running JavaScript in it. A
 * one-second timer posts message 1 to a main-thread handler. Each tick pushes user and record
 * counts, checks that GPS is enabled, reports the network state and replays the last fix. When the
 * page first reaches full progress, iniLocation subscribes to location updates and GNSS satellite
 * status, and a sensor listener sends compass headings. The page calls back through the "control"
 * interface to add points, tracks and areas, and onDestroy cancels the timer and unregisters the
 * listeners.
 */
package com.bridevia.finelocation;

import android.annotation.SuppressLint;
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
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bridevia.classes.AreaData;
import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.PointData;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.Tracker;
import com.bridevia.classes.TrackerData;
import com.bridevia.classes.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity {

    /**
     * Plain spacer whose height is set to StaticClass.statusBarHeight in onCreate, so the page
     * starts below the status bar.
     */
    View view_statusbar;
    WebView web_view;

    /**
     * Created with the instance and scheduled once in onCreate; onDestroy cancels it and sets it
     * to null.
     */
    Timer timer = new Timer();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. Timer ticks therefore reach the WebView, whose methods must be called on that
     * thread, through here.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Message 1 is the only one handled, and one is posted each second. The four steps
            // push record counts, alert while GPS is off, send the network state and resend the
            // stored fix, in that order.
            switch (msg.what) {
                case 1:
                    sentData();
                    iniGps();
                    iniNetwork();
                    sentLocation();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // tag, mContext and setting are assigned first because every later step logs with tag
            // or builds helpers from mContext.
            this.tag = "MainActivity";
            this.mContext = LocationActivity.this;
            this.setting = new SettingHelper(this.mContext);
            this.setContentView(R.layout.activity_location);

            View layout_menu = this.findViewById(R.id.layout_menu);
            // The menu layout is sized to the bottom navigation-bar inset so it works as a spacer.
            // The insets are returned unconsumed, so other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(layout_menu, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = insets.bottom;
                v.setLayoutParams(params);
                return windowInsets;
            });

            view_statusbar = this.findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams params = view_statusbar.getLayoutParams();
            params.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(params);

            this.web_view = this.findViewById(R.id.web_view);
            // Wide viewport with overview mode fits the page to the screen width, and pinch zoom
            // works with no on-screen buttons. JavaScript must be on, since all data reaches the
            // page through evaluateJavascript and the "control" bridge.
            WebSettings websettings = this.web_view.getSettings();
            websettings.setUseWideViewPort(true);
            websettings.setLoadWithOverviewMode(true);
            websettings.setJavaScriptEnabled(true);
            websettings.setBuiltInZoomControls(true);
            websettings.setDisplayZoomControls(false);
            websettings.setSupportZoom(true);
            // Returning true after loadUrl keeps every navigation inside this same WebView.
            this.web_view.setWebViewClient(new WebViewClient(){

                  // Loading overlay for the current page load: it is inflated and added on each
                  // page start and removed when the page finishes.
                  View loading;
                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                      view.loadUrl(url);
                      return true;
                  }

                  @Override
                  public void onPageStarted(WebView view, String url, Bitmap favicon) {
                      super.onPageStarted(view, url, favicon);
                      loading = View.inflate(mContext, R.layout.view_loading, null);
                      view.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                  }

                  @Override
                  public void onPageFinished(WebView view, String url) {
                      super.onPageFinished(view, url);
                      view.removeView(loading);
                  }
              });
            this.web_view.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Location setup runs once, after the page reports 100% progress, so the
                    // page's JavaScript functions exist before the first fixes reach them.
                    // iniLocation clears mLocationManager again when setup fails, so a later page
                    // load runs it again, for example once permission has been granted.
                    if(newProgress == 100 && mLocationManager == null){
                        iniLocation();
                    }
                }
            });
            // Page script reaches JsInterface under the name "control", for example
            // control.pointAdd(name, desc).
            this.web_view.addJavascriptInterface(new JsInterface(), "control");

            // The "network" extra, false when absent, selects index1.html instead of index0.html.
            boolean network = getIntent().getBooleanExtra("network", false);
            // A missing or empty "map" setting becomes "0". The value goes into the showmap query
            // parameter, so network true with an empty setting loads index1.html with showmap=0.
            String type = this.setting.getSetting("map");
            if(type == null || type.contentEquals("")){
                type = "0";
            }

            User user = new User(this.mContext);
            // A user whose flag equals this exact string always gets showmap=1, whatever the
            // setting says.
            if(user.flag.equalsIgnoreCase("10000000000")){
                type = "1";
            }

            String url = "file:///android_asset/html/index0.html?showmap=" + type ;

            if (network) {
                url = "file:///android_asset/html/index1.html?showmap=" + type;
            }
            this.web_view.loadUrl(url);

            // The compass starts 3 s after creation, on the main looper, unless the screen has
            // closed by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                     if (!isDestroyed()) iniSensors();
                }

            }, 3000);


            // Runs on the timer's own thread and only posts message 1, leaving all WebView work to
            // the handler.
            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    try {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            };

            // The first tick runs immediately, then one runs every 1000 ms at a fixed rate.
            this.timer.scheduleAtFixedRate(task, 0, 1000);

        } catch (Exception e) {
            // Any failure during setup is only logged, and the screen stays open with whatever was
            // set up before it.
            Logs.add(this.tag, e);
        }
    }

    /**
     * Calls userdata(isvip, points, tracks, areas) in the page, with each count taken from the
     * length of GetAll(). With 3 points, no tracks and 1 area the call ends in ",3,0,1);".
     */
    private void sentData() {
        try {
            User user = new User(this.mContext);
            PointData pointData = new PointData(this.mContext);
            TrackerData trackerData = new TrackerData(this.mContext);
            AreaData areaData = new AreaData(this.mContext);

            execJavaScript("userdata(" + user.isvip + "," + pointData.GetAll().length() + "," + trackerData.GetAll().length() + "," + areaData.GetAll().length() + ");");
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Uses a local LocationManager that shadows the field, so this check never changes the field
     * that marks location setup as done. The alert repeats on every tick while the GPS provider is
     * off.
     */
    private void iniGps() {
        try {
            LocationManager mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.ShowAlert("请确保GPS可以使用！");
            }
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Last network state sent: -1 means unknown, then 0 offline or 1 online. Starting at -1 makes
     * the first tick always count as a change.
     */
    int network = -1;

    /**
     * The toast appears only when the 0/1 state differs from the stored one, but network(state) is
     * sent to the page on every tick.
     */
    private void iniNetwork() {
        try {

            int state = 0;
            boolean network = StaticClass.network(this.mContext);
            if (network) {
                state = 1;
            }
            if (this.network != state) {
                this.network = state;
                ShowToast("网络状态变更");
            }
            execJavaScript("network(" + this.network + ");");
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Stays null until iniSensors runs three seconds after creation; onDestroy checks it before
     * unregistering.
     */
    SensorManager sensorManager;
    Sensor sensor;

    private void iniSensors() {
        try {

            this.sensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
            if (this.sensorManager != null) {
                //获得地磁传感器
                this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            // The magnetometer serves as a presence test. The listener itself is registered on
            // the accelerometer and the magnetometer, and neither is registered when there is no
            // magnetometer.
            if (this.sensor != null) {
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);//注册加速度传感器
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);//注册地磁传感器
            }
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Keeps the latest accelerometer and magnetometer readings and turns each pair into a heading
     * for the page's direction() function.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {

        // Both arrays start at zeros and are replaced by a copy of each new event's values, so the
        // system can reuse its event buffers freely.
        float[] accelerometerValues = new float[3];
        float[] magneticFieldValues = new float[3];
        // Last heading sent to the page, starting at 0.
        float olDegree;

        // A heading is sent only when it differs from the last one sent by more than 5 degrees.
        // From 10, a reading of 14 is dropped and 16 is sent and stored. Near the ±180 seam, 178
        // to -178 differs by 356 and is sent.
        final float sensitivity = 5;
        int navcorrect = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    this.magneticFieldValues = event.values.clone();
                }
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    this.accelerometerValues = event.values.clone();
                }
                float[] values = new float[3];
                float[] rotate = new float[9];
                // The rotation matrix is built from gravity and the geomagnetic field, and
                // getOrientation puts the azimuth in radians into values[0]. The azimuth runs from
                // -π to π, so degree lies between -180 and 180.
                SensorManager.getRotationMatrix(rotate, null, this.accelerometerValues, this.magneticFieldValues);
                SensorManager.getOrientation(rotate, values);
                float degree = (float) Math.toDegrees(values[0]);
                if (Math.abs(degree - this.olDegree) > this.sensitivity) {
                    this.olDegree = degree;
                    // The heading goes to the page as a quoted string, not a number.
                    execJavaScript("direction('" + degree + "');");
                }
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            try {
                // Any accuracy below SENSOR_STATUS_ACCURACY_HIGH counts. Reports from both
                // sensors share one counter, which resets on any high-accuracy report. Counts 3 to
                // 9 and 11 upward show a toast, and exactly 10 shows the dialog.
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    this.navcorrect++;
                    if (this.navcorrect == 10) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setMessage("指南针需要校准");
                        dialog.setTitle("提示");
                        // Confirming opens NavCorrectActivity, and declining only closes the
                        // dialog. Either way the counter keeps rising, so the toast continues for
                        // later low-accuracy reports.
                        dialog.setPositiveButton("立即校准", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                try {
                                    Intent intent = new Intent(mContext, NavCorrectActivity.class);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Logs.add(tag, e);
                                }
                            }
                        });
                        dialog.setNegativeButton("暂不", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.create().show();
                    } else if (this.navcorrect > 2) {
                        ShowToast("指南针需要校准");
                    }
                } else {
                    this.navcorrect = 0;
                }
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }
    };

    /**
     * Besides holding the service, this field marks whether setup is done: onProgressChanged only
     * calls iniLocation while it is null. It is nulled when permission is missing or setup throws.
     */
    LocationManager mLocationManager = null;
    /**
     * Provider name picked by getBestProvider, used both for continuous updates and for
     * last-known-location reads.
     */
    String pProvider;

    /**
     * Steps run in order: choose a provider, check permission, push the last known fix right away,
     * subscribe to updates, then on API 24 and up register the satellite callback.
     */
    private void iniLocation() {
        try {
            mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

            // Asks for fine accuracy with altitude, bearing and speed, allowing cost and high
            // power.
            Criteria criteria = new Criteria();
            //设置定位精准度
            // 高精度模式
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);//是否要求海拔
            criteria.setBearingRequired(true);//是否要求方位
            criteria.setSpeedRequired(true);//是否要求速度
            criteria.setCostAllowed(true);//是否允许付费
            criteria.setPowerRequirement(Criteria.POWER_HIGH);//对电量的要求

            // Only enabled providers are considered. When none fits, pProvider is null, and the
            // exceptions from the calls that use it are caught and logged, and setup runs again
            // on a later page load.
            pProvider = mLocationManager.getBestProvider(criteria, true);

            // Either fine or coarse permission is enough. With neither, the manager is cleared so
            // a later page load retries setup.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mLocationManager = null;
                this.ShowAlert(" 请开启定位权限！ ");
                return;
            }
            // Sends the cached fix right away so the page can show a position before the first
            // live update.
            requestLocation();

            // Minimum time 0 and minimum distance 0 pass on every update the provider delivers.
            mLocationManager.requestLocationUpdates(pProvider, 0, 0, locationListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // GnssStatus.Callback exists only from API 24, so older devices send no satellite,
                // count or BeiDou data to the page.
                gnssCallback = new GnssStatus.Callback() {
                    // 卫星状态改变
                    @Override
                    public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        try {
                            // Builds one JSON object per visible satellite and sends the array to
                            // gnsss() inside single quotes. JSON keys use double quotes, and none
                            // of the values put here contain a single quote.
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                JSONObject object = new JSONObject();
                                object.put("Constellation", getConstellationName(status.getConstellationType(i)));
                                object.put("Svid", status.getSvid(i));
                                object.put("Cn0DbHz", status.getCn0DbHz(i));
                                object.put("Elevation", status.getElevationDegrees(i));
                                object.put("Azimuth", status.getAzimuthDegrees(i));
                                object.put("hasEphemeris", status.hasEphemerisData(i));
                                object.put("hasAlmanac", status.hasAlmanacData(i));
                                object.put("usedInFix", status.usedInFix(i));

                                array.put(object);                                                  // 可接收卫星信息
                            }

                            String resval = array.toString();
                            execJavaScript("gnsss('" + resval + "');");
                            JSONObject status_object = new JSONObject();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // satellite() receives the signal strengths and the count. Two
                                // satellites at 30.5 and 25.5 dB-Hz give
                                // {"signal":[30.5,25.5],"count":2}.
                                JSONArray status_signal = new JSONArray();

                                for (int i = 0; i < status.getSatelliteCount(); i++) {
                                    status_signal.put(status.getCn0DbHz(i));
                                }
                                status_object.put("signal", status_signal);
                                status_object.put("count", status.getSatelliteCount());
                                execJavaScript("state('搜索到：" + status.getSatelliteCount() + "颗卫星');");
                            }

                            resval = status_object.toString();
                            execJavaScript("satellite('" + resval + "');");

                            // beidou('1') when at least one satellite in this report is BeiDou,
                            // otherwise beidou('0'); the loop stops at the first match.
                            boolean hasBeidou = false;
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_BEIDOU) {
                                    hasBeidou = true;
                                    break;
                                }
                            }

                            resval = "beidou('" + (hasBeidou ? "1" : "0") + "');";
                            execJavaScript(resval);

                        } catch (Exception e) {
                            Logs.add(tag, e);
                        }
                    }

                    // onStarted, onStopped and onFirstFix each push only a fixed status line to
                    // the page's state() function.
                    @Override
                    public void onStarted() {
                        super.onStarted();
                        execJavaScript("state('定位启动');");
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        execJavaScript("state('定位结束');");
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);
                        execJavaScript("state('第一次卫星定位');");
                    }
                };

                mLocationManager.registerGnssStatusCallback(gnssCallback);
            }
        } catch (Exception e) {
            mLocationManager = null;
            Logs.add(this.tag, e);
        }
    }

    /**
     * Turns a GnssStatus constellation constant into the label put in each satellite's JSON. Any
     * type not listed, such as IRNSS, gives an empty string.
     */
    private String getConstellationName(int constellationType){
        switch (constellationType){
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
        }
        return "";
    }

    /**
     * Each live fix goes through updateToNewLocation, the same path the timer uses to replay the
     * stored fix.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            updateToNewLocation(location);
        }

        // Only the three known provider states produce a message. Any other value leaves info
        // empty, so nothing is sent.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {   // 定位服务状态改变
            String info ="";
            try {
                switch(status){
                    case LocationProvider.AVAILABLE:
                        info = "当前GPS状态为可见状态";
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        info = "当前GPS状态为服务区外状态";
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        info = "当前GPS状态为暂停服务状态";
                        break;
                }
                if(!info.equalsIgnoreCase("")) {
                    execJavaScript("state("+ "'"+info+"'"+");");
                }
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // When a provider is switched on, the last known fix of pProvider is pushed again.
            requestLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only warns; the subscription stays registered, so updates resume if the provider
            // returns.
            ShowAlert(" 定位已停止！ ");
        }
    };

    /**
     * Most recent non-null fix. The timer resends it every second, so the page keeps a position
     * between provider updates.
     */
    Location locationdata = null;
    /**
     * Stays null below API 24 and until iniLocation reaches registration.
     */
    GnssStatus.Callback gnssCallback = null;

    /**
     * Before the first fix locationdata is null and updateToNewLocation does nothing.
     */
    private void sentLocation() {
        try {

            updateToNewLocation(this.locationdata);

        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Static, so the 30-second throttle is shared by every instance of this activity in the
     * process. A value of 0 means nothing has been sent yet.
     */
    static long time;

    /**
     * Null locations are ignored. Otherwise the fix is stored, sent to gps() as JSON and passed to
     * Tracker.Sent at most once per 30 seconds. locationtime is the phone clock at send time, not
     * the fix's own timestamp.
     */
    private void updateToNewLocation(Location location) {

        try {
            if (location != null) {

                this.locationdata = location;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", location.getLatitude());
                jsonObject.put("longitude", location.getLongitude());
                jsonObject.put("provider", location.getProvider());
                jsonObject.put("locationtime", this.getFullTimes());
                jsonObject.put("speed", location.getSpeed());
                jsonObject.put("accuracy", location.getAccuracy());
                jsonObject.put("altitude", location.getAltitude());

                String resval = jsonObject.toString();
                execJavaScript("gps('"+resval+"');");

                // Because the timer replays the stored fix every second, Tracker.Sent runs about
                // every 30 s while a fix exists. With calls at 0 s, 10 s and 31 s, only 0 s and 31
                // s send.
                if (time == 0 || (System.currentTimeMillis() - time) >= 30 * 1000) {
                    time = System.currentTimeMillis();
                    Tracker.Sent(this.mContext,location.getLongitude(), location.getLatitude());
                }
            }
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Repeats the permission test because it is also reached from onProviderEnabled. A null cached
     * location is passed on and dropped by updateToNewLocation.
     */
    private void requestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.ShowAlert(" 请开启定位权限！ ");
                return;
            }
            Location location = mLocationManager.getLastKnownLocation(pProvider);
           this.updateToNewLocation(location);
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }

    /**
     * Only methods annotated with JavascriptInterface are reachable from page script. The WebView
     * calls them on its own background thread, not the main thread.
     */
    public class JsInterface {

        // 添加点数据
        @JavascriptInterface
        public void pointAdd(String name ,String desc) {
            try {
                PointData data = new PointData(mContext);
                String message = data.Add(name, desc);
                if(message != ""){
                    ShowAlert(message);
                }
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }

        // 添加轨迹
        @JavascriptInterface
        public void trackerAdd(String name ,String desc) {
            try {
                TrackerData data = new TrackerData(mContext);
                String message = data.Add(name, desc);
                if(message != ""){
                    ShowAlert(message);
                }

            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }

        // 添加区域
        @JavascriptInterface
        public void areaAdd(String name ,String desc) {
            try {
                AreaData data = new AreaData(mContext);
                String message = data.Add(name, desc);
                if(message != ""){
                    ShowAlert(message);
                }
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        }

        /**
         * Lets the page open the VIP dialog provided by BaseActivity.
         */
        @JavascriptInterface
        public void showVip(){
            try{
                showVipAlert();
            }catch (Exception e){
                Logs.add(tag, e);
            }
        }
    }

    /**
     * Every push to the page passes through here. Each script is logged before it runs, the result
     * is dropped by the empty callback, and failures are only logged.
     */
    private void execJavaScript(String java_script){
        try{
            Logs.add(tag,java_script);
            this.web_view.evaluateJavascript(java_script, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {

                }
            });
        }catch (Exception e){
            Logs.add(this.tag,e);
        }
    }

     /**
      * Formats the current device time as year-month-day and 24-hour time with seconds, in the
      * default time zone.
      */
     private String getFullTimes(){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String times = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        return times;
    }

    /**
     * The timer is cancelled first so no new ticks start. Then the compass listener, the location
     * updates and, on API 24 and up, the GNSS callback are unregistered, with any failure logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.timer.cancel();
            this.timer = null;
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.mLocationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } catch (Exception e) {
            Logs.add(this.tag, e);
        }
    }
}
