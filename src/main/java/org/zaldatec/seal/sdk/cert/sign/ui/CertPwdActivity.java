/*
 * Collects a six-digit SMS verification code and a six-digit signing password, then, on a worker
 * thread, gets a service token and checks or creates the user on either the default server or a
 * custom server. It then applies for, reissues or defers a certificate through the shared
 * EZCACertImpl, uploads the result and reports it through the static CertResultBack. openActivity
 * must set the static callback and certificate engine before the screen starts, and onDestroy
 * clears them only when the activity is finishing. onCreate sends the first code, and onClickOK
 * validates the input before calling downloadCert. requestCert ends by posting either an error
 * display that re-enables the form or finish to the UI thread.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import app.crypto.SM4Cipher;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.mshield.UserInfo;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.utils.CertNet;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;
import org.zaldatec.seal.sdk.cert.sign.utils.VerificationCodeTimer;
import org.json.JSONException;
import org.json.JSONObject;

public class CertPwdActivity extends AppCompatActivity {
    /**
     * Intent extra key. openActivity stores the Parcelable CertUser under it and onCreate reads it
     * back.
     */
    public static final String keyUserInfo = "keyUserInfo";
    /**
     * Static because the system creates the activity instance, so openActivity has no other way to
     * hand the callback over. Not-initialized, existing-cert, cancel and certificate results all
     * go through it.
     */
    public static CertResultBack resultBack;
    /**
     * Certificate engine shared by the UI thread and the request thread. onCreate needs it for
     * custom type 1, and requestCert needs it for every step.
     */
    public static EZCACertImpl caCert;
    /**
     * Last certificate result stored by requestCert. getResultVo exposes it and init resets it.
     */
    public static CCITResultVo resultVo;

    /**
     * Code from the latest sendVerification call, in the range 100000 to 999999. onClickOK
     * compares the entered text with its decimal string, so only the most recent code is accepted.
     */
    public int verCode;
    /**
     * Read from the intent. onCreate may rewrite its user name, and so may the fallback apply in
     * requestCert.
     */
    public CertUser user;
    public VerificationCodeTimer codeTimer;
    public AppCompatTextView tv_yzm;
    public AppCompatAutoCompleteTextView tv_verification, tv_pwd, tv_pwd_sure;
    public ContentLoadingProgressBar progressBar;
    /**
     * certSN is filled from server user info when the user already has a certificate: empty leads
     * to an apply, non-empty to a reissue or defer. userName keeps the name from before onCreate
     * adds its suffix.
     */
    public String certSN, userName;

    /**
     * Handed to VerificationCodeTimer. Tapping the span sends a fresh code and restarts the
     * countdown.
     */
    public ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            sendVerification();
        }
    };

    private <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * Pressing Done on the confirm field behaves like tapping OK. Returning false reports the
     * action as not consumed, so the framework still applies its default handling.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClickOK(findView(R.id.btn_ok));
        }
        return false;
    }

    /**
     * Classifies a default-server user-info reply. A reply containing a user object means the user
     * exists. A reply carrying the specific lookup-failure message triggers createUser. Anything
     * else counts as failure. For the SN, the key "sn": is five characters, so index = start + 6
     * lands just past the opening quote. For "sn":"AB12" the character at index - 1 is the quote
     * and the substring up to the next quote is AB12. An unquoted value fails the quote check and
     * certSN keeps its value.
     */
    private boolean checkOrCreateUser(String userInfo, String token) {
        boolean isUser;
        if (TextUtils.isEmpty(userInfo)) {
            return false;
        } else if (userInfo.contains("\"user\":")) {
            // sn
            int index = userInfo.indexOf("\"sn\":") + 6;
            if (userInfo.contains("\"sn\":") && userInfo.substring(index - 1, index).startsWith("\"")) {
                String sn = userInfo.substring(index, userInfo.indexOf("\"", index));
                Log.i("ez_ca", "sn ---> " + sn);
                if (!TextUtils.isEmpty(sn)) {
                    this.certSN = sn;
                }
            }
            isUser = true;
        } else if (userInfo.contains("\"msg\":\"用户信息获取失败\"")) {
            isUser = createUser(token);
        } else {
            isUser = false;
        }
        return isUser;
    }

    /**
     * Registers the user on the default server. It uses the card number, mobile and name from
     * user, the app id as projectCode and userType "1". Success means the body contains
     * "code":"0". An empty or null response counts as failure.
     */
    private boolean createUser(String token) {
        Map<String, String> requestHeader = new HashMap<>();
        // Same bearer token that getUserInfo used, obtained from getToken.
        requestHeader.put("Authorization", "Bearer " + token);

        // User params
        String params = "{\n" + "  \"idnumber\": \"" + user.getCardNo() + "\",\n" + "  \"mobile\": \"" + user.getMobile() + "\",\n" + "  \"username\": \"" + user.getUserName()
                + "\",\n" +
                "  \"projectCode\":\"" + caCert.getAppId() + "\",\n" + "  \"userType\": \"1\"\n" + "}";

        String response = CertNet.postJson(ConfigProvider.getServerUrl() + "/ezcashield/product/ezcacer/app/user/save", requestHeader, params);
        return !TextUtils.isEmpty(response) && response.contains("\"code\":\"0\"");
    }


    /**
     * Disables the form first, which keeps OK from firing twice and makes onBackPressed ignore
     * back while the request runs. The network and certificate work then runs off the UI thread.
     */
    private void downloadCert(String pwd, View view) {
        // Disable views
        setLoading(true, view, null);
        Log.i("ez_ca", "开始申请证书");
        new Thread(() -> requestCert(view, pwd)).start();
    }

    /**
     * Runs on the worker thread. The device's init result comes first: not initialized or already
     * present ends at once. Otherwise a token and user info are obtained for the configured
     * server. With the user ready, the local message and certSN choose among apply, reissue and
     * defer. A success is stored, uploaded and reported. Every path leaves runnable set to either
     * an error display, which keeps the screen open, or finish, and that runnable is posted to the
     * UI thread at the end.
     */
    private void requestCert(View view, String pwd) {
        // Check if this phone has exist certificate.
        CCITResultVo resultVo = caCert.getInitResult();

        Runnable runnable = null;
        // The SDK was never initialized. The engine's own not-initialized result is reported and
        // the screen closes.
        if (resultVo == null) {
            Log.e("ez_ca", "证书SDK未初始化");

            // Callback
            CertPwdActivity.resultBack.onResult(caCert.getNotInitResult());
            runnable = CertPwdActivity.this::finish;
        }

        else if (resultVo.getResultCode() == 0) {

            // Callback
            CertPwdActivity.resultBack.onResult(new EZCAResult(CertParameter.existedCode, "证书已存在"));
            // A zero init result code means a usable certificate is already on the device, so
            // nothing is requested and the existing-cert code is reported.
            runnable = CertPwdActivity.this::finish;
        }

        else {
            // Also used later for the upload. In the custom-server branch each case sets it; the
            // default case sets it to null.
            String token;
            // The custom type selects the protocol. Type 900 uses SM4-encrypted JSON, type 2 a
            // token from configuration, and type 1 a token fetched by login name.
            if (ConfigProvider.isCustomServer()) {
                switch (ConfigProvider.getCustomType()) {
                    case 900:
                        // For type 900 a missing user-info reply does not stop the flow, and the
                        // return value of checkCustomUserJson is ignored. Without a userCertsn,
                        // certSN stays empty and the flow goes on to an apply.
                        token = getCustomToken(ConfigProvider.getAppCode(), ConfigProvider.getUserId());
                        if (TextUtils.isEmpty(token)) {
                            runnable = () -> showServiceAuthUserMissingError(view);
                        } else {
                            UserInfo userInfo = new UserInfo();
                            userInfo.setToken(token);
                            userInfo.setUserCardid(user.getCardNo());
                            String userInfoJson = getCustomUserInfo(userInfo);
                            if (!TextUtils.isEmpty(userInfoJson)) {
                                checkCustomUserJson(userInfoJson);
                            }
                        }
                        break;
                    case 2:
                        // Type 2 takes a preconfigured token instead of fetching one. A missing
                        // token shows the user-missing error.
                        token = ConfigProvider.getCustomToken();
                        if (TextUtils.isEmpty(token)) {
                            runnable = () -> showCustomTokenMissingError(view);
                        } else {
                            String userInfo = getCustomUserInfo(token);
                            if (TextUtils.isEmpty(userInfo) || !checkCustomUser(userInfo)) {
                                runnable = () -> showUserInfoIncorrectErrorV2(view);
                            }
                        }
                        break;
                    case 1:
                        token = getCustomToken(ConfigProvider.getLoginName());
                        if (TextUtils.isEmpty(token)) {
                            runnable = () -> showCustomUserNotFoundError(view);
                        } else {
                            String userInfo = getCustomUserInfo(token);
                            if (TextUtils.isEmpty(userInfo) || !checkCustomUser(userInfo)) {
                                runnable = () -> showUserInfoIncorrectError(view);
                            }
                        }
                        break;
                    default:
                        // For an unknown type runnable stays null, so the flow reaches the
                        // certificate step with no token. The later uploadCustomUser returns false
                        // for this type.
                        token = null;
                        break;
                }
            }

            else {
                // Get token
                token = getToken(ConfigProvider.getClientId(), ConfigProvider.getClientSecret());
                if (TextUtils.isEmpty(token)) {
                    runnable = () -> showServiceAuthNetworkError(view);
                }

                else {
                    // Get user info or create user
                    String userInfo = getUserInfo(token, user.getMobile(), caCert.getAppId(), user.getCardNo(), user.getUserName());
                    if (TextUtils.isEmpty(userInfo)) {
                        runnable = () -> showUserInfoNetworkError(view);
                    }

                    else if (!checkOrCreateUser(userInfo, token)) {
                        runnable = () -> showCreateUserError(view);
                    }

                    else {
                        runnable = null;
                    }
                }
            }

            // A null runnable here means user information is ready and no error has been chosen.
            if (runnable == null) {

                // User Info ready, request cert or download cert
                CCITResultVo mResultVo = null;
                // Becomes the operationType sent with the upload: "0" apply, "1" reissue, "2"
                // defer. It stays "-1" when no action was taken.
                String result = "-1";
                // The init message from the SDK chooses the action, so these comparisons depend on
                // its exact wording.
                String message = resultVo.getResultMsg();
                // Without a server SN, an apply happens only on the not-exist message. Any other
                // message leaves mResultVo null, and the init result is reported below.
                if (TextUtils.isEmpty(this.certSN)) {
                    if ("证书不存在".equals(message)) {
                        // Request cert
                        mResultVo = caCert.HSOF_ApplyCert(user.getApplyInfo(), pwd, caCert.getAlgorithm(), "CHONGQINGCA", caCert.getKeyLen(), false);
                        result = "0";
                    }
                } else {
                    // With a server SN, any message other than not-exist or expired is treated as
                    // a broken local certificate. Its key is deleted and the engine is
                    // reinitialized before reissuing.
                    switch (message) {
                        case "证书不存在":
                        case "证书已过期":
                            break;
                        default: {
                            Log.e("ez_ca", message + "，删除本地异常证书 ==>> " + caCert.HSOF_DeleteKey().toString());
                            Log.i("ez_ca", "重新初始化 ==>> " + caCert.DefaultInitialize().toString());
                        }
                        break;
                    }
                    // Only the expired message leads to a defer by CertParameter.deferMonth. Every
                    // other message, including not-exist, reissues under the server's SN.
                    boolean needReIssue;
                    switch (message) {
                        case "证书已过期":
                            needReIssue = false;
                            break;
                        default:
                            needReIssue = true;
                            break;
                    }
                    if (needReIssue) {
                        // Download cert
                        mResultVo = caCert.HSOF_ReissueCert(user.getApplyInfo(), pwd, caCert.getAlgorithm(), "CHONGQINGCA", caCert.getKeyLen(), certSN, certSN);
                        result = "1";
                    } else {
                        // An exception from the defer leaves mResultVo null. Unless the fallback
                        // below applies, the original init result is then reported.
                        try {
                            mResultVo = caCert.HSOF_DeferCert(pwd, "CHONGQINGCA", CertParameter.deferMonth);
                            result = "2";
                        } catch (Exception ex) {
                            Log.e("ez_ca", "证书延期失败 ==>> " + ex);
                        }
                    }
                }

                // Check result
                if ((mResultVo == null || mResultVo.getResultCode() != 0) && "YOUR_APP_ID".equals(caCert.getAppId())) {
                    user.setUserName(userName + "SN-EZCA" + System.currentTimeMillis());
                    mResultVo = caCert.HSOF_ApplyCert(user.getApplyInfo(), pwd, caCert.getAlgorithm(), "CHONGQINGCA", caCert.getKeyLen(), false);

                    if (mResultVo.getResultCode() == 0) {
                        result = "0";
                    } else {
                        // A failed fallback shows an error and keeps the screen open for another
                        // try, without calling back.
                        runnable = () -> showDownloadError(view);
                    }
                }

                if (runnable == null) {
                    if (mResultVo != null) {
                        // ResultVo
                        CertPwdActivity.resultVo = mResultVo;
                        EZCAResult caResult = new EZCAResult(mResultVo);

                        // Upload cert
                        if (mResultVo.getResultCode() == 0) {
                            // Cert SN
                            CCITResultVo cCITResultVo = caCert.HSOF_GetCertItemInfo();
                            EZCAResult ezcaResult = new EZCAResult(cCITResultVo);
                            String certSN = ezcaResult.getCertSN();
                            caResult.setCertSN(certSN);

                            // Save Pwd and Cert Phone
                            Hawk.put(caCert.getUserId() + "KeyCertPwdSuffix", pwd);
                            Hawk.put(caCert.getUserId() + "KeyCertSNSuffix", certSN);
                            Hawk.put(caCert.getUserId() + "KeyCertPhoneSuffix", user.getMobile());

                            // One synchronous upload attempt. On failure the retries move to
                            // another thread, so the callback and finish are not held up.
                            if (!uploadAll(token, certSN, caResult.getSignCert(), result)) {
                                // token and result are reassigned earlier, so the lambda needs
                                // effectively final copies of them.
                                String uploadToken = token;
                                String operationType = result;
                                new Thread(() -> uploadWithRetry(uploadToken, certSN, caResult, operationType)).start();
                            }
                        }

                        // Callback
                        CertPwdActivity.resultBack.onResult(caResult);
                    } else {
                        // A null mResultVo means no action ran or the defer threw. The init result
                        // is reported as it came.
                        CertPwdActivity.resultBack.onResult(new EZCAResult(resultVo));
                    }

                    // Any path that reported a result closes the screen.
                    runnable = CertPwdActivity.this::finish;
                }
            }
        }
        // Posted to the UI thread because both the error displays and finish touch views and the
        // activity.
        runOnUiThread(runnable);
    }

    /**
     * Makes up to four more attempts with a fixed 3-second pause. When every attempt fails:
     * attempt one fails and 0 < 3, sleep; attempt two fails and 1 < 3, sleep; attempt three fails
     * and 2 < 3, sleep; attempt four fails and 3 < 3 ends the loop. With the call in requestCert,
     * that makes five attempts in total. An interrupt only cuts a pause short.
     */
    private void uploadWithRetry(String token, String certSN, EZCAResult caResult, String operationType) {
        int retry = 0;
        long delay = 3000;
        // Retry 3 times (固定值)
        while (!uploadAll(token, certSN, caResult.getSignCert(), operationType) && retry++ < 3) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                // Ignored
            }
        }
    }

    /**
     * Each of these helpers runs on the UI thread through requestCert's runnable. It re-enables
     * the form and shows its message in a snackbar.
     */
    private void showUserInfoNetworkError(View anchorView) {
        setLoading(false, anchorView, "获取用户信息失败，请检查网络后重试");
    }

    private void showCreateUserError(View anchorView) {
        setLoading(false, anchorView, "创建用户失败，请检查网络或用户信息是否重复");
    }

    private void showDownloadError(View anchorView) {
        setLoading(false, anchorView, "证书下载失败，请重试");
    }

    private void showServiceAuthUserMissingError(View anchorView) {
        setLoading(false, anchorView, "获取服务权限失败，用户不存在");
    }

    /**
     * These three show the same text but are chosen by different custom types: 900, 2 and 1.
     */
    private void showCustomTokenMissingError(View anchorView) {
        setLoading(false, anchorView, "获取服务权限失败，用户不存在");
    }

    private void showCustomUserNotFoundError(View anchorView) {
        setLoading(false, anchorView, "获取服务权限失败，用户不存在");
    }

    private void showServiceAuthNetworkError(View anchorView) {
        setLoading(false, anchorView, "获取服务权限失败，请检查网络后重试");
    }

    private void showUserInfoIncorrectError(View anchorView) {
        setLoading(false, anchorView, "获取用户信息失败，用户信息不正确");
    }

    private void showUserInfoIncorrectErrorV2(View anchorView) {
        setLoading(false, anchorView, "获取用户信息失败，用户信息不正确");
    }

    /**
     * Each call restarts the countdown and replaces verCode, so a code from an earlier send no
     * longer matches. nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999,
     * always six digits, which matches the length check in onClickOK.
     */
    private void sendVerification() {
        // Start timer
        codeTimer.start();

        // Create random code
        verCode = new SecureRandom().nextInt(900000) + 100000;

        // Send mobile phone verification code
        sendVerification(user.getMobile(), verCode);
    }

    /**
     * Get custom token
     *
     * @param loginName login name
     * @return token
     */
    public static String getCustomToken(String loginName) {
        String token = null;

        Map<String, String> params = new HashMap<>();
        params.put("loginName", loginName);
        String apiToken = ConfigProvider.getCustomServerUrl() + "/EZCAshield/app/loginName";
        String access = CertNet.postForm(apiToken, null, params);

        // The response must be non-empty, longer than 100 characters and contain "token". Adding 8
        // skips token":" (5 + 3 characters) to the value's first character. For example,
        // ..."token":"abc"... yields abc, cut at the next quote.
        if (!TextUtils.isEmpty(access) && access.length() > 100 && access.contains("token")) {
            int pre = access.indexOf("token") + 8;
            token = access.substring(pre, access.indexOf("\"", pre));
        } else Log.e("ez_ca", "get custom token err ---> " + access);

        return token;
    }

    /**
     * Get custom token
     *
     * @param appCode app code
     * @param appId   app id
     * @return token
     */
    public static String getCustomToken(String appCode, String appId) {
        // The appCode and appId JSON is SM4-encrypted and Base64-encoded, then posted as the raw
        // body. If encryption throws, encrypt stays empty and an empty string is posted. A reply
        // with code "0" carries data that is Base64 of SM4-encrypted JSON holding the token. Any
        // other code, or any parse or decrypt exception, returns null.
        Map<String, String> params = new HashMap<>();
        params.put("appCode", appCode);
        params.put("appId", appId);
        JSONObject paramsJson = new JSONObject(params);
        byte[] encrypt = new byte[0];
        try {
            //加密
            encrypt = SM4Cipher.getInstance().encrypt(paramsJson.toString().getBytes("utf8"), SM4Cipher.iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = Base64.toBase64String(encrypt);
        String api = ConfigProvider.getCustomServerUrl() + "apiv1/gettoken";
        String token = null;
        String result = CertNet.postJson(api, null, json);
        try {
            JSONObject resultJson = new JSONObject(result);
            if ("0".equals(resultJson.get("code").toString())) {
                String encode = resultJson.get("data").toString();
                System.out.println(encode);
                byte[] data = SM4Cipher.getInstance().decrypt(Base64.decode(encode), SM4Cipher.iv);
                String info = new String(data, "utf8");
                token = new JSONObject(info).get("token").toString();
                Log.i("ez_ca", "获取到TOKEN");
            } else {
                Log.e("ez_ca", "get custom token err ---> " + resultJson.get("msg").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Get custom user info
     *
     * @param customToken token
     * @return user
     */
    public static String getCustomUserInfo(String customToken) {
        Map<String, String> params = new HashMap<>();
        params.put("token", customToken);
        // The body is returned only when it contains a msg field. checkCustomUser then looks for
        // the user object itself.
        String userApi = ConfigProvider.getCustomServerUrl() + "/EZCAshield/app/user_V2/userInfo";
        String userInfo = CertNet.postForm(userApi, null, params);

        if (!TextUtils.isEmpty(userInfo) && userInfo.contains("\"msg\":")) {
            return userInfo;
        }

        return null;
    }


    /**
     * Get custom user info
     *
     * @param userInfo params
     * @return user
     */
    public static String getCustomUserInfo(UserInfo userInfo) {
        // Same encrypted exchange as the appCode variant of getCustomToken: the Gson JSON of
        // userInfo goes out SM4-encrypted and Base64-encoded, and a code-"0" reply's data is
        // decrypted to a JSON string. In requestCert only the token and card id are set. A
        // non-zero code or any exception returns null.
        String customUserInfo = null;
        String api = ConfigProvider.getCustomServerUrl() + "apiv1/getuserinfo";
        Gson gson = new Gson();
        //将对象转化为json字符串
        String json = gson.toJson(userInfo);
        try {
            //加密
            byte[] encrypt = SM4Cipher.getInstance().encrypt(json.getBytes("utf8"), SM4Cipher.iv);
            json = Base64.toBase64String(encrypt);

            Log.i("ez_ca", "加密后的请求参数：" + json);
            String result = CertNet.postJson(api, null, json);
            Log.i("ez_ca", "请求响应值：" + result);

            JSONObject resultJson = new JSONObject(result);
            if ("0".equals(resultJson.get("code").toString())) {
                String encode = resultJson.get("data").toString();

                byte[] decode = Base64.decode(encode);
                byte[] data = SM4Cipher.getInstance().decrypt(decode, SM4Cipher.iv);
                customUserInfo = new String(data, "utf8");

                Log.i("ez_ca", "获取用户信息值：" + encode);
            } else {
                String tip = resultJson.get("msg").toString();
                Log.i("ez_ca", tip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customUserInfo;
    }

    /**
     * Same user-object test and SN extraction as checkOrCreateUser, with no user-creation path. It
     * needs a user object in the reply to return true.
     */
    private boolean checkCustomUser(String userInfo) {
        if (!TextUtils.isEmpty(userInfo) && userInfo.contains("\"user\":")) {
            // sn
            int index = userInfo.indexOf("\"sn\":") + 6;
            if (userInfo.contains("\"sn\":") && userInfo.substring(index - 1, index).startsWith("\"")) {
                String sn = userInfo.substring(index, userInfo.indexOf("\"", index));
                Log.i("ez_ca", "sn ---> " + sn);
                if (!TextUtils.isEmpty(sn)) {
                    this.certSN = sn;
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * getString throws when userCertsn is absent, so the result is false and certSN is left
     * unchanged. Any parseable JSON object that has the field returns true, even when the SN is
     * empty.
     */
    private boolean checkCustomUserJson(String userInfo) {
        if (!TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject infoJson = new JSONObject(userInfo);
                String sn = infoJson.getString("userCertsn");
                Log.i("ez_ca", "sn ---> " + sn);
                if (!TextUtils.isEmpty(sn)) {
                    this.certSN = sn;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * @return CCITResultVo
     */
    public static CCITResultVo getResultVo() {
        return resultVo;
    }

    /**
     * 获取token
     *
     * @param clientId     cid
     * @param clientSecret secret
     * @return token
     */
    public static String getToken(String clientId, String clientSecret) {
        // The response must be non-empty, longer than 53 characters and contain "access_token".
        // Adding 15 skips access_token":" (12 + 3 characters). For example,
        // {"access_token":"xyz",...} yields xyz. Also used with the SMS credentials in
        // sendVerification.
        String token = null;

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "client_credentials");
        String apiToken = ConfigProvider.getServerUrl() + "/open/oauth/token";
        String access = CertNet.postForm(apiToken, null, params);

        if (!TextUtils.isEmpty(access) && access.length() > 53 && access.contains("access_token")) {
            int pre = access.indexOf("access_token") + 15;
            token = access.substring(pre, access.indexOf("\"", pre));
        } else Log.e("ez_ca", "get token err ---> " + access);

        return token;
    }

    /**
     * @param token       token
     * @param userAccount mobile
     * @return user
     */
    public static String getUserInfo(String token, String userAccount, String projectCode, String card, String name) {
        // The mobile is sent as loginName, along with project code, card number and name. The body
        // is returned only when it contains "msg":" with a string value.
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + token);

        Map<String, String> params = new HashMap<>();
        params.put("loginName", userAccount);
        params.put("projectCode", projectCode);
        params.put("idnumber", card);
        params.put("username", name);

        final String USER_URL = ConfigProvider.getServerUrl() + "/ezcashield/product/ezcacer/app/user/userInfo";
        String userInfo = CertNet.postForm(USER_URL, header, params);

        return !TextUtils.isEmpty(userInfo) && userInfo.contains("\"msg\":\"") ? userInfo : null;
    }

    /**
     * @param token       token
     * @param certSN      certificate sn
     * @param certContent certificate
     * @param type        update type
     * @return success
     */
    private boolean uploadCustomUser(String token, String certSN, String certContent, String type) {
        // Uploads the certificate in the format the custom type expects. Type 2 posts JSON with
        // the raw token as Authorization, without Bearer, and succeeds only on status 200. Type
        // 900 posts the user's details with the SN, SM4-encrypted, and needs code "0". Type 1
        // posts a form and needs the upload-success message. Any other type, exception or parse
        // error returns false.
        int customType = ConfigProvider.getCustomType();
        Map<String, String> params = new HashMap<>();
        boolean res = true;
        switch (customType) {
            case 2:
                Map<String, String> requestHeader = new HashMap<>();
                Map<String, Object> requestData = new HashMap<>();
                Map<String, Object> subject = new HashMap<>();
                String url = ConfigProvider.getCustomServerUrl() + "client/cert/create";
                requestHeader.put("Authorization", token);
                subject.put("id", caCert.getUserId());
                requestData.put("certId", certSN);
                requestData.put("certificate", certContent);
                requestData.put("operationType", type);
                requestData.put("certType", 1);
                requestData.put("status", 0);
                requestData.put("certSubject", subject);
                JSONObject jsonObject = new JSONObject(requestData);
                String result = CertNet.postJson(url, requestHeader, jsonObject.toString());
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    int status = jsonObj.getInt("status");
                    if (200 != status) {
                        res = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    res = false;
                }
                break;
            case 900:
                UserInfo userInfo = new UserInfo();
                userInfo.setToken(token);
                userInfo.setUserAccount("");
                userInfo.setUserCardid(user.getCardNo());
                userInfo.setUserCertsn(certSN);
                userInfo.setUserMobile(user.getMobile());
                userInfo.setUserName(user.getUserName());
                userInfo.setUserProjectCode("");
                userInfo.setUserType(1);
                String api = ConfigProvider.getCustomServerUrl() + "apiv1/saveuserinfo";
                Gson gson = new Gson();
                //将对象转化为json字符串
                String json = gson.toJson(userInfo);

                //加密
                try {
                    byte[] encrypt = SM4Cipher.getInstance().encrypt(json.getBytes("utf8"), SM4Cipher.iv);
                    json = Base64.toBase64String(encrypt);

                    Log.i("ez_ca", "加密后的请求参数：" + json);
                    String str = CertNet.postJson(api, null, json);
                    Log.i("ez_ca", "请求响应值：" + str);

                    JSONObject resultJson = new JSONObject(str);
                    // Code "0" leaves res at its initial true; only the else branch marks failure.
                    if ("0".equals(resultJson.get("code").toString())) {
                    } else {
                        String tip = resultJson.get("msg").toString();
                        Log.i("ez_ca", tip);
                        res = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    res = false;
                }


                break;

            case 1:
                final String SAVE_URL = ConfigProvider.getCustomServerUrl() + "/EZCAshield/app/user_V2/saveCert";
                params.put("token", token);
                params.put("sn", certSN);
                // Upload cert.
                params.put("cert", certContent);
                params.put("operationType", type);
                String upload = CertNet.postForm(SAVE_URL, null, params);
                res = !TextUtils.isEmpty(upload) && upload.contains("\"msg\":\"证书上传成功\"");
                break;

            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * @param token       token
     * @param certSN      certificate sn
     * @param certContent certificate
     * @param type        update type
     * @return success
     */
    private boolean uploadUserInfo(String token, String certSN, String certContent, String type) {
        // loginName is the mobile, the same account getUserInfo looked up. Success needs the exact
        // upload-success message in the body.
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + token);

        Map<String, String> params = new HashMap<>();
        params.put("loginName", user.getMobile());

        // Cert SN
        params.put("sn", certSN);

        // Upload cert.
        params.put("cert", certContent);
        params.put("operationType", type);

        final String SAVE_URL = ConfigProvider.getServerUrl() + "/ezcashield/product/ezcacer/app/user/saveCert";
        String upload = CertNet.postForm(SAVE_URL, header, params);

        return !TextUtils.isEmpty(upload) && upload.contains("\"msg\":\"证书上传成功\"");
    }

    /**
     * Send mobile phone verification code
     *
     * @param userAccount mobile
     * @param verCode     ver code
     */
    public static void sendVerification(String userAccount, int verCode) {

        // Runs on its own thread. It gets a token with the SMS client credentials and posts the
        // code as a template parameter. The outcome is only logged; the UI and the countdown are
        // not told whether the send worked.
        new Thread(() -> {
            Log.i("ez_ca", "send mobile verification: " + userAccount);
            String token = getToken(ConfigProvider.getSmsClientId(), ConfigProvider.getSmsClientSecret());
            boolean success = false;
            if (!TextUtils.isEmpty(token)) {
                Map<String, String> header = new HashMap<>();
                Map<String, String> params = new HashMap<>();
                header.put("Authorization", "Bearer " + token);
                params.put("phone", userAccount);
                params.put("templateID", "SMS_215336417");
                // For verCode 123456 this produces {"code":"123456"}.
                params.put("templateParams", "{\"code\":\"" + verCode + "\"}");
                final String SMS_URL = ConfigProvider.getServerUrl() + "/third/cloud/v1/yun/sms/send";
                String smsLog = CertNet.postForm(SMS_URL, header, params);
                success = !TextUtils.isEmpty(smsLog) && smsLog.contains("\"message\":\"success\"");
            }

            if (success) {
                Log.i("ez_ca", "send mobile verification succeed");
            } else {
                Log.e("ez_ca", "send mobile verification failed");
            }
        }).start();

    }

    /**
     * Called from requestCert's worker thread and from the retry thread. isCustomServer chooses
     * the upload format.
     */
    private boolean uploadAll(String token, String certSN, String certContent, String type) {
        boolean isUploadOK;

        if (ConfigProvider.isCustomServer()) {
            isUploadOK = uploadCustomUser(token, certSN, certContent, type);
        } else {
            isUploadOK = uploadUserInfo(token, certSN, certContent, type);
        }

        Log.i("ez_ca", isUploadOK ? "upload user info over" : "upload user info err");

        return isUploadOK;
    }

    /**
     * Loading disables the submit view, the three inputs and the resend link, and cancels the
     * countdown. Leaving loading re-enables the view and inputs and calls the timer's onFinish,
     * but tv_yzm itself is not re-enabled here. Messages are anchored to tv_verification,
     * whichever view triggered the change.
     */
    private void setLoading(boolean isLoading, View v, String msg) {
        if (isLoading) {
            progressBar.show();
            if (null != v) {
                v.setEnabled(false);
            }
            tv_verification.setEnabled(false);
            tv_pwd.setEnabled(false);
            tv_pwd_sure.setEnabled(false);
            codeTimer.cancel();
            tv_yzm.setEnabled(false);
        } else {
            progressBar.hide();
            if (null != v) {
                v.setEnabled(true);
            }
            tv_verification.setEnabled(true);
            tv_pwd.setEnabled(true);
            tv_pwd_sure.setEnabled(true);
            // A screen destroyed meanwhile has no timer
            if (codeTimer != null) codeTimer.onFinish();
        }

        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showSnackbar(tv_verification, msg);
        }
    }

    /**
     * Initialize.
     */
    public static void init() {
        // Clears the stored result, so getResultVo returns null until requestCert stores a new
        // one.
        resultVo = null;
    }

    /**
     * Start activity
     *
     * @param context  context
     * @param user     user
     * @param caCert   caCert
     * @param callback callback
     */
    public static void openActivity(Context context, CertUser user, CertResultBack callback, EZCACertImpl caCert) {
        // CertCallback
        resultBack = callback;
        // Both statics must be set before startActivity, because onCreate reads caCert for custom
        // type 1 and requestCert uses both.
        CertPwdActivity.caCert = caCert;

        // Start
        context.startActivity(new Intent(context, CertPwdActivity.class).putExtra(keyUserInfo, user));
    }

    @Override
    public void onBackPressed() {
        // Loading (the progress bar shows only after a delay)
        if (!tv_pwd.isEnabled()) {
            return;
        }

        // Callback
        resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));

        super.onBackPressed();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Checks run in order and the first failure wins; its message is shown and its field is
     * focused. For example, an empty password with a correct code focuses tv_pwd. Only when every
     * check passes does the request start.
     */
    public void onClickOK(View view) {
        // Get Views
        String yzm = tv_verification.getText().toString();
        String pwd = tv_pwd.getText().toString();
        String pwd_sure = tv_pwd_sure.getText().toString();

        // Error message
        String msg = null;
        // Field that gets focus on error
        View focusView = tv_verification;

        if (TextUtils.isEmpty(yzm)) {
            msg = "请输入验证码";
            focusView = tv_verification;
        } else if (yzm.trim().length() != 6) {
            msg = "请输入6位数字验证码";
            focusView = tv_verification;
        }

        else if (!String.valueOf(verCode).equals(yzm)) {
            msg = "验证码不正确，请重新输入验证码";
            focusView = tv_verification;
        }

        else if (TextUtils.isEmpty(pwd)) {
            msg = "请输入签名口令";
            focusView = tv_pwd;
        } else if (pwd.trim().length() != 6) {
            msg = "请输入6位数字签名口令";
            focusView = tv_pwd;
        }

        else if (TextUtils.isEmpty(pwd_sure)) {
            msg = "请输入确认口令";
            focusView = tv_pwd_sure;
        } else if (pwd_sure.trim().length() != 6) {
            msg = "请输入6位数字确认口令";
            focusView = tv_pwd_sure;
        }

        else if (!pwd_sure.trim().equals(pwd)) {
            msg = "两次口令输入不一致，请重新输入口令";
            focusView = tv_pwd;
        }

        // Check
        if (TextUtils.isEmpty(msg)) {
            // view is the OK button, also when reached through the Done key, and setLoading
            // disables it.
            downloadCert(pwd, view);
        }

        else {
            ToastUtils.showSnackbar(view, msg);
            focusView.requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_pwd);

        // User
        user = getIntent().getParcelableExtra(keyUserInfo);
        if (null == user) {
            finish();
            return;
        }

        userName = user.getUserName();
        switch (ConfigProvider.getCustomType()) {
            case 1:
                String userId = caCert.getUserId();
                user.setUserName(userName + "SN" + userId);
                break;

            case 2:
                String unit = user.getUnit();
                user.setUserName(userName + "SN" + unit);
                user.setUnit("");
                break;

            default:
                break;
        }

        // Views
        tv_yzm = findView(R.id.tv_yzm);
        tv_verification = findView(R.id.tv_verification);
        tv_pwd = findView(R.id.tv_pwd);
        tv_pwd_sure = findView(R.id.tv_pwd_sure);
        progressBar = findView(R.id.progressBar);
        // Hidden at first; setLoading shows it only while a request runs.
        progressBar.hide();

        // Input date done action
        tv_pwd_sure.setOnEditorActionListener(this::handleEditorAction);

        // Code Timer
        codeTimer = new VerificationCodeTimer(tv_yzm, user.getMobile(), clickableSpan);

        // Start send verification
        sendVerification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timer
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer.onFinish();
            codeTimer = null;
        }

        // A recreated screen and the request thread still need the callback and cert
        if (isFinishing()) {
            // Callback
            resultBack = null;

            // Cert Cert
            caCert = null;
        }
    }

}
