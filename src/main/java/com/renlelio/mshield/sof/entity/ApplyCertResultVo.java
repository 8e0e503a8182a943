/*
 * Holds a call's result code and text together with two certificate strings, one for signing and
 * one for encryption, each null until set.
 */
package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class ApplyCertResultVo extends MKeyResultVo {
    private String signCert;
    private String encCert;

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }
}
