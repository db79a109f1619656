/*
 * Builds a membership payment screen by composing a payment link from the user's flag, showing
 * that link and the flag, and wiring clickable views. These views open the link in a browser, copy
 * it, copy a fixed contact id, open a present page, or open an agreement page inside WebActivity.
 * A background thread asks a shortening service for a shorter link. If the reply looks valid, the
 * thread swaps it into the text field and into the shared url field, so later clicks use the short
 * form. Each handler catches and logs its own exceptions through Logs.add instead of letting them
 * escape.
 */
package com.bridevia.finelocation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.net.URLEncoder;

public class VipActivity extends BaseActivity {
    View view_statusbar;
    EditText edt_link;
    TextView txt_flag;
    Button btn_pay;
    Button btn_copy;
    TextView txt_wechat;
    TextView txt_present;
    TextView txt_vip;

    /**
     * Shared by the click handlers and the shortening thread; it holds the full payment link until
     * the thread replaces it with the shortened one.
     */
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs inside one try, so a failure partway, such as a missing view, is logged and
        // every view after it stays unwired.
        try {
            tag = "VipActivity";
            mContext = VipActivity.this;
            setting = new SettingHelper(mContext);
            setContentView(R.layout.activity_vip);

            view_statusbar = findViewById(R.id.view_statusbar);
            // Reuses the spacer's existing layout params and only changes the height, so it
            // matches StaticClass.statusBarHeight.
            ViewGroup.LayoutParams params = view_statusbar.getLayoutParams();
            params.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(params);

            edt_link = findViewById(R.id.edt_link);
            // Built once from the user's flag, with the product text appended without encoding.
            url = "https://manage.vendor.example/payment/PayStart.aspx?flag=" + new User(mContext).flag + "&product=海上定位&type=1";
            edt_link.setText(url);

            txt_flag = findViewById(R.id.txt_flag);
            txt_flag.setText("用户标志：" + new User(mContext).flag);

            btn_pay = findViewById(R.id.btn_pay);
            btn_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Reads the field when clicked, so it opens the shortened link if the
                        // thread has already stored it.
                        openWebbrowser(url);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            btn_copy = findViewById(R.id.btn_copy);
            btn_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Copies first, then also opens the browser, and only then shows the
                        // confirmation.
                        copy(url);
                        openWebbrowser(url);
                        ShowAlert("已复制链接");
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            txt_wechat = findViewById(R.id.txt_wechat);
            txt_wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        copy("example_wechat_id");
                        ShowAlert("已复制微信号");
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            txt_present = findViewById(R.id.txt_present);
            txt_present.setPaintFlags(txt_present.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt_present.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // This local variable shadows the field, so the present page always uses
                        // its own full link and is never shortened.
                        String url = "https://short.example/present.aspx?flag=" + new User(mContext).flag + "&product=海上定位";
                        openWebbrowser(url);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            txt_vip = findViewById(R.id.txt_vip);
            txt_vip.setPaintFlags(txt_vip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt_vip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the agreement inside the app; WebActivity reads the address from
                        // the "url" extra.
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://tide.vendor.example/files/示例公司/海上定位-会员协议.html");
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            // Replace the payment link with its shortened form when available
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Takes the link already set in onCreate and percent-encodes it so it can
                        // travel as the u query parameter.
                        String surl = "https://short.example/api.aspx?t=0&k=YOUR_API_KEY&u=" + urlEncoded(url);
                        final String shortUrl = StaticClass.getHttp(surl);
                        // Accepts the reply only when it starts with the service's own address, so
                        // error text or an empty reply leaves the full link in place.
                        if (shortUrl.startsWith("https://short.example")) {
                            // The view update is posted to the UI thread because views must not be
                            // touched from this worker, while the field itself is assigned here
                            // directly.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    edt_link.setText(shortUrl);
                                }
                            });
                            url = shortUrl;
                        }
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * Returns an empty string for null or empty input, and also when encoding throws. Otherwise it
     * percent-encodes the text as UTF-8, so "a b&c" becomes "a+b%26c".
     */
    public static String urlEncoded(String keyword) {
        if (keyword == null || keyword.equals("")) {
            return "";
        }
        String url = "";
        try {
            url = URLEncoder.encode(new String(keyword.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    private void copy(String content) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, nothing is copied, yet the callers still
            // show their "copied" alert.
            if (cm != null) {
                ClipData myClip = ClipData.newPlainText("text", content);
                cm.setPrimaryClip(myClip);
            }
        }catch (Exception e){
            Logs.add(tag, e);
        }
    }

    private void openWebbrowser(String url) {
        try {
            // An ACTION_VIEW intent lets the system choose an app for the address; if no app can
            // handle it, startActivity throws and the error is only logged.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        }catch (Exception e){
            Logs.add(tag,e);
        }
    }
}
