/*
 * Shows the list of saved points. onCreateView binds the empty-state label and the view-all link,
 * then iniViews loads every point from PointData into a new PointAdapter. onResume repeats
 * iniViews, so the list is rebuilt from storage each time the fragment returns. When not logged
 * in, the list is hidden, the label reads 未登录, and tapping the label opens the login flow.
 * Deletions come back from the adapter through DeleteCallback, which replaces the held array,
 * refreshes the list, and saves it through the same PointData.
 */
package com.bridevia.finelocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevia.classes.BaseFragment;
import com.bridevia.classes.DeleteCallback;
import com.bridevia.classes.Logs;
import com.bridevia.classes.PointAdapter;
import com.bridevia.classes.PointData;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

import org.json.JSONArray;

public class PointFragment extends BaseFragment {

    ListView list_main;
    TextView txt_nodata;
    TextView txt_viewall;
    /**
     * Current points; replaced by iniViews on load and by the delete callback after each removal.
     */
    JSONArray jsonArray;
    PointAdapter adapter;
    /**
     * Kept as a field so the delete callback saves through the same PointData that loaded the
     * list.
     */
    PointData point;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            tag = "MainFragment";
            mContext = this.getActivity();
            setting = new SettingHelper(mContext);
            view = inflater.inflate(R.layout.fragment_point, container, false);

            list_main = view.findViewById(R.id.list_main);
            txt_nodata = view.findViewById(R.id.txt_nodata);
            // Only acts when logged out; when logged in, tapping the empty label does nothing.
            txt_nodata.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean login = checkLogin();
                        if (!login) {
                            showLogin();
                        }
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });
            txt_viewall = view.findViewById(R.id.txt_viewall);
            // Reloads all points through a new PointData and passes them to ViewActivity as a JSON
            // string, with type "pointall" and the current network flag; this path does not check
            // login.
            txt_viewall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, ViewActivity.class);
                        intent.putExtra("type", "pointall");
                        intent.putExtra("data", new PointData(mContext).GetAll().toString());
                        intent.putExtra("network", StaticClass.network(mContext));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            iniViews();
        } catch (Exception e) {
            Logs.add(tag, e);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            iniViews();
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    private void iniViews() {
        try {
            boolean login = checkLogin();
            try {
                if (!login) {
                    list_main.setVisibility(View.GONE);
                    txt_nodata.setVisibility(View.VISIBLE);
                    txt_nodata.setText("未登录");
                    return;
                }
                // With an empty view set, the ListView shows txt_nodata and hides itself whenever
                // the adapter is empty, and does the reverse otherwise; this also undoes the GONE
                // set by an earlier logged-out pass.
                list_main.setEmptyView(txt_nodata);
                txt_nodata.setText("暂无数据");

                point = new PointData(mContext);
                jsonArray = point.GetAll();

                // A new adapter is built on every call, so the list always starts from the freshly
                // loaded array.
                adapter = new PointAdapter(mContext, jsonArray); //新建并配置适配器
                adapter.setDeleteCallback(new DeleteCallback() {
                    @Override
                    public void delete(JSONArray list) {
                        try {
                            // The order is: take the adapter's updated array, redraw, then persist
                            // it. If Save throws, the screen already shows the deletion, but the
                            // failure is only logged.
                            jsonArray = list;
                            adapter.notifyDataSetChanged();
                            point.Save(jsonArray);
                        } catch (Exception e) {
                            Logs.add(tag, e);
                        }
                    }
                });
                list_main.setAdapter(adapter);
            } catch (Exception e) {
                Logs.add(tag, e);
            }
        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }
}
