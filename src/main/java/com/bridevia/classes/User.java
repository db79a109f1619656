package com.bridevia.classes;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The user as the settings hold it: "flag" is the account key, "user" the user server's last
 * record for it. Load asks the server again.
 */
public class User {
    String tag = "User";
    Context mContext;
    SettingHelper setting;

    public boolean login = false;
    public String flag = "";
    public String code = "";
    public boolean isvip = false;
    public boolean issuper = false;
    public String effectdate = "";
    public long days = 0;

    public interface LoginCallback {
        void success();
    }

    public User(Context context) {
        mContext = context;
        setting = new SettingHelper(mContext);
        iniUser();
    }

    private void iniUser() {
        try {
            flag = setting.getSetting("flag");
            login = false;
            code = "";
            isvip = false;
            issuper = false;
            effectdate = "";
            days = 0;
            String user = setting.getSetting("user");
            if (flag.equals("") || user.equals("")) return;
            JSONObject json = new JSONObject(user);
            // A record kept for another flag does not count.
            if (!flag.equals(json.getString("flag"))) return;
            code = json.getString("code");
            isvip = json.getBoolean("isvip");
            issuper = json.getBoolean("issuper");
            effectdate = json.getString("effectdate");
            if (!effectdate.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long today = sdf.parse(sdf.format(new Date())).getTime();
                days = Math.round((sdf.parse(effectdate).getTime() - today) / 86400000.0);
            } else {
                // 无到期日（永久会员）不会到期
                days = Long.MAX_VALUE;
            }
            login = true;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Asks the user server for the flag's record on a worker thread. A "success" reply is kept,
     * a refusal clears it; the callback runs whenever the server answered.
     */
    public void Load(LoginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://manage.example/webserver/api.aspx";
                    String data = "func=user_info&flag=" + flag;
                    String body = StaticClass.postHttp(url, data);
                    JSONObject json = new JSONObject(body);
                    if (json.getString("result").equalsIgnoreCase("success")) {
                        setting.putSetting("user", body);
                    } else {
                        setting.putSetting("user", "");
                    }
                    iniUser();
                    if (callback != null) {
                        callback.success();
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }
}
