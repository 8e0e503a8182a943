package com.renlelio.mshield.sof.mkey;

import android.content.Context;

import com.renlelio.mshield.sof.asymmetric.AsymmetricWithoutPin;
import com.renlelio.mshield.sof.certoper.CertOperWithoutPin;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.interfaces.MKeyResultVoCallBack;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithoutPin;
import com.renlelio.mshield.sof.signature.SignatureWithoutPin;
import com.renlelio.mshield.sof.symmetric.SymmetricWithoutPin;

/**
 * The key device facade for callers that do not hold the PIN: it comes from the PIN cache or the
 * PIN keyboard, and results arrive through callbacks.
 */
public interface MKeyWithoutPin {
    MKeyResultVo initialize(String appId, String userId, boolean mKeyIV2);

    MKeyResultVo checkCert(String userScene);

    CertOperWithoutPin getCertOperInstance(String userScene, String algorithm, String caSerialNumber, int rsaKeyLen, boolean gmCert);

    /** Takes the asymmetric algorithm as its id (AlgorithmConstants). */
    SignatureWithoutPin getSignatureInstance(String userScene, int algorithm, String signalg);

    /** Takes the symmetric algorithm as its id (AlgorithmConstants). */
    SymmetricWithoutPin getSymmetricInstance(String userScene, int algorithm, String symAlgorithm);

    AsymmetricWithoutPin getAsymmetricInstance(String userScene, String algorithm);

    PKCS7WithoutPin getPKCS7Instance(String userScene, String algorithm);

    boolean deleteKey();

    boolean unlockPIN();

    /** Asks for the current and the new PIN on the PIN keyboard. */
    void modifyPIN(Context context, MKeyResultVoCallBack callBack);

    String encMsg(byte[] data);

    byte[] decMsg(String base64Msg);
}
