/*
 * Adapts the PIN-taking MKeyImpl to callers that do not hold the PIN. Plain calls pass straight to
 * the MKeyImpl built in the constructor. The getXInstance methods first ask MKeyImpl for its
 * PIN-taking object and, when one comes back, wrap it in a NoPin implementation built from the
 * static MKeyImpl.device and MKeyImpl.userId, so those statics must be set before a wrapper is
 * requested. The user id also keys the PIN cache: modifyPIN caches under it, clearUserPin clears
 * it, and the signature wrapper receives it as its appName.
 */
package com.renlelio.mshield.sof.mkey.impl;

import android.content.Context;

import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithoutPin;
import com.renlelio.mshield.sof.asymmetric.impl.AsymmetricNoPinImpl;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.certoper.CertOperWithoutPin;
import com.renlelio.mshield.sof.certoper.impl.CertOperNoPinImpl;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.interfaces.MKeyResultVoCallBack;
import com.renlelio.mshield.sof.keyboard.pin.PinKeyboard;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.mkey.MKeyWithoutPin;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithoutPin;
import com.renlelio.mshield.sof.pkcs7.impl.PKCS7NoPinImpl;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.signature.SignatureWithoutPin;
import com.renlelio.mshield.sof.signature.impl.SignatureNoPinImpl;
import com.renlelio.mshield.sof.symmetric.SymmetricWithoutPin;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * The key device facade without PIN: it runs MKeyImpl, and hands out operation objects that take the
 * PIN from the PIN cache or the PIN keyboard.
 */
public class MKeyWithoutPinImpl implements MKeyWithoutPin {
    public Context context;
    /**
     * The PIN-taking implementation that does the work, created once per facade.
     */
    public MKeyImpl mKey;

    public MKeyWithoutPinImpl(Context context) {
        this.context = context;
        this.mKey = new MKeyImpl(context);
    }

    @Override
    public MKeyResultVo initialize(String appId, String userId, boolean mKeyIV2) {
        return mKey.initialize(appId, userId, mKeyIV2);
    }

    @Override
    public MKeyResultVo checkCert(String userScene) {
        return mKey.checkCert(userScene);
    }

    @Override
    public CertOperWithoutPin getCertOperInstance(String userScene, String algorithm, String caSerialNumber, int rsaKeyLen, boolean gmCert) {
        CertOperWithPin certOper = mKey.getCertOperInstance(userScene, algorithm, caSerialNumber, rsaKeyLen, gmCert);
        // A null from MKeyImpl is passed on as null. Otherwise the device and user id are read at
        // this call, so the wrapper keeps the values current at that moment.
        return certOper == null ? null : new CertOperNoPinImpl(certOper, MKeyImpl.device, MKeyImpl.userId);
    }

    @Override
    public SignatureWithoutPin getSignatureInstance(String userScene, int algorithm, String signalg) {
        SignatureWithPin signature = mKey.getSignatureInstance(userScene, algorithm, signalg);
        // The user id goes in as the wrapper's appName, which SignatureNoPinImpl hands to PinStore
        // as the PIN-cache key.
        return signature == null ? null : new SignatureNoPinImpl(signature, MKeyImpl.device, MKeyImpl.userId);
    }

    @Override
    public SymmetricWithoutPin getSymmetricInstance(String userScene, int algorithm, String symAlgorithm) {
        return (SymmetricWithoutPin) mKey.getSymmetricInstance(userScene, algorithm, symAlgorithm);
    }

    @Override
    public AsymmetricWithoutPin getAsymmetricInstance(String userScene, String algorithm) {
        AsymmetricWithPin asymmetric = mKey.getAsymmetricInstance(userScene, algorithm);
        return asymmetric == null ? null : new AsymmetricNoPinImpl(asymmetric, MKeyImpl.device, MKeyImpl.userId);
    }

    @Override
    public PKCS7WithoutPin getPKCS7Instance(String userScene, String algorithm) {
        // MKeyImpl's PKCS7 object serves only as a null check. The returned wrapper is built
        // afresh from the context, device, user id, scene and algorithm rather than wrapping that
        // object.
        return mKey.getPKCS7Instance(userScene, algorithm) == null ? null
                : new PKCS7NoPinImpl(context, MKeyImpl.device, MKeyImpl.userId, userScene, algorithm);
    }

    @Override
    public boolean deleteKey() {
        return mKey.deleteKey();
    }

    @Override
    public boolean unlockPIN() {
        return mKey.unlockPIN();
    }

    /** Asks the PIN keyboard for the current PIN, then for the new one; the new PIN is cached. */
    @Override
    public void modifyPIN(final Context context, final MKeyResultVoCallBack callBack) {
        // The first keyboard entry is the current PIN. Only after it arrives is the keyboard
        // opened again for the new PIN, so both values are in hand together inside the inner
        // callback.
        PinStore.requestPin(context, new PinKeyboard.InputCallback() {
            @Override
            public void onInput(final String oldPin) {
                PinStore.requestPin(context, new PinKeyboard.InputCallback() {
                    @Override
                    public void onInput(String newPin) {
                        // The keyboard hands back each PIN in a form that ResultHelper.decryptPin
                        // turns into plain text with the device, and both PINs are converted
                        // before modifyPIN runs.
                        String newPlain = ResultHelper.decryptPin(newPin, MKeyImpl.device);
                        if (mKey.modifyPIN(ResultHelper.decryptPin(oldPin, MKeyImpl.device), newPlain)) {
                            // The cache is updated only when the change succeeds, so a failed
                            // change leaves the previously cached PIN in place.
                            PinStore.cachePin(MKeyImpl.userId, newPlain);
                        }
                        // The callback fires whether or not the change succeeded; the outcome is
                        // built from ProcessCode's code and description as they stand at this
                        // moment.
                        callBack.resultCallBack(ResultHelper.setResult(ProcessCode.resultCode, ProcessCode.resultDesc));
                    }
                });
            }
        });
    }

    @Override
    public String encMsg(byte[] data) {
        return mKey.encMsg(data);
    }

    @Override
    public byte[] decMsg(String base64Msg) {
        return mKey.decMsg(base64Msg);
    }

    /**
     * Clears every cached PIN and always returns true.
     */
    public boolean clearAllPin() {
        PinStore.clearAll();
        return true;
    }

    /**
     * Clears only the cached PIN of the current MKeyImpl.userId, the same key modifyPIN caches
     * under; always returns true.
     */
    public boolean clearUserPin() {
        PinStore.clearPin(MKeyImpl.userId);
        return true;
    }
}
