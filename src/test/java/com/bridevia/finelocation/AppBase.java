package com.bridevia.finelocation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: the app, its settings, the main looper and the latest dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    SettingHelper setting() {
        return new SettingHelper(app());
    }

    /** Grants the permissions that a device grants at install. */
    void installPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Runs the main looper for a while, for things that must not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Moves the main looper's clock on, running what the app posted with a delay. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static boolean showing(String text) {
        return dialog() != null && dialog().isShowing() && message(dialog()).contains(text);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Waits for a showing dialog whose message holds the text, and returns it. */
    static AlertDialog dialogWith(String text) {
        waitFor(() -> showing(text));
        return dialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** A test-only call to the servers' stand-in (started once), e.g. "reset" or "dump". */
    static JSONObject stub(String call) {
        try {
            Stub.start();
            return new JSONObject(StaticClass.getHttp("https://manage.example/stub/" + call));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in as the app does, with the server's record for the flag. */
    void login(String flag) {
        setting().putSetting("flag", flag);
        setting().putSetting("user", stub("vip?flag=" + flag).toString());
    }

    Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
