/*
 * Shows the saved tracker records in a list, or a not-logged-in message while checkLogin fails.
 * onCreateView inflates the layout, binds the list and the placeholder text, makes the placeholder
 * open the login screen when tapped while logged out, and builds the list through iniViews.
 * onResume calls iniViews again so that a login or a change made elsewhere shows on return. Each
 * build reads every record from TrackerData into a JSONArray and hands it to a TrackerAdapter. A
 * delete callback on the adapter stores the array it reports and saves it back through the same
 * TrackerData.
 */
package com.bridevia.finelocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevia.classes.BaseFragment;
import com.bridevia.classes.DeleteCallback;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.TrackerAdapter;
import com.bridevia.classes.TrackerData;

import org.json.JSONArray;

public class TrackerFragment extends BaseFragment {

    ListView list_main;
    TrackerAdapter adapter;
    TextView txt_nodata;
    JSONArray jsonArray;

    TrackerData tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            tag = "MainFragment";
            mContext = getActivity();
            setting = new SettingHelper(mContext);
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_tracker, container, false);

            list_main = view.findViewById(R.id.list_main);
            txt_nodata = view.findViewById(R.id.txt_nodata);

            // A tap only does something while logged out. Once logged in, the same view shows
            // "暂无数据" and checkLogin passes, so tapping it does nothing.
            txt_nodata.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!checkLogin()) {
                            showLogin();
                        }
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            iniViews();

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return view;
    }

    public void onResume() {
        super.onResume();
        try {
            iniViews();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * If checkLogin throws, the views are left as they were. Logged out: the list is hidden and
     * the placeholder is forced visible. Logged in: the placeholder becomes the list's empty view,
     * so the ListView shows it only while the adapter has no rows. setAdapter then makes the list
     * visible again, which undoes the GONE set by an earlier logged-out pass.
     */
    private void iniViews() {
        boolean login = false;
        try {
            login = checkLogin();
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return;
        }

        try {
            if (!login) {
                list_main.setVisibility(View.GONE);
                txt_nodata.setVisibility(View.VISIBLE);
                txt_nodata.setText("未登录");
                return;
            } else {
                list_main.setEmptyView(txt_nodata);
                txt_nodata.setText("暂无数据");
            }

            // Every call builds a fresh TrackerData and adapter, so records are read again from
            // storage rather than reused from the last build.
            tracker = new TrackerData(mContext);
            jsonArray = tracker.GetAll();
            adapter = new TrackerAdapter(mContext, jsonArray);
            adapter.setDeleteCallback(new DeleteCallback() {
                @Override
                public void delete(JSONArray data) {
                    try {
                        jsonArray = data;
                        adapter.notifyDataSetChanged();

                        // The list is refreshed before saving. If Save throws, the rows are
                        // already gone on screen and the failure is only logged.
                        tracker.Save(jsonArray);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            list_main.setAdapter(adapter);

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
