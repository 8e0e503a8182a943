package com.renlelio.mshield.sof.signature;

import android.content.Context;

import com.renlelio.mshield.sof.interfaces.SignResultVoCallBack;

/**
 * Signing with a container's key, the PIN from the PIN cache or the PIN keyboard, and verifying.
 */
public interface SignatureWithoutPin {
    void signData(Context context, byte[] data, SignResultVoCallBack callBack);

    void signDataByP7(Context context, byte[] data, SignResultVoCallBack callBack);

    void signDataByP7De(Context context, byte[] data, SignResultVoCallBack callBack);

    boolean verifyData(String signData, byte[] originalData, String certData);

    boolean verifyDataByP7(String signedData);

    boolean verifyDataByP7De(String signedData, byte[] originalData);
}
