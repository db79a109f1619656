package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;

import com.bridevia.classes.Tracker;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** Device tracking asks for the device state and reports changed positions in state 1. */
public class TrackingTest extends AppBase {

    @Before
    public void reset() throws Exception {
        stub("reset");
        // A new process: the state is not known yet and nothing was sent.
        tracker("state").setInt(null, -1);
        tracker("lat1").setDouble(null, 0);
        tracker("lng1").setDouble(null, 0);
    }

    private static Field tracker(String name) throws Exception {
        Field field = Tracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static JSONArray positions(String code) {
        try {
            return stub("dump").getJSONObject("positions").optJSONArray(code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void stateZeroSendsNothing() throws Exception {
        setting().putSetting("flag", "jack1234");
        Tracker.Sent(app(), 121.47, 31.23);
        waitFor(() -> {
            try {
                return tracker("state").getInt(null) == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Tracker.Sent(app(), 121.48, 31.24);
        settle();
        assertEquals(null, positions("jack1234"));
    }

    @Test
    public void stateOneSendsChangedPositionsAndSkipsARepeat() throws Exception {
        setting().putSetting("flag", "kate1234");
        stub("device_state?code=kate1234&state=1");
        Tracker.Sent(app(), 121.47, 31.23);
        waitFor(() -> positions("kate1234") != null);
        Tracker.Sent(app(), 121.47, 31.23);
        settle();
        Tracker.Sent(app(), 121.5, 31.3);
        waitFor(() -> positions("kate1234").length() >= 2);
        JSONArray sent = positions("kate1234");
        assertEquals(2, sent.length());
        assertEquals("121.47", sent.getJSONObject(0).getString("lng"));
        assertEquals("31.23", sent.getJSONObject(0).getString("lat"));
        assertEquals("121.5", sent.getJSONObject(1).getString("lng"));
    }
}
