package com.renlelio.mshield.sof.entity;

/**
 * Parts of a PKCS#7 SignedData, each Base64: signed content, signature value, signer certificate.
 */
public class P7SignDataInfo {
    private String plainData;
    private String signBlob;
    private String cert;

    public String getPlainData() {
        return plainData;
    }

    public void setPlainData(String plainData) {
        this.plainData = plainData;
    }

    public String getSignBlob() {
        return signBlob;
    }

    public void setSignBlob(String signBlob) {
        this.signBlob = signBlob;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
