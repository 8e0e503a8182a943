package com.renlelio.mshield.sof.factory;

import android.content.Context;

import com.renlelio.mshield.sof.mkey.MKeyWithPin;
import com.renlelio.mshield.sof.mkey.MKeyWithoutPin;
import com.renlelio.mshield.sof.mkey.impl.MKeyImpl;
import com.renlelio.mshield.sof.mkey.impl.MKeyWithoutPinImpl;

/**
 * Hands out the key device facades.
 */
public class MKeyFactory {
    private static MKeyWithoutPin withoutPin;
    private static Context withoutPinContext;

    public static MKeyWithPin getMKeyWithPinInstance(Context context) {
        return new MKeyImpl(context);
    }

    /** One facade without PIN per application, so the PIN cache it clears is the one in use. */
    public static synchronized MKeyWithoutPin getMKeyWithoutPinCacheInstance(Context context) {
        if (withoutPin == null || withoutPinContext != context.getApplicationContext()) {
            withoutPinContext = context.getApplicationContext();
            withoutPin = new MKeyWithoutPinImpl(withoutPinContext);
        }
        return withoutPin;
    }
}
