package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.bridevia.classes.Data;
import com.bridevia.classes.PointData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Sync, upload and download through the sync server. */
public class SyncTest extends AppBase {
    static final String FIX = "{\"latitude\":30.5,\"longitude\":122.1,\"provider\":\"gps\",\"locationtime\":\"2026-12-17 10:00:00\",\"speed\":0.0,\"accuracy\":3.0,\"altitude\":5.0}";

    @Before
    public void reset() {
        stub("reset");
    }

    private static String server(String flag, String key) {
        try {
            JSONObject sync = stub("dump").getJSONObject("sync");
            return sync.has(flag) ? sync.getJSONObject(flag).getString(key) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void syncUploadsLocalDataAndDownloadsOnlyIntoEmptyStores() {
        new Data(app()).sync();
        settle();
        assertEquals("", server("", "pointdata"));

        login("gina1234");
        new PointData(app()).Add("码头&船坞", FIX);
        new Data(app()).sync();
        waitFor(() -> server("gina1234", "pointdata").contains("码头&船坞"));
        assertEquals("[]", server("gina1234", "trackerdata"));

        setting().putSetting("data_point", "[]");
        new Data(app()).sync();
        waitFor(() -> setting().getSetting("data_point").contains("码头&船坞"));
        assertEquals("[]", setting().getSetting("data_tracker"));
        assertEquals("[]", setting().getSetting("data_area"));
    }

    @Test
    public void personUploadAndDownloadReport() {
        login("hans1234");
        new PointData(app()).Add("灯塔", FIX);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.layout_tab4).performClick();
        idle();
        activity.findViewById(R.id.layout_sync).performClick();
        click(dialogWith("此操作会覆盖云端或本地数据"), DialogInterface.BUTTON_POSITIVE);
        dialogWith("已上传");
        waitFor(() -> server("hans1234", "pointdata").contains("灯塔"));

        setting().putSetting("data_point", "[]");
        activity.findViewById(R.id.layout_sync).performClick();
        click(dialogWith("此操作会覆盖云端或本地数据"), DialogInterface.BUTTON_NEGATIVE);
        dialogWith("已下载");
        assertEquals(server("hans1234", "pointdata"), setting().getSetting("data_point"));
    }

    @Test
    public void unreachableServerDoesNothing() {
        login("ida12345");
        new PointData(app()).Add("浮标", FIX);
        stub("down?host=sync.example");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.layout_tab4).performClick();
        idle();
        activity.findViewById(R.id.layout_sync).performClick();
        click(dialogWith("此操作会覆盖云端或本地数据"), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(showing("上传"));
        activity.findViewById(R.id.layout_sync).performClick();
        click(dialogWith("此操作会覆盖云端或本地数据"), DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertFalse(showing("下载"));
        assertEquals("", server("ida12345", "pointdata"));
    }
}
