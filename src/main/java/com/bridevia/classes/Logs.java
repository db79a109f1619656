package com.bridevia.classes;

import android.util.Log;

/**
 * Writes the app's messages and caught exceptions to Android's log.
 */
public class Logs {
    public static void add(String tag, Exception ex) {
        Log.e(tag, String.valueOf(ex), ex);
    }

    public static void add(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
