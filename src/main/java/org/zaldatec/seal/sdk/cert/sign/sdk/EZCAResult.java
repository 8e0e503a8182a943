/*
 * Result record handed to SDK callbacks. Public fields hold a code, a message, the certificate
 * serial, the signing certificate and the signature output. Document ID, authorization end time
 * and mobile are filled only through their setters or directly. It is built either from an HSOF
 * CCITResultVo or from an explicit code and message.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import android.text.TextUtils;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;

public class EZCAResult {
    /**
     * The fields are public, so callers may read or change them without going through the
     * accessors.
     */
    public int resultCode;
    public String resultMsg;
    public String certSN;
    public String signCert;
    public String docID;
    public String signResult;
    /**
     * Stays 0 unless setAuthEndTime is called, because neither constructor sets it.
     */
    public long authEndTime;
    public String mobile;

    /**
     * Copies code and message. certSN, signCert and signResult are set only when present and
     * non-empty, so otherwise they stay null. A null argument yields UnknownCode with the
     * unknown-error message.
     */
    public EZCAResult(CCITResultVo ccitResultVo) {
        if (ccitResultVo != null) {
            this.resultCode = ccitResultVo.getResultCode();
            this.resultMsg = ccitResultVo.getResultMsg();

            CertInfo certInfo = ccitResultVo.getCertInfo();
            if (certInfo != null) {
                this.certSN = certInfo.getSerial();
            }

            String signCert = ccitResultVo.getSignCert();
            if (!TextUtils.isEmpty(signCert)) {
                this.signCert = signCert;
            }

            String outData = ccitResultVo.getOutData();
            if (!TextUtils.isEmpty(outData)) {
                this.signResult = outData;
            }
            return;
        }

        this.resultCode = CertParameter.UnknownCode;
        this.resultMsg = "未知错误";
    }

    /**
     * Leaves every other field at its default: null strings and authEndTime 0.
     */
    public EZCAResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }


    @Override
    public String toString() {
        return "EZCAResult{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", certSN='" + certSN + '\'' +
                ", signCert='" + signCert + '\'' +
                ", docID='" + docID + '\'' +
                ", signResult='" + signResult + '\'' +
                ", authEndTime='" + authEndTime + '\'' +
                ", mobile='" + mobile + '\'' +
                '}';
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getCertSN() {
        return certSN;
    }

    public void setCertSN(String certSN) {
        this.certSN = certSN;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getSignResult() {
        return signResult;
    }

    public void setSignResult(String signResult) {
        this.signResult = signResult;
    }

    public String getDocID() {
        return docID;
    }

    public void setDocID(String docID) {
        this.docID = docID;
    }


    public long getAuthEndTime() {
        return authEndTime;
    }

    public void setAuthEndTime(long authEndTime) {
        this.authEndTime = authEndTime;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

}
