/*
 * Builds the account screen: onCreateView inflates the layout, wires each row to a handler, then
 * calls iniUser to draw the login and membership state, and, if already logged in, calls User.Load
 * with no callback. onResume calls iniUser again so the labels follow changes made on other
 * screens. Most actions first call checkLogin and fall back to showLogin; the VIP rows open
 * VipActivity, the sync row runs a Data upload or download on a new thread, and both
 * account-removal rows go through logout, which clears stored settings and redraws. Most handlers
 * catch exceptions and hand them to Logs.add under the fragment tag.
 */
package com.bridevia.finelocation;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevia.classes.AppUpdate;
import com.bridevia.classes.BaseFragment;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.User;

public class PersonFragment extends BaseFragment {

    LinearLayout layout_user;
    LinearLayout layout_userinfo;
    LinearLayout layout_map;
    LinearLayout layout_wechat;
    LinearLayout layout_policy;
    LinearLayout layout_privacy;
    LinearLayout layout_sync;
    LinearLayout layout_update;
    LinearLayout layout_destory;
    LinearLayout layout_logout;
    /**
     * Purchase row; iniUser shows it, or the renew row layout_vip2, or neither, depending on
     * membership and remaining days.
     */
    LinearLayout layout_vip1;
    LinearLayout layout_vip2;
    /**
     * Normally shows user.code, set by iniUser; a long press on the header replaces it with
     * User.flag until the next iniUser.
     */
    TextView txt_flag;
    TextView txt_vip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Label passed to Logs.add by every catch block in this fragment.
            tag = "MainFragment";
            // The host activity serves as the context for settings, User, Data, dialogs and every
            // started activity.
            mContext = this.getActivity();
            setting = new SettingHelper(mContext);
            view = inflater.inflate(R.layout.fragment_person, container, false);

            // 用户信息
            layout_user = view.findViewById(R.id.layout_user);
            // The header and both VIP rows share this rule: logged in opens VipActivity, otherwise
            // the login prompt.
            layout_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLogin()) {
                        startVip();
                    } else {
                        showLogin();
                    }
                }
            });
            // Returning false leaves the long press unconsumed, so Android may also deliver the
            // header's click when the finger lifts.
            layout_user.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        boolean login = checkLogin();
                        if (!login) {
                            showLogin();
                            return false;
                        }
                        // txt_flag is assigned further down in onCreateView; this is fine because
                        // the listener can only run after onCreateView has returned.
                        txt_flag.setText(new User(mContext).flag);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                    return false;
                }
            });
            txt_flag = view.findViewById(R.id.txt_flag);
            txt_vip = view.findViewById(R.id.txt_vip);
            layout_vip1 = view.findViewById(R.id.layout_vip1);
            layout_vip1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLogin()) {
                        startVip();
                    } else {
                        showLogin();
                    }
                }
            });
            layout_vip2 = view.findViewById(R.id.layout_vip2);
            layout_vip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLogin()) {
                        startVip();
                    } else {
                        showLogin();
                    }
                }
            });

            // 刷新用户信息
            layout_userinfo = view.findViewById(R.id.layout_userinfo);
            // Refresh row: builds a fresh User, calls Load, and reports the outcome from that same
            // object's login field inside the callback.
            layout_userinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean login = checkLogin();
                        if (!login) {
                            showLogin();
                            return;
                        }
                        User user = new User(mContext);
                        user.Load(new User.LoginCallback() {
                            @Override
                            public void success() {
                                // The callback's name says success, so the result is judged by
                                // user.login, which Load is expected to update on this instance.
                                if (user.login) {
                                    ShowAlert("完成");
                                } else {
                                    ShowAlert("失败");
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 地图说明
            layout_map = view.findViewById(R.id.layout_map);
            layout_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Confirm dialog offering to copy the contact id; only the confirm button
                        // has a handler here, and cancel just closes the dialog.
                        ShowConfirm("提示", "地图未授权，请联系管理员微信：12300000000", "复制微信号", "取消", new ConfirmCallback() {
                            @Override
                            public void comfirn() {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // getSystemService can return null; the copy is then skipped,
                                    // but the toast below still reports it as copied.
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(ClipData.newPlainText("text", "12300000000"));
                                    }
                                    ShowToast("微信号已复制");
                                } catch (Exception e) {
                                    Logs.add(tag, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });
            // Long press writes "1" under the "map" setting and shows the authorized message;
            // returning false leaves the press unconsumed.
            layout_map.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        setting.putSetting("map", "1");
                        ShowAlert("地图已授权，请继续使用");
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                    return false;
                }
            });

            // 微信说明
            layout_wechat = view.findViewById(R.id.layout_wechat);
            layout_wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowAlert("如有任何问题，请联系管理员微信：12300000000");
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 用户协议
            layout_policy = view.findViewById(R.id.layout_policy);
            // The agreement and privacy rows each open WebActivity, passing the page address in
            // the "url" extra.
            layout_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://docs.example/files/app/海上定位-用户协议.html");
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 隐私协议
            layout_privacy = view.findViewById(R.id.layout_privacy);
            layout_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://docs.example/files/app/海上定位-隐私协议.html");
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 数据同步
            layout_sync = view.findViewById(R.id.layout_sync);
            // Sync row: a dialog whose positive button uploads local data and whose negative
            // button downloads cloud data, as the message explains.
            layout_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("此操作会覆盖云端或本地数据，请谨慎操作！\n上传：使用本地数据覆盖云端数据\n下载：使用云端数据覆盖本地数据");
                        builder.setTitle("提示");
                        builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before the work starts, so the only
                                // result the user sees is the alert from the done callback.
                                dialog.dismiss();
                                // Each press starts its own thread, so the Data call runs off the
                                // main thread; pressing again starts another thread alongside the
                                // first.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Data data = new Data(mContext);
                                            data.upload(new Data.UploadCallback() {
                                                @Override
                                                public void done(boolean isSuccess) {
                                                    // isSuccess picks the message: true shows 已上传, false
                                                    // shows 上传失败.
                                                    if (isSuccess) {
                                                        ShowAlert("已上传");
                                                    } else {
                                                        ShowAlert("上传失败");
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Logs.add(tag, e);
                                        }
                                    }
                                }).start();
                            }
                        });
                        builder.setNegativeButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Same pattern as upload, but calls Data.download and reports 已下载
                                // or 下载失败.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Data data = new Data(mContext);
                                            data.download(new Data.DownlaodCallback() {
                                                @Override
                                                public void done(boolean isSuccess) {
                                                    if (isSuccess) {
                                                        ShowAlert("已下载");
                                                    } else {
                                                        ShowAlert("下载失败");
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Logs.add(tag, e);
                                        }
                                    }
                                }).start();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 检查更新
            layout_update = view.findViewById(R.id.layout_update);
            layout_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppUpdate.check(mContext, 1);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 清除账户
            layout_destory = view.findViewById(R.id.layout_destory);
            // Account deletion: requires login, asks for confirmation, then runs the same local
            // logout as the logout row; only the dialog text and the final alert differ.
            layout_destory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean login = checkLogin();
                        if (!login) {
                            showLogin();
                            return;
                        }
                        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
                        ab.setTitle("提示");
                        ab.setMessage("该操作会删除您在系统中的账号信息，包括用户标志和会员信息，请慎重操作。是否继续注销账号？");
                        ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    logout(); // 本地账号处理
                                    ShowAlert("账号已注销");
                                } catch (Exception e) {
                                    Logs.add(tag, e);
                                }
                            }
                        });
                        // Cancel only closes the dialog; nothing is cleared.
                        ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        ab.create().show();
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // 退出登录
            layout_logout = view.findViewById(R.id.layout_logout);
            // Logout row: requires login, confirms, then runs logout and reports 已退出.
            layout_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean login = checkLogin();
                        if (!login) {
                            showLogin();
                            return;
                        }
                        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
                        ab.setTitle("提示");
                        ab.setMessage("是否退出登录？");
                        ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    logout(); // 本地账号处理
                                    ShowAlert("已退出");
                                } catch (Exception e) {
                                    Logs.add(tag, e);
                                }
                            }
                        });
                        ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        ab.create().show();
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // Draws the header from the state User reads at construction, then, if logged in,
            // calls Load with a null callback so nothing is reported; new values only reach the
            // screen on a later iniUser, such as onResume.
            iniUser();
            if (checkLogin()) {
                User tmpuser = new User(mContext);
                tmpuser.Load(null);
            }
        } catch (Exception e) {
            Logs.add(tag, e);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            iniUser();
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * Clears the "flag" and "user" settings to empty strings, builds a User, calls Load with no
     * callback, and redraws through iniUser so the header and rows reflect whatever login state
     * User now reports.
     */
    private void logout() {
        try {
            setting.putSetting("flag", "");
            setting.putSetting("user", "");
            User user = new User(mContext);
            user.Load(null);
            iniUser();
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    private void startVip() {
        try {
            Intent intent = new Intent(this.mContext, VipActivity.class);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * Reads login, isvip and issuper from a freshly built User on each call, so the display always
     * reflects the stored state at that moment.
     */
    private void iniUser() {
        try {
            User user = new User(mContext);
            boolean login = user.login;
            boolean vip = user.isvip;
            boolean superr = user.issuper;
            try {
                // Logged-out branch: shows 未登录 and "-", hides both VIP rows and both account rows,
                // and returns before the membership logic below.
                if (!login) {
                    // 未登录
                    txt_flag.setText("未登录");
                    txt_vip.setText("-");
                    layout_vip1.setVisibility(View.GONE);
                    layout_vip2.setVisibility(View.GONE);
                    layout_destory.setVisibility(View.GONE);
                    layout_logout.setVisibility(View.GONE);
                    return;
                }

                txt_flag.setText(user.code);
                // Non-members show 普通用户 in mainblue; members show either 永久会员 or 有效期至 followed by
                // effectdate as stored, in the warn colour.
                if (!vip) {
                    txt_vip.setText("普通用户");
                    txt_vip.setTextColor(getResources().getColor(R.color.mainblue));
                } else {
                    if (superr) {
                        txt_vip.setText("永久会员");
                    } else {
                        txt_vip.setText("有效期至：" + user.effectdate);
                    }
                    txt_vip.setTextColor(getResources().getColor(R.color.warn));
                }
            } catch (Exception e) {
                // Returning here skips the row visibility step, so the rows keep whatever
                // visibility they had before.
                Logs.add(tag, e);
                return;
            }

            try {
                // 会员购买操作
                layout_vip1.setVisibility(View.GONE);
                layout_vip2.setVisibility(View.GONE);
                // 会员剩余不足10天时显示续费，非永久会员显示购买
                if (vip && user.days < 10) {
                    layout_vip2.setVisibility(View.VISIBLE);
                } else if (!superr) {
                    layout_vip1.setVisibility(View.VISIBLE);
                }

                // 已登录时显示注销和退出
                layout_destory.setVisibility(View.VISIBLE);
                layout_logout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }
}
