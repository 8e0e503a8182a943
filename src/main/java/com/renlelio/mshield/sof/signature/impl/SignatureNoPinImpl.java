/*
 * Makes the PIN-taking signature work through callbacks. Each sign method packs its call to the
 * wrapped SignatureWithPin as a PinOperation and hands it to PinStore.runWithPin, together with
 * appName as the cache key and the device. The signing runs once a PIN is obtained, and its
 * SignResultVo reaches the caller's callback. The verify methods need no PIN and return directly
 * from the wrapped object.
 */
package com.renlelio.mshield.sof.signature.impl;

import android.content.Context;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.entity.SignResultVo;
import com.renlelio.mshield.sof.interfaces.SignResultVoCallBack;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.signature.SignatureWithoutPin;

/**
 * Signing with the PIN from the PIN cache or the PIN keyboard through the PIN form (SignatureImpl);
 * verifying needs no PIN.
 */
public class SignatureNoPinImpl implements SignatureWithoutPin {
    public SignatureWithPin signature;
    public HSKF_Device device;
    public String appName;

    public SignatureNoPinImpl(SignatureWithPin signature, HSKF_Device device, String appName) {
        this.signature = signature;
        this.device = device;
        this.appName = appName;
    }

    private void sign(Context context, PinStore.PinOperation<SignResultVo> op, SignResultVoCallBack callBack) {
        // A fresh SignResultVo is handed over with each call, and whatever runWithPin passes on
        // goes to the caller's resultCallBack.
        PinStore.runWithPin(context, appName, device, new SignResultVo(), op, callBack::resultCallBack);
    }

    @Override
    public void signData(Context context, byte[] data, SignResultVoCallBack callBack) {
        // The lambda receives the PIN from runWithPin and calls the PIN-taking method with it.
        sign(context, pin -> signature.signData(data, pin), callBack);
    }

    @Override
    public void signDataByP7(Context context, byte[] data, SignResultVoCallBack callBack) {
        sign(context, pin -> signature.signDataByP7(data, pin), callBack);
    }

    @Override
    public void signDataByP7De(Context context, byte[] data, SignResultVoCallBack callBack) {
        sign(context, pin -> signature.signDataByP7De(data, pin), callBack);
    }

    @Override
    public boolean verifyData(String signData, byte[] originalData, String certData) {
        // Synchronous, with no PIN or callback involved.
        return signature.verifyData(signData, originalData, certData);
    }

    @Override
    public boolean verifyDataByP7(String signedData) {
        return signature.verifyDataByP7(signedData);
    }

    @Override
    public boolean verifyDataByP7De(String signedData, byte[] originalData) {
        return signature.verifyDataByP7De(signedData, originalData);
    }
}
