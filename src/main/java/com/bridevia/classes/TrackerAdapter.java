/*
 * Lists saved tracks newest first, with one row per track showing its name, number of points and
 * time. The adapter keeps its own reversed copy of the stored array, and each row's ViewHolder
 * remembers which index it currently shows. Three row buttons read that index when clicked. One
 * opens a navigation menu for the track's first point, one starts ViewActivity with the whole
 * track, and one removes the track after confirmation and passes the remaining list to the
 * DeleteCallback for saving.
 */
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

public class TrackerAdapter extends BaseAdapter {

    /**
     * Label passed to Logs.add by every catch block in this adapter.
     */
    String tag = "TrackerAdapter";
    Context mContext;
    /**
     * The reversed copy, so row i is stored index length-1-i. With 3 tracks, row 0 is stored index
     * 2.
     */
    JSONArray jsonArray;
    /**
     * Stays null until setDeleteCallback is called.
     */
    DeleteCallback callback;

    /**
     * Copies the input in reverse, because stored tracks are appended, so [a,b,c] becomes [c,b,a].
     * Row positions use this reversed order; the delete callback gets stored order back. A
     * failure partway leaves the copy partly filled.
     */
    public TrackerAdapter(Context context,JSONArray array){
        try{
            mContext=context;
            jsonArray=new JSONArray();
            for(int i=0;i<array.length();i++){
                jsonArray.put(array.get(array.length()-1-i));
            }
        }catch(Exception e){Logs.add(tag,e);}
    }

    @Override
    public int getCount() {
        // Counts the adapter's own copy, not storage, so a delete shows up once that copy has been
        // edited and the list is redrawn.
        return jsonArray.length();
    }

    @Override
    public Object getItem(int i) {
        // Logs the error and returns null for an index outside the copy.
        try{return jsonArray.get(i);}catch(Exception e){Logs.add(tag,e);return null;}
    }

    @Override
    public long getItemId(int i) {
        // The id is just the row position, so ids shift after a row above is deleted.
        return i;
    }

    /**
     * Caches a row's views and the index it currently shows, so click listeners look up data at
     * click time, not at inflate time.
     */
    static class ViewHolder {
        public TextView txt_name;
        public TextView txt_point;
        public TextView txt_time;
        public TextView btn_nav;
        public TextView btn_view;
        public TextView btn_del;
        public int position;
    }

    public void setDeleteCallback(DeleteCallback callback){
        this.callback=callback;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder =null;
        try{
            if(convertView==null){
                holder=new ViewHolder();
                // Final alias of the new holder, so the anonymous listeners below can capture it.
                final ViewHolder current=holder;
                // Each listener below is attached once, when a row view is first inflated.
                // Recycled views go through the else branch and keep their listeners, which read
                // the holder's current position.
                convertView= LayoutInflater.from(mContext).inflate(R.layout.view_tracker,null);
                holder.txt_name=convertView.findViewById(R.id.txt_name);
                holder.txt_point=convertView.findViewById(R.id.txt_point);
                holder.txt_time=convertView.findViewById(R.id.txt_time);
                holder.btn_nav=convertView.findViewById(R.id.btn_nav);
                holder.btn_nav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // Navigation uses only the first entry of "datas". An empty "datas"
                            // makes getJSONObject(0) throw, which is logged, and no menu appears.
                            JSONObject object=jsonArray.getJSONObject(current.position);
                            String name=object.getString("name");
                            JSONArray datas=object.getJSONArray("datas");
                            double longitude=datas.getJSONObject(0).getDouble("longitude");
                            double latitude=datas.getJSONObject(0).getDouble("latitude");
                            showPopMenu(view,name,longitude,latitude);
                        }catch(Exception e){Logs.add(tag,e);}
                    }
                });
                holder.btn_view=convertView.findViewById(R.id.btn_view);
                holder.btn_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            JSONObject object=jsonArray.getJSONObject(current.position);
                            // The whole track goes to ViewActivity as a JSON string, tagged with
                            // type "tracker" and the value of StaticClass.network at click time.
                            Intent intent=new Intent(mContext, ViewActivity.class);
                            intent.putExtra("type","tracker");
                            intent.putExtra("data",object.toString());
                            intent.putExtra("network",StaticClass.network(mContext));
                            mContext.startActivity(intent);
                        }catch(Exception e){Logs.add(tag,e);}
                    }
                });
                holder.btn_del=convertView.findViewById(R.id.btn_del);
                holder.btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("\u5220\u9664");
                        builder.setMessage("\u662f\u5426\u5220\u9664\u4f4d\u7f6e");
                        builder.setPositiveButton("\u5220\u9664", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try{
                                    // Removes the item from this adapter's own reversed copy and
                                    // hands the rest to the callback in stored order. Refreshing
                                    // the list and persisting the change are left to the callback.
                                    // If no callback was set, the item is already removed when
                                    // the failure is logged.
                                    jsonArray.remove(current.position);
                                    // Reversing again restores stored order. For example, the copy
                                    // [c,b,a] with row 1 deleted becomes [c,a], which is sent as
                                    // [a,c].
                                    JSONArray stored=new JSONArray();
                                    for(int k=jsonArray.length()-1;k>=0;k--)stored.put(jsonArray.get(k));
                                    callback.delete(stored);
                                }catch(Exception e){Logs.add(tag,e);}
                            }
                        });
                        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                dialogInterface.dismiss();
                            }
                        });
                        // The outside-touch setting is applied after create, so tapping outside
                        // still closes the dialog without deleting anything.
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });
                convertView.setTag(holder);
            }
            else{
                holder=(ViewHolder)convertView.getTag();
            }
            // Position is set before any data is read, so the listeners point at row i even if
            // binding fails below.
            holder.position=i;
            // A track without "name", "datas" or "time" throws here. The error is logged, and a
            // recycled row keeps whatever text it last showed.
            JSONObject object=jsonArray.getJSONObject(i);
            holder.txt_name.setText(object.getString("name"));
            JSONArray array=object.getJSONArray("datas");
            // The point count shown is the length of the track's "datas" array.
            holder.txt_point.setText("\u4f4d\u7f6e\u70b9\uff1a"+array.length()+"\u4e2a");
            holder.txt_time.setText(object.getString("time"));
        }catch(Exception e){Logs.add(tag,e);}
        return convertView;
    }

    /**
     * Anchors a popup built from R.menu.location to the clicked button, and starts the matching
     * navigation call for the chosen item.
     */
    private void showPopMenu(View view, String name,double longitude,double latitude) {
        try {
            PopupMenu popupMenu = new PopupMenu(mContext, view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.location, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{int id = menuItem.getItemId();
                        // The menu_baidu branch passes the raw latitude,longitude pair along with
                        // the "wgs84" argument, without converting it.
                        if (id == R.id.menu_baidu) {
                            String location=latitude+","+longitude;
                            Native.toBaiDu(mContext, "", location, "driving", "", "", "", "0", "0", "0", "wgs84");
                        }
                        if (id == R.id.menu_tengxun) {
                            // The other two branches first pass the point through
                            // Native.gps84_to_gcj02 and treat loc[0] as latitude and loc[1] as
                            // longitude.
                            double loc[] = Native.gps84_to_gcj02(latitude, longitude);
                            String location=loc[0]+","+loc[1];
                            Native.toTencent(mContext, "drive", "", "", name, location);
                        }
                        if (id == R.id.menu_gaode) {
                            double loc[] = Native.gps84_to_gcj02(latitude, longitude);
                            String lat=loc[0]+"";
                            String lng=loc[1]+"";
                            Native.toGaoDe(mContext, "\u6d77\u4e0a\u5b9a\u4f4d", "","", "", "", "", lat, lng, name, "", "");
                        }
                    }catch(Exception e){Logs.add(tag,e);}
                    // Returns false, so the click is reported as not consumed, even though the
                    // chosen branch has already run.
                    return false;
                }
            });
            popupMenu.show();
        } catch (Exception e) {
            Logs.add(tag,e);
        }
    }
}
