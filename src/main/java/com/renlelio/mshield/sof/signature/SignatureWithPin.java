package com.renlelio.mshield.sof.signature;

import com.renlelio.mshield.sof.entity.SignResultVo;

/**
 * Signing with a container's key (PIN passed in) and verifying against a certificate.
 */
public interface SignatureWithPin {
    SignResultVo signData(byte[] data, String pin);

    SignResultVo signDataByP7(byte[] data, String pin);

    SignResultVo signDataByP7De(byte[] data, String pin);

    boolean verifyData(String signData, byte[] originalData, String certData);

    boolean verifyDataByP7(String signedData);

    boolean verifyDataByP7De(String signedData, byte[] originalData);
}
