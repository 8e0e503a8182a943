/*
 * Plain holder for a box service answer: every field is a string except byteOut, each set and read
 * through bean accessors with no checks. The two-argument constructor fills resultMsg and
 * resultDesc with the same text, so either getter gives the description. toString prints only the
 * code and the two texts, leaving the PIN, certificate, key and output fields out of any log that
 * prints it.
 */
package com.renlelio.mshield.sof.utils.network.entity;

/**
 * Answer of the box service: a four-digit result code ("0000" success) with its texts and the fields
 * an operation returns.
 */
public class NetResultVo {
    private String resultCode;
    private String resultMsg;
    private String resultDesc;
    private String pinNum;
    private String cipherEquipmentId;
    private String signerCert;
    private String encyptCert;
    private String encprivatekey;
    private String extension1;
    private String stringOut;
    /**
     * Stored and returned as the same array reference, so a caller's later changes to the array
     * show through the getter.
     */
    private byte[] byteOut;

    public NetResultVo() {
    }

    /**
     * Builds an answer with no operation fields; pinNum, the certificates, key and outputs stay
     * null.
     */
    public NetResultVo(String resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultMsg = resultDesc;
        this.resultDesc = resultDesc;
    }

    public String getResultCode() { return resultCode; }
    public void setResultCode(String resultCode) { this.resultCode = resultCode; }
    public String getResultMsg() { return resultMsg; }
    public void setResultMsg(String resultMsg) { this.resultMsg = resultMsg; }
    public String getResultDesc() { return resultDesc; }
    public void setResultDesc(String resultDesc) { this.resultDesc = resultDesc; }
    public String getPinNum() { return pinNum; }
    public void setPinNum(String pinNum) { this.pinNum = pinNum; }
    public String getCipherEquipmentId() { return cipherEquipmentId; }
    public void setCipherEquipmentId(String cipherEquipmentId) { this.cipherEquipmentId = cipherEquipmentId; }
    public String getSignerCert() { return signerCert; }
    public void setSignerCert(String signerCert) { this.signerCert = signerCert; }
    public String getEncyptCert() { return encyptCert; }
    public void setEncyptCert(String encyptCert) { this.encyptCert = encyptCert; }
    public String getEncprivatekey() { return encprivatekey; }
    public void setEncprivatekey(String encprivatekey) { this.encprivatekey = encprivatekey; }
    public String getExtension1() { return extension1; }
    public void setExtension1(String extension1) { this.extension1 = extension1; }
    public String getStringOut() { return stringOut; }
    public void setStringOut(String stringOut) { this.stringOut = stringOut; }
    public byte[] getByteOut() { return byteOut; }
    public void setByteOut(byte[] byteOut) { this.byteOut = byteOut; }

    @Override
    public String toString() {
        return "NetResultVo{resultCode='" + resultCode + "', resultMsg='" + resultMsg + "', resultDesc='" + resultDesc + "'}";
    }
}
