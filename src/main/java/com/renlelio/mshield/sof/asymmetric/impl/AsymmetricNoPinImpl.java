/*
 * Encryption needs no PIN and is forwarded as is. Decryption hands a lambda to
 * PinStore.runWithPin, which calls it with a PIN, and the callback's resultCallBack is the
 * receiver of the result.
 */
package com.renlelio.mshield.sof.asymmetric.impl;

import android.content.Context;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithoutPin;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.entity.AsymdencryptResultVo;
import com.renlelio.mshield.sof.interfaces.AsymdencryptResultVoCallBack;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;

/**
 * Asymmetric encryption, and decryption with the PIN from the PIN cache or the PIN keyboard, through
 * the PIN form (AsymmetricImpl).
 */
public class AsymmetricNoPinImpl implements AsymmetricWithoutPin {
    public AsymmetricWithPin asymmetric;
    public HSKF_Device device;
    public String appName;

    public AsymmetricNoPinImpl(AsymmetricWithPin asymmetric, HSKF_Device device, String appName) {
        this.asymmetric = asymmetric;
        this.device = device;
        this.appName = appName;
    }

    @Override
    public String pubKeyEncrypt(String base64Cert, byte[] plain) {
        return asymmetric.pubKeyEncrypt(base64Cert, plain);
    }

    @Override
    public void priKeyDecrypt(Context context, String base64Cipher, AsymdencryptResultVoCallBack callBack) {
        // The empty AsymdencryptResultVo, device and appName are given to runWithPin alongside the
        // operation.
        PinStore.runWithPin(context, appName, device, new AsymdencryptResultVo(), pin -> {
            AsymdencryptResultVo result = new AsymdencryptResultVo();
            result.setOutData(asymmetric.priKeyDecrypt(base64Cipher, pin));
            // ProcessCode is read after priKeyDecrypt returns, so the result carries the code and
            // text that call recorded, including PIN and decryption failures where outData is
            // null.
            result.setResultCode(ProcessCode.resultCode);
            result.setResultDesc(ProcessCode.resultDesc);
            return result;
        }, callBack::resultCallBack);
    }
}
