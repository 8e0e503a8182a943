package com.renlelio.mshield.sof.utils;

import android.util.Base64;

/**
 * Base64 text of binary data (no line breaks). decode throws on text that is not Base64.
 */
public class ByteCodec {
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encode(byte[] data, int len) {
        return data == null ? null : Base64.encodeToString(data, 0, len, Base64.NO_WRAP);
    }
}
