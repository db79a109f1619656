/*
 * Shows a single web page inside the app. It sizes the status-bar spacer to
 * StaticClass.statusBarHeight and loads the address passed in the "url" extra, as VipActivity does
 * for its agreement page. Setup failures are logged rather than thrown.
 */
package com.bridevia.finelocation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

public class WebActivity extends BaseActivity {
    View view_statusbar;
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            tag = "WebActivity";
            mContext = WebActivity.this;
            setting = new SettingHelper(mContext);
            setContentView(R.layout.activity_web);

            view_statusbar = findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams params = view_statusbar.getLayoutParams();
            params.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(params);

            web_view = findViewById(R.id.web_view);
            // Returns null when the activity is started without the "url" extra.
            String url = getIntent().getStringExtra("url");
            web_view.loadUrl(url);
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }
}
