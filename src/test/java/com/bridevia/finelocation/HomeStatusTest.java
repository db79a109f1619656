/*
 * Checks the status area of MainActivity: the model, Android version and sensor labels, the GPS
 * label that follows the provider's state, the network label that a long press toggles through the
 * 'network' setting, and the buttons that open download pages. GPS and network changes reach the
 * labels asynchronously, so the tests wait for the expected text and only then check its colour.
 * In every case shown, red means off and green means on.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.bridevia.classes.StaticClass;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The status labels, the network switch and the download buttons. */
public class HomeStatusTest extends AppBase {

    @Test
    public void labelsShowAndFollowGps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView model = activity.findViewById(R.id.txt_phone_model);
        TextView version = activity.findViewById(R.id.txt_android_verson);
        TextView gps = activity.findViewById(R.id.txt_gps);
        assertEquals(Build.BRAND + " " + Build.MODEL, model.getText().toString());
        assertEquals("Android " + Build.VERSION.RELEASE, version.getText().toString());
        // The test registers no sensors, and the label shows its error text.
        assertEquals("陀螺仪错误", ((TextView) activity.findViewById(R.id.txt_sensor)).getText().toString());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Switching the GPS provider through the shadow must update the label without relaunching
        // the activity.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> gps.getText().toString().equals("GPS已关闭"));
        assertEquals(Color.RED, gps.getCurrentTextColor());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> gps.getText().toString().equals("GPS正常"));
        assertEquals(Color.GREEN, gps.getCurrentTextColor());
    }

    @Test
    public void longPressOnNetworkFlipsTheSetting() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView network = activity.findViewById(R.id.txt_network);
        // StaticClass.network follows the 'network' setting that the long press writes, as the
        // paired checks below show.
        assertFalse(StaticClass.network(activity));
        assertEquals("无网络", network.getText().toString());

        // Each long press flips the setting between "1" and "0"; turning it on also shows a
        // confirmation dialog.
        network.performLongClick();
        assertEquals("1", setting().getSetting("network"));
        dialogWith("已开启网络状态");
        assertTrue(StaticClass.network(activity));
        waitFor(() -> network.getText().toString().equals("网络正常"));
        assertEquals(Color.GREEN, network.getCurrentTextColor());

        network.performLongClick();
        assertEquals("0", setting().getSetting("network"));
        assertFalse(StaticClass.network(activity));
        waitFor(() -> network.getText().toString().equals("无网络"));
        assertEquals(Color.RED, network.getCurrentTextColor());
    }

    @Test
    public void infoHidesOnLongPressAndDownloadsOpenTheBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View info = activity.findViewById(R.id.txt_info);
        // A long press on the info text hides it completely.
        info.performLongClick();
        assertEquals(View.GONE, info.getVisibility());

        // Each download button opens the same download page, passing its own package name as the
        // query.
        activity.findViewById(R.id.btn_forestlocation).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://admin.vendor.example/webserver/download.aspx?package=com.bridevia.forestlocation", intent.getDataString());
        activity.findViewById(R.id.btn_tracklocation).performClick();
        assertEquals("https://admin.vendor.example/webserver/download.aspx?package=com.bridevia.tracklocation", nextStarted().getDataString());
    }
}
