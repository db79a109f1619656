/*
 * Keeps every recorded track inside one JSON array string under the "data_tracker" setting. Each
 * method reads or rewrites that whole string through SettingHelper, and an empty setting counts as
 * an empty list. Add appends a new object carrying a name, a millisecond id, a formatted time and
 * the point array. Delete rewrites the list without the objects whose id matches, and Save
 * replaces the whole list with whatever it is given.
 */
package com.bridevia.classes;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerData {
    String tag="TrackerData";
    Context mContext;
    SettingHelper setting;

    public TrackerData(Context context){
        this.mContext=context;
        setting=new SettingHelper(mContext);
    }

    /**
     * On success, returns a message for the user. On any failure, returns "" and leaves the stored
     * list as it was.
     */
    public String Add(String name,String data){
        try{
            String datastring=setting.getSetting("data_tracker");
            if(datastring.equalsIgnoreCase(""))datastring="[]";
            JSONArray array=new JSONArray(datastring);
            // The data must parse as a JSON array of points; otherwise this throws before anything
            // is written.
            JSONArray trackers=new JSONArray(data);
            JSONObject object=new JSONObject();
            object.put("name",name);
            object.put("id", System.currentTimeMillis());
            object.put("time",getFullTimes());
            object.put("datas",trackers);
            array.put(object);
            setting.putSetting("data_tracker",array.toString());
            return "\u5f53\u524d\u8f68\u8ff9\u5df2\u8bb0\u5f55\uff0c\u8bf7\u524d\u5f80\u8f68\u8ff9\u5217\u8868\u67e5\u770b";
        }catch (Exception e){Logs.add(tag,e); }
        return "";
    }

    private String getFullTimes() {
        // Formats the time as year-month-day hour:minute:second in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        return dateFormat.format(date);
    }

    /**
     * Compares each object's "id", read as a string, with the argument, so a stored id of 12345
     * matches "12345". The same message is returned even when nothing matches. An object without
     * "id" aborts the call, writes nothing and returns "".
     */
    public String Delete(String id){
        try{
            String datastring=setting.getSetting("data_tracker");
            if(datastring.equalsIgnoreCase(""))datastring="[]";
            JSONArray array=new JSONArray(datastring);
            JSONArray result=new JSONArray();
            for(int i=0;i<array.length();i++){
                JSONObject object=array.getJSONObject(i);
                if(!object.getString("id").equals(id)){
                    result.put(object);
                }
            }
            setting.putSetting("data_tracker",result.toString());
            return "\u8def\u5f84\u5df2\u5220\u9664";
        }catch(Exception e){Logs.add(tag,e);}
        return "";
    }

    /**
     * Returns an empty array when the setting is empty or can't be parsed.
     */
    public JSONArray GetAll(){
        JSONArray array=new JSONArray();
        try{
            String datastring =setting.getSetting("data_tracker");
            if(datastring.equalsIgnoreCase(""))datastring="[]";
            array=new JSONArray(datastring);

        }catch(Exception e){Logs.add(tag,e); }
        return array;
    }

    /**
     * Overwrites the stored list with the array as given. Returns true once putSetting has
     * returned.
     */
    public boolean Save(JSONArray array){
        try{setting.putSetting("data_tracker",array.toString());
            return true;}
        catch(Exception e){Logs.add(tag,e);}
        return false;
    }
}
