package com.bridevia.classes;

import android.content.Context;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Keeps three JSON-array settings (data_point, data_tracker, data_area) and moves them to or from
 * the sync server on background threads.
 */
public class Data {
    Context mContext;
    String tag = "Data";
    SettingHelper setting;
    public Data(Context context) {
        try {
            mContext = context;
            setting = new SettingHelper(mContext);
            iniData();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Seeds each empty store with "[]". An empty string would fail the all-"[]" test in syncData
     * and be uploaded instead of triggering a download.
     */
    private void iniData() {
        try {
            String point = setting.getSetting("data_point");
            if (point.equalsIgnoreCase("")) {
                setting.putSetting("data_point", "[]");
            }
            String tracker = setting.getSetting("data_tracker");
            if (tracker.equalsIgnoreCase("")) {
                setting.putSetting("data_tracker", "[]");
            }
            String area = setting.getSetting("data_area");
            if (area.equalsIgnoreCase("")) {
                setting.putSetting("data_area", "[]");
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Returns silently, with no callback, when the user is not logged in or the server check
     * fails.
     */
    public void sync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = new User(mContext);
                    if (!user.login) return;

                    //判断服务器是否通
                    if (!check()) {
                        return;
                    }


                    syncData();
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    /**
     * Each call goes one way only. All three stores exactly "[]" means download; any other
     * content, even whitespace or "", means upload.
     */
    private void syncData(){
        try {
            String point = setting.getSetting("data_point");
            String tracker = setting.getSetting("data_tracker");
            String area = setting.getSetting("data_area");

            //判断本地是否有数据
            if ("[]".equals(point) && "[]".equals(tracker) && "[]".equals(area)) {
                //没有数据，就下载数据
                downloadData();
            } else {
                //有数据就上传数据
                uploadData();
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    public interface DownlaodCallback {
        void done(boolean success);
    }

    DownlaodCallback downloadcallback = null;
    /**
     * The callback runs on the worker thread, not the UI thread. It is never called when the user
     * is logged out or the check fails.
     */
    public void download(DownlaodCallback callback) {
        downloadcallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = new User(mContext);
                    if (!user.login) return;
                    //判断服务器是否通
                    if (!check()) return;

                    boolean downlsuccess = downloadData();
                    if (downloadcallback != null) {
                        downloadcallback.done(downlsuccess);
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    boolean rel = false;
    private boolean downloadData() {
        rel = false;
        try {
            String url = "https://sync.example/webserver/api.aspx";
            String data = "func=SyncData2024&flag=" + (new User(mContext)).flag;
            String body = StaticClass.postHttp(url, data);
            JSONObject json = new JSONObject(body);
            // getString throws if "result" is missing; the catch then returns false.
            String str = json.getString("result");
            if (str.equalsIgnoreCase("success")) {
                String pointdata = json.getString("pointdata");
                String trackerdata = json.getString("trackerdata");
                String areadata = json.getString("areadata");

                // Empty or "[]" lists from the server leave the local copy as it is, so a download
                // never clears local data.
                if (!pointdata.equals("") && !pointdata.equals("[]")) {
                    setting.putSetting("data_point", pointdata);
                }
                if (!trackerdata.equals("") && !trackerdata.equals("[]")) {
                    setting.putSetting("data_tracker", trackerdata);
                }
                if (!areadata.equals("") && !areadata.equals("[]")) {
                    setting.putSetting("data_area", areadata);
                }

                rel = true;
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return rel;
    }

    public interface UploadCallback {
        void done(boolean success);
    }
    UploadCallback uplaodcallback = null;
    public void upload(UploadCallback callback) {
        uplaodcallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = new User(mContext);
                    if (!user.login) return;
                    //判断服务器是否通
                    if (!check()) return;

                    boolean uplsuccess = uploadData();
                    if (uplaodcallback != null) {
                        uplaodcallback.done(uplsuccess);
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    private boolean uploadData() {
        try {
            String pointdata = setting.getSetting("data_point");
            String trackerdata = setting.getSetting("data_tracker");
            String areadata = setting.getSetting("data_area");

            //先上传数据
            String url = "https://sync.example/webserver/api.aspx";
            String data = "func=UploadData2024&flag=" + (new User(mContext)).flag + "&pointdata=" + URLEncoder.encode(pointdata, "UTF-8") + "&trackerdata=" + URLEncoder.encode(trackerdata, "UTF-8") + "&areadata=" + URLEncoder.encode(areadata, "UTF-8");
            String body = StaticClass.postHttp(url, data);
            JSONObject json = new JSONObject(body);
            String str = json.getString("result");
            if (str.equalsIgnoreCase("success")) {
                return true;
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }

    /**
     * Any reply containing "true" anywhere counts as reachable. A failed request or null body ends
     * in the catch and returns false.
     */
    private boolean check() {
        try {
            String url = "https://sync.example/webserver/api.aspx";
            String data = "func=Check";
            String body = StaticClass.postHttp(url, data);
            int pos = body.indexOf("true");
            if (pos == -1) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }

        return false;
    }

    public void analysis() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id is made once from the current milliseconds and saved, so later
                    // calls reuse it.
                    String deviceid = setting.getSetting("device");
                    if (deviceid.equalsIgnoreCase("")) {
                        deviceid = System.currentTimeMillis() + "";
                        setting.putSetting("device", deviceid);
                    }

                    String url = "https://stats.example/analysis/data?name=APP-海上定位&device=" + deviceid;
                    StaticClass.getHttp(url);
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }

            }
        }).start();
    }
}
