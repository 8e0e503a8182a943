/*
 * Static lookups of device and app facts: an id delegated to DeviceIdUtils, the OS release and
 * model from Build, the app's label and package name from the context, and a root check. Each call
 * reads current state and nothing is cached.
 */
package com.valmeza.livingdetection.device;

import android.content.Context;
import android.os.Build;

import org.zaldatec.seal.sdk.cert.sign.utils.DeviceIdUtils;

import java.io.File;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return DeviceIdUtils.getDeviceId(context);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAppName(Context context) {
        // loadLabel goes through the package manager, so this gives the app's display label rather
        // than its package name.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** A test-keys build, or an su binary in the system paths. */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }
}
