/*
 * Opens ViewActivity with a type, JSON data and a network flag in its intent. It checks which
 * local page the WebView loads and the script call that hands type and data to the page. It also
 * checks that location updates end with the screen, and tests the page's point-saving bridge.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The detail screen, its page and the record it hands over. */
public class DetailScreenTest extends AppBase {
    /**
     * Every screen opened here is destroyed after the test, so listeners such as location updates
     * do not outlive it.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        opened.forEach(ActivityController::destroy);
    }

    private ViewActivity open(String type, String data, boolean network) {
        Intent intent = new Intent(app(), ViewActivity.class).putExtra("type", type).putExtra("data", data).putExtra("network", network);
        opened.add(Robolectric.buildActivity(ViewActivity.class, intent).setup());
        return (ViewActivity) opened.get(opened.size() - 1).get();
    }

    @Test
    public void pageFollowsNetworkAndMapAndGetsTypeAndData() {
        // The network extra picks view0 or view1, and the map setting fills showmap.
        assertEquals("file:///android_asset/html/view0.html?showmap=0", shadowOf(open("point", "{}", false).web_view).getLastLoadedUrl());
        setting().putSetting("map", "1");
        ViewActivity activity = open("point", "{\"name\":\"码头\"}", true);
        assertEquals("file:///android_asset/html/view1.html?showmap=1", shadowOf(activity.web_view).getLastLoadedUrl());
        // The data reaches the page JSON-escaped inside a sentdata call, and arrives
        // asynchronously, hence the wait.
        waitFor(() -> "sentdata(\"point\",\"{\\\"name\\\":\\\"码头\\\"}\")".equals(shadowOf(activity.web_view).getLastEvaluatedJavascript()));
    }

    @Test
    public void locatingStopsWithTheScreen() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ViewActivity activity = open("point", "{}", false);
        // Reporting progress 100 is what starts the single location listener here.
        shadowOf(activity.web_view).getWebChromeClient().onProgressChanged(activity.web_view, 100);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        opened.remove(0).destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pointAddStoresThePoint() {
        ViewActivity.JsInterface control = (ViewActivity.JsInterface) shadowOf(open("point", "{}", false).web_view).getJavascriptInterface("control");
        // pointAdd stores the point with an id under data_point and confirms with a dialog.
        control.pointAdd("灯塔", LocateScreenTest.FIX);
        dialogWith("当前位置已收藏，请前往位置列表查看");
        assertTrue(setting().getSetting("data_point").contains("\"name\":\"灯塔\",\"id\""));
    }
}
