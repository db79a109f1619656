/*
 * Checks the point, track and area lists on MainActivity's tabs 2, 3 and 5, and what each row's
 * buttons do. View opens ViewActivity with the record as JSON, nav hands the place to a map app,
 * and delete removes the record after a confirmation. Records are written directly through
 * PointData, TrackerData and AreaData, and a login is faked in settings. Each list is measured and
 * laid out by hand so that its rows exist as children. The lists show the newest record first
 * while storage keeps the oldest first, so names() and stored() read back in opposite orders.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bridevia.classes.AreaData;
import com.bridevia.classes.Native;
import com.bridevia.classes.PointData;
import com.bridevia.classes.TrackerData;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** The point, track and area lists, and the hand-off to a map app. */
public class SavedListsTest extends AppBase {

    @Test
    public void pointListShowsViewsAndDeletesNewestFirst() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.layout_tab2).performClick();
        idle();
        TextView none = a.findViewById(R.id.txt_nodata);
        // Without a login the list is hidden, and the empty text leads to the login prompt.
        assertEquals("未登录", none.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.list_main).getVisibility());
        none.performClick();
        click(dialogWith("需要登录后才能进行下一步操作"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        login();
        PointData data = new PointData(a);
        // Points are added as A, B and then C; C's coordinates are shown rounded to four decimals,
        // so 121.473701 appears as 121.4737.
        add(() -> data.Add("A", gps(30.1, 120.1)), () -> data.Add("B", gps(30.2, 120.2)), () -> data.Add("C", gps(31.230416, 121.473701)));
        ListView list = open(a, R.id.layout_tab2);
        View row = list.getChildAt(0);
        assertEquals("C,B,A", names(list));
        assertEquals("经度：121.4737,纬度31.2304", text(row, R.id.txt_location));
        // The top row is the newest record, which is stored at index 2.
        assertEquals(data.GetAll().getJSONObject(2).getString("time"), text(row, R.id.txt_time));

        row.findViewById(R.id.btn_view).performClick();
        viewed("point", data.GetAll().getJSONObject(2).toString());
        // View all sends the whole stored array with type 'pointall'.
        a.findViewById(R.id.txt_viewall).performClick();
        viewed("pointall", data.GetAll().toString());

        row.findViewById(R.id.btn_nav).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(3, menu.size());
        assertEquals("百度地图", menu.getItem(0).getTitle().toString());
        assertEquals("腾讯地图", menu.getItem(1).getTitle().toString());
        assertEquals("高德地图", menu.getItem(2).getTitle().toString());

        // Deleting the top row removes C, and storage keeps A,B oldest first.
        delete(list, row);
        assertEquals("B,A", names(list));
        assertEquals("A,B", stored(data.GetAll()));
        // Opening the tab afresh reads the same result back from storage.
        assertEquals("B,A", names(open(a, R.id.layout_tab2)));
    }

    @Test
    public void trackListActsOnTheRowsOwnTrackEvenWhenRecycled() throws Exception {
        // Built through a controller so the activity can be paused and resumed after the login
        // below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        open(a, R.id.layout_tab3);
        TextView none = a.findViewById(R.id.txt_nodata);
        assertEquals("未登录", none.getText().toString());
        login();
        // Resuming makes the list pick up the login, turning the empty text from 未登录 to 暂无数据.
        main.pause().resume();
        assertEquals("暂无数据", none.getText().toString());
        TrackerData data = new TrackerData(app());
        add(() -> data.Add("T1", "[" + point(30.1, 120.1) + "," + point(30.5, 120.5) + "]"),
                () -> data.Add("T2", "[" + point(30.2, 120.2) + "]"),
                () -> data.Add("T3", "[" + point(30.3, 120.3) + "," + point(30.4, 120.4) + "," + point(30.6, 120.6) + "]"));
        ListView list = open(a, R.id.layout_tab3);
        View row = list.getChildAt(0);
        assertEquals("T3,T2,T1", names(list));
        assertEquals("位置点：3个", text(row, R.id.txt_point));
        row.findViewById(R.id.btn_view).performClick();
        viewed("tracker", data.GetAll().getJSONObject(2).toString());

        // Position 2 is T1, the oldest track, which has 2 points. Passing the top row as
        // convertView must reuse that row and rebind it to T1, so its buttons now act on T1 and
        // not T3.
        assertSame(row, list.getAdapter().getView(2, row, list));
        assertEquals("位置点：2个", text(row, R.id.txt_point));
        row.findViewById(R.id.btn_view).performClick();
        viewed("tracker", data.GetAll().getJSONObject(0).toString());
        row.findViewById(R.id.btn_nav).performClick();
        // Navigation goes to the track's first point, (30.1, 120.1).
        handsOff("T1", 30.1, 120.1);
        delete(list, row);
        assertEquals("T2,T3", stored(data.GetAll()));
        assertEquals("T3,T2", names(open(a, R.id.layout_tab3)));
    }

    @Test
    public void areaListShowsTheSizeAndNavigatesToTheFirstVertex() throws Exception {
        login();
        AreaData data = new AreaData(app());
        String square = "[" + point(30.001, 120) + "," + point(30.001, 120.001) + "," + point(30, 120.001) + "," + point(30, 120) + "]";
        // '空' has no vertices, and in its row the nav button must start nothing: no menu and no
        // activity.
        add(() -> data.Add("空", "[]"), () -> data.Add("田", square), () -> data.Add("地", square));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ListView list = open(a, R.id.layout_tab5);
        assertEquals("地,田,空", names(list));
        list.getChildAt(2).findViewById(R.id.btn_nav).performClick();
        idle();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        assertNull(nextStarted());

        View row = list.getChildAt(1);
        // 0.001° square: 1e-6 deg² × 9.10116e9 = 9101.16 m², × 0.0015 亩, × 0.0001 公顷
        assertEquals("面积：\n9101.1600平方米\n13.6517亩\n0.9101公顷", text(row, R.id.txt_area));
        row.findViewById(R.id.btn_view).performClick();
        viewed("area", data.GetAll().getJSONObject(1).toString());
        row.findViewById(R.id.btn_nav).performClick();
        // The destination is the square's first vertex, (30.001, 120).
        handsOff("田", 30.001, 120);
        delete(list, row);
        // Deleting 田 leaves 空 and 地 in their storage order.
        assertEquals("空,地", stored(data.GetAll()));
        assertEquals("地,空", names(open(a, R.id.layout_tab5)));
    }

    @Test
    public void eachMapAppGetsTheDestinationAndName() {
        login();
        // A name with a space checks that each map app receives the name intact once its URI query
        // is decoded.
        new PointData(app()).Add("外滩 1号", gps(31.230416, 121.473701));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        open(a, R.id.layout_tab2).getChildAt(0).findViewById(R.id.btn_nav).performClick();
        handsOff("外滩 1号", 31.230416, 121.473701);
    }

    /** Clicks the three items of the latest navigation menu and checks each map app's intent. */
    private void handsOff(String name, double lat, double lng) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Baidu gets the raw WGS-84 point with coord_type wgs84, while Tencent and Gaode get the
        // point converted to GCJ-02.
        double[] gcj = Native.gps84_to_gcj02(lat, lng);
        popup.getMenu().performIdentifierAction(R.id.menu_baidu, 0);
        Uri baidu = started("com.baidu.BaiduMap", "baidumap://map/direction");
        assertEquals(lat + "," + lng, baidu.getQueryParameter("destination"));
        assertEquals("wgs84", baidu.getQueryParameter("coord_type"));
        popup.getMenu().performIdentifierAction(R.id.menu_tengxun, 0);
        Uri tencent = started("com.tencent.map", "qqmap://map/routeplan");
        assertEquals(name, tencent.getQueryParameter("to"));
        assertEquals(gcj[0] + "," + gcj[1], tencent.getQueryParameter("tocoord"));
        popup.getMenu().performIdentifierAction(R.id.menu_gaode, 0);
        Uri gaode = started("com.autonavi.minimap", "amapuri://route/plan/");
        assertEquals(name, gaode.getQueryParameter("dname"));
        assertEquals(String.valueOf(gcj[0]), gaode.getQueryParameter("dlat"));
        assertEquals(String.valueOf(gcj[1]), gaode.getQueryParameter("dlon"));
    }

    /**
     * Checks that the next intent is a VIEW aimed at the given package and that its URI without
     * the query equals start, then returns the full URI for checking the query.
     */
    private Uri started(String app, String start) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app, intent.getPackage());
        assertEquals(start, intent.getData().buildUpon().clearQuery().build().toString());
        return intent.getData();
    }

    /**
     * Checks that the next started activity is ViewActivity, with the record type and its JSON
     * text as extras.
     */
    private void viewed(String type, String data) {
        Intent intent = nextStarted();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        assertEquals(data, intent.getStringExtra("data"));
    }

    /**
     * Confirms the deletion and lays the list out again, so its children match the updated
     * contents.
     */
    private void delete(ListView list, View row) {
        row.findViewById(R.id.btn_del).performClick();
        click(dialogWith("是否删除位置"), DialogInterface.BUTTON_POSITIVE);
        layout(list);
    }

    /**
     * Switches to the tab, calls idle(), then lays out the list so that getChildAt returns its
     * rows.
     */
    private ListView open(MainActivity a, int tab) {
        a.findViewById(tab).performClick();
        idle();
        ListView list = a.findViewById(R.id.list_main);
        layout(list);
        return list;
    }

    /**
     * A fixed 1080 by 6000 px size, tall enough that every row in these short lists gets a child
     * view.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    /**
     * Joins the shown names from top to bottom, for example C,B,A.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i == 0 ? "" : ",").append(text(list.getChildAt(i), R.id.txt_name));
        }
        return names.toString();
    }

    /**
     * Joins the stored names in array order, which is oldest first in these tests.
     */
    private static String stored(JSONArray array) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            names.append(i == 0 ? "" : ",").append(array.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Adds in turn, 2 ms apart, as the records' ids are their millisecond times. */
    private static void add(Runnable... adds) throws InterruptedException {
        for (Runnable add : adds) {
            add.run();
            Thread.sleep(2);
        }
    }

    /**
     * Builds a bare vertex such as {"latitude":30.1,"longitude":120.1}.
     */
    private static String point(double lat, double lng) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + "}";
    }

    /**
     * Builds a full fix record like LocateScreenTest.FIX, but with numeric speed, accuracy and
     * altitude.
     */
    private static String gps(double lat, double lng) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"provider\":\"gps\",\"locationtime\":\"2024-05-01 08:00:00\",\"speed\":0,\"accuracy\":5,\"altitude\":3}";
    }

    /**
     * Stores a non-VIP user in the 'flag' and 'user' settings, after which the lists treat the app
     * as logged in.
     */
    private void login() {
        setting().putSetting("flag", "alice12345");
        setting().putSetting("user", "{\"result\":\"success\",\"flag\":\"alice12345\",\"code\":\"100001\",\"isvip\":false,\"issuper\":false,\"effectdate\":\"\"}");
    }
}
