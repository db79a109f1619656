package com.bridevia.classes;

import android.content.Context;

import org.json.JSONObject;

/**
 * The static state is shared by all calls. -1 means not yet known, and only state 1 sends
 * locations.
 */
public class Tracker {
    static int state = -1;
    static String tag = "Tracker";
    static double lat1, lng1;
    static SettingHelper setting;

    public static void Sent(Context context, double longitude, double latitude){
        try {
            setting = new SettingHelper(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String flag = setting.getSetting("flag");
                        // Without a flag, nothing is queried or sent.
                        if (flag.equalsIgnoreCase("")) return;
                        // The state is asked again on each call until a success reply sets it.
                        // After that it is never asked again in this process.
                        if (state == -1) {
                            try {
                                String url = "https://manage.example/webserver/api.aspx";
                                String data = "func=device_state&code=" + flag;
                                String body = StaticClass.postHttp(url, data);
                                JSONObject json = new JSONObject(body);
                                if (json.getString("result").equalsIgnoreCase("success")) {
                                    state = json.getInt("state");
                                }
                            } catch (Exception ex) {
                                Logs.add(tag, ex);
                            }
                        }
                        if(state != 1) return;
                        // Skips a position equal to the last one sent. lat1 and lng1 start at 0.0,
                        // so a first fix of exactly (0,0) is never sent.
                        if (latitude == lat1 && longitude == lng1) return;
                        lat1 = latitude;
                        lng1 = longitude;

                        String url = "https://manage.example/webserver/api.aspx";
                        String data = "func=device_location&code=" + flag + "&lng=" + longitude + "&lat=" + latitude;
                        String body = StaticClass.postHttp(url, data);
                        JSONObject json = new JSONObject(body);
                        if (json.getString("result").equalsIgnoreCase("success")) {
                        }
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
