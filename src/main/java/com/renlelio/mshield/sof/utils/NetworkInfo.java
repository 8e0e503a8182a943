/*
 * Reports connectivity from the ConnectivityManager's active network: whether one is connected,
 * and its type name through the context kept at construction.
 */
package com.renlelio.mshield.sof.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network state from the ConnectivityManager.
 */
public class NetworkInfo {
    private final Context context;

    public NetworkInfo(Context context) {
        this.context = context;
    }

    /**
     * Null when there is no connectivity service or no active network; the platform type is
     * written fully qualified because this class takes its simple name.
     */
    private static android.net.NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        android.net.NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    /** "WIFI", "MOBILE" and so on, or "NONE". */
    public String getNetworkType() {
        android.net.NetworkInfo info = active(context);
        return info == null ? "NONE" : info.getTypeName();
    }
}
