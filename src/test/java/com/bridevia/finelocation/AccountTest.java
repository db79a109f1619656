/*
 * Robolectric tests of the login screen, of the user record that User builds from the settings and
 * the stub server, and of the account tab on the main screen. Tests drive real activities and use
 * AppBase to wait on the main looper for dialogs and for results posted by worker threads.
 * Settings carry over between steps within a test, so each step depends on what the one before
 * stored.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Login, the user record and the person tab. */
public class AccountTest extends AppBase {

    @Before
    public void reset() {
        // Runs before every test, so each one starts from the stub's reset state.
        stub("reset");
    }

    /**
     * Gives today plus days as yyyy-MM-dd, the format User parses effectdate with.
     */
    static String inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    @Test
    public void loginChecksInputsStoresFlagLoadsUserSyncsAndCloses() {
        // Seeds the server with a point for the flag this login is expected to produce, so the
        // sync after login can bring "码头" into data_point.
        StaticClass.postHttp("https://sync.example/webserver/api.aspx", "func=UploadData2024&flag=alice5ebe2&pointdata=[{\"name\":\"码头\"}]&trackerdata=[]&areadata=[]");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        TextView info = activity.findViewById(R.id.txt_info);
        Button login = activity.findViewById(R.id.btn_login);
        // txt_info toggles the screen between login and register mode; two clicks bring it back to
        // login.
        info.performClick();
        assertEquals("用户注册", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("注册", login.getText().toString());
        info.performClick();
        assertEquals("登录", login.getText().toString());

        // Inputs are checked in order: username, then password, then the policy box. Each missing
        // one stops the login with its own dialog.
        login.performClick();
        dialogWith("用户名不能为空").dismiss();
        ((EditText) activity.findViewById(R.id.edt_username)).setText("alice");
        login.performClick();
        dialogWith("密码不能为空").dismiss();
        ((EditText) activity.findViewById(R.id.edt_password)).setText("secret");
        login.performClick();
        dialogWith("请先同意用户协议和数据隐私协议").dismiss();
        ((CheckBox) activity.findViewById(R.id.cb_policy)).setChecked(true);
        login.performClick();

        assertEquals("alice5ebe2", setting().getSetting("flag"));
        // The screen closes after the record is loaded, so the User built next finds it stored.
        waitFor(activity::isFinishing);
        User user = new User(app());
        assertTrue(user.login);
        assertEquals("100001", user.code);
        waitFor(() -> setting().getSetting("data_point").contains("码头"));
    }

    @Test
    public void loadKeepsTheServersRecordAndARefusalClearsIt() {
        setting().putSetting("flag", "bob12345");
        stub("vip?flag=bob12345&effectdate=" + inDays(5));
        User user = new User(app());
        // Only a flag is stored, with no user record, so User reads as logged out until Load
        // fetches one.
        assertFalse(user.login);
        load(user);
        assertTrue(user.login);
        assertTrue(user.isvip);
        assertFalse(user.issuper);
        assertEquals(inDays(5), user.effectdate);
        // User rounds the gap between midnight today and the effect date, so a date five days
        // ahead gives 5.
        assertEquals(5, user.days);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(activity.checkLogin());

        // The stored record names bob12345, so another flag does not count as logged in.
        setting().putSetting("flag", "carol123");
        assertFalse(new User(app()).login);
        setting().putSetting("flag", "");
        // With an empty flag the reply is not a success, so Load stores "" as the record, and
        // checkLogin then reports logged out.
        load(new User(app()));
        assertEquals("", setting().getSetting("user"));
        assertFalse(activity.checkLogin());
    }

    private static void load(User user) {
        // Load runs the callback only after a reply was parsed. A failed request never calls it,
        // and waitFor then fails after 15 s.
        AtomicBoolean done = new AtomicBoolean();
        user.Load(() -> done.set(true));
        waitFor(done::get);
    }

    @Test
    public void personTabShowsTheAccountAndItsRows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.layout_tab4).performClick();
        idle();
        // With nothing stored, the tab shows the logged-out state and asks for a login before the
        // VIP row acts.
        assertEquals("未登录", text(activity, R.id.txt_flag));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_logout).getVisibility());
        activity.findViewById(R.id.layout_vip1).performClick();
        dialogWith("需要登录后才能进行下一步操作");

        login("dave1234");
        activity = person();
        assertEquals("100001", text(activity, R.id.txt_flag));
        assertEquals("普通用户", text(activity, R.id.txt_vip));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vip1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_vip2).getVisibility());
        // A long click on the user row swaps the displayed code for the raw flag.
        activity.findViewById(R.id.layout_user).performLongClick();
        assertEquals("dave1234", text(activity, R.id.txt_flag));
        activity.findViewById(R.id.layout_vip1).performClick();
        assertEquals(VipActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The next reply carries an effect date three days ahead; clicking the userinfo row
        // reloads the record from the server.
        stub("vip?flag=dave1234&effectdate=" + inDays(3));
        activity.findViewById(R.id.layout_userinfo).performClick();
        dialogWith("完成");
        activity = person();
        assertEquals("有效期至：" + inDays(3), text(activity, R.id.txt_vip));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vip2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_vip1).getVisibility());

        // A super record with no effect date, stored directly, shows as a permanent member and
        // hides both VIP rows.
        setting().putSetting("user", stub("vip?flag=dave1234&super=1&effectdate=").toString());
        activity = person();
        assertEquals("永久会员", text(activity, R.id.txt_vip));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_vip1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_vip2).getVisibility());
    }

    @Test
    public void personTabActions() {
        login("erin1234");
        MainActivity activity = person();
        activity.findViewById(R.id.layout_map).performClick();
        // Confirming the map-not-authorized dialog puts the number below on the clipboard. A long
        // click on the same row stores map as "1".
        click(dialogWith("地图未授权"), DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12300000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.layout_map).performLongClick();
        assertEquals("1", setting().getSetting("map"));
        activity.findViewById(R.id.layout_wechat).performClick();
        dialogWith("如有任何问题");
        activity.findViewById(R.id.layout_privacy).performClick();
        assertEquals("https://docs.example/files/app/海上定位-隐私协议.html", nextStarted().getStringExtra("url"));

        activity.findViewById(R.id.layout_logout).performClick();
        // Declining keeps the flag. Only confirming clears flag and user and returns the tab to
        // the logged-out text.
        click(dialogWith("是否退出登录？"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("erin1234", setting().getSetting("flag"));
        activity.findViewById(R.id.layout_logout).performClick();
        click(dialogWith("是否退出登录？"), DialogInterface.BUTTON_POSITIVE);
        dialogWith("已退出");
        assertEquals("", setting().getSetting("flag"));
        assertEquals("", setting().getSetting("user"));
        assertEquals("未登录", text(activity, R.id.txt_flag));

        login("erin1234");
        activity = person();
        // layout_destory deletes the account after a confirmation, and a fresh User then reads as
        // logged out.
        activity.findViewById(R.id.layout_destory).performClick();
        click(dialogWith("是否继续注销账号？"), DialogInterface.BUTTON_POSITIVE);
        dialogWith("账号已注销");
        assertFalse(new User(app()).login);
    }

    private MainActivity person() {
        // Builds a new MainActivity so the tab reads the settings as they are now, then idles the
        // looper for posted work.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.layout_tab4).performClick();
        idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
