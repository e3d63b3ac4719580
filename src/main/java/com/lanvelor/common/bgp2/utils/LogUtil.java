package com.lanvelor.common.bgp2.utils;

import android.util.Log;

/**
 * Debug logging under the tag "bgp2". Nothing is logged unless debug is true.
 */
public class LogUtil {

    private static final String TAG = "bgp2";

    public static boolean debug = false;

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }
}
