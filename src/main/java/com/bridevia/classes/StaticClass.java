/*
 * Wraps HttpURLConnection for UTF-8 GET and form POST requests. Both go through open for address
 * encoding and timeouts and through read for the body, and any failure becomes null. It also
 * decides whether the app may use the network, and caches the status bar height in a static field
 * shared by all callers.
 */
package com.bridevia.classes;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class StaticClass {
    static String tag = "StaticClass";
    public static int statusBarHeight = 0;

    /**
     * Returns the reply body, or null when the request fails.
     */
    public static String getHttp(String url) {
        try {
            HttpURLConnection connection = open(url);
            return read(connection);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return null;
    }

    /**
     * Posts the form text as given and returns the reply body, or null when the request fails.
     */
    public static String postHttp(String url, String data) {
        try {
            HttpURLConnection connection = open(url);
            // The method and doOutput must be set before getOutputStream, which connects. The body
            // is the data string exactly, so callers URL-encode values themselves.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            return read(connection);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return null;
    }

    private static HttpURLConnection open(String url) throws Exception {
        // Non-ASCII text in the address is sent percent-encoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
        // Each 10 s limit applies separately, to connecting and to each wait between reads, so a
        // slow reply can take longer in total.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // getInputStream throws for error statuses such as 404 or 500, so those reach callers as
        // null rather than as an error body.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        // Bytes are gathered first and decoded once, so a multi-byte character split across two
        // reads still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * True when the "network" setting is "1" and the device has an active connection.
     */
    public static boolean network(Context context) {
        try {
            // An unset setting reads as "" and blocks the network like any value other than "1".
            if (!new SettingHelper(context).getSetting("network").equalsIgnoreCase("1")) {
                return false;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }

    public static int getStatusBarHeight(Activity activity) {
        try {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // When the resource is missing, the last cached value is returned, 0 at first.
            if (id > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return statusBarHeight;
    }
}
