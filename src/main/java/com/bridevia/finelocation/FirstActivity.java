/*
 * Runs at launch: it asks for consent to the terms the first time, checks two permissions, then
 * hands off to MainActivity and closes. Consent is stored under the "policy" setting, where "1"
 * means agreed. Any other value, including "0" after a refusal, brings the consent panel back on
 * the next launch. Permission results arrive through EasyPermissions, which calls back
 * onPermissionsGranted or onPermissionsDenied. The denial dialog is created only once per activity
 * instance.
 */
package com.bridevia.finelocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FirstActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    LinearLayout layout_policy;
    TextView txt_policy;
    TextView txt_privacy;
    Button btn_disagree;
    Button btn_agree;
    /**
     * Request code sent with the permission request and checked in onPermissionsGranted.
     */
    public int permissionCode=1;
    /**
     * Stays null until the first denial. After that, later denials show nothing.
     */
    AlertDialog dialog=null;
    TextView txt_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            tag="FirstActivity";
            mContext=this;
            setting=new SettingHelper(mContext);
            setContentView(R.layout.activity_first);
            StaticClass.getStatusBarHeight(FirstActivity.this);
            layout_policy=findViewById(R.id.layout_policy);
            // The panel starts hidden, and the stored "policy" value below decides whether it
            // appears.
            layout_policy.setVisibility(View.GONE);
            txt_policy=findViewById(R.id.txt_policy);
            txt_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Opens the terms page in WebActivity through the "url" extra.
                        Intent intent=new Intent(mContext, WebActivity.class);
                        intent.putExtra("url","https://policy.example/files/terms.html");
                        startActivity(intent);
                    }catch(Exception e){ Logs.add(tag,e); }
                }
            });
            txt_privacy=findViewById(R.id.txt_privacy);
            txt_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Same as above, for the privacy page.
                        Intent intent=new Intent(mContext,WebActivity.class);
                        intent.putExtra("url","https://policy.example/files/privacy.html");
                        startActivity(intent);
                    }catch(Exception e){Logs.add(tag,e);}
                }
            });
            btn_disagree=findViewById(R.id.btn_disagree);
            btn_disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Refusing needs a confirmation. Confirming stores "0", hides the panel
                        // and closes this screen, while the null negative listener just dismisses.
                        builder.setTitle("\u63d0\u793a").setMessage("\u4e0d\u63a5\u53d7\u9690\u79c1\u534f\u8bae\uff0c\u5373\u5c06\u5173\u95ed\u5f53\u524d\u9875\u9762\uff1f").setPositiveButton("\u786e\u5b9a", (d, w) -> {
                            try{setting.putSetting("policy", "0");
                                hidePolicy();
                                finish();}catch(Exception e){Logs.add(tag,e);}
                        }).setNegativeButton("\u53d6\u6d88", null).show();
                    }catch(Exception e){Logs.add(tag,e);}
                }
            });
            btn_agree=findViewById(R.id.btn_agree);
            btn_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Consent is stored before the permission check, so a later launch skips
                        // the panel even if the check doesn't finish.
                        setting.putSetting("policy","1");
                        hidePolicy();
                        permission();
                    }catch(Exception e){Logs.add(tag,e);}
                }
            });
            txt_data=findViewById(R.id.txt_data);
            txt_data.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try{
                        // A long press hides this text. Returning false reports the long click as
                        // not handled.
                        txt_data.setVisibility(View.GONE);
                    }catch(Exception e){Logs.add(tag,e);}
                    return false;
                }
            });
            String policy=setting.getSetting("policy");
            // Any value but "1", including an empty setting, shows the panel and waits for a
            // button.
            if(!policy.equalsIgnoreCase("1")) {
                showPolicy();
            }
            else {
                layout_policy.setVisibility(View.GONE);
                permission();
            }
        }catch(Exception e){Logs.add(tag,e);}
    }

    private void permission(){
        try{
            // Both are normal-level Android permissions granted at install, so this check usually
            // passes and jump runs at once.
            String[] perms = {Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE};
            if(EasyPermissions.hasPermissions(this, perms)){
                jump();
            }
            else {
                // The answer arrives through onRequestPermissionsResult, which forwards it to
                // EasyPermissions.
                EasyPermissions.requestPermissions(this, "\u5e94\u7528\u9700\u8981\u8fdb\u884c\u6743\u9650\u6388\u6743", permissionCode, perms);
            }
        }catch(Exception e){Logs.add(tag,e);}
    }

    private void jump(){
        // Finishes after starting MainActivity, so Back doesn't return here.
        try{startActivity(new Intent(mContext, MainActivity.class));
            finish();}catch(Exception e){Logs.add(tag,e);}
    }

    private void showPolicy(){
        try{layout_policy.setVisibility(View.VISIBLE);}catch(Exception e){Logs.add(tag,e);}
    }

    private void hidePolicy(){
        try{layout_policy.setVisibility(View.GONE);}catch(Exception e){Logs.add(tag,e);}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only this activity's own request code leads to MainActivity.
        if(requestCode==permissionCode){
            jump();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(dialog==null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("\u5f53\u524d\u5e94\u7528\u7f3a\u5c11\u6743\u9650,\u8bf7\u53bb\u8bbe\u7f6e\u754c\u9762\u6253\u5f00\n\u6253\u5f00\u4e4b\u540e\u6309\u4e24\u6b21\u8fd4\u56de\u952e\u53ef\u56de\u5230\u8be5\u5e94\u7528");
            // The cancel button does nothing beyond the dialog's default dismiss, and the user
            // stays on this screen.
            builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setPositiveButton("\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's details screen in settings, for its package.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }catch(Exception e){Logs.add(tag,e);}
                }
            });
            // Kept in the field so the null check above skips building it again.
            dialog = builder.create();
            dialog.show();
        }
    }

}
