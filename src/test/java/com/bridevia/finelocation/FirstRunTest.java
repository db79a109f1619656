/*
 * Tests the first screen's policy panel. With no stored choice it shows and waits. Agreeing stores
 * "1", hides the panel and starts MainActivity; declining asks, stores "0" and closes. A stored
 * "1" skips straight to MainActivity, and the two links open WebActivity with their addresses.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The policy panel on first start, and the way on to the main screen. */
public class FirstRunTest extends AppBase {

    @Test
    public void firstStartShowsPolicyAndAgreeOpensMain() {
        // Permissions are granted first in each test here that expects MainActivity to start.
        installPermissions();
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        View panel = activity.findViewById(R.id.layout_policy);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Nothing starts until the user chooses.
        assertNull(nextStarted());

        activity.findViewById(R.id.btn_agree).performClick();

        assertEquals("1", setting().getSetting("policy"));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeAsksThenStoresZeroAndCloses() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        activity.findViewById(R.id.btn_disagree).performClick();

        // Confirming the refusal dialog stores "0" and closes without opening anything.
        click(dialogWith("不接受隐私协议"), DialogInterface.BUTTON_POSITIVE);

        assertEquals("0", setting().getSetting("policy"));
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void acceptedPolicyGoesStraightOn() {
        installPermissions();
        setting().putSetting("policy", "1");
        // With "1" already stored, the panel never shows and no click is needed.
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);

        assertEquals(View.GONE, activity.findViewById(R.id.layout_policy).getVisibility());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenWebActivityWithTheirUrl() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // Each link click queues its own intent, and nextStarted reads them back in order.
        activity.findViewById(R.id.txt_policy).performClick();
        Intent intent = nextStarted();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://policy.example/files/terms.html", intent.getStringExtra("url"));

        activity.findViewById(R.id.txt_privacy).performClick();
        assertEquals("https://policy.example/files/privacy.html", nextStarted().getStringExtra("url"));
    }
}
