/*
 * Converts a WGS-84 fix to GCJ-02, and opens a route page in one of three map apps through an
 * ACTION_VIEW intent tied to that app's package. The converter depends only on its inputs and the
 * constants below. Each to* method builds a URI from query parameters and hands it to start. start
 * logs any failure instead of throwing, so callers never learn that no app opened. Coordinates are
 * sent as given, so callers convert first where an app expects GCJ-02.
 */
package com.bridevia.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a destination to a navigation app, and converts WGS-84 coordinates to GCJ-02, the
 * offset system that the Chinese map apps use.
 */
public class Native {
    static String tag = "Native";
    static double pi = Math.PI;
    /**
     * a and ee are used only in the last step, which turns the two raw offsets into degrees.
     */
    static double a = 6378245.0;
    static double ee = 0.00669342162296594323;

    /**
     * Returns {lat, lng} in GCJ-02; points outside China stay as they are.
     */
    public static double[] gps84_to_gcj02(double lat, double lng) {
        // Points outside this box come back unchanged, e.g. lng 150 fails the first test and {lat,
        // 150} is returned as is.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        // Offsets are measured from lat 35, lng 105. At exactly that point x = y = 0, so every
        // sine and square root is 0, and dLat starts at -100 and dLng at 300 before scaling.
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        // magic is 1 - ee·sin²(lat). dLat is divided by a(1-ee)/magic^1.5 and dLng by
        // (a/√magic)·cos(lat), each times pi/180. So the same raw offset gives more degrees of
        // longitude as cos(lat) shrinks toward the pole.
        double radLat = lat / 180.0 * pi;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        return new double[]{lat + dLat, lng + dLng};
    }

    /**
     * Route to destination ("lat,lng") in Baidu Map; cooType names the coordinates' system.
     */
    public static void toBaiDu(Context context, String center, String destination, String mode, String src, String url, String region, String height, String width, String zoom, String cooType) {
        // Only center, destination, mode, region, cooType and src are sent. appendQueryParameter
        // encodes each value, so callers pass plain text such as a "lat,lng" pair.
        Uri uri = Uri.parse("baidumap://map/direction").buildUpon()
                .appendQueryParameter("origin", center)
                .appendQueryParameter("destination", destination)
                .appendQueryParameter("mode", mode)
                .appendQueryParameter("region", region)
                .appendQueryParameter("coord_type", cooType)
                .appendQueryParameter("src", src).build();
        start(context, uri, "com.baidu.BaiduMap");
    }

    /**
     * Route to pointname at pointcoord ("lat,lng", GCJ-02) in Tencent Map; an empty start is the
     * current position.
     */
    public static void toTencent(Context context, String policy, String pname, String pcode, String pointname, String pointcoord) {
        Uri uri = Uri.parse("qqmap://map/routeplan").buildUpon()
                .appendQueryParameter("type", policy)
                .appendQueryParameter("from", pname)
                .appendQueryParameter("fromcoord", pcode)
                .appendQueryParameter("to", pointname)
                .appendQueryParameter("tocoord", pointcoord)
                .appendQueryParameter("referer", "海上定位").build();
        start(context, uri, "com.tencent.map");
    }

    /**
     * Route to poiid at lat, lng (GCJ-02) in Gaode Map, from the current position.
     */
    public static void toGaoDe(Context context, String poiname, String lineid, String linename, String sourceApplication, String dev, String m, String lat, String lng, String poiid, String keywords, String stype) {
        // Only poiname, lat, lng and poiid reach the URI, as sourceApplication, dlat, dlon and
        // dname. dev and t are fixed at 0.
        Uri uri = Uri.parse("amapuri://route/plan/").buildUpon()
                .appendQueryParameter("sourceApplication", poiname)
                .appendQueryParameter("dlat", lat)
                .appendQueryParameter("dlon", lng)
                .appendQueryParameter("dname", poiid)
                .appendQueryParameter("dev", "0")
                .appendQueryParameter("t", "0").build();
        start(context, uri, "com.autonavi.minimap");
    }

    /**
     * With the package pinned, only that app may handle the URI. If it is missing, startActivity
     * throws ActivityNotFoundException, which is logged here and ends the call.
     */
    private static void start(Context context, Uri uri, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(packageName);
            context.startActivity(intent);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
