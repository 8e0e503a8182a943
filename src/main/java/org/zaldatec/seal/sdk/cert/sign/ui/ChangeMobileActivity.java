/*
 * Lets a user replace the phone number bound to their account, in up to two passes of this same
 * screen. With no incoming number, the screen checks a number with a six-digit SMS code generated
 * on the device. It then reopens itself with that number as the old one. With an incoming number,
 * it checks a new number and then, on a worker thread, gets a token, looks up the user by the old
 * number and posts the update. The outcome goes to the static callback, which both passes share,
 * so openActivity must set it before the screen starts.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import java.security.SecureRandom;
import java.util.HashMap;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.utils.CertNet;
import org.zaldatec.seal.sdk.cert.sign.utils.CodeTimer;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;

/**
 * @describe 修改手机号界面
 */

public class ChangeMobileActivity extends AppCompatActivity {

    public AppCompatAutoCompleteTextView tv_mobile, tv_verification;
    public AppCompatTextView tv_phone;
    public Button btn_sendVer, btn_ok;
    public RelativeLayout rl_load;
    public ContentLoadingProgressBar progressBar;

    public CodeTimer codeTimer;
    public String mobileOld, mobile;
    public int verCode;

    /**
     * Both passes share this callback. onDestroy clears it only when the finishing instance holds
     * an old number, so the first pass closing does not drop it before the second pass reports.
     */
    public static CertResultBack resultBack;

    public static void openActivity(Context context, String mobile, CertResultBack resultBack){
        ChangeMobileActivity.resultBack = resultBack;
        context.startActivity(new Intent(context, ChangeMobileActivity.class).putExtra("mobile", mobile));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);

        // On a customized server the change is refused at once: the callback gets the no-auth code
        // and the screen closes before any view is bound.
        if (ConfigProvider.isCustomizeServer()) {
            resultBack.onResult(new EZCAResult(CertParameter.noAuthCode, "此服务没有操作权限"));
            finish();
            return;
        }

        mobile = getIntent().getStringExtra("mobile");

        tv_phone = findViewByResId(R.id.tv_phone);

        tv_mobile = findViewByResId(R.id.tv_mobile);
        tv_verification = findViewByResId(R.id.tv_verification);

        btn_sendVer = findViewByResId(R.id.btn_sendVer);
        btn_ok = findViewByResId(R.id.btn_ok);
        rl_load = findViewByResId(R.id.rl_load);
        progressBar = findViewByResId(R.id.progressBar);

        // A non-empty extra marks the second pass. The number moves to mobileOld, mobile stays
        // null until a new number is checked, and the labels switch to the new-phone wording.
        if (!TextUtils.isEmpty(mobile)){
            mobileOld = mobile;
            mobile = null;
            tv_phone.setText("　新手机：");
            btn_ok.setText("确认更改");
        }

        progressBar.hide();

        // The countdown lasts 60 seconds and ticks every second; it is tied to the number field
        // and the send button.
        codeTimer = new CodeTimer(tv_mobile, btn_sendVer, 60000L, 1000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel stops the countdown, and onFinish is then called directly so the timer's finish
        // handling still runs on teardown.
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer.onFinish();
            codeTimer = null;
        }
        if (isFinishing() && !TextUtils.isEmpty(mobileOld)) resultBack = null;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading overlay is up, so no cancel is reported while the
        // worker thread may still report a result.
        if (rl_load.isShown()) return;
        resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));
        resultBack = null;
        super.onBackPressed();
    }

    private void setLoading(boolean isLoading, String msg){
        if (isLoading){
            rl_load.setVisibility(View.VISIBLE);
            progressBar.show();
        }else{
            rl_load.setVisibility(View.GONE);
            progressBar.hide();
        }

        if (!TextUtils.isEmpty(msg)){
            ToastUtils.showSnackbar(tv_verification, msg);
        }
    }

    private <T extends View> T findViewByResId(@IdRes int resid){
        return findViewById(resid);
    }

    public void onClickSend(View view) {
        String mobile = tv_mobile.getText().toString().trim();
        // Only the length is checked, so any 11 characters pass.
        if (mobile.length() != 11){
            tv_mobile.requestFocus();
            ToastUtils.showSnackbar(view, "请输入11位手机号码");
            return;
        }

        codeTimer.start();
        tv_mobile.setEnabled(false);
        // six-digit code in 100000..999999
        int verCode = 100000 + new SecureRandom().nextInt(900000);
        // The number and code are stored together and the number field is locked, so the code
        // checked in onClickOK stays paired with the number it was sent to.
        this.mobile = mobile;
        this.verCode = verCode;
        CertPwdActivity.sendVerification(mobile, verCode);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickOK(View view) {
        // verCode stays 0 until onClickSend runs, and a generated code is at least 100000, so 0
        // means no code has been sent.
        if (verCode == 0){
            ToastUtils.showSnackbar(view, "请先发送验证码");
        }else{
            String verification = tv_verification.getText().toString(), error = null;
            if (TextUtils.isEmpty(verification)) {
                error = "请输入验证码";
            }else if (verification.trim().length() != 6) {
                error = "请输入6位数字验证码";
            }else if (!String.valueOf(verCode).equals(verification)) {
                error = "验证码不正确，请重新输入验证码";
            }
            if (TextUtils.isEmpty(error)){
                changeMobile(mobile);
            }else{
                ToastUtils.showSnackbar(view, error);
            }
        }
    }

    private void changeMobile(String mobile){
        // With no old number, this pass has only checked the current number. The screen reopens
        // itself with that number as the old one and the same callback, then closes.
        if (!TextUtils.isEmpty(mobileOld)){
            setLoading(true, "");
            new Thread(()-> submitMobileChange(mobile)).start();
        }else{
            openActivity(ChangeMobileActivity.this, mobile, resultBack);
            finish();
        }
    }

    /**
     * Runs on the worker thread. Each failed step posts its snackbar to the UI thread, which also
     * hides the overlay, and returns before any update is sent.
     */
    private void submitMobileChange(String mobile){
        String token = CertPwdActivity.getToken(ConfigProvider.getUserClientId(), ConfigProvider.getUserClientSecret());
        if (TextUtils.isEmpty(token)) {
            runOnUiThread(this::showTokenError);
            return;
        }
        String userInfo = CertPwdActivity.getUserInfo(token, mobileOld, null, null, null);
        if (TextUtils.isEmpty(userInfo)) {
            runOnUiThread(this::showUserInfoError);
            return;
        }
        // The user-info call can return a failure message instead of an empty body. This substring
        // match catches that case, in which no user was found for the old number.
        if (userInfo.contains("\"msg\":\"用户信息获取失败\"")){
            runOnUiThread(this::showUserInfoPhoneError);
            return;
        }
        String result = updateMobile(token, getUserId(userInfo), mobile);
        runOnUiThread(() -> handleUpdateResult(result, mobile));
    }

    private void handleUpdateResult(String result, String mobile){
        Log.i("ez_ca", "result ---> " + result);
        // Success is judged only by the message substring. On success the new number goes back
        // through the callback and the screen closes; otherwise the overlay is hidden so the user
        // can retry.
        if (result != null && result.contains("\"msg\":\"操作成功\"")){
            setLoading(false, null);
            EZCAResult resultNew = new EZCAResult(0, "操作成功");
            resultNew.setMobile(mobile);
            resultBack.onResult(resultNew);
            finish();
        }else{
            setLoading(false, "操作失败，请重试");
        }
    }

    private void showTokenError(){
        setLoading(false, "获取服务权限失败，请检查网络后重试");
    }

    private void showUserInfoError(){
        setLoading(false, "获取用户信息失败，请检查网络后重试");
    }

    private void showUserInfoPhoneError(){
        setLoading(false, "获取用户信息失败，请检查此用户手机号是否正确");
    }

    /**
     * For {"user":{"id":"abc"}}, the first "id": sits at index i, so posId is i+6 and the
     * character at i+5 is the opening quote; reading up to the next quote gives abc. It uses the
     * first "id": anywhere in the string. It returns null if there is no "user": or "id": key, or
     * if the value is not a quoted string directly after the colon.
     */
    public String getUserId(String userInfo){
        String userKey = "\"user\":";
        if (!TextUtils.isEmpty(userInfo) && userInfo.contains(userKey)) {
            // value starts after the opening quote that follows "id":
            int posId = userInfo.indexOf("\"id\":") + 6;
            if (userInfo.contains("\"id\":")){
                String charBefore = userInfo.substring(posId - 1, posId);
                if (charBefore.startsWith("\"")){
                    int end = userInfo.indexOf("\"", posId);
                    String userId = userInfo.substring(posId, end);
                    Log.i("ez_ca", "id ---> " + userId);
                    return userId;
                }
            }
        }
        return null;
    }

    /**
     * Posts the user id and the new number as a form, with the token as a Bearer header, and
     * returns the raw response body for handleUpdateResult to inspect.
     */
    public String updateMobile(String token, String userId, String mobile){
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", userId);
        params.put("mobile", mobile);
        String url = ConfigProvider.getCloudHost() + "/ezcashield/product/ezcacer/app/user/update";
        return CertNet.postForm(url, headers, params);
    }
}
