package com.bridevia.finelocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start button's checks on the way to the locate screen. */
public class StartLocatingTest extends AppBase {
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private void login() {
        setting().putSetting("flag", "alice12345");
        setting().putSetting("user", "{\"result\":\"success\",\"flag\":\"alice12345\",\"code\":\"100001\",\"isvip\":false,\"issuper\":false,\"effectdate\":\"\"}");
    }

    private MainActivity start(boolean gps) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        activity.findViewById(R.id.btn_start).performClick();
        idle();
        return activity;
    }

    /** The system's permission screen opened for these permissions, and answers as a device does. */
    private void answer(Activity activity, String[] perms, int result) {
        Intent asked = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertArrayEquals(perms, asked.getStringArrayExtra(NAMES));
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(perms);
        Intent data = new Intent().putExtra(NAMES, perms).putExtra(RESULTS, new int[]{result, result});
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        idle();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void loggedOutAsksForLoginAndGpsOffWarns() {
        start(true);
        click(dialogWith("需要登录后才能进行下一步操作"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        login();
        start(false);
        dialogWith("请确保GPS可以使用！");
        assertNull(nextStarted());
    }

    @Test
    public void missingPermissionIsAskedAndTheAnswerReachesTheFragment() {
        login();
        setting().putSetting("network", "1");
        MainActivity activity = start(true);
        assertEquals("申请权限", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer(activity, LOCATION, PackageManager.PERMISSION_DENIED);
        assertTrue(title(dialog()).startsWith("当前应用缺少权限"));
        assertNull(nextStarted());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        activity.findViewById(R.id.btn_start).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer(activity, LOCATION, PackageManager.PERMISSION_GRANTED);
        Intent intent = nextStarted();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("network", false));

        // held now: straight on
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(LocationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstActivityDeniedShowsItsSettingsDialog() {
        setting().putSetting("policy", "1");
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        answer(activity, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, PackageManager.PERMISSION_DENIED);
        assertTrue(title(dialog()).startsWith("当前应用缺少权限"));
        assertNull(nextStarted());
    }
}
