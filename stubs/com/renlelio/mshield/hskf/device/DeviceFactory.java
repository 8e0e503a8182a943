// Stand-in for the native soft SKF key device: hands out the single device of this process.
package com.renlelio.mshield.hskf.device;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;

public class DeviceFactory {
    private static final HSKF_Device DEVICE = new SoftDevice();

    public static HSKF_Device getInstance() {
        return DEVICE;
    }
}
