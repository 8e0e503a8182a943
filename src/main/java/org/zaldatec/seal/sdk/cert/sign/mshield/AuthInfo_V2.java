/*
 * Holds a status code and message filled from a JSON string by text search. fromJson takes the
 * status as a three-character slice through getIntValue and the message as a quoted string through
 * getStrValue.
 */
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

    public AuthInfo_V2(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public static AuthInfo_V2 fromJson(String json) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
            AuthInfo_V2 authInfo = new AuthInfo_V2();
            String status_s = "\"status\":";
            String msg_s = "\"message\":\"";
            // The status key must be present: when it is missing, getIntValue returns null and
            // Integer.parseInt throws NumberFormatException.
            authInfo.setStatus(Integer.parseInt(getIntValue(json, status_s)));
            authInfo.setMessage(getStrValue(json, msg_s));
            return authInfo;
        }
        return null;
    }

    public static String getIntValue(String json, String key) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{") && json.contains(key)) {
            int start = json.indexOf(key) + key.length();
            int length = 3;//取3位数
            // For {"status":200,"message":"ok"}, the three characters after the key are 200. When
            // the string is not longer than start plus 3, "400" is returned instead.
            return (json.length() > (start + length)) ?
                    json.substring(start, start + length) : "400";
        }
        return null;
    }

    public static String getStrValue(String json, String key) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{") && json.contains(key)) {
            int start = json.indexOf(key) + key.length();
            return json.substring(start, json.indexOf("\"", start));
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
