/*
 * Provides the PKCS#7 operations without a PIN argument by wrapping a PKCS7Impl built from the
 * same device, application and container. envData and getP7SignDataInfo pass straight through.
 * disEnvData first looks for a PIN cached under the application name, which PKCS7Impl stores after
 * a successful decryption, and otherwise asks for one through the PIN keyboard. The envelope
 * result reaches the caller only through the callback.
 */
package com.renlelio.mshield.sof.pkcs7.impl;

import android.content.Context;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.entity.DisEnvDataResultVo;
import com.renlelio.mshield.sof.interfaces.DisEnvDataCallBack;
import com.renlelio.mshield.sof.keyboard.pin.PinKeyboard;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithoutPin;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * pkcs7接口实现类
 */
public class PKCS7NoPinImpl implements PKCS7WithoutPin {

    public PKCS7WithPin pkcs7WithPin = null;
    public HSKF_Device device = null;
    public Context context;
    public String cacheKey;

    public PKCS7NoPinImpl(Context context, HSKF_Device device, String applicationName, String containerName, String asymAlgName) {
        if (null == pkcs7WithPin) {
            this.pkcs7WithPin = new PKCS7Impl(device, applicationName, containerName, asymAlgName);
        }

        this.device = device;
        this.context = context;
        this.cacheKey = applicationName;
    }

    /**
     * 解析p7，结果通过回调返回
     *
     * @param p7Data p7
     */
    @Override
    public void disEnvData(final Context context, final String p7Data, final DisEnvDataCallBack callBack) {
        this.context = context;
        final DisEnvDataResultVo resultVo = new DisEnvDataResultVo();
        //获取缓存的pin码
        String pin = PinStore.getCachedPin(this.cacheKey);

        //pin码为空，需要从键盘获取
        if (ParamChecker.isEmpty(pin)) {
            // With no cached PIN, the callback runs later from the keyboard. The typed PIN goes
            // through ResultHelper.decryptPin with the device first, whereas a cached PIN is used
            // as stored.
            PinStore.requestPin(this.context, new PinKeyboard.InputCallback() {
                @Override
                public void onInput(String pin) {
                    pin = ResultHelper.decryptPin(pin, device);
                    resultVo.setData(pkcs7WithPin.disEnvData(pin, p7Data));
                    // ProcessCode is static and holds the delegated call's status only until the
                    // next operation, so it is copied immediately after that call.
                    resultVo.setResultCode(ProcessCode.resultCode);
                    resultVo.setResultDesc(ProcessCode.resultDesc);
                    callBack.resultCallBack(resultVo);
                }
            });
        }else {
            resultVo.setData(pkcs7WithPin.disEnvData(pin, p7Data));
            resultVo.setResultCode(ProcessCode.resultCode);
            resultVo.setResultDesc(ProcessCode.resultDesc);
            callBack.resultCallBack(resultVo);
        }
    }

    @Override
    public String envData(String cert, String symAlgName, byte[] inputData) {
        return pkcs7WithPin.envData(cert, symAlgName, inputData);
    }

    @Override
    public String getP7SignDataInfo(String p7Data, int signDataType, int p7Type) {
        return pkcs7WithPin.getP7SignDataInfo(p7Data, signDataType, p7Type);
    }
}
