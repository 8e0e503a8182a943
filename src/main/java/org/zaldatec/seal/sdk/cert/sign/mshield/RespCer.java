/*
 * Plain holder whose fields are public and also reachable through bean getters and setters, so
 * both ways of access read and write the same values; nothing is checked or copied.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

/**
 * 事件证书申请结果: code 0 时 data 为签发的证书, 否则 message 为错误信息
 */
public class RespCer {
    public int code;
    public String message;
    public EventCert data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public EventCert getData() {
        return data;
    }

    public void setData(EventCert data) {
        this.data = data;
    }
}
