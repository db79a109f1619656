/*
 * Checks MainActivity's bottom bar and its back handling. Each of the five tabs is clicked, from
 * last to first. After each click the fragment in layout_fragment must be that tab's own. Only the
 * clicked tab may have white 14 sp text and its active icon, while the other four show 12 sp text
 * and their inactive icons. The back test checks that back only asks, and that confirming the
 * question finishes the activity.
 */
package com.bridevia.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The five tabs and the exit question. */
public class MainScreenTest extends AppBase {

    @Test
    public void eachTabShowsItsFragmentAndMarksItself() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] tabs = {R.id.layout_tab1, R.id.layout_tab2, R.id.layout_tab3, R.id.layout_tab4, R.id.layout_tab5};
        int[] texts = {R.id.txt_tab1, R.id.txt_tab2, R.id.txt_tab3, R.id.txt_tab4, R.id.txt_tab5};
        int[] images = {R.id.img_tab1, R.id.img_tab2, R.id.img_tab3, R.id.img_tab4, R.id.img_tab5};
        Class<?>[] fragments = {MainFragment.class, PointFragment.class, TrackerFragment.class, PersonFragment.class, AreaFragment.class};
        int[] active = {R.mipmap.tab1_2, R.mipmap.tab2_2, R.mipmap.tab3_2, R.mipmap.tab4_2, R.mipmap.tab5_2};
        int[] inactive = {R.mipmap.tab1_1, R.mipmap.tab2_1, R.mipmap.tab3_1, R.mipmap.tab4_1, R.mipmap.tab5_1};
        int white = activity.getResources().getColor(R.color.white);
        for (int i = 4; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.layout_fragment);
            assertEquals(fragments[i], shown.getClass());
            for (int j = 0; j < 5; j++) {
                TextView text = activity.findViewById(texts[j]);
                // Only the selected tab's label is white.
                assertEquals(i == j, text.getCurrentTextColor() == white);
                // getTextSize returns pixels, so dividing by scaledDensity gives sp; for example,
                // 28 px at a density of 2.0 is 14 sp.
                float size = text.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
                assertEquals(i == j ? 14f : 12f, size, 0.01);
            }
            for (int j = 0; j < 5; j++) {
                ImageView image = activity.findViewById(images[j]);
                // getCreatedFromResId gives the mipmap the drawable was loaded from, so icons are
                // compared by resource id.
                assertEquals(i == j ? active[j] : inactive[j], shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void backAsksAndConfirmCloses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Back on its own must leave the activity running and only show the exit question.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(dialogWith("确定要退出吗?"), DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
    }
}
