package com.renlelio.mshield.hsof.interfaces;

/**
 * An outside encryption key pair to save with a certificate: the wrapped key (Base64) and its form
 * (ParamConstant.ENC_P7_NAME or ENC_GM_NAME). com.renlelio.mshield.sof.entity.EncKeyInfo implements it.
 */
public interface EncKeyInfo {
    String getEncKey();

    String getEncKeyType();
}
