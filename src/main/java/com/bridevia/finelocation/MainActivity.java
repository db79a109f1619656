/*
 * Runs the app's main screen, a five-tab bottom bar that swaps one fragment into
 * `layout_fragment`. `onCreate` fits the bar and a status-bar spacer to the system insets, wires
 * the tab clicks, shows tab 1 and checks for an update. It then posts a data analysis at 2 s and a
 * data sync at 5 s. `User.Load` runs again on every resume and every tab switch. Permission
 * results go on to the fragment in the container, and Back asks for confirmation before finishing.
 */
package com.bridevia.finelocation;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bridevia.classes.AppUpdate;
import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

public class MainActivity extends BaseActivity {

    /**
     * This spacer is given the status bar height so that content starts below it.
     */
    View view_statusbar;
    LinearLayout layout_tab1,layout_tab2,layout_tab3,layout_tab4,layout_tab5;
    ImageView img_tab1,img_tab2,img_tab3,img_tab4,img_tab5;
    TextView txt_tab1,txt_tab2,txt_tab3,txt_tab4,txt_tab5;

    /**
     * Platform `android.app.FragmentManager`. It must be set in `onCreate` before `iniTab(1)` and
     * before any permission result arrives, since both use it.
     */
    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            tag="MainActivity";

            mContext=this;

            setting=new SettingHelper(mContext);

            this.setContentView(R.layout.activity_main);

            // keep the tab bar above the navigation bar
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_tab), (v, insets) -> {
                // The bottom padding becomes the navigation bar's inset on each insets pass. Other
                // paddings are kept, and the insets are returned unconsumed so other views still
                // receive them.
                int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
                return insets;
            });

            // size the placeholder view to the status bar height
            view_statusbar=findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams layoutParams = view_statusbar.getLayoutParams();
            // `LayoutParams.height` is in pixels, so `StaticClass.statusBarHeight` is used as a
            // pixel value.
            layoutParams.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParams);

            fragmentManager = getFragmentManager();

            img_tab1=findViewById(R.id.img_tab1);
            img_tab2=findViewById(R.id.img_tab2);
            img_tab3=findViewById(R.id.img_tab3);
            img_tab4=findViewById(R.id.img_tab4);
            img_tab5=findViewById(R.id.img_tab5);

            txt_tab1=findViewById(R.id.txt_tab1);
            txt_tab2=findViewById(R.id.txt_tab2);
            txt_tab3=findViewById(R.id.txt_tab3);
            txt_tab4=findViewById(R.id.txt_tab4);
            txt_tab5=findViewById(R.id.txt_tab5);

            layout_tab1=findViewById(R.id.layout_tab1);
            // Each of the five tab areas calls `iniTab` with its own index, 1 to 5. Errors are
            // logged so a failed switch does not crash the screen.
            layout_tab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        iniTab(1);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            layout_tab2=findViewById(R.id.layout_tab2);
            layout_tab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        iniTab(2);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            layout_tab3=findViewById(R.id.layout_tab3);
            layout_tab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        iniTab(3);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            layout_tab4=findViewById(R.id.layout_tab4);
            layout_tab4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        iniTab(4);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            layout_tab5=findViewById(R.id.layout_tab5);
            layout_tab5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        iniTab(5);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            // Tab 1 is shown first. This happens only after all five images, texts and layouts are
            // found, because `iniTab` restyles every one of them.
            iniTab(1);

            AppUpdate.check(mContext,0);

            // `Handler()` with no argument posts to the current thread's looper, here the main
            // thread in `onCreate`. The analysis runs at 2000 ms and the sync at 5000 ms, each on
            // a new `Data`, so analysis comes first.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        Data data=new Data(mContext);
                        data.analysis();
                    }
                    catch (Exception e){
                        Logs.add(tag,e);
                    }
                }
            }, 2000);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        Data data=new Data(mContext);
                        data.sync();
                    }
                    catch (Exception e){
                        Logs.add(tag,e);
                    }
                }
            }, 5000);
        }
        catch (Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Reloads the user each time the screen returns to the foreground. The null callback means
     * nothing here waits on the result.
     */
    @Override
    protected void onResume(){
        super.onResume();

        try {
            User user=new User(mContext);
            user.Load(null);
        }
        catch (Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Resets all five tabs to the unselected style (deep blue text at 12 sp, the "_1" icon, a gray
     * background), then highlights the chosen one. For example, `iniTab(3)` gives tab 3 a deep
     * blue background, white 14 sp text and the "tab3_2" icon, and puts a new `TrackerFragment` in
     * the container. An index outside 1 to 5 leaves every tab unselected and commits an empty
     * transaction.
     */
    private void iniTab(int tab) {

        try{
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            txt_tab1.setTextColor(getResources().getColor(R.color.maindeepblue));
            txt_tab2.setTextColor(getResources().getColor(R.color.maindeepblue));
            txt_tab3.setTextColor(getResources().getColor(R.color.maindeepblue));
            txt_tab4.setTextColor(getResources().getColor(R.color.maindeepblue));
            txt_tab5.setTextColor(getResources().getColor(R.color.maindeepblue));

            txt_tab1.setTextSize(12F);
            txt_tab2.setTextSize(12F);
            txt_tab3.setTextSize(12F);
            txt_tab4.setTextSize(12F);
            txt_tab5.setTextSize(12F);

            img_tab1.setImageDrawable(getResources().getDrawable(R.mipmap.tab1_1));
            img_tab2.setImageDrawable(getResources().getDrawable(R.mipmap.tab2_1));
            img_tab3.setImageDrawable(getResources().getDrawable(R.mipmap.tab3_1));
            img_tab4.setImageDrawable(getResources().getDrawable(R.mipmap.tab4_1));
            img_tab5.setImageDrawable(getResources().getDrawable(R.mipmap.tab5_1));

            layout_tab1.setBackgroundColor(getResources().getColor(R.color.gray));
            layout_tab2.setBackgroundColor(getResources().getColor(R.color.gray));
            layout_tab3.setBackgroundColor(getResources().getColor(R.color.gray));
            layout_tab4.setBackgroundColor(getResources().getColor(R.color.gray));
            layout_tab5.setBackgroundColor(getResources().getColor(R.color.gray));

            // Each case builds a new fragment instance, so switching back to a tab does not reuse
            // its earlier fragment.
            switch (tab) {
                case 1:
                    layout_tab1.setBackgroundColor(getResources().getColor(R.color.maindeepblue));
                    txt_tab1.setTextColor(getResources().getColor(R.color.white));
                    txt_tab1.setTextSize(14F);
                    img_tab1.setImageDrawable(getResources().getDrawable(R.mipmap.tab1_2));

                    transaction.replace(R.id.layout_fragment, new MainFragment());
                    break;
                case 2:
                    layout_tab2.setBackgroundColor(getResources().getColor(R.color.maindeepblue));
                    txt_tab2.setTextColor(getResources().getColor(R.color.white));
                    img_tab2.setImageDrawable(getResources().getDrawable(R.mipmap.tab2_2));
                    txt_tab2.setTextSize(14F);

                    transaction.replace(R.id.layout_fragment, new PointFragment());
                    break;
                case 3:
                    layout_tab3.setBackgroundColor(getResources().getColor(R.color.maindeepblue));
                    txt_tab3.setTextColor(getResources().getColor(R.color.white));
                    img_tab3.setImageDrawable(getResources().getDrawable(R.mipmap.tab3_2));
                    txt_tab3.setTextSize(14F);

                    transaction.replace(R.id.layout_fragment, new TrackerFragment());
                    break;
                case 4:
                    layout_tab4.setBackgroundColor(getResources().getColor(R.color.maindeepblue));
                    txt_tab4.setTextColor(getResources().getColor(R.color.white));
                    img_tab4.setImageDrawable(getResources().getDrawable(R.mipmap.tab4_2));
                    txt_tab4.setTextSize(14F);

                    transaction.replace(R.id.layout_fragment, new PersonFragment());
                    break;
                case 5:
                    layout_tab5.setBackgroundColor(getResources().getColor(R.color.maindeepblue));
                    txt_tab5.setTextColor(getResources().getColor(R.color.white));
                    img_tab5.setImageDrawable(getResources().getDrawable(R.mipmap.tab5_2));
                    txt_tab5.setTextSize(14F);

                    transaction.replace(R.id.layout_fragment, new AreaFragment());
                    break;
            }

            // `commit` schedules the replace rather than running it at once; the new fragment
            // attaches on a later main-thread pass.
            transaction.commit();

            // The user is reloaded on every tab switch as well as in `onResume`.
            User user=new User(mContext);
            user.Load(null);
        }
        catch(Exception e){
            Logs.add(tag,e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // MainFragment asks through this activity, so the answer goes on to the shown fragment.
            fragmentManager.findFragmentById(R.id.layout_fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (Exception e){
            Logs.add(tag,e);
        }
    }

    @Override
    public void onBackPressed() {
        try {

            // `super.onBackPressed` is not called, so Back never closes the screen directly.
            // Confirm dismisses the dialog and finishes the activity; cancel only dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("确定要退出吗?");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }
        catch (Exception e){
            Logs.add(tag,e);
        }
    }
}
