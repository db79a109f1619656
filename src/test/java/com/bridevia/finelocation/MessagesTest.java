/*
 * Checks that the message helpers of an activity and of a fragment work when called from a thread
 * other than the main one. The helpers cover toasts, loading and alert dialogs, the login and VIP
 * prompts, and a confirm dialog with a callback. Each call goes through fromWorker, which waits
 * for the thread to end and then calls idle(), after which the result must be on screen.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.bridevia.classes.BaseFragment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The screens' messages, posted from a worker thread. */
public class MessagesTest extends AppBase {

    /**
     * join ensures the helper has returned, and so has posted its work, before idle() runs.
     */
    private static void fromWorker(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    @Test
    public void activityMessagesShowFromAnyThread() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        fromWorker(() -> activity.ShowToast("已保存"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        fromWorker(() -> activity.ShowDialog("提示", "正在加载"));
        // ShowDialog's message stays up until HideDialog removes it.
        assertEquals(true, showing("正在加载"));
        fromWorker(activity::HideDialog);
        assertFalse(showing("正在加载"));
        fromWorker(() -> activity.ShowAlert("完成"));
        dialogWith("完成").dismiss();
        // Accepting the login prompt must open LoginActivity, and accepting the VIP prompt
        // VipActivity.
        fromWorker(activity::showLogin);
        click(dialogWith("需要登录后才能进行下一步操作"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        fromWorker(activity::showVipAlert);
        click(dialogWith("需要开通会员才能进行下一步操作"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(VipActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void fragmentConfirmRunsItsCallbackOnlyFromTheFirstButton() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BaseFragment fragment = (BaseFragment) activity.getFragmentManager().findFragmentById(R.id.layout_fragment);
        // A mutable counter that the method reference can bump, counting how many times the
        // callback runs.
        AtomicInteger confirmed = new AtomicInteger();
        fromWorker(() -> fragment.ShowConfirm("提示", "确定删除吗", "确定", "取消", confirmed::incrementAndGet));
        // The negative button must close the dialog without running the callback.
        click(dialogWith("确定删除吗"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, confirmed.get());
        fromWorker(() -> fragment.ShowConfirm("提示", "确定删除吗", "确定", "取消", confirmed::incrementAndGet));
        click(dialogWith("确定删除吗"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, confirmed.get());
        fromWorker(() -> fragment.ShowToast("已删除"));
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
    }
}
