package org.zaldatec.seal.sdk.cert.sign.mshield;

import android.text.TextUtils;

/**
 * 状态码 首参 message 次参 status
 */
public class AuthInfo_V2 {

    public String message;
    public int status;

    public AuthInfo_V2() {
    }

    public AuthInfo_V2(String msg, int code) {
        this.message = msg;
        this.status = code;
    }

    /**
     * Integer.parseInt receives getIntValue's result. A missing status key (null) or non-digit
     * characters throw NumberFormatException.
     */
    public static AuthInfo_V2 fromJson(String json) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
            AuthInfo_V2 authInfo = new AuthInfo_V2();
            String code_s = "\"status\":";
            String msg_s = "\"message\":\"";
            authInfo.setStatus(Integer.parseInt(getIntValue(json, code_s)));
            authInfo.setMessage(getStrValue(json, msg_s));
            return authInfo;
        }
        return null;
    }

    /**
     * Takes exactly three characters after the key: {"status":200} gives "200". If fewer than four
     * characters follow the key, it returns "400".
     */
    public static String getIntValue(String s, String ss) {
        if (!TextUtils.isEmpty(s) && s.startsWith("{") && s.contains(ss)) {
            int byte_start = s.indexOf(ss) + ss.length();
            int byte_end = 3;//取3位数
            return (s.length() > (byte_start + byte_end)) ?
                    s.substring(byte_start, byte_start + byte_end) : "400";
        }
        return null;
    }

    public static String getStrValue(String s, String ss) {
        if (!TextUtils.isEmpty(s) && s.startsWith("{") && s.contains(ss)) {
            int byte_start = s.indexOf(ss) + ss.length();
            return s.substring(byte_start, s.indexOf("\"", byte_start));
        }
        return null;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
