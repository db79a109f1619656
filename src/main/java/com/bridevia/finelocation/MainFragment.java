/*
 * Shows a live device-status panel and opens the location screen once login, GPS and location
 * permission are all in place. onCreateView wires the views. A one-second Timer then posts message
 * 1 to the handler, which reruns iniData so the model, version, orientation sensor, GPS and
 * network labels stay current. The start button checks login, then the GPS provider, then
 * permissions, and every successful path ends in jump(). Worker threads fetch an ad and a notice.
 * Each is shown at most once per calendar day by storing today's yyyy-MM-dd string in settings.
 */
package com.bridevia.finelocation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bridevia.classes.BaseFragment;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * btn_forestlocation and btn_tracklocation are TextViews used as buttons. All of these views
     * are looked up once in onCreateView.
     */
    TextView txt_phone_model, txt_android_verson, txt_sensor, txt_gps, txt_network, txt_info, btn_forestlocation, btn_tracklocation,
    txt_ad, txt_close;
    Button btn_start;
    /**
     * Created with the fragment and cancelled in onDestroy. Its task runs on the timer's own
     * thread, so it only posts a message instead of touching views.
     */
    Timer timer = new Timer();
    RelativeLayout layout_ad;
    ImageView img_ad;
    /**
     * The three ad fields stay empty until the ad thread reads a response whose url is non-empty,
     * and then all three are set together.
     */
    String ad_url = "";
    String ad_imageurl = "";
    String ad_text = "";

    /**
     * Built with no Looper argument, so it uses the Looper of the thread that creates the
     * fragment. Only what == 1, the timer tick, does anything.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    iniData();
                    break;
            }
        }
    };
    /**
     * The request code sent with the system permission request and checked in
     * onPermissionsGranted.
     */
    public int permissionCode = 1;
    /**
     * Once set in onPermissionsDenied it stays non-null, so only the first denial in this
     * fragment's life shows the settings dialog.
     */
    AlertDialog dialog = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = null;
        try {
            tag = "MainFragment";
            // The host activity. permission() later casts it to Activity for the permission
            // request.
            mContext = getActivity();
            setting = new SettingHelper(mContext);
            view = inflater.inflate(R.layout.fragment_main, container, false);
            txt_phone_model = view.findViewById(R.id.txt_phone_model);
            txt_android_verson = view.findViewById(R.id.txt_android_verson);
            txt_sensor = view.findViewById(R.id.txt_sensor);
            txt_gps = view.findViewById(R.id.txt_gps);
            txt_network = view.findViewById(R.id.txt_network);
            txt_network.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String network;
                    try {
                        // A long press toggles the stored "network" flag. An empty value or "0"
                        // becomes "1", and any other value becomes "0".
                        network = setting.getSetting("network");
                        if (network.equalsIgnoreCase("") || network.equalsIgnoreCase("0")) {
                            network = "1";
                            ShowAlert("已开启网络状态");
                        } else {
                            network = "0";
                            ShowAlert("已关闭网络状态");
                        }
                        setting.putSetting("network", network);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            btn_start = view.findViewById(R.id.btn_start);
            btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean b;
                    // Each stage has its own try, so a failure is logged and stops the chain
                    // before the next stage: login, then GPS provider, then permissions.
                    try {
                        b = checkLogin();
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                        return;
                    }
                    try {
                        if (!b) {
                            // Not logged in, so the login prompt replaces the rest of the flow.
                            showLogin();
                            return;
                        }
                        b = gps(mContext);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                        return;
                    }
                    try {
                        if (!b) {
                            ShowAlert("请确保GPS可以使用！");
                            return;
                        }
                        // GPS is on, so the permission step decides whether jump() runs now or
                        // after a request.
                        permission();
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            txt_info = view.findViewById(R.id.txt_info);
            txt_info.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // A long press hides the info label until the view is recreated.
                        txt_info.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                    return false;
                }
            });

            btn_forestlocation = view.findViewById(R.id.btn_forestlocation);
            btn_forestlocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens a companion package's download page in the browser.
                        openWebbrowser(mContext, "https://admin.vendor.example/webserver/download.aspx?package=com.bridevia.forestlocation");
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            btn_tracklocation = view.findViewById(R.id.btn_tracklocation);
            btn_tracklocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openWebbrowser(mContext, "https://admin.vendor.example/webserver/download.aspx?package=com.bridevia.tracklocation");
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            // Both download links are hidden when the lower-cased device brand contains this
            // string.
            if (Build.BRAND.toLowerCase().contains("honor")) {
                btn_forestlocation.setVisibility(View.GONE);
                btn_tracklocation.setVisibility(View.GONE);
            }

            layout_ad = view.findViewById(R.id.layout_ad);
            txt_close = view.findViewById(R.id.txt_close);
            img_ad = view.findViewById(R.id.img_ad);
            txt_ad = view.findViewById(R.id.txt_ad);

            // The ad panel starts hidden, and ShowAd is the only place that makes it visible.
            layout_ad.setVisibility(View.GONE);
            txt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseAd();
                }
            });
            img_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenAd();
                }
            });
            txt_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenAd();
                }
            });

            // Fills the labels synchronously. The timer's first tick repeats this almost at once
            // through the handler.
            iniData();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            };
            // Delay 0 and period 1000 ms, so the labels refresh every second until onDestroy
            // cancels the timer.
            timer.scheduleAtFixedRate(task, 0, 1000);

            // A User is built and loaded only for a logged-in user.
            if (checkLogin()) {
                User user = new User(mContext);
                user.Load(null);
            }

            loadNotice();

            LoadAd();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return view;
    }

    /**
     * Fetches the ad JSON on a worker thread. If url is non-empty, the fields are stored and
     * ShowAd is posted to the main looper 2000 ms later, so view changes happen on the UI thread.
     * A missing key or an unparsable response throws inside the thread and is only logged, and
     * ShowAd is never scheduled.
     */
    private void LoadAd() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = StaticClass.getHttp("https://tide.vendor.example/ad/ad.json");
                        JSONObject dataObject = new JSONObject(data);
                        if (!dataObject.getString("url").isEmpty()) {
                            ad_url = dataObject.getString("url");
                            ad_imageurl = dataObject.getString("imageurl");
                            ad_text = dataObject.getString("text");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ShowAd();
                                }
                            }, 2000);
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

    /**
     * VIP users and ads with an empty image URL close the panel. Otherwise, if the stored "ad"
     * value equals today's date string, the panel becomes INVISIBLE, keeping its space, and
     * nothing loads. If not, today's date is saved before the image and text are loaded, so a
     * later call on the same day takes the INVISIBLE branch.
     */
    private void ShowAd() {
        try {
            User user = new User(mContext);
            if (user.isvip) {
                CloseAd();
                return;
            }

            if (ad_imageurl.isEmpty()) {
                CloseAd();
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String newdate = sdf.format(new Date());
            String date = setting.getSetting("ad");

            if (date.equalsIgnoreCase(newdate)) {
                layout_ad.setVisibility(View.INVISIBLE);
                return;
            }

            setting.putSetting("ad", newdate);
            Glide.with(this).load(ad_imageurl).into(img_ad);
            txt_ad.setText(ad_text);
            layout_ad.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void CloseAd() {
        try {
            layout_ad.setVisibility(View.GONE);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void OpenAd() {
        try {
            // ad_url is non-empty whenever the panel was shown, because ShowAd only runs after the
            // url check in LoadAd.
            openWebbrowser(mContext, ad_url);
            CloseAd();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Skips the request when the stored "notice" date matches today. The date is saved only after
     * a "success" result and after the alert is raised. A failed fetch or a non-success result
     * therefore tries again the next time the view is created.
     */
    private void loadNotice() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String date = formatter.format(new Date());
            String old_date = setting.getSetting("notice");

            if (old_date.contentEquals(date)) return;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = StaticClass.getHttp("https://config.vendor.example/config/data?name=APP-海上定位-公告");
                        JSONObject dataObject = new JSONObject(data);
                        if (dataObject.getString("result").contentEquals("success")) {
                            data = dataObject.getString("data");
                            ShowAlert("公告", data, "确定");
                            setting.putSetting("notice", date);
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

    /**
     * Rewrites the status labels on every tick. Each check maps true to its OK text in green and
     * false to its error text in red. An exception in any check skips the labels after it for that
     * tick only.
     */
    private void iniData() {
        try {
            boolean b;
            txt_phone_model.setText(phoneModel());
            txt_android_verson.setText(androidVerson());

            b = sensor(mContext);
            txt_sensor.setText(b ? "陀螺仪正常" : "陀螺仪错误");
            txt_sensor.setTextColor(b ? Color.GREEN : Color.RED);

            b = gps(mContext);
            txt_gps.setText(b ? "GPS正常" : "GPS已关闭");
            txt_gps.setTextColor(b ? Color.GREEN : Color.RED);

            b = StaticClass.network(mContext);
            txt_network.setText(b ? "网络正常" : "无网络");
            txt_network.setTextColor(b ? Color.GREEN : Color.RED);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private String phoneModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    private String androidVerson() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Reports only whether a default orientation-type sensor exists, not whether it delivers
     * readings.
     */
    private boolean sensor(Context context) {
        boolean b = false;
        SensorManager sManager;
        sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
            b = true;
        }
        return b;
    }

    /**
     * True when the GPS provider is enabled in system settings. It does not check for a position
     * fix or for permission.
     */
    private boolean gps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // After cancel the Timer runs no further ticks, so no more refresh messages reach the
            // handler.
            timer.cancel();
            timer = null;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Both coarse and fine location are required. If both are granted, jump() runs at once.
     * Otherwise an explanation dialog comes first, and only its positive button sends the system
     * request with permissionCode to the host activity. The cancel button just closes the dialog,
     * so nothing happens until the next start tap.
     */
    private void permission() {
        try {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            if (EasyPermissions.hasPermissions(mContext, perms)) {
                jump();
            } else {
                new AlertDialog.Builder(mContext).setTitle("申请权限").setMessage("为了获取您的实时位置，需要申请定位权限。")
                        .setPositiveButton("允许使用权限", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                EasyPermissions.requestPermissions((Activity) mContext, "应用需要进行权限授权", permissionCode, perms);
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Starts LocationActivity with a boolean "network" extra holding StaticClass.network's result
     * at the moment of launch.
     */
    private void jump() {
        try {
            Intent intent = new Intent(mContext, LocationActivity.class);
            intent.putExtra("network", StaticClass.network(mContext));
            mContext.startActivity(intent);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this fragment lets EasyPermissions call back into onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a grant for the location request code opens the location screen.
        if (requestCode == permissionCode) {
            jump();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Cancel only closes the dialog. Settings opens the app's details page, where location can
        // be granted by hand, and the title tells the user to press back twice to return.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opens this app's details screen in settings, for this package's URI.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }
}
