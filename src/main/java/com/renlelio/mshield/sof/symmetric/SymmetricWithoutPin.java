package com.renlelio.mshield.sof.symmetric;

/**
 * Symmetric encryption (it needs no PIN) with a plain session key set on the key device.
 */
public interface SymmetricWithoutPin {
    boolean importSessionKeyWithSrc(byte[] key);

    String encryptData(byte[] data);

    byte[] decryptData(String base64Cipher);
}
