/*
 * Drives MainActivity against the stub server to check three things the home screen starts: the
 * daily notice dialog, the ad banner and the usage ping. Each test resets the stub first. It then
 * launches the activity one or more times and reads back the 'notice', 'ad' and 'device' settings,
 * which carry state from one launch to the next within a test. The once-a-day rules are checked by
 * comparing the stored value with today(); a later launch on the same day must show nothing. Ad
 * and ping work arrives late, so those tests poll with waitFor and move the clock on with later.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The daily notice, the ad and the usage ping that the home screen starts. */
public class HomeServerTest extends AppBase {

    /**
     * Runs before every test, so no test starts from a stub state that an earlier test configured.
     */
    @Before
    public void reset() {
        stub("reset");
    }

    /**
     * Formats the current date as yyyy-MM-dd, for example 2024-05-01, which is the form the app
     * stores under 'notice' and 'ad' once the day's showing has happened.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void noticeShowsOnceADayAndOnlyAfterSuccess() {
        // With this stub no notice appears, and the 'notice' setting stays empty, so the next
        // launch tries again.
        stub("notice?name=APP-海上定位-公告");
        Robolectric.setupActivity(MainActivity.class);
        settle();
        assertFalse(showing("欢迎使用海上定位"));
        assertEquals("", setting().getSetting("notice"));

        // Once the stub is reset, a fresh launch shows the dialog at once and stores today's date.
        stub("reset");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("公告", shadowOf(dialogWith("欢迎使用海上定位")).getTitle().toString());
        assertEquals(today(), setting().getSetting("notice"));
        dialog().dismiss();

        // This is the third launch on the same day, and the stored date must suppress the notice.
        Robolectric.setupActivity(MainActivity.class);
        settle();
        assertFalse(showing("欢迎使用海上定位"));
    }

    @Test
    public void adShowsOnceADayAndATapOpensIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View ad = activity.findViewById(R.id.layout_ad);
        ImageView image = activity.findViewById(R.id.img_ad);
        // The ad appears after a delay, so each poll moves the clock on 2000 ms before checking
        // visibility.
        waitFor(() -> {
            later(2000);
            return ad.getVisibility() == View.VISIBLE;
        });
        assertEquals("航海用品，限时优惠", ((TextView) activity.findViewById(R.id.txt_ad)).getText().toString());
        assertEquals(today(), setting().getSetting("ad"));
        // The image loads separately from the text, so the test waits for its drawable before
        // tapping it.
        waitFor(() -> image.getDrawable() != null);

        // A tap opens the ad page in the browser and hides the banner.
        image.performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://tide.vendor.example/ad/page", intent.getDataString());
        assertEquals(View.GONE, ad.getVisibility());

        // This is a second launch on the same day: with 'ad' already set to today, the banner
        // stays INVISIBLE.
        View again = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.layout_ad);
        settle();
        later(2000);
        assertEquals(View.INVISIBLE, again.getVisibility());
    }

    @Test
    public void adClosesAndStaysHiddenForVip() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View ad = activity.findViewById(R.id.layout_ad);
        waitFor(() -> {
            later(2000);
            return ad.getVisibility() == View.VISIBLE;
        });
        activity.findViewById(R.id.txt_close).performClick();
        assertEquals(View.GONE, ad.getVisibility());

        // Clearing 'ad' removes the daily limit, so the GONE banner and the still-empty setting
        // below come from the VIP login alone.
        setting().putSetting("ad", "");
        stub("vip?flag=vip12345&super=1");
        login("vip12345");
        View hidden = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.layout_ad);
        settle();
        later(2000);
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals("", setting().getSetting("ad"));
    }

    @Test
    public void usagePingKeepsOneDeviceId() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> {
            later(2000);
            return stats().length() == 1;
        });
        // The first ping stores a device id; the second launch must send that same id and leave
        // the setting unchanged.
        String device = setting().getSetting("device");
        assertFalse(device.isEmpty());
        assertEquals("APP-海上定位", stats().getJSONObject(0).getString("name"));
        assertEquals(device, stats().getJSONObject(0).getString("device"));

        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> {
            later(2000);
            return stats().length() == 2;
        });
        assertEquals(device, stats().getJSONObject(1).getString("device"));
        assertEquals(device, setting().getSetting("device"));
    }

    /**
     * Reads the recorded pings from the stub's dump, rethrowing checked exceptions unchecked so
     * the call can sit inside waitFor lambdas.
     */
    private static JSONArray stats() {
        try {
            return stub("dump").getJSONArray("stats");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
