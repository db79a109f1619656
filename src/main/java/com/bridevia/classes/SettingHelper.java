/*
 * Reads and writes string settings in one private preferences file named "setting". Any exception
 * is logged, and a read then yields "".
 */
package com.bridevia.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings as text in its SharedPreferences. An unset key reads as "".
 */
public class SettingHelper {
    String tag = "SettingHelper";
    SharedPreferences preferences;

    public SettingHelper(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public String getSetting(String key) {
        try {
            return preferences.getString(key, "");
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return "";
    }

    public void putSetting(String key, String value) {
        try {
            // commit writes before returning, so a read made right after, through any
            // SettingHelper, sees the value.
            preferences.edit().putString(key, value).commit();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
