package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The update check, silent at start and answered from 检查更新. */
public class UpdateTest extends AppBase {

    @Before
    public void reset() {
        stub("reset");
    }

    @Test
    public void checkTellsOnlyOfAHigherVersionCode() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        assertFalse(showing("暂无更新"));

        activity.findViewById(R.id.layout_tab4).performClick();
        idle();
        activity.findViewById(R.id.layout_update).performClick();
        dialogWith("暂无更新").dismiss();

        stub("version?package=com.bridevia.finelocation&version_name=1.0&version_code=1&url=https://updates.example/same.apk");
        activity.findViewById(R.id.layout_update).performClick();
        dialogWith("暂无更新").dismiss();

        stub("version?package=com.bridevia.finelocation&version_name=1.1&version_code=2&url=https://updates.example/app.apk");
        activity.findViewById(R.id.layout_update).performClick();
        click(dialogWith("发现新版本：1.0>>1.1"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://updates.example/app.apk", intent.getDataString());

        Robolectric.setupActivity(MainActivity.class);
        dialogWith("发现新版本：1.0>>1.1");
    }
}
