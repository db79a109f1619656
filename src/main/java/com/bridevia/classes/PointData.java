package com.bridevia.classes;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointData {
    String tag = "PointData";
    Context mContext;
    SettingHelper setting;

    public PointData(Context context) {
        mContext = context;
        setting = new SettingHelper(mContext);
    }

    /**
     * Returns the confirmation text on success, or an empty string if parsing or saving fails.
     */
    public String Add(String pointName, String location) {
        try {
            String jsondata = setting.getSetting("data_point");
            if (jsondata.equalsIgnoreCase("")) {
                jsondata = "[]";
            }

            JSONArray json = new JSONArray(jsondata);

            // location must carry every key read below; a missing key throws, and nothing is
            // stored. All values are kept as strings.
            JSONObject obj = new JSONObject(location);

            JSONObject point = new JSONObject();
            point.put("name", pointName);
            // The id is the millisecond time. Two adds in the same millisecond share an id, and
            // Delete removes both.
            point.put("id", System.currentTimeMillis());
            point.put("time", getFullTimes());
            point.put("latitude", obj.getString("latitude"));
            point.put("longitude", obj.getString("longitude"));
            point.put("provider", obj.getString("provider"));
            point.put("locationtime", obj.getString("locationtime"));
            point.put("speed", obj.getString("speed"));
            point.put("accuracy", obj.getString("accuracy"));
            point.put("altitude", obj.getString("altitude"));

            json.put(point);

            String jsonstr = json.toString();
            setting.putSetting("data_point", jsonstr);

            return "当前位置已收藏，请前往位置列表查看";
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return "";
    }
    private String getFullTimes(){
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Uses the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * An unknown id still rewrites the list and returns the success text.
     */
    public String Delete(String id) {
        try {
            String jsondata = setting.getSetting("data_point");
            if (jsondata.equalsIgnoreCase("")) {
                jsondata = "[]";
            }
            JSONArray json = new JSONArray(jsondata);

            JSONArray json1 = new JSONArray();
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                // A numeric id reads back as its decimal text, so id 42 matches "42".
                String oid = obj.getString("id");
                if (!oid.equals(id)) {
                    json1.put(obj);
                }
            }

            String jsonstr = json1.toString();
            setting.putSetting("data_point", jsonstr);

            return "位置已删除";
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return "";
    }

    public JSONArray GetAll() {
        JSONArray json = new JSONArray();

        try {
            String jsondata = setting.getSetting("data_point");
            if (jsondata.equalsIgnoreCase("")) {
                jsondata = "[]";
            }

            json = new JSONArray(jsondata);

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return json;
    }
    public boolean Save(JSONArray json) {
        try {
            setting.putSetting("data_point", json.toString());
            return true;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }
}
