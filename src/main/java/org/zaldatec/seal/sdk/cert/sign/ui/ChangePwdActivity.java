/*
 * Changes the signing PIN of the certificate held by the static caCert, after the user confirms a
 * six-digit SMS code generated on the device. A code goes out as soon as the screen opens, to the
 * 11-character phone number from the intent, and the resend link in tv_yzm sends a fresh one.
 * After the code and two matching six-character PINs are entered, the old PIN is read from Hawk
 * storage and the modify call runs on a worker thread. The new PIN is stored only if that call
 * succeeds. The caller learns the outcome through RESULT_OK or RESULT_CANCELED under RequestCode.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.orhanobut.hawk.Hawk;

import java.security.SecureRandom;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;
import org.zaldatec.seal.sdk.cert.sign.utils.VerificationCodeTimer;

/**
 * @describe 修改签名口令界面
 */

public class ChangePwdActivity extends AppCompatActivity {

    public static final String KeyPhone = "KeyPhone";
    public static final int RequestCode = 17;

    /**
     * openActivity sets this before launch, and the worker thread reads it in modifyPin. onDestroy
     * clears it once the screen is finishing.
     */
    public static EZCACertImpl caCert;

    public  AppCompatAutoCompleteTextView tv_verification, tv_pwd, tv_pwd_sure;
    public AppCompatTextView tv_yzm;
    public ContentLoadingProgressBar progressBar;

    public VerificationCodeTimer codeTimer;
    public String phone;
    public int verCode;

    public static void openActivity(Activity activity, String phone, EZCACertImpl caCert){
        ChangePwdActivity.caCert = caCert;
        activity.startActivityForResult(new Intent(activity, ChangePwdActivity.class).putExtra(KeyPhone, phone), RequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        phone = getIntent().getStringExtra(KeyPhone);
        // A missing phone number, or one that is not 11 characters long, closes the screen before
        // any view is bound or any code is sent.
        if (phone == null || phone.length() != 11){
            finish();
            Log.e("ez_ca", "无效手机号: " + phone);
            return;
        }

        tv_yzm = findViewByResId(R.id.tv_yzm);

        tv_verification = findViewByResId(R.id.tv_verification);
        tv_pwd = findViewByResId(R.id.tv_pwd);
        tv_pwd_sure = findViewByResId(R.id.tv_pwd_sure);

        progressBar = findViewByResId(R.id.progressBar);
        progressBar.hide();

        // Pressing done on the confirm field runs the same checks as the OK button. It passes the
        // button view so the button can be disabled while the change runs.
        tv_pwd_sure.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE){
                onClickOK(findViewByResId(R.id.btn_ok));
            }
            return false;
        });

        // The timer drives the resend text in tv_yzm and uses clickableSpan to send a new code
        // when the text is tapped.
        codeTimer = new VerificationCodeTimer(tv_yzm, phone, clickableSpan);

        sendVerification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer.onFinish();
            codeTimer = null;
        }
        if (isFinishing()) caCert = null;
    }

    @Override
    public void onBackPressed() {
        // tv_pwd is disabled only while a change is running, so back is ignored until the result
        // comes back.
        if (!tv_pwd.isEnabled()) return;
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Loading locks every input and the given view, cancels the countdown and disables the resend
     * link. Ending the load re-enables the inputs and calls onFinish on the timer to bring back
     * the resend link.
     */
    private void setLoading(boolean isLoading, View view, String msg){
        if (isLoading){
            progressBar.show();
            if (view != null) view.setEnabled(false);
            tv_verification.setEnabled(false);
            tv_pwd.setEnabled(false);
            tv_pwd_sure.setEnabled(false);
            codeTimer.cancel();
            tv_yzm.setEnabled(false);
        }else{
            progressBar.hide();
            if (view != null) view.setEnabled(true);
            tv_verification.setEnabled(true);
            tv_pwd.setEnabled(true);
            tv_pwd_sure.setEnabled(true);
            if (codeTimer != null) codeTimer.onFinish();
        }

        if (!TextUtils.isEmpty(msg)){
            ToastUtils.showSnackbar(view, msg);
        }
    }

    private <T extends View> T findViewByResId(@IdRes int resid){
        return findViewById(resid);
    }

    /**
     * Each send replaces verCode, so only the latest code is accepted.
     */
    private void sendVerification(){
        codeTimer.start();
        // six-digit code in 100000..999999
        int verCode = 100000 + new SecureRandom().nextInt(900000);
        this.verCode = verCode;
        CertPwdActivity.sendVerification(phone, verCode);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickOK(View view) {
        String verification = tv_verification.getText().toString();
        String pwd = tv_pwd.getText().toString();
        String pwdSure = tv_pwd_sure.getText().toString();
        View edit = tv_verification;
        // The checks run in order and stop at the first failure: the code must be present, six
        // characters long and matching; then the PIN, then the confirmation, then the two must be
        // equal. edit marks the field that gets focus along with the error.
        String error = null;
        if (TextUtils.isEmpty(verification)) {
            edit = tv_verification;
            error = "请输入验证码";
        }else if (verification.trim().length() != 6) {
            edit = tv_verification;
            error = "请输入6位数字验证码";
        }else if (!String.valueOf(verCode).equals(verification)) {
            edit = tv_verification;
            error = "验证码不正确，请重新输入验证码";
        }else if (TextUtils.isEmpty(pwd)) {
            edit = tv_pwd;
            error = "请输入签名口令";
        }else if (pwd.trim().length() != 6) {
            edit = tv_pwd;
            error = "请输入6位数字签名口令";
        }else if (TextUtils.isEmpty(pwdSure)) {
            edit = tv_pwd_sure;
            error = "请输入确认口令";
        }else if (pwdSure.trim().length() != 6) {
            edit = tv_pwd_sure;
            error = "请输入6位数字确认口令";
        }else if (!pwdSure.trim().equals(pwd)) {
            // Reached when the trimmed confirmation differs from pwd as typed, so a PIN with
            // surrounding spaces passes the length checks and fails here. Focus goes back to the
            // first PIN field.
            edit = tv_pwd;
            error = "两次口令输入不一致，请重新输入口令";
        }
        if (TextUtils.isEmpty(error)) {
            changePwd(pwd, view);
        }else{
            ToastUtils.showSnackbar(view, error);
            edit.requestFocus();
        }
    }

    public ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            sendVerification();
        }
    };

    private void changePwd(String pwd, View view){
        setLoading(true, view, null);
        Log.i("ez_ca", "修改密码为: ******");
        new Thread(() -> modifyPin(pwd, view)).start();
    }

    private void modifyPin(String newPin, View view){
        // The stored PIN is keyed by the user id plus a fixed suffix; with no stored entry, a
        // fixed default is used as the old PIN.
        String pinOld = Hawk.get(caCert.getUserId() + "KeyCertPwdSuffix", "111111");
        CCITResultVo resultVo = caCert.HSOF_ModifyPin(pinOld, newPin);
        // A result code of 0 means success, and only then is the new PIN saved, so the next change
        // reads it as the old one.
        boolean success = resultVo.getResultCode() == 0;
        if (success) {
            Hawk.put(caCert.getUserId() + "KeyCertPwdSuffix", newPin);
        }
        runOnUiThread(() -> applyPwdResult(resultVo, view, success));
    }

    private void applyPwdResult(CCITResultVo resultVo, View view, boolean success){
        Log.i("ez_ca", "修改密码：" + resultVo.getResultMsg());
        // The snackbar shows the success text or the library's message. On failure the screen
        // stays open with inputs re-enabled for another try.
        setLoading(false, view, success ? "修改成功" : resultVo.getResultMsg());
        if (success){
            setResult(RESULT_OK);
            finish();
        }
    }
}
