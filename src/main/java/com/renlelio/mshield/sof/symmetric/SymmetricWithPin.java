package com.renlelio.mshield.sof.symmetric;

/**
 * Symmetric encryption with a plain session key set on the key device.
 */
public interface SymmetricWithPin {
    boolean importSessionKeyWithSrc(byte[] key);

    String encryptData(byte[] data);

    byte[] decryptData(String base64Cipher);
}
