package com.renlelio.mshield.sof.asymmetric;

/**
 * Public-key encryption to a certificate and decryption with the container's private key.
 */
public interface AsymmetricWithPin {
    String pubKeyEncrypt(String base64Cert, byte[] plain);

    byte[] priKeyDecrypt(String base64Cipher, String pin);
}
