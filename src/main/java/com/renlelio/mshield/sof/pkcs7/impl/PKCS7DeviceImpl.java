/*
 * Device-backed variant of the PKCS#7 operations that reuses the parent's logic. Its only change
 * is in disEnvData: a non-empty PIN is first passed through ResultHelper.decryptPin with the
 * device, and only then does the parent verify it and open the envelope.
 */
package com.renlelio.mshield.sof.pkcs7.impl;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * pkcs7掌上key接口实现类
 */
public class PKCS7DeviceImpl extends PKCS7Impl {

    /**
     * Holds the same device object that the parent stores in its own device field.
     */
    public HSKF_Device hskfDevice;

    public PKCS7DeviceImpl(HSKF_Device device, String applicationName, String containerName, String asymAlgName) {
        super(device, applicationName, containerName, asymAlgName);
        this.hskfDevice = device;
    }

    @Override
    public String disEnvData(String pin, String p7Data) {
        //传入的pin码不为空时，使用设备解密
        if (!ParamChecker.isEmpty(pin)) {
            // An empty or missing PIN skips this step and reaches the parent unchanged, where it
            // goes into the parameter check as it is.
            pin = ResultHelper.decryptPin(pin, hskfDevice);
        }
        return super.disEnvData(pin, p7Data);
    }
    @Override
    public String envData(String cert, String symAlgName, byte[] inputData){
        return super.envData(cert, symAlgName, inputData);
    }

    @Override
    public String getP7SignDataInfo(String p7Data, int signDataType, int p7Type) {
        return super.getP7SignDataInfo(p7Data, signDataType, p7Type);
    }

}
