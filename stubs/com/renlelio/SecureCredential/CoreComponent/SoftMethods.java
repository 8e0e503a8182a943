// Stand-in for the native soft credential core (a JNI library): answers the stand-in device's version.
package com.renlelio.SecureCredential.CoreComponent;

import com.renlelio.mshield.hskf.device.SoftDevice;

public class SoftMethods {
    private static final SoftMethods INSTANCE = new SoftMethods();

    public static SoftMethods getInstance() {
        return INSTANCE;
    }

    public String GetSoVersion() {
        return SoftDevice.VERSION;
    }
}
