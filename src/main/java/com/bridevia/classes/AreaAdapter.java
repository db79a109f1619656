/*
 * Feeds saved areas to a list view, in reverse of the order they were given. Each area is a JSON
 * record with a name, a time and a datas array of latitude/longitude points. Each row shows the
 * name, the time and the polygon area from Area.computeArea in square meters, mu and hectares. It
 * also has buttons to view the record, navigate to its first point or delete it. Button listeners
 * are attached once per inflated row and read the row's current position from its ViewHolder.
 * Deletion edits the reversed copy, then hands a list in the original order to the DeleteCallback.
 */
package com.bridevia.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bridevia.finelocation.R;
import com.bridevia.finelocation.ViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaAdapter extends BaseAdapter {
    String tag = "AreaAdapter";
    Context mContext;
    /**
     * Reversed copy of the constructor's data, so index i here is display position i and the
     * input's last entry shows first.
     */
    JSONArray jsonArray;

    DeleteCallback callback;

    public AreaAdapter(Context context, JSONArray data) {
        try {
            mContext = context;

            jsonArray = new JSONArray();

            // Example: input [a, b, c] is stored as [c, b, a]; an exception midway leaves a
            // partial copy that the list then shows.
            for (int i = 0; i < data.length(); i++) {
                jsonArray.put(data.get(data.length() - 1 - i));
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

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
        // Ids are just positions, so they shift after a deletion.
        return i;
    }

    /**
     * Must be set before a deletion is confirmed for the remaining list to reach its owner.
     */
    public void setDeleteCallback(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        try {
            ViewHolder holder;
            // Only a newly inflated row builds a ViewHolder and wires the three buttons; recycled
            // rows reuse both through the view tag.
            if (view == null) {
                holder = new ViewHolder();
                // 复用的行在按钮回调中读取当前绑定的位置
                final ViewHolder current = holder;
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.view_area, null);
                holder.txt_name = view.findViewById(R.id.txt_name);
                holder.txt_area = view.findViewById(R.id.txt_area);//实例化面积组件
                holder.txt_time = view.findViewById(R.id.txt_time);
                holder.btn_view = view.findViewById(R.id.btn_view);
                holder.btn_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Sends the whole record as a JSON string, with type area and the
                            // network flag, for ViewActivity to display.
                            JSONObject obj = jsonArray.getJSONObject(current.position);

                            Intent intent = new Intent(mContext, ViewActivity.class);
                            intent.putExtra("type", "area");
                            intent.putExtra("data", obj.toString());
                            intent.putExtra("network", StaticClass.network(mContext));
                            mContext.startActivity(intent);
                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }
                    }
                });
                holder.btn_nav = view.findViewById(R.id.btn_nav);
                holder.btn_nav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject obj = jsonArray.getJSONObject(current.position);

                            String name = obj.getString("name");
                            JSONArray array = obj.getJSONArray("datas");

                            // Navigation targets the first point of datas; an empty array throws
                            // here and no menu appears.
                            double lng = array.getJSONObject(0).getDouble("longitude");
                            double lat = array.getJSONObject(0).getDouble("latitude");

                            showPopMenu(view, name, lng, lat);
                        } catch (Exception ex) {
                            Logs.add(tag, ex);
                        }
                    }
                });
                holder.btn_del = view.findViewById(R.id.btn_del);
                holder.btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("删除");
                        builder.setMessage("是否删除位置");
                        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // The index is the display position; the callback receives
                                    // the rest in the order given to the constructor. The item is
                                    // removed here before the callback runs, even if none was set.
                                    jsonArray.remove(current.position);
                                    JSONArray stored = new JSONArray();
                                    // Reverses back to the input order. Example: with [c, b, a]
                                    // shown, deleting position 1 leaves [c, a] and passes [a, c].
                                    for (int k = jsonArray.length() - 1; k >= 0; k--) stored.put(jsonArray.get(k));
                                    callback.delete(stored);
                                } catch (Exception ex) {
                                    Logs.add(tag, ex);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Set before any record parsing, so the listeners above point at this row's data even
            // if binding below throws.
            holder.position = position;
            JSONObject obj = jsonArray.getJSONObject(position);

            holder.txt_name.setText(obj.getString("name"));

            // Points keep their datas order, which computeArea treats as the polygon's boundary
            // order.
            JSONArray points = obj.getJSONArray("datas");

            List<Area.Point> pointList = new ArrayList<>();

            for (int i = 0; i < points.length(); i++) {
                JSONObject pobj = points.getJSONObject(i);
                Area.Point point = new Area.Point();
                point.lat = pobj.getDouble("latitude");
                point.lng = pobj.getDouble("longitude");
                pointList.add(point);
            }
            Area area = new Area();
            double areaM=area.computeArea(pointList);//计算平方数
            // Mu is 0.0015 and hectares 0.0001 of the square-meter value. Example: 10000 square
            // meters shows 10000.0000, 15.0000 and 1.0000.
            holder.txt_area.setText("面积：\n" + String.format("%.4f", areaM) + "平方米\n" + String.format("%.4f", 0.0015* areaM) + "亩\n" + String.format("%.4f", 0.0001* areaM) + "公顷");

            holder.txt_time.setText(obj.getString("time"));

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return view;
    }

    /**
     * Builds the popup from the location menu. The menu_baidu branch sends the raw coordinates
     * labelled wgs84. The menu_tengxun and menu_gaode branches first run them through
     * Native.gps84_to_gcj02 and use its elements 0 and 1 as latitude and longitude.
     */
    private void showPopMenu(View view, final String name, final double lng, final double lat) {
        try {
            PopupMenu popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenuInflater().inflate(R.menu.location, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.menu_baidu) {
                            String loc = lat + "," + lng;
                            Native.toBaiDu(mContext, "", loc, "driving", "", "", "", "0", "0", "0", "wgs84");
                        }
                        if (itemId == R.id.menu_tengxun) {
                            double[] gcj02 = Native.gps84_to_gcj02(lat, lng);
                            String loc = gcj02[0] + "," + gcj02[1];
                            Native.toTencent(mContext, "drive", "", "", name, loc);
                        }
                        if (itemId == R.id.menu_gaode) {
                            double[] gcj02 = Native.gps84_to_gcj02(lat, lng);
                            String elat = gcj02[0] + "";
                            String elng = gcj02[1] + "";
                            Native.toGaoDe(mContext, "海上定位", "", "", "", "", "", elat, elng, name, "", "");
                        }
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }

                    // Returns false for every item, including ones no branch handles.
                    return false;
                }
            });
            popupMenu.show();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * One per inflated row, kept as the row's tag; position is rewritten on every bind and read by
     * the button listeners.
     */
    static class ViewHolder {
        public TextView txt_name;
        public TextView txt_area;
        public TextView txt_time;
        public TextView btn_view;
        public TextView btn_nav;
        public TextView btn_del;
        int position;
    }
}
