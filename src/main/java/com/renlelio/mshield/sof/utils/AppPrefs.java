package com.renlelio.mshield.sof.utils;

import android.content.Context;

/**
 * The SDK's stored settings: the cipher equipment id the box service gave this device.
 */
public class AppPrefs {
    private static final String FILE = "mshield_prefs";
    private static final String CIPHER_EQUIPMENT_ID = "cipherEquipmentId";

    public static String getCipherEquipmentId(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(CIPHER_EQUIPMENT_ID, "");
    }

    public static void saveCipherEquipmentId(Context context, String id) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(CIPHER_EQUIPMENT_ID, id).apply();
    }
}
