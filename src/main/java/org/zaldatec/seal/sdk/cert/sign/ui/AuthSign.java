/*
 * Wraps the certificate server endpoints that open, use and close a delegated signing
 * authorization; each call builds a header map and a form or JSON body and posts it to a path
 * under ConfigProvider's customize host. Cert login runs in a fixed order: getRandomCode fetches a
 * challenge using the cookie header from getHead, the cert signs it, and getCertLoginToken trades
 * the signature for a token. Token-bearing calls such as getServerTime, getAuthInfo, UseAuth and
 * setAuthTime follow. getTimeStamp runs that chain with the stored PIN, and closeAuth feeds its
 * result into setAuthTime to switch the authorization off. Per-user values live in Hawk under the
 * user id plus a suffix.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.text.TextUtils;
import android.util.Log;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.orhanobut.hawk.Hawk;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.zaldatec.seal.sdk.cert.sign.mshield.AuthInfo;
import org.zaldatec.seal.sdk.cert.sign.mshield.AuthInfo_V2;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.utils.CertNet;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;

public class AuthSign {
    /**
     * Posts the chosen authorization end time for this authToken under the login token; the JSON
     * reply is parsed by AuthInfo.fromJson, and callers take a code of "0" as success.
     */
    public static AuthInfo UseAuth(long timestamp, String authToken, String token) {
        HashMap<String, String> head = new HashMap<>();
        head.put("token", token);
        HashMap<String, String> bodyData = new HashMap<>();
        bodyData.put("authToken", authToken);
        bodyData.put("timestamp", String.valueOf(timestamp));
        String result = CertNet.postForm(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/server/auth_V2/use", head, bodyData);
        return AuthInfo.fromJson(result);
    }

    /**
     * Sends the signature with the given value as the Authorization header; CertAuthActivity takes
     * status 200 in the parsed reply as success.
     */
    public static AuthInfo_V2 UseAuth_V2(long timestamp, String authToken, String signData, String authentication) {
        HashMap<String, String> head = new HashMap<>();
        head.put("Authorization", authentication);
        HashMap<String, String> bodyData = new HashMap<>();
        bodyData.put("authToken", authToken);
        bodyData.put("signValue", signData);
        bodyData.put("timestamp", String.valueOf(timestamp));
        String result = CertNet.postForm(ConfigProvider.getCustomizeHost() + "/api/client/auth/authAgency", head, bodyData);
        return AuthInfo_V2.fromJson(result);
    }

    public static EZCAResult closeAuth(EZCACertImpl caCert) {
        // When initialisation failed and the password screen's stored result also holds a failure,
        // the init result is returned as is and no request is made.
        if (caCert.getInitResult().getResultCode() != 0 &&
                CertPwdActivity.getResultVo() != null && CertPwdActivity.getResultVo().getResultCode() != 0) {
            return new EZCAResult(caCert.getInitResult());
        } else {
            // getTimeStamp returns the server time in AuthEndTime, the PIN in DocID and the login
            // token in CertSN; all three are read back below.
            EZCAResult ezcaResult = getTimeStamp(caCert);
            if (ezcaResult.getResultCode() != 0) {
                return ezcaResult;
            } else {
                long timeStamp = ezcaResult.getAuthEndTime();
                // Switches the authorization off: agencyEnabled false with a timeOut of 1, signed
                // with the PIN and posted under the login token.
                AuthInfo authInfo = setAuthTime(caCert, ezcaResult.getDocID(), ezcaResult.getCertSN(), false, timeStamp, 1);
                if (authInfo == null || !"0".equals(authInfo.getCode())) {
                    // A null reply gets the network-error text; a non-"0" code passes on the
                    // server's message.
                    String msg = authInfo == null ? "网络错误" : authInfo.getMsg();
                    return new EZCAResult(CertParameter.NetErrCode, msg);
                } else {
                    // Removes the stored end time, so CertAuthActivity's in-progress check no
                    // longer blocks a new authorization.
                    Hawk.delete(caCert.getUserId() + "KeyCertAuthTimeSuffix");
                    return new EZCAResult(0, "关闭授权签名成功");
                }
            }
        }
    }

    /**
     * The QR flow uses this to read the authorization's start time; isScan is always sent as true.
     */
    public static AuthInfo getAuthInfo(String authToken, String token) {
        HashMap<String, String> head = new HashMap<>();
        head.put("token", token);
        HashMap<String, String> bodyData = new HashMap<>();
        bodyData.put("authToken", authToken);
        bodyData.put("isScan", "true");
        String result = CertNet.postForm(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/server/auth_V2/info", head, bodyData);
        return AuthInfo.fromJson(result);
    }

    public static String getCertLoginToken(CCITResultVo ccitResult) {
        // Any failed signing code returns null without a request.
        if (ccitResult.getResultCode() == 0) {
            EZCAResult ezcaResult = new EZCAResult(ccitResult);
            HashMap<String, String> bodyData = new HashMap<>();
            bodyData.put("loginName", ConfigProvider.getLoginName());
            bodyData.put("base64Cert", ezcaResult.getSignCert());
            bodyData.put("signedData", ezcaResult.getSignResult());
            String result = CertNet.postForm(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/loginCert", getHead(), bodyData);
            if (!TextUtils.isEmpty(result) && result.contains("\"token\":\"")) {
                // The token is cut from the raw reply text, not parsed as JSON: for a reply
                // containing "token":"ab12", start lands on a and the substring stops at the next
                // quote, giving ab12.
                int start = result.indexOf("\"token\":\"") + "\"token\":\"".length();
                return result.substring(start, result.indexOf("\"", start));
            } else {
                Log.e("ez_ca", "cert login failed ---> " + result);
                return null;
            }
        }
        return null;
    }

    public static HashMap<String, String> getHead() {
        String cookie = CertNet.getCookie();
        // With no cookie the method returns null, and callers pass that null on as the header map.
        if (TextUtils.isEmpty(cookie)) return null;
        HashMap<String, String> head = new HashMap<>();
        head.put("cookie", cookie);
        return head;
    }

    public static String getRandomCode() {
        String result = CertNet.postJson(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/random", getHead(), "");
        // Replies of 32 characters or fewer count as failures before any parsing.
        if (!TextUtils.isEmpty(result) && result.length() > 32 && result.contains("\"random\":")) {
            // skip the key and the opening quote of the value
            int start = result.indexOf("\"random\":") + 10;
            // For a reply containing "random":"x9", start lands on x and reading stops at the next
            // quote, giving x9.
            return result.substring(start, result.indexOf("\"", start));
        } else {
            Log.e("ez_ca", "get random code err ---> " + result);
            return null;
        }
    }

    public static AuthInfo getServerTime(String token) {
        HashMap<String, String> head = new HashMap<>();
        head.put("token", token);
        String result = CertNet.postJson(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/user_V2/getTimestamp", head, "");
        return AuthInfo.fromJson(result);
    }

    /**
     * Runs the cert login chain with no UI. A missing challenge, a failed login or a zero
     * timestamp all map to NetErrCode with the network-error text, while a signing failure keeps
     * the SDK's own code and message.
     */
    public static EZCAResult getTimeStamp(EZCACertImpl caCert) {
        String randomCode = getRandomCode();
        if (TextUtils.isEmpty(randomCode))
            return new EZCAResult(CertParameter.NetErrCode, "网络错误");
        // Uses the PIN saved for this user, or the fixed default when none is saved.
        String pwd = Hawk.get(caCert.getUserId() + "KeyCertPwdSuffix", "111111");
        CCITResultVo ccitResult = caCert.HSOF_Signature(randomCode.getBytes(StandardCharsets.UTF_8), pwd, caCert.getSignAlg());
        if (ccitResult.getResultCode() != 0) {
            Log.e("ez_ca", "cert sign failed ---> " + ccitResult.getResultMsg() + ccitResult.getResultCode());
            return new EZCAResult(ccitResult.getResultCode(), ccitResult.getResultMsg());
        } else {
            String token = getCertLoginToken(ccitResult);
            if (TextUtils.isEmpty(token))
                return new EZCAResult(CertParameter.NetErrCode, "网络错误");
            AuthInfo authInfo = getServerTime(token);
            if (authInfo == null || authInfo.getTimestamp() == 0L)
                return new EZCAResult(CertParameter.NetErrCode, "网络错误");
            long timestamp = authInfo.getTimestamp();
            EZCAResult ezcaResult = new EZCAResult(0, "获得服务时间戳");
            ezcaResult.setAuthEndTime(timestamp);
            // DocID and CertSN are reused to carry the PIN and the login token to closeAuth.
            ezcaResult.setDocID(pwd);
            ezcaResult.setCertSN(token);
            return ezcaResult;
        }
    }

    public static AuthInfo setAuthTime(EZCACertImpl caCert, String pwd, String token, boolean agencyEnabled, long timestamp, long timeOut) {
        // Signs the plain concatenation agencyEnabled + timestamp + timeOut; for example true,
        // 1000 and 1800 give the text true10001800. The same three values are also posted as
        // separate fields next to the signature.
        CCITResultVo ccitResult = caCert.HSOF_Signature((String.valueOf(agencyEnabled) + timestamp + timeOut).getBytes(StandardCharsets.UTF_8), pwd, caCert.getSignAlg());
        if (ccitResult.getResultCode() != 0) {
            // A signing failure becomes an AuthInfo built from the SDK's message and its code as
            // text, so callers testing for "0" see a failure and no request is sent.
            return new AuthInfo(ccitResult.getResultMsg(), ccitResult.getResultCode() + "");
        } else {
            HashMap<String, String> head = new HashMap<>();
            head.put("token", token);
            HashMap<String, String> bodyData = new HashMap<>();
            bodyData.put("agencyEnabled", String.valueOf(agencyEnabled));
            bodyData.put("timestamp", String.valueOf(timestamp));
            bodyData.put("timeOut", String.valueOf(timeOut));
            bodyData.put("signData", ccitResult.getOutData());
            String result = CertNet.postForm(ConfigProvider.getCustomizeHost() + "/EZCAshield/app/user_V2/agencySealDo", head, bodyData);
            return AuthInfo.fromJson(result);
        }
    }
}
