/*
 * Handles sign-in on the login screen. A text link flips `mode` between a login and a register
 * label set, and `iniMode` applies the labels. The main button checks the username, the password
 * and the policy checkbox in that order, stops at the first failure with an alert, and stores a
 * derived "flag" key in settings. It then shows a loading dialog and starts `User.Load`. On
 * success it syncs data, hides the dialog and closes the screen. The two policy links each open
 * `WebActivity` with a page address.
 */
package com.bridevia.finelocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.MD5;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.User;

public class LoginActivity extends BaseActivity {

    EditText edt_username,edt_password;
    TextView txt_info,txt_name,txt_policy,txt_privacy;
    Button btn_login;
    CheckBox cb_policy;

    /**
     * Only 0 and 1 are ever assigned here; `iniMode` has a label case for each, and the info
     * text's click handler toggles between them.
     */
    int mode=0; //Login,Register

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            tag="LoginActivity";

            mContext=this;

            setting=new SettingHelper(mContext);

            this.setContentView(R.layout.activity_login);

            txt_name=findViewById(R.id.txt_name);
            edt_username=findViewById(R.id.edt_username);
            edt_password=findViewById(R.id.edt_password);
            txt_info=findViewById(R.id.txt_info);
            // Each tap flips `mode` (0 becomes 1, 1 becomes 0) and then relabels the title, info
            // text and button through `iniMode`.
            txt_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{

                        if(mode==0){
                            mode=1;
                        }
                        else{
                            mode=0;
                        }
                        iniMode();
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            btn_login=findViewById(R.id.btn_login);
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try{

                        // The checks run in order and each one returns early with its own alert,
                        // so the user sees only the first problem. Empty fields are caught by
                        // length, so a password of spaces still passes.
                        String username=edt_username.getText().toString();
                        if(username.length()==0){
                            ShowAlert("用户名不能为空");
                            return;
                        }

                        String password=edt_password.getText().toString();
                        if(password.length()==0){
                            ShowAlert("密码不能为空");
                            return;
                        }

                        // `cb_policy` is looked up further down in `onCreate`, but that happens
                        // before any click can reach this handler, so it is set by then.
                        if(cb_policy.isChecked()==false){
                            ShowAlert("请先同意用户协议和数据隐私协议");
                            return;
                        }

                        // account key: user name followed by the first five characters of the password's MD5
                        String flag=username+ MD5.get(password).substring(0,5);
                        // The flag is written to settings under "flag" before `User.Load` starts.
                        // For user "abc", it is "abc" followed by the first five characters of the
                        // password's MD5 string.
                        setting.putSetting("flag",flag);

                        ShowDialog("提示","正在加载");
                        User user=new User(mContext);
                        // The callback overrides only `success`. There, `Data.sync` runs before
                        // the dialog is hidden and the activity finishes, so this screen stays
                        // open until sync returns or throws.
                        user.Load(new User.LoginCallback() {
                            @Override
                            public void success() {

                                try{

                                    Data data=new Data(mContext);
                                    data.sync();

                                    HideDialog();
                                    finish();
                                }
                                catch(Exception e){
                                    Logs.add(tag,e);
                                }
                            }
                        });

                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            cb_policy=findViewById(R.id.cb_policy);
            txt_policy=findViewById(R.id.txt_policy);
            txt_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try{

                        // The agreement and privacy links work the same way: each passes its page
                        // address to `WebActivity` under the "url" extra.
                        Intent newIntent=new Intent(mContext, WebActivity.class);
                        newIntent.putExtra("url","https://legal.example/files/海上定位-用户协议.html");
                        startActivity(newIntent);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            txt_privacy=findViewById(R.id.txt_privacy);
            txt_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try{

                        Intent newIntent=new Intent(mContext, WebActivity.class);
                        newIntent.putExtra("url","https://legal.example/files/海上定位-隐私协议.html");
                        startActivity(newIntent);
                    }
                    catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            // This applies the mode 0 labels once all views are found. It must come after the
            // lookups, because `iniMode` writes to `txt_name`, `txt_info` and `btn_login`.
            iniMode();
        }
        catch (Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Sets the title, info text and button label from `mode`. Any value other than 0 or 1 leaves
     * the labels unchanged, and exceptions are logged rather than thrown.
     */
    private void iniMode() {

        try{

            switch (mode){
                case 0:
                    txt_name.setText("用户登录");
                    txt_info.setText("没有账号？点这里进行注册");
                    btn_login.setText("登录");
                    break;
                case 1:
                    txt_name.setText("用户注册");
                    txt_info.setText("已有账号？点这里进行登录");
                    btn_login.setText("注册");
                    break;
            }
        }
        catch(Exception e){
            Logs.add(tag,e);
        }
    }
}
