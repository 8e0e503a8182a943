/*
 * Holds an authorization result and fills it from a JSON string by plain text search rather than a
 * JSON parser. fromJson reads code, msg and authTime as quoted strings through getStrValue, and it
 * reads timestamp as a number through getTimeStamp. A key that is not found leaves its field null
 * or 0, and input that is empty or does not start with '{' gives null.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import android.text.TextUtils;

/**
 * 授权信息
 */
public class AuthInfo {

    public String code;
    public String msg;
    public long timestamp;
    public String authTime;

    public AuthInfo() {
    }

    public AuthInfo(String msg, String code) {
        this.msg = msg;
        this.code = code;
    }

    public static AuthInfo fromJson(String json) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
            AuthInfo authInfo = new AuthInfo();
            String code_s = "\"code\":\"";
            String msg_s = "\"msg\":\"";
            String authTime_s = "\"authTime\":\"";
            authInfo.setCode(getStrValue(json, code_s));
            authInfo.setMsg(getStrValue(json, msg_s));
            authInfo.setAuthTime(getStrValue(json, authTime_s));
            authInfo.setTimestamp(getTimeStamp(json));
            return authInfo;
        }
        return null;
    }

    public static String getStrValue(String json, String key) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{") && json.contains(key)) {
            // For {"code":"0","msg":"ok"}, the key "code":" puts start just past the opening
            // quote, so the value read up to the next quote is 0. The key has no spaces, so it
            // only matches the compact form with nothing between the colon and the quote.
            int start = json.indexOf(key) + key.length();
            return json.substring(start, json.indexOf("\"", start));
        }
        return null;
    }

    public static long getTimeStamp(String json) {
        String timestamp_s = "\"timestamp\":";
        if (!TextUtils.isEmpty(json) && json.startsWith("{") && json.contains(timestamp_s)) {
            int start = json.indexOf(timestamp_s) + timestamp_s.length();
            // Everything from after the key to the last character is parsed, so timestamp must be
            // the last member. For example, {"code":"0","timestamp":123} gives 123, while any text
            // after the number makes parseLong throw NumberFormatException.
            return Long.parseLong(json.substring(start, json.length() - 1));
        }
        return 0;
    }

    public String getAuthTime() {
        return authTime;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAuthTime(String authTime) {
        this.authTime = authTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
