package com.renlelio.mshield.sof.entity;

/**
 * An outside encryption key pair: the wrapped key (Base64) and its form (ParamConstant.ENC_P7_NAME or ENC_GM_NAME).
 */
public class EncKeyInfo implements com.renlelio.mshield.hsof.interfaces.EncKeyInfo {
    private String encKey;
    private String encKeyType;

    public EncKeyInfo() {
    }

    public EncKeyInfo(String encKey, String encKeyType) {
        this.encKey = encKey;
        this.encKeyType = encKeyType;
    }

    @Override
    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    @Override
    public String getEncKeyType() {
        return encKeyType;
    }

    public void setEncKeyType(String encKeyType) {
        this.encKeyType = encKeyType;
    }
}
