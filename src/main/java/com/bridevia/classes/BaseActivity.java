/*
 * Base Activity that gives subclasses toasts, one-button alerts, login and membership prompts and
 * a progress dialog, all shown through one Handler. Each public Show/Hide method only packs its
 * arguments into a Message, with a code in what and text or a JSON string in obj, and sends it.
 * handleMessage then builds the UI on the Handler's thread, so these methods can be called from
 * background threads. The progress dialog lives in one field that the show and hide codes share.
 * The setting helper and context are set in onCreate.
 */
package com.bridevia.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bridevia.finelocation.LoginActivity;
import com.bridevia.finelocation.VipActivity;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    public String tag = "BaseActivity";
    public SettingHelper setting;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure here is only logged, and setting stays null for the subclass.
        try {
            mContext = this;
            setting = new SettingHelper(this);

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
    /**
     * Created with the instance, so it is bound to the Looper of the thread that constructs the
     * activity, the main thread for a framework-started activity. It runs messages one at a time
     * in send order. Codes: 0 toast, 1 alert, 2 and 5 login prompt, 3 show progress, 4 hide
     * progress, 6 membership prompt. Any other code is ignored.
     */
    @SuppressLint("HandlerLeak") Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0: {
                        Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 1: {
                        // obj must be the JSON string built by ShowAlert(title, message, btn). A
                        // missing key throws, and the outer catch logs it without showing
                        // anything.
                        JSONObject messageObj = new JSONObject(msg.obj.toString());
                        String title = messageObj.getString("title");
                        String message = messageObj.getString("message");
                        String btn = messageObj.getString("btn");
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;
                    }
                    case 2: {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("需要登录后才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // Starts LoginActivity from this activity; any failure
                                            // to start it is only logged.
                                            Intent intent = new Intent(mContext, LoginActivity.class);
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;
                    }
                    case 3: {//dialog显示
                        JSONObject messageObj = new JSONObject(msg.obj.toString());
                        String title = messageObj.getString("title");
                        String message = messageObj.getString("message");

                        try {
                            // The first call creates an indeterminate, non-cancelable progress
                            // dialog. If one exists and is showing, only its title and text
                            // change. If it exists but is no longer showing, it is shown again
                            // with its earlier title and text.
                            if (dialog == null) {
                                dialog = ProgressDialog.show(mContext, title, message, true, false);
                            } else if (dialog.isShowing()) {
                                dialog.setTitle(title);
                                dialog.setMessage(message);
                            }
                            dialog.show();
                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }
                        break;
                    }
                    case 4: {//dialog隐藏
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Clearing the field makes the next code 3 create a fresh dialog instead
                        // of reusing a dismissed one.
                        dialog = null;

                        break;
                    }
                    // Same prompt as code 2; this is the code that showLogin sends.
                    case 5: {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("需要登录后才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            Intent intent = new Intent(mContext, LoginActivity.class);
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;
                    }
                    case 6: {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("需要开通会员才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // Starts VipActivity from this activity; the negative
                                            // button only dismisses.
                                            Intent intent = new Intent(mContext, VipActivity.class);
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    };


    /**
     * Builds a fresh User from mContext on each call and returns its login flag; any exception
     * counts as not logged in.
     */
    public boolean checkLogin() {
        try {
            User user = new User(mContext);
            return user.login;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }

    /**
     * Posts code 5 rather than building the dialog here, so it may be called off the UI thread.
     */
    public void showLogin() {
        try {
            Message msg = new Message();
            msg.what = 5;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Posts code 6, the membership prompt whose confirm button opens VipActivity.
     */
    public void showVipAlert() {
        try {
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * msg.obj carries the text. A null message makes toString throw in the handler, and the only
     * result is a log entry.
     */
    public void ShowToast(String message) {
        try {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = message;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Uses the fixed title "提示" and button "确定" and delegates to the three-argument form.
     */
    public void ShowAlert(String message) {
        try {
            String title = "提示";
            String btn = "确定";
            ShowAlert(title, message, btn);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Packs the strings into JSON because code 1 in the handler reads them back by these same
     * keys; renaming a key here needs the same change there.
     */
    public void ShowAlert(String title, String message, String btn) {
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("title", title);
            messageObj.put("message", message);
            messageObj.put("btn", btn);

            Message msg = new Message();
            msg.what = 1;
            msg.obj = messageObj.toString();
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Shared by codes 3 and 4 and touched only on the handler's thread, so show and hide requests
     * take effect in the order they were sent.
     */
    ProgressDialog dialog = null;

    /**
     * Sends code 3; repeated calls update the dialog already showing rather than stacking new
     * ones.
     */
    public void ShowDialog(String title, String message) {
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("title", title);
            messageObj.put("message", message);

            Message msg = new Message();
            msg.what = 3;
            msg.obj = messageObj.toString();
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Sends code 4; when no dialog exists, the handler only clears the field.
     */
    public void HideDialog() {
        try {
            Message msg = new Message();
            msg.what = 4;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    //调用系统浏览器
    public void openWebbrowser(Context context, String url) {
        // Opens url with an ACTION_VIEW intent started from context, which must be an Activity.
        // Another context type, or no app able to handle the url, ends in a logged exception.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            ((Activity) context).startActivity(intent);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }


}
