/*
 * Extends EZCACertImpl with a certificate initialization that validates its arguments and then
 * runs HSOF initialization as a task on the inherited executor. After a successful init it may
 * also request an event certificate. It builds a P10 request whose subject comes from the current
 * certificate, sends it through applyCer, and stores the issued certificate in Hawk under the user
 * ID plus "KeyEventCertSuffix", together with the local private key and the end time. Before each
 * init that stored entry is read, and a still-valid one skips the request. Init failures saying
 * the certificate is expired, revoked or missing fall through to CertDownload.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.util.Map;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.mshield.EventCert;
import org.zaldatec.seal.sdk.cert.sign.ui.CertPwdActivity;
import org.zaldatec.seal.sdk.cert.sign.utils.CSPKUtil;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.DeviceIdUtils;
import org.zaldatec.seal.sdk.cert.sign.utils.P10Request;

public class EZCACertImplV2 extends EZCACertImpl {

    public EZCACertImplV2(Context context) {
        super(context);
    }

    /**
     * Runs on the caller's thread and returns early, without scheduling any work, on a null
     * callback, a blank required value or a failed secret check. A non-null result from authSecret
     * is itself the error passed back.
     */
    private void CertInitialize_V2(Context context, String userIdCert, String appId, String scene, boolean isSM2, String authSecret, String host, String eventAccount, CertUser user, CertResultBack callback) {
        if (callback == null) {
            Log.e("ez_ca", "证书下载接口回调参数为空");
            return;
        }
        if(checkStrEmpty(userIdCert, appId, scene, host)){
            callback.onResult(getParamNullResult());
            return;
        }

        EZCAResult ezcaResult = authSecret(authSecret);
        if(ezcaResult!=null){
            callback.onResult(ezcaResult);
            return;
        }
        setSM2(isSM2);

        // An event certificate counts only if it is stored and its end time is later than now. For
        // example, an end time of 5000 with current millis 6000 gives hasEventCert false, so a new
        // certificate will be requested.
        EventCert eventCert = Hawk.get(userIdCert + "KeyEventCertSuffix", null);
        boolean hasEventCert = eventCert != null && eventCert.getEndTime() > System.currentTimeMillis();
        executor.submit(() -> initializeInBackground(callback,appId,scene,isSM2,host,userIdCert,hasEventCert,eventAccount,context,user));
    }

    private void initializeInBackground(CertResultBack callback, String appId, String scene, boolean isSM2, String host, String userIdCert, boolean hasEventCert, String eventAccount, Context context, CertUser user) {
        final CCITResultVo ccitResultVo;
        String accountId;
        if(ConfigProvider.isCustomAuth() && !ConfigProvider.isCustomAuthBypassed()){
            String sessionId = CertPwdActivity.getCustomToken(ConfigProvider.getCustomTokenKey());
            if(TextUtils.isEmpty(sessionId)){
                callback.onResult(new EZCAResult(CertParameter.NoUserCode, "未找到用户"));
                return;
            }
            String userInfoStr = CertPwdActivity.getCustomUserInfo(sessionId);
            accountId = getUserId(userInfoStr);
            if(TextUtils.isEmpty(accountId)){
                callback.onResult(new EZCAResult(CertParameter.UserErrCode, "用户信息不正确"));
                return;
            }
            // With custom auth, the account ID comes from the session's user info and replaces
            // this.userIdCert. The Hawk keys below use the userIdCert parameter, which shadows the
            // field, so storage stays keyed by the caller's ID.
            this.userIdCert = accountId;
        }else{
            this.userIdCert = userIdCert;
            accountId = userIdCert;
        }
        ccitResultVo = HSOF_Initialize(accountId,appId,scene,isSM2, host);

        // These fields are set whether or not init succeeded. userId keeps the passed ID even when
        // accountId differs from it.
        this.appId=appId;
        this.userId=userIdCert;
        initResult = ccitResultVo;

        CertPwdActivity.init();
        if (ccitResultVo != null && ccitResultVo.getResultCode() == 0) {
            // Each branch calls the callback exactly once: here directly, and on the event path
            // only after applyCer answers, or at once when no P10 could be made.
            if (hasEventCert || TextUtils.isEmpty(eventAccount)) {
                //本地已经存在事件证书,或没有事件证书的情况
                callback.onResult(new EZCAResult(ccitResultVo));
            } else {
                //申请事件证书
                CCITResultVo certItemInfo = HSOF_GetCertItemInfo();
                CertInfo certInfo = certItemInfo.getCertInfo();
                String subjectCN = certInfo.getSubjectCN();

                StringBuffer subjectDn = new StringBuffer();
                String deviceId = DeviceIdUtils.getDeviceId(context);
                // The serial is the device ID followed by the current millis. For example, device
                // ID D1 at 5000 gives D15000 and the subject CN=<subjectCN>, SERIALNUMBER=D15000,
                // C=CN.
                String serialNumber = deviceId + System.currentTimeMillis();
                subjectDn.append("CN=").append(subjectCN).append(", ").append("SERIALNUMBER=").append(serialNumber).append(", ").append("C=CN");

                P10Request p10Request = new P10Request();
                Map<String, String> p10Map = null;
                try {
                    // Any exception is printed and swallowed, which leaves p10Map null.
                    p10Map = p10Request.createP10RequestForAlgorithm(algorithm, subjectDn.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed P10 still reports the successful init result; only the stored event
                // certificate is dropped.
                if (p10Map == null) {
                    //申请失败时清除本地事件证书
                    Hawk.put(userIdCert + "KeyEventCertSuffix", null);
                    callback.onResult(new EZCAResult(ccitResultVo));
                    return;
                }

                String p10 = p10Map.get("p10");
                String tempPrivateKeyStr = p10Map.get("privateKey");

                applyCer(serialNumber, p10, "1", eventAccount, cer -> {
                    if (cer.getCode()==0) {
                        EventCert data = cer.getData();
                        // The private key comes from the local P10 step, not from the reply, so it
                        // is attached to the issued certificate before storing.
                        data.setPrivateKey(tempPrivateKeyStr);
                        try {
                            Map<String, String> certFields = CSPKUtil.parseBase64Cert(data.getCert());
                            data.setEndTime(Long.parseLong(certFields.get("etime")));
                            // The certificate is stored only when it parses. On IOException, any
                            // earlier entry under this key is left as it was.
                            Hawk.put(userIdCert + "KeyEventCertSuffix", data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        //申请失败时清除本地事件证书
                        Hawk.put(userIdCert + "KeyEventCertSuffix", null);
                    }
                    callback.onResult(new EZCAResult(ccitResultVo));
                });
            }
        } else {
            // Only these three exact messages trigger CertDownload, which then answers the same
            // callback in place of this method.
            if ((ccitResultVo != null && "证书已过期".equals(ccitResultVo.getResultMsg()))
                    || (ccitResultVo != null && "证书已吊销".equals(ccitResultVo.getResultMsg()))
                    || (ccitResultVo != null && "证书不存在".equals(ccitResultVo.getResultMsg()))) {
                CertDownload(context, user, callback);
            } else {
                // A null init result becomes UnknownCode through the EZCAResult constructor.
                callback.onResult(new EZCAResult(ccitResultVo));
            }
        }
    }

    @Override
    public void CertInitialize(Context context, String userIdCert, String appId, String scene, String poolId, String appName, String appCertPwd,
                               String appKey, String accountId, String accountToken, int algorithm, CertUser user, CertResultBack callback) {
        // App ID, scene, SM2 flag and host are read back from ConfigProvider after this update
        // rather than taken from the arguments. accountToken serves as the event account, and
        // authSecret is passed as null.
        ConfigProvider.updateConfig(userIdCert,appId,scene,null,poolId,appName,null,null,appCertPwd,appKey,null,null,null,null,accountId);
        CertInitialize_V2(context, userIdCert, ConfigProvider.getAppId(), ConfigProvider.getScene(), ConfigProvider.isSM2(), null, ConfigProvider.getHost(), accountToken, user, callback);
    }
}
