/*
 * Carries the outcome of signing, stamping or verifying: a numeric code where 0 means success, a
 * message, and an optional map of extra strings. Codes set by PdfSigner include 101, 102, 202,
 * 204, 205 and 300, while notConfigured and success build preset results.
 */
package app.cert;

import java.util.Map;

public class SignResult {
    public Map<String, String> extras;
    /**
     * returns code: 0、成功
     * other: 失败
     */
    public int code;
    /*
     * returns message: 出错或者其他信息
     */
    public String message;

    public SignResult() {
    }

    public SignResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static SignResult notConfigured() {
        return new SignResult(5004, "未配置管理服务地址");
    }
    public static SignResult success() {
        return new SignResult(0, "成功");
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNote(String note) {
    }

    public void setData(byte[] bytes) {
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
