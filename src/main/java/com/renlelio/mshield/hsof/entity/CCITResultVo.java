/*
 * A plain result bean holding the operation's code and message, plus whichever outputs it
 * produced: certificates, a CSR, text or byte output and parsed certificate details. Nothing here
 * checks or fills values, so fields an operation leaves unset stay null and resultCode stays 0.
 */
package com.renlelio.mshield.hsof.entity;

import com.renlelio.mshield.sof.entity.CertInfo;

/**
 * Result of an SDK operation: a ResultCodeConstant code and text, and the outputs the operation fills.
 */
public class CCITResultVo {
    private int resultCode;
    private String resultMsg;
    private String signCert;
    private String encCert;
    private String outData;
    private byte[] outByteData;
    private String csr;
    private CertInfo certInfo;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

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

    public String getOutData() {
        return outData;
    }

    public void setOutData(String outData) {
        this.outData = outData;
    }

    public byte[] getOutByteData() {
        return outByteData;
    }

    /**
     * The array is kept and later returned as given, not copied, so later changes to it by the
     * caller show in this result.
     */
    public void setOutByteData(byte[] outByteData) {
        this.outByteData = outByteData;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public CertInfo getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(CertInfo certInfo) {
        this.certInfo = certInfo;
    }

    @Override
    public String toString() {
        // Leaves out outByteData, so byte output never appears in this text.
        return "CCITResultVo{resultCode=" + resultCode + ", resultMsg='" + resultMsg + "', signCert='" + signCert
                + "', encCert='" + encCert + "', outData='" + outData + "', csr='" + csr + "', certInfo=" + certInfo + "}";
    }
}
