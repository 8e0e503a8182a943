package com.renlelio.mshield.sof.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable id of this device: ANDROID_ID, or a random id kept in the SDK's settings when there is none.
 */
public class DeviceIdentifier {
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("mshield_prefs", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
