package com.bridevia.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bridevia.finelocation.R;
import com.bridevia.finelocation.ViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows points newest first. The constructor copies the array in reverse, so stored [A,B,C]
 * displays as C,B,A and position 0 is C.
 */
public class PointAdapter extends BaseAdapter {
    String tag = "PointAdapter";
    Context mContext;
    JSONArray jsonArray;
    public PointAdapter(Context context, JSONArray json) {
        try {
            mContext = context;
            jsonArray = new JSONArray();
            // The adapter edits only its own copy, never the caller's array.
            for (int i=0; i<json.length(); i++) {
                Object obj = json.get(json.length() - 1 -i);
                jsonArray.put(obj);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    /**
     * An out-of-range index is logged and gives null.
     */
    @Override
    public Object getItem(int i) {
        try {
            return jsonArray.get(i);
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        public TextView txt_name;
        public TextView txt_location;
        public TextView txt_time;
        public TextView btn_nav;
        public TextView btn_view;
        public TextView btn_del;
        public int position;
    }
    DeleteCallback callback;
    public void setDeleteCallback(DeleteCallback callback) {
        this.callback = callback;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            ViewHolder viewHolder = null;
            if (view == null) {
                // The holder is final so the listeners can capture it. Listeners are attached once
                // per inflated row and read holder.position when clicked.
                final ViewHolder holder = new ViewHolder();
                viewHolder = holder;
                // With a null parent, the layout_* attributes on the row's root element are not
                // applied.
                view = LayoutInflater.from(mContext).inflate(R.layout.view_point, null);
                viewHolder.txt_name = view.findViewById(R.id.txt_name);
                viewHolder.txt_location = view.findViewById(R.id.txt_location);
                viewHolder.txt_time = view.findViewById(R.id.txt_time);
                viewHolder.btn_nav = view.findViewById(R.id.btn_nav);
                viewHolder.btn_nav.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Indexes the reversed copy, so the position matches what the user
                            // sees.
                            JSONObject json = jsonArray.getJSONObject(holder.position);
                            String name = json.getString("name");
                            double longitude = json.getDouble("longitude");
                            double latitude = json.getDouble("latitude");

                            showPopMenu(v, name, longitude, latitude);
                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }
                    }
                });
                viewHolder.btn_view = view.findViewById(R.id.btn_view);
                viewHolder.btn_view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            JSONObject json = jsonArray.getJSONObject(holder.position);

                            Intent intent = new Intent(mContext, ViewActivity.class);
                            intent.putExtra("type", "point");
                            intent.putExtra("data", json.toString());
                            boolean network = StaticClass.network(mContext);
                            intent.putExtra("network", network);
                            mContext.startActivity(intent);
                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }
                    }
                });
                viewHolder.btn_del = view.findViewById(R.id.btn_del);
                viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The delete only happens on the positive button.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle("删除");
                        dialog.setMessage("是否删除位置");
                        dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // Removes the item by display position from the reversed copy.
                                    // The callback gets the rest in stored order, and this adapter
                                    // does not refresh itself. If no callback was set, the item is
                                    // still removed but the call throws and is logged.
                                    jsonArray.remove(holder.position);
                                    JSONArray stored = new JSONArray();
                                    for (int k = jsonArray.length() - 1; k >= 0; k--) stored.put(jsonArray.get(k));
                                    callback.delete(stored);
                                } catch (Exception ex) {
                                    Logs.add(tag, ex);
                                }
                            }
                        });
                        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.setCancelable(false);
                        AlertDialog inputDialog = dialog.create();
                        inputDialog.setCanceledOnTouchOutside(true);
                        inputDialog.show();
                    }
                });

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // recycled rows keep their listeners, so they read the row's current position
            viewHolder.position = position;

            // getDouble also parses numeric strings, and PointData stores latitude and longitude
            // as strings.
            JSONObject json = jsonArray.getJSONObject(position);
            viewHolder.txt_name.setText(json.getString("name"));
            double latitude = json.getDouble("latitude");
            double longitude = json.getDouble("longitude");
            // Longitude is shown first, to four decimals in the default locale, e.g. 121.473701
            // becomes "121.4737".
            viewHolder.txt_location.setText("经度：" + String.format("%.4f", longitude) + ",纬度" + String.format("%.4f", latitude));
            viewHolder.txt_time.setText(json.getString("time"));
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }

        return view;
    }

    /**
     * Baidu gets the raw coordinates, marked "wgs84". Tencent and Gaode get coordinates converted
     * by gps84_to_gcj02.
     */
    private void showPopMenu(View v, final String name, final double longitude, final double latitude) {
        try {
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.location, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            int id = item.getItemId();
                            if (id == R.id.menu_baidu) {
                                String store = latitude + "," + longitude;
                                String center = "";
                                String mode = "driving";
                                String src = "";
                                String url = "";
                                String region = "";
                                String height = "0";
                                String width = "0";
                                String zoom = "0";
                                String cooType = "wgs84";
                                Native.toBaiDu(mContext, center, store, mode, src, url, region, height, width, zoom, cooType);
                            }
                            if (id == R.id.menu_tengxun) {
                                String pname = "";
                                String pcode = "";
                                String policy = "drive";
                                String pointname = name;
                                double[] gc = Native.gps84_to_gcj02(latitude, longitude);
                                String pointcoord = gc[0] + "," + gc[1];
                                Native.toTencent(mContext, policy, pname, pcode, pointname, pointcoord);
                            }
                            if (id == R.id.menu_gaode) {
                                String poiname = "海上定位";
                                String lineid = "";
                                String linename = "";
                                String sourceApplication = "";
                                String dev = "";
                                String m = "";
                                double[] gc = Native.gps84_to_gcj02(latitude, longitude);
                                String lat = gc[0] + "";
                                String lon = gc[1] + "";
                                String poiid = name;
                                String keywords = "";
                                String stype = "";
                                Native.toGaoDe(mContext, poiname, lineid, linename, sourceApplication, dev, m, lat, lon, poiid, keywords, stype);
                            }

                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }

                        // Reports the click as not consumed.
                        return false;
                    }
                });
            popupMenu.show();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }


}
