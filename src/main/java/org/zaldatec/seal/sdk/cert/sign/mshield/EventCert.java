/*
 * Holds one issued certificate as strings (its serial number, id, certificate text and private
 * key) together with a long endTime. It implements Serializable, so the whole object, private key
 * included, can be written out at once. The accessors read and write the public fields unchanged.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import java.io.Serializable;

/**
 * 签发后应用的证书信息
 */
public class EventCert implements Serializable {
    //证书SN
    public String certSn;
    //证书ID
    public String certId;

    public String cert;
    //私钥
    public String privateKey;

    /**
     * No unit is fixed here; the setter stores whatever long it is given, and the field reads 0
     * until set.
     */
    public long endTime;

    public String getCert() {
        return cert;
    }

    public String getCertId() {
        return certId;
    }

    public String getCertSn() {
        return certSn;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
