/*
 * Checks a remote endpoint for a newer build of the running package and offers it to the user.
 * check stores the context and mode in static fields, then fetches a JSON answer on a new thread
 * and compares its version_code with the installed versionCode. Results travel as Messages to the
 * shared static Handler, which builds the dialogs. If the remote build is newer, that dialog can
 * open its url in a viewer activity. Because this state is static, a second check overwrites the
 * context and mode that a check still running will read.
 */
package com.bridevia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class AppUpdate
{
    /**
     * Mode of the latest check. A value of 1 also reports an empty or up-to-date answer with a
     * dialog; any other value stays silent unless a newer build is found.
     */
    static int type = 0;
    static String tag = "AppUpdate";
    /**
     * Read later by the worker thread, the dialogs and their button listeners, so it must still be
     * usable when the answer arrives.
     */
    static Context mContext = null;

    static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // what 0 means there is no update to show; what 1 carries the update details in obj.
            switch (msg.what)
            {
                case 0:
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("检查更新")
                            .setMessage("暂无更新")
                            .setPositiveButton("好的", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                    break;
                case 1:
                    // Holds the installed version name, the new version name and the download url,
                    // in that order.
                    final String[] datas = (String[]) msg.obj;
                    dialog=new AlertDialog.Builder(mContext)
                            .setTitle("检查更新")
                            .setMessage("发现新版本："+datas[0]+">>"+datas[1])
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    openWebbrowser(mContext,datas[2]);
                                }
                            })
                            .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                    break;
            }
        }
    };

    public static void check(Context context,int t)
    {
        mContext=context;
        type=t;

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    String url="https://updates.example/webserver/appupdate.aspx?package="+mContext.getPackageName();

                    String response=StaticClass.getHttp(url);

                    // An empty body, or one containing {}, counts as no update.
                    if(response.contains("{}")||response.equalsIgnoreCase(""))
                    {
                        if(type==1)
                        {
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        JSONObject o=new JSONObject(response);

                        String newVersionName=o.getString("version_name");
                        // The code arrives as a string, so a non-numeric value throws and ends the
                        // check through the catch below.
                        int newVersionCode=Integer.parseInt(o.getString("version_code"));
                        String url2=o.getString("url");

                        PackageInfo info=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);

                        String versionName=info.versionName;
                        int versionCode=info.versionCode;

                        // Example: installed code 5 and remote code 7 show the update dialog,
                        // while equal codes fall through to the silent or no-update branch.
                        if(newVersionCode>versionCode)
                        {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj=new String[]{versionName,newVersionName,url2};
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            if(type==1)
                            {
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Network, JSON and package lookup failures are only logged, so the user sees
                    // no dialog.
                    Logs.add(tag,ex);
                }
            }
        });

        thread.start();
    }

    /**
     * The context is cast to Activity, so a check started with any other context cannot open the
     * link; the cast failure is logged.
     */
    private static void openWebbrowser(Context context,String url)
    {
        try
        {
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            ((Activity) context).startActivity(intent);
        }
        catch(Exception ex)
        {
            Logs.add(tag,ex);
        }
    }
}
