/*
 * Screen where the user picks how long a delegated signing authorization lasts, enters a
 * six-character PIN and opens the authorization in one of two flows. A caller first stores the
 * result callback and cert in static fields through an openActivity overload. A QR payload extra
 * selects the scan flow in performSign; otherwise authToken and loginName select performSignV2.
 * Both flows run on a new thread, sign with the cert SDK and call AuthSign endpoints, and on
 * success save the chosen index and time in Hawk per user before reporting through resultBack and
 * finishing. Early validation failures report and close; later signing or network failures show a
 * snackbar and unlock the form for a retry.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.orhanobut.hawk.Hawk;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.AuthInfo;
import org.zaldatec.seal.sdk.cert.sign.mshield.AuthInfo_V2;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;

public class CertAuthActivity extends AppCompatActivity {
    /**
     * Paired by position with time, so index selects both the checked button and its duration.
     */
    public final int[] radioButtons = new int[]{R.id.rb5, R.id.rb4, R.id.rb3, R.id.rb2, R.id.rb1};
    /**
     * Milliseconds, in radioButtons order: 8 h, 6 h, 4 h, 2 h and 30 min.
     */
    public final long[] time = new long[]{28800000, 21600000, 14400000, 7200000, 1800000};
    public static final String keyQRCode = "keyQRCode";
    public static final String LOGIN_NAME = "loginName";
    public static final String AUTH_TOKEN = "authToken";
    /**
     * Position in radioButtons and time; restored per user in onCreate and changed by
     * onTimeSelected.
     */
    public int index;
    public AppCompatAutoCompleteTextView tv_pwd;
    public ContentLoadingProgressBar progressBar;
    public RadioGroup rg_time;
    /**
     * Set by openActivity before the screen starts, read from the worker threads, and cleared in
     * onDestroy when finishing.
     */
    public static CertResultBack resultBack;
    public static EZCACertImpl caCert;
    public String QRCodeB64;
    public String loginName;
    public String authToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_auth);
        final Intent intent = getIntent();
        QRCodeB64 = intent.getStringExtra(keyQRCode);
        authToken = intent.getStringExtra(AUTH_TOKEN);
        loginName = intent.getStringExtra(LOGIN_NAME);
        // Needs caCert already set by openActivity; the last saved index preselects the matching
        // duration.
        index = Hawk.get(caCert.getUserId() + "KeyCertAuthIndexSuffix", 0);
        initView();
    }

    private void initView() {
        tv_pwd = findView(R.id.tv_pwd);
        progressBar = findView(R.id.progressBar);
        rg_time = findView(R.id.rg_time);
        progressBar.hide();
        rg_time.check(radioButtons[index]);
        rg_time.setOnCheckedChangeListener(this::onTimeSelected);
        tv_pwd.setOnEditorActionListener(this::onEditorAction);
    }

    public void onClickAuth(View view) {
        // Only emptiness and a trimmed length of six are checked; the text as typed goes on to
        // signing. A QR payload picks the scan flow, otherwise the token flow runs.
        final String certPwd = tv_pwd.getText().toString();
        String tip = null;
        if (TextUtils.isEmpty(certPwd)) {
            tip = "请输入签名口令";
        } else if (certPwd.trim().length() != 6) {
            tip = "请输入6位数字签名口令";
        }
        if (TextUtils.isEmpty(tip)) {
            if (!TextUtils.isEmpty(QRCodeB64)) {
                signDoc(certPwd, view);
            } else {
                signDoc_v2(certPwd, view);
            }
        } else {
            ToastUtils.showSnackbar(tv_pwd, tip);
        }
    }

    private boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The auth button is passed as the view, so setLoading disables it for the request.
            onClickAuth(findView(R.id.btn_sing));
        }
        // Returning false lets the keyboard go on with its own Done handling.
        return false;
    }

    private void signDoc(String certPwd, View view) {
        // The button, PIN field and durations are locked before the worker starts and stay locked
        // while it runs.
        setLoading(true, view, null);
        Log.i("ez_ca", "开始授权服务签名");
        new Thread(() -> performSign(view, certPwd)).start();
    }

    private void signDoc_v2(String certPwd, View view) {
        setLoading(true, view, null);
        Log.i("ez_ca", "开始授权服务签名");
        new Thread(() -> performSignV2(certPwd, view)).start();
    }

    private void performSign(View view, String pwd) {
        EZCAResult errResult = new EZCAResult(CertParameter.QRErrCode, "二维码数据不正确");
        String data;
        try {
            data = new String(Base64.decode(QRCodeB64, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            resultBack.onResult(errResult);
            runOnUiThread(this::finish);
            return;
        }
        // The payload must split into exactly two comma parts with 04 first; for example 04,abc
        // gives the authToken abc, and anything else reports QRErrCode and closes.
        String[] split = data.split(",");
        if (split.length != 2 || !"04".equals(split[0])) {
            resultBack.onResult(errResult);
            runOnUiThread(this::finish);
            return;
        }
        // An uninitialised SDK is reported through the cert's not-init result.
        if (caCert.getInitResult() == null) {
            Log.e("ez_ca", "证书SDK未初始化");
            resultBack.onResult(caCert.getNotInitResult());
            runOnUiThread(this::finish);
            return;
        }
        if (caCert.getInitResult().getResultCode() != 0 && CertPwdActivity.getResultVo() != null && CertPwdActivity.getResultVo().getResultCode() != 0) {
            resultBack.onResult(new EZCAResult(caCert.getInitResult()));
            runOnUiThread(this::finish);
            return;
        }
        // From here on, failures only show a snackbar and unlock the form, so the user can retry
        // without the callback firing.
        String randomCode = AuthSign.getRandomCode();
        if (TextUtils.isEmpty(randomCode)) {
            runOnUiThread(() -> showSignDataError(view));
            return;
        }
        // The server challenge is signed with the PIN just entered, not the stored one.
        CCITResultVo ccitResult = caCert.HSOF_Signature(randomCode.getBytes(StandardCharsets.UTF_8), pwd, caCert.getSignAlg());
        if (ccitResult.getResultCode() != 0) {
            Log.e("ez_ca", "cert sign failed ---> " + ccitResult.getResultMsg() + ccitResult.getResultCode());
            runOnUiThread(() -> showCertSignError(view, ccitResult));
            return;
        }
        String token = AuthSign.getCertLoginToken(ccitResult);
        if (TextUtils.isEmpty(token)) {
            runOnUiThread(() -> showCertLoginError(view));
            return;
        }
        AuthInfo authInfo = AuthSign.getAuthInfo(split[1], token);
        if (authInfo == null || !"0".equals(authInfo.getCode()) || TextUtils.isEmpty(authInfo.getAuthTime())) {
            runOnUiThread(() -> showAuthStartTimeError(view, authInfo));
            return;
        }
        // dateToStamp yields 0 for a time it cannot parse. The end is start plus the chosen
        // length: start 1000000 with index 4 gives 1000000 + 1800000 = 2800000.
        long timestamp = dateToStamp(authInfo.getAuthTime());
        long authEndTime = timestamp + time[index];
        long memoryTime = Hawk.get(caCert.getUserId() + "KeyCertAuthTimeSuffix", 0L);
        // A start earlier than the saved end of the last opened authorization is reported as
        // AuthInCode instead of opening another. A 0 start trips this whenever any end time is
        // saved.
        if (timestamp < memoryTime) {
            resultBack.onResult(new EZCAResult(CertParameter.AuthInCode, "正在授权中"));
            runOnUiThread(this::finish);
            return;
        }
        Log.i("ez_ca", "start timestamp --> " + timestamp + "\nauth timestamp --> " + authEndTime + "\nselect duration --> " + time[index]);
        // The absolute end time goes out against the authToken taken from the QR payload.
        AuthInfo useInfo = AuthSign.UseAuth(authEndTime, split[1], token);
        if (useInfo == null || !"0".equals(useInfo.getCode())) {
            runOnUiThread(() -> showUseAuthError(view, useInfo));
            return;
        }
        // timeOut is the duration in seconds: 1800000 / 1000 = 1800 for 30 min.
        AuthInfo openInfo = AuthSign.setAuthTime(caCert, pwd, token, true, timestamp, time[index] / 1000);
        if (openInfo == null || !"0".equals(openInfo.getCode())) {
            runOnUiThread(() -> showOpenAuthError(view, openInfo));
            return;
        }
        // Saved only after all three server calls succeed, so the next in-progress check and
        // closeAuth see this authorization.
        Hawk.put(caCert.getUserId() + "KeyCertAuthIndexSuffix", index);
        Hawk.put(caCert.getUserId() + "KeyCertAuthTimeSuffix", authEndTime);
        EZCAResult ezcaResult = new EZCAResult(0, "打开授权签名成功");
        ezcaResult.setAuthEndTime(authEndTime);
        resultBack.onResult(ezcaResult);
        runOnUiThread(this::finish);
    }

    /**
     * Token/loginName flow: the signature is sent together with the stored "xtqm_token" value, and
     * success means status 200. Like the scan flow, it reports an uninitialized SDK.
     */
    private void performSignV2(String pwd, View view) {
        if (caCert.getInitResult() == null) {
            Log.e("ez_ca", "证书SDK未初始化");
            resultBack.onResult(caCert.getNotInitResult());
        } else if (caCert.getInitResult().getResultCode() != 0 && CertPwdActivity.getResultVo() != null && CertPwdActivity.getResultVo().getResultCode() != 0) {
            resultBack.onResult(new EZCAResult(caCert.getInitResult()));
        } else {
            // In this flow the value sent, saved and reported is the chosen duration in ms, not
            // start plus duration as in the scan flow.
            long time = this.time[index];
            String authentication = Hawk.get("xtqm_token");
            String userId = Hawk.get("subject_id");
            // A null value read from Hawk joins the string as the text null.
            String signString = authToken + userId + loginName;
            // Every entry in time is positive, so the duration is always appended.
            if (time > 0) {
                signString = signString + time;
            }

            //签名数据: authToken + userId + loginName + 授权时长
            CCITResultVo ccitResult = caCert.HSOF_Signature(signString.getBytes(StandardCharsets.UTF_8), pwd, caCert.getSignAlg());
            if (ccitResult.getResultCode() != 0) {
                Log.e("ez_ca", "cert sign failed ---> " + ccitResult.getResultMsg() + ccitResult.getResultCode());
                runOnUiThread(() -> showSignResultError(view, ccitResult));
                return;
            }

            // The duration goes out in the timestamp field, together with the signature and the
            // stored Authorization value.
            AuthInfo_V2 authV2Info = AuthSign.UseAuth_V2(time, authToken, ccitResult.getOutData(), authentication);
            if (authV2Info == null || 200 != authV2Info.getStatus()) {
                runOnUiThread(() -> showUseAuthInfoV2Error(view, authV2Info));
                return;
            }

            Hawk.put(caCert.getUserId() + "KeyCertAuthIndexSuffix", index);
            Hawk.put(caCert.getUserId() + "KeyCertAuthTimeSuffix", time);
            EZCAResult ezcaResult = new EZCAResult(0, "打开授权签名成功");
            ezcaResult.setAuthEndTime(time);
            resultBack.onResult(ezcaResult);
        }
        // Reached after a success or an init failure; sign and network failures return earlier and
        // leave the screen open.
        runOnUiThread(this::finish);
    }

    private void showSignDataError(View view) {
        setLoading(false, view, "获取签名数据失败，请检查网络后重试");
    }

    private void showCertSignError(View view, CCITResultVo ccitResult) {
        setLoading(false, view, ccitResult.getResultMsg());
    }

    private void showCertLoginError(View view) {
        setLoading(false, view, "证书登录失败，请稍候后重试");
    }

    private void showSignResultError(View view, CCITResultVo ccitResult) {
        setLoading(false, view, ccitResult.getResultMsg());
    }

    private void showAuthStartTimeError(View view, AuthInfo authInfo) {
        setLoading(false, view, authInfo == null ? "获取授权开始时间失败，请稍候后重试" : authInfo.getMsg());
    }

    private void showUseAuthError(View view, AuthInfo useInfo) {
        setLoading(false, view, useInfo == null ? "使用授权信息失败，请稍候后重试" : useInfo.getMsg());
    }

    private void showUseAuthInfoV2Error(View view, AuthInfo_V2 useInfo) {
        setLoading(false, view, useInfo == null ? "使用授权信息失败，请稍候后重试" : useInfo.getMessage());
    }

    private void showOpenAuthError(View view, AuthInfo authInfo) {
        setLoading(false, view, authInfo == null ? "开启授权失败，请稍候后重试" : authInfo.getMsg());
    }

    /**
     * Locks or unlocks the button, PIN field and every duration button. onBackPressed reads the
     * PIN field's enabled state as the busy flag. A non-empty tip shows as a snackbar on the PIN
     * field.
     */
    private void setLoading(boolean isBegin, View view, String tip) {
        if (isBegin) {
            progressBar.show();
            if (view != null) view.setEnabled(false);
            tv_pwd.setEnabled(false);
            for (int i = 0; i < rg_time.getChildCount(); i++) rg_time.getChildAt(i).setEnabled(false);
        } else {
            progressBar.hide();
            if (view != null) view.setEnabled(true);
            tv_pwd.setEnabled(true);
            for (int i = 0; i < rg_time.getChildCount(); i++) rg_time.getChildAt(i).setEnabled(true);
        }
        if (!TextUtils.isEmpty(tip)) ToastUtils.showSnackbar(tv_pwd, tip);
    }

    private void onTimeSelected(RadioGroup group, int checkedId) {
        // An id not in radioButtons leaves index unchanged.
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i] == checkedId) {
                index = i;
                break;
            }
        }
    }

    public void onClickBack(View view) {
        // Goes through onBackPressed, so the busy check and the cancel report apply here too.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a request runs, so no cancel is reported while a sign attempt
        // may still report its own result. The progress bar shows only after a delay, so the
        // disabled PIN field marks the request.
        if (!tv_pwd.isEnabled()) return;
        resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));
        super.onBackPressed();
    }

    /**
     * Parses with the device's default time zone; a ParseException is printed and gives 0.
     */
    public long dateToStamp(String s) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        Date date = null;
        try {
            date = simpleDateFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? 0L : date.getTime();
    }

    /**
     * QR overload: only the payload extra is set, so onClickAuth picks performSign. The statics
     * are set before the start, and a later call replaces them for any screen already open.
     */
    public static void openActivity(Context context, String qrCode, CertResultBack resultBack, EZCACertImpl caCert) {
        CertAuthActivity.resultBack = resultBack;
        CertAuthActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertAuthActivity.class)
                .putExtra(keyQRCode, qrCode));
    }

    /**
     * Token overload, taking resultBack and caCert in the opposite order to the QR overload; with
     * no QR extra, performSignV2 runs.
     */
    public static void openActivity(Context context, String authToken, String loginName, EZCACertImpl caCert, CertResultBack resultBack) {
        CertAuthActivity.resultBack = resultBack;
        CertAuthActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertAuthActivity.class)
                .putExtra(AUTH_TOKEN, authToken)
                .putExtra(LOGIN_NAME, loginName)
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the statics drops the callback and cert with the screen; the next open has to
        // set them again. A screen recreated (e.g. on rotation) or a sign still running needs them.
        if (isFinishing()) {
            resultBack = null;
            caCert = null;
        }
    }

    /**
     * Generic wrapper, so each field gets its view type without a cast.
     */
    private <T extends View> T findView(int viewId) {
        return findViewById(viewId);
    }
}
