/*
 * Keeps a list of recorded areas as one JSON array string stored under the setting key "data_area"
 * through SettingHelper. Each call reads the whole stored string, changes the array in memory and
 * writes it back, so adding, deleting, reading and bulk saving all share that one value. An empty
 * setting is read as an empty array. Failures are logged and reported as an empty message, an
 * empty array or false.
 */
package com.bridevia.classes;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

//只是操作面积信息
public class AreaData {
    String tag = "AreaData";
    Context mContext;
    SettingHelper setting;

    public AreaData(Context context) {
        this.mContext = context;
        setting = new SettingHelper(mContext);
    }

    /**
     * Appends a record {name, id, time, datas}; id is the current epoch milliseconds and datas is
     * list_data parsed as a JSON array, so "[1,2]" is stored as datas [1,2]. If list_data is not a
     * JSON array, the parse throws before anything is written, and the caller gets an empty string
     * instead of the success message.
     */
    public String Add(String title, String list_data) {
        try {
            String areaInfos = setting.getSetting("data_area");
            if (areaInfos.equalsIgnoreCase("")) {
                areaInfos = "[]";
            }
            JSONArray arr = new JSONArray(areaInfos);
            JSONArray arr_datas = new JSONArray(list_data);
            JSONObject obj = new JSONObject();
            obj.put("name", title);
            obj.put("id", System.currentTimeMillis());
            obj.put("time", getFullTimes());
            obj.put("datas", arr_datas);
            arr.put(obj);
            setting.putSetting("data_area", arr.toString());
            return "当前面积已记录，请前往面积列表查看";
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return "";
        }
    }

    private String getFullTimes() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(new Date(System.currentTimeMillis()));
        return dateStr;
    }

    /**
     * Rebuilds the array without the entries whose id, read as a string, equals strId; a numeric
     * id 1234 is read as "1234". All matches are dropped, and an unknown strId rewrites the list
     * unchanged. An entry with no id throws, so nothing is saved.
     */
    public String Delete(String strId) {
        try {
            String areaInfos = setting.getSetting("data_area");
            if (areaInfos.equalsIgnoreCase("")) {
                areaInfos = "[]";
            }
            JSONArray arr = new JSONArray(areaInfos);
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jobt = arr.getJSONObject(i);
                String id = jobt.getString("id");
                if (!id.equals(strId)) {
                    remaining.put(jobt);
                }
            }
            setting.putSetting("data_area", remaining.toString());
            return "面积已删除";
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return "";
        }
    }

    public JSONArray GetAll() {
        JSONArray arr = new JSONArray();
        try {
            String areaInfos = setting.getSetting("data_area");
            if (areaInfos.equalsIgnoreCase("")) {
                areaInfos = "[]";
            }
            arr = new JSONArray(areaInfos);
            return arr;
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return arr;
        }
    }

    /**
     * Replaces the stored list with the given array as it is, with no merge; a null array throws
     * and the result is false.
     */
    public boolean Save(JSONArray jsonArray) {
        try {
            setting.putSetting("data_area", jsonArray.toString());
            return true;
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return false;
        }
    }
}
