package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The VIP page's payment link, shortened once the shortener answers. */
public class VipTest extends AppBase {

    @Before
    public void reset() {
        stub("reset");
    }

    @Test
    public void paymentLinkIsShortenedThenPaidOrCopied() {
        login("liam1234");
        VipActivity activity = Robolectric.setupActivity(VipActivity.class);
        EditText link = activity.findViewById(R.id.edt_link);
        assertEquals("用户标志：liam1234", ((TextView) activity.findViewById(R.id.txt_flag)).getText().toString());
        waitFor(() -> link.getText().toString().startsWith("https://short.example/"));
        String shortUrl = link.getText().toString();
        assertEquals("https://manage.vendor.example/payment/PayStart.aspx?flag=liam1234&product=海上定位&type=1",
                stub("dump").optJSONObject("short").optString(shortUrl.substring("https://short.example/".length())));

        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals(shortUrl, nextStarted().getDataString());

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.btn_copy).performClick();
        assertEquals(shortUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(shortUrl, nextStarted().getDataString());
        dialogWith("已复制链接").dismiss();

        activity.findViewById(R.id.txt_wechat).performClick();
        assertEquals("example_wechat_id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialogWith("已复制微信号");

        activity.findViewById(R.id.txt_present).performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://short.example/present.aspx?flag=liam1234"));
        activity.findViewById(R.id.txt_vip).performClick();
        Intent intent = nextStarted();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://tide.vendor.example/files/示例公司/海上定位-会员协议.html", intent.getStringExtra("url"));
    }
}
