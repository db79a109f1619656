/*
 * Shows the saved areas in a list, or a placeholder text when the user isn't logged in. iniViews
 * builds this each time the view is created and again on every onResume. Each build reads the list
 * again through AreaData and makes a new AreaAdapter. The adapter's delete callback takes the
 * remaining list, redraws, and saves it back through AreaData.
 */
package com.bridevia.finelocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevia.classes.AreaAdapter;
import com.bridevia.classes.AreaData;
import com.bridevia.classes.BaseFragment;
import com.bridevia.classes.DeleteCallback;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;

import org.json.JSONArray;

public class AreaFragment extends BaseFragment {
    ListView list_main;
    TextView txt_nodata;
    AreaAdapter adapter;
    JSONArray jsonArray;
    AreaData area;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=null;
        try{
            // These fields come from BaseFragment and are set before anything else, because the
            // log calls and iniViews use them.
            tag="AreaFragment";
            mContext=getActivity();
            setting=new SettingHelper(mContext);
            view=inflater.inflate(R.layout.fragment_area,container,false);
            list_main=view.findViewById(R.id.list_main);
            txt_nodata=view.findViewById(R.id.txt_nodata);
            txt_nodata.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // A tap on the placeholder only acts while the user is logged out.
                        if(!checkLogin()){
                            showLogin();
                        }
                    }catch(Exception e){Logs.add(tag,e);}
                }
            });
            // onResume calls iniViews again after this, so the list is rebuilt each time the
            // fragment returns to the front and picks up changes saved elsewhere.
            iniViews();
        }catch(Exception e){Logs.add(tag,e);}
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            iniViews();
        }catch(Exception e){Logs.add(tag,e);}
    }

    private void iniViews() {
        try{
            if(!checkLogin()){
                // While logged out, the list is hidden by hand and the placeholder holds the
                // message.
                list_main.setVisibility(View.GONE);
                txt_nodata.setVisibility(View.VISIBLE);
                txt_nodata.setText("\u672a\u767b\u5f55");
            }
            else {
                // From here on, the ListView switches between itself and txt_nodata according to
                // whether the adapter is empty.
                list_main.setEmptyView(txt_nodata);
                txt_nodata.setText("\u6682\u65e0\u6570\u636e");
                // Builds a fresh AreaData and adapter on every call, so nothing from a previous
                // build is reused.
                area = new AreaData(mContext);
                jsonArray = area.GetAll();
                adapter = new AreaAdapter(mContext, jsonArray);
                adapter.setDeleteCallback(new DeleteCallback() {
                    @Override
                    public void delete(JSONArray array) {
                        try {
                            // The array comes from the adapter in stored order. It replaces the
                            // fragment's copy and is saved as is.
                            jsonArray = array;
                            adapter.notifyDataSetChanged();
                            // Saves only after the redraw, and any failure in either step is
                            // logged without retrying.
                            area.Save(jsonArray);
                        } catch (Exception e) {
                            Logs.add(tag, e);
                        }
                    }
                });
                list_main.setAdapter(adapter);
            }
        }
        catch(Exception e){ Logs.add(tag,e); }
    }

}
