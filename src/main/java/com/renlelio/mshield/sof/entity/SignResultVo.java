/*
 * Holds a call's result code and text together with the signature and the certificate it goes
 * with, both strings that stay null until set.
 */
package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class SignResultVo extends MKeyResultVo {
    private String signData;
    private String cert;

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
