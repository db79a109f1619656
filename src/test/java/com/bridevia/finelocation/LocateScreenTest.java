/*
 * Exercises LocationActivity: when locating starts and stops, which page it loads, the scripts it
 * sends to the page, and its JavaScript 'control' interface. The scripts cover location,
 * satellites, compass and saved data. The activity logs each script at INFO under the MainActivity
 * tag, so scripts() and count() read back what was sent and in what order. Every activity opened
 * here goes into opened and is destroyed after the test; the first test checks that destroying one
 * removes its location listener. located() is the usual starting point: permissions granted,
 * activity opened and page progress driven to 100.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The locate screen, its page and what the device reports to it. */
public class LocateScreenTest extends AppBase {
    /**
     * A saved-fix record with every field as a string, in the shape pointAdd accepts.
     */
    static final String FIX = "{\"latitude\":\"30.25\",\"longitude\":\"121.5\",\"provider\":\"gps\",\"locationtime\":\"2024-05-01 08:00:00\",\"speed\":\"0\",\"accuracy\":\"4\",\"altitude\":\"3\"}";
    /**
     * Holds the controllers of every activity that open() starts; close() destroys them so their
     * listeners do not leak into the next test.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        opened.forEach(ActivityController::destroy);
    }

    /**
     * The 'network' extra and the 'map' setting together choose the page that loads, as
     * pageFollowsNetworkExtraAndMapSetting checks.
     */
    private LocationActivity open(boolean network) {
        Intent intent = new Intent(app(), LocationActivity.class).putExtra("network", network);
        opened.add(Robolectric.buildActivity(LocationActivity.class, intent).setup());
        return (LocationActivity) opened.get(opened.size() - 1).get();
    }

    /** Location allowed and the page loaded: the screen starts locating. */
    private LocationActivity located() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationActivity activity = open(false);
        // Locating waits for the page: it starts only when progress reaches 100 while location
        // permission is held.
        shadowOf(activity.web_view).getWebChromeClient().onProgressChanged(activity.web_view, 100);
        return activity;
    }

    private LocationManager manager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The scripts sent to the page, in order: the screen logs each one it evaluates. */
    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Only INFO entries count; entries at other levels under this tag are not scripts.
        ShadowLog.getLogsForTag("MainActivity").forEach(item -> { if (item.type == Log.INFO) scripts.add(item.msg); });
        return scripts;
    }

    private static long count(String part) {
        return scripts().stream().filter(s -> s.contains(part)).count();
    }

    /**
     * Feeds in a GPS fix at the given latitude with a fixed longitude of 121.5; the shadow manager
     * passes it to registered listeners.
     */
    private void locate(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        shadowOf(manager()).simulateLocation(location);
    }

    @Test
    public void locatingStartsOnceAllowedAndStopsWithTheScreen() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(magnetometer);
        // An activity destroyed straight after opening must not go on to register the compass
        // listener later.
        LocationActivity closedAtOnce = open(false);
        opened.remove(0).destroy();
        LocationActivity activity = open(false);
        shadowOf(activity.web_view).getWebChromeClient().onProgressChanged(activity.web_view, 100);
        // Without permission, the first page load asks for it and registers no location listener.
        dialogWith("请开启定位权限");
        assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());

        // allowed in settings meanwhile: the next page load starts locating
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second load reaching 100, now that permission is granted, starts locating with exactly
        // one listener.
        shadowOf(activity.web_view).getWebChromeClient().onProgressChanged(activity.web_view, 100);
        assertEquals(1, shadowOf(manager()).getLocationUpdateListeners().size());
        // The compass listener is registered after a delay, so the clock moves on 3000 ms first.
        later(3000);
        assertTrue(shadowOf(sensors).hasListener(activity.sensorEventListener, magnetometer));
        assertFalse(shadowOf(sensors).hasListener(closedAtOnce.sensorEventListener, magnetometer));

        opened.remove(0).destroy();
        assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pageFollowsNetworkExtraAndMapSetting() {
        assertEquals("file:///android_asset/html/index0.html?showmap=0", shadowOf(open(false).web_view).getLastLoadedUrl());
        setting().putSetting("map", "1");
        assertEquals("file:///android_asset/html/index1.html?showmap=1", shadowOf(open(true).web_view).getLastLoadedUrl());
    }

    @Test
    public void ticksPushUserdataNetworkAndTheLastFixAndTrackerGetsIt() {
        // Storing 1 point, 2 tracks and 3 areas must show up in the page as userdata(false,1,2,3).
        // Zeroing LocationActivity.time marks that nothing has gone to the tracker yet.
        setting().putSetting("network", "1");
        setting().putSetting("data_point", "[{}]");
        setting().putSetting("data_tracker", "[{},{}]");
        setting().putSetting("data_area", "[{},{},{}]");
        LocationActivity.time = 0;
        LocationActivity activity = located();

        locate(30.25);
        // the update itself, then the ticks' replays
        waitFor(() -> count("gps('{\"latitude\":30.25,") >= 2);
        waitFor(() -> count("userdata(false,1,2,3);") > 0 && count("network(1);") > 0);
        // The last script logged must equal the last one the web view evaluated, which keeps the
        // log a faithful record.
        assertEquals(scripts().get(scripts().size() - 1), shadowOf(activity.web_view).getLastEvaluatedJavascript());
        // Tracker gets the first fix at once, then none within 30 s.
        long sent = LocationActivity.time;
        assertNotEquals(0, sent);
        locate(30.5);
        waitFor(() -> count("\"latitude\":30.5,") > 0);
        assertEquals(sent, LocationActivity.time);
    }

    @Test
    public void gnssStatusReachesThePage() {
        located();
        // Two satellites are reported: GPS svid 3 at 30 dB-Hz, used in the fix, and BeiDou svid 21
        // at 40 dB-Hz, not used.
        shadowOf(manager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 21, 40f, 10f, 180f, false, true, false, false, 0f, false, 0f).build());
        // The page is told about BeiDou, gets the per-satellite list once, and gets a summary of
        // the signals and the count, here [30,40] and 2.
        waitFor(() -> count("beidou('1');") > 0);
        assertEquals(1, count("gnsss('[{\"Constellation\":\"Gps\",\"Svid\":3,\"Cn0DbHz\":30,\"Elevation\":45,\"Azimuth\":90,"));
        assertEquals(1, count("satellite('{\"signal\":[30,40],\"count\":2}');"));
    }

    @Test
    public void controlStoresPointTrackAreaAndAsksForVip() throws Exception {
        // This is the object the web view exposes to the page as 'control', so calling it here
        // acts as the page would.
        LocationActivity.JsInterface control = (LocationActivity.JsInterface) shadowOf(open(false).web_view).getJavascriptInterface("control");
        control.pointAdd("码头", FIX);
        dialogWith("当前位置已收藏，请前往位置列表查看");
        control.trackerAdd("航线", "[{\"latitude\":30.25,\"longitude\":121.5}]");
        dialogWith("当前轨迹已记录，请前往轨迹列表查看");
        control.areaAdd("渔场", "[{\"latitude\":30.25,\"longitude\":121.5}]");
        dialogWith("当前面积已记录，请前往面积列表查看");
        // Each add appends one record to its own setting, so each list ends up holding exactly
        // one.
        for (String key : new String[]{"data_point", "data_tracker", "data_area"}) assertEquals(1, new JSONArray(setting().getSetting(key)).length());

        control.showVip();
        click(dialogWith("需要开通会员才能进行下一步操作"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(VipActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void compassHeadingReachesThePage() {
        LocationActivity activity = open(false);
        // A heading needs both readings: gravity straight down along z and a field of (20, 0,
        // -40), for which the test expects -90 degrees.
        activity.sensorEventListener.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.8f}).build());
        activity.sensorEventListener.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{20, 0, -40}).build());
        assertEquals(1, count("direction('"));
        String sent = scripts().stream().filter(s -> s.startsWith("direction('")).findFirst().get();
        // The script has the form direction('<degrees>');, so the number lies between the
        // 11-character prefix and the 3-character suffix.
        assertEquals(-90, Float.parseFloat(sent.substring(11, sent.length() - 3)), 0.01);
    }

    @Test
    public void tenthPoorCompassReportAsksForCalibration() {
        LocationActivity activity = open(false);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Nine reports of accuracy 0, which is SENSOR_STATUS_UNRELIABLE, must not yet ask for
        // calibration; the tenth must.
        for (int i = 0; i < 9; i++) activity.sensorEventListener.onAccuracyChanged(sensor, 0);
        idle();
        assertTrue(dialog() == null || !message(dialog()).contains("指南针需要校准"));
        activity.sensorEventListener.onAccuracyChanged(sensor, 0);
        // Accepting the prompt opens the calibration screen.
        click(dialogWith("指南针需要校准"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(NavCorrectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
