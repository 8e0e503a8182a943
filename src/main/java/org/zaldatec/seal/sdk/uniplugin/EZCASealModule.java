/*
 * Bridges a uni-app JavaScript page to a native PDF signing screen. gotoNativePage reads signer,
 * document and CA-server settings from the JS options, builds a CertUser, decrypts two credentials
 * and opens AppPDFSignProcessActivity2, keeping the JS callback in a field. When an activity
 * result with REQUEST_CODE arrives, onActivityResult reports the signed file path (code 200) or a
 * failure (code 500) through that stored callback. gotoNativePage must therefore run first for a
 * result to reach JS. Two test methods answer with a fixed success object.
 */
package org.zaldatec.seal.sdk.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.crypto.SM4Cipher;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.bouncycastle.util.encoders.Base64;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.utils.ValidationUtil;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2;

public class EZCASealModule extends UniModule {
    /**
     * Shared state: gotoNativePage sets it and onActivityResult reads it. A second gotoNativePage
     * call replaces it, so only the latest caller receives the result.
     */
    public UniJSCallback callback;
    public String TAG="EZCASealModule";
    /**
     * Only results carrying this request code are reported to JS by onActivityResult.
     */
    public static int REQUEST_CODE = 1000;

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }

    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        Log.i(TAG, "gotoNativePage--" + options);
        // Without an Activity context nothing is opened, and the stored callback is never invoked
        // for this call.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            String certAppID = options.getString("certAppID");
            String idCard = options.getString("cardNo");
            CertUser certUser = new CertUser();
            // Gender is set only when the card number passes isValidIdCard; otherwise it stays unset.
            if (ValidationUtil.isValidIdCard(idCard)) {
                certUser.setGender(ValidationUtil.getGender(idCard));
            }
            certUser.setMobile(options.getString("mobile"));
            certUser.setCardNo(idCard);
            certUser.setUserName(options.getString("userName"));
            certUser.setProvince(options.getString("province"));
            certUser.setCity(options.getString("city"));
            certUser.setOrg(options.getString("org"));
            certUser.setUnit("mobile");

            String url =options.getString("pdfUrl");

            {
                String signSite = options.getString("signSite");
                String caServerUrl = options.getString("caServerUrl");
                String appId = options.getString("caServerAppId");
                String appCode = options.getString("caServerAppCode");
                String secretKey = options.getString("caServerSecret");
                String dataId= options.getString("dataId");
                String pdfUploadUrl = options.getString("pdfUploadUrl");
                String clientId=options.getString("clientId");
                String clientSecret=options.getString("clientSecret");

                // Decrypt the Base64-encoded credentials; the secret itself is passed on still encoded
                try{
                    // If any step throws, the later steps are skipped and values already decrypted
                    // stay decrypted. For example, a failure on appCode leaves appId decrypted but
                    // appCode still Base64. A null input also ends here, through its getBytes
                    // call.
                    SM4Cipher sm4Cipher= SM4Cipher.getInstance();
                    appId = new String(sm4Cipher.decrypt(Base64.decode(appId.getBytes())));
                    appCode = new String(sm4Cipher.decrypt(Base64.decode(appCode.getBytes())));
                    // SM4Cipher.iv is a static field, so this value is shared by every later use
                    // of the class, not just this call.
                    SM4Cipher.iv = sm4Cipher.decrypt(Base64.decode(secretKey.getBytes()));

                    Log.i(TAG, "caServerAppId--"+appId+" caServerAppCode--***"+" caServerSecret--***");
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Runs even when decryption failed, passing whatever values the try block left.
                AppPDFSignProcessActivity2.openActivity((Activity) mUniSDKInstance.getContext(), dataId,url, signSite, pdfUploadUrl,clientId,clientSecret, caServerUrl,appId,appCode,secretKey, certAppID, certUser);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject object = new JSONObject();
        if (requestCode == REQUEST_CODE) {
            // Success depends only on the Intent carrying a filePath extra; resultCode is not
            // checked.
            if (data != null && data.hasExtra("filePath")) {
                String filePath = data.getStringExtra("filePath");
                Log.i("TestModule", "原生页面返回----" + filePath);
                object.put("code", 200);
                object.put("message", "");
                object.put("filePath", filePath);
            } else {
                // Failure path: the superclass handler runs, then a 500 reply with a fixed message
                // and an empty filePath is built.
                super.onActivityResult(requestCode, resultCode, data);
                object.put("code", 500);
                object.put("message", "签章失败");
                object.put("filePath", "");
            }
        } else {
            // Results of requests this module did not make are not reported to its callback.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // If gotoNativePage never ran, no callback is stored and the reply is dropped.
        if (callback != null) {
            callback.invoke(object);
        }
    }
}
