package com.renlelio.mshield.sof.asymmetric;

import android.content.Context;

import com.renlelio.mshield.sof.interfaces.AsymdencryptResultVoCallBack;

/**
 * Public-key encryption to a certificate and decryption with the container's private key, the PIN
 * from the PIN cache or the PIN keyboard.
 */
public interface AsymmetricWithoutPin {
    String pubKeyEncrypt(String base64Cert, byte[] plain);

    void priKeyDecrypt(Context context, String base64Cipher, AsymdencryptResultVoCallBack callBack);
}
