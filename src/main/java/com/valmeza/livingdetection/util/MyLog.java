/*
 * Logs info and debug messages under the fixed tag EsLivingDetection, turning a null message into
 * "null".
 */
package com.valmeza.livingdetection.util;

import android.util.Log;

public class MyLog {
    private static final String TAG = "EsLivingDetection";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
