/*
 * Collects a six-character signing password and signs either one document string or a list of
 * `EZCASource` items. The work then runs on a background thread, and each result goes to a caller
 * callback held in a static field. `openActivity` stores the callback and certificate before
 * launch, and `onCreate` reads the document or list, and the saved time-window choice, from the
 * Intent and Hawk. Signing uses a stored event certificate's private key when Hawk has one for the
 * user; otherwise it calls `HSOF_Signature` with the password. After a success, the chosen radio
 * button index and an expiry time are written back to Hawk. The activity finishes once a result
 * has been delivered.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.orhanobut.hawk.Hawk;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.util.encoders.Base64;
import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.mshield.EventCert;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBatchBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResultBatch;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCASource;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.SerializableUtil;
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;

@SuppressWarnings("unused")
public class CertSignActivity extends AppCompatActivity {

    /**
     * Intent extra keys. Exactly one of the single document or the batch list is expected, and
     * `signDocument` picks the batch path when the single document is null or empty.
     */
    public static final String keySignDoc = "keySignDoc";
    public static final String keySignBatchDoc = "keySignBatchDoc";
    public static final String keyDocID = "keyDocID";
    /**
     * The callbacks and certificate are static because they cannot travel in the Intent; they must
     * be set through an `openActivity` overload before `onCreate` runs.
     */
    public static CertResultBack resultBack;
    public static CertResultBatchBack resultBatchBack;
    public static EZCACertImpl caCert;
    /**
     * The radio button ids and the durations share positions, so `index` selects both. The
     * durations are 0, 1,800,000 ms (30 min), 7,200,000 ms (2 h) and 21,600,000 ms (6 h); index 2,
     * for example, stores now + 7,200,000.
     */
    public final int[] radioButtons = {R.id.rb1, R.id.rb2, R.id.rb3, R.id.rb4};
    public final long[] time = {0, 30 * 60 * 1000L, 3600 * 2 * 1000L, 3600 * 6 * 1000L};
    /**
     * Position of the checked time option, 0 to 3; restored from Hawk in `onCreate` and updated by
     * `onTimeChecked`.
     */
    public int index;
    public String signDoc;
    public List<EZCASource> signSource;
    public String docId;
    public AppCompatAutoCompleteTextView tv_pwd;
    public ContentLoadingProgressBar progressBar;
    public RadioGroup rg_time;

    public static void openActivity(Context context, String signDoc, String docId, CertResultBack resultBack, EZCACertImpl caCert) {
        CertSignActivity.resultBack = resultBack;
        CertSignActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertSignActivity.class)
                .putExtra(keySignDoc, signDoc).putExtra(keyDocID, docId)
        );
    }

    /**
     * Behaves the same as the overload above; only the order of the callback and certificate
     * arguments differs.
     */
    public static void openActivity(Context context, String signDoc, String docId, EZCACertImpl caCert, CertResultBack resultBack) {
        CertSignActivity.resultBack = resultBack;
        CertSignActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertSignActivity.class)
                .putExtra(keySignDoc, signDoc).putExtra(keyDocID, docId)
        );
    }

    /**
     * The list is passed as a Serializable extra, so the `List` implementation the caller supplies
     * must itself be serializable.
     */
    public static void openActivity(Context context, List<EZCASource> signSource, String docId, CertResultBatchBack resultBatchBack, EZCACertImpl caCert) {
        CertSignActivity.resultBatchBack = resultBatchBack;
        CertSignActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertSignActivity.class)
                .putExtra(keySignBatchDoc, (Serializable) signSource).putExtra(keyDocID, docId)
        );
    }

    private void onTimeChecked(RadioGroup group, @IdRes int checkedId) {
        // If `checkedId` matches none of the four ids, `index` keeps its previous value.
        for (int i = 0; i < 4; i++) {
            if (radioButtons[i] == checkedId) {
                index = i;
                break;
            }
        }
    }

    private void signDoc(String pwd, View view) {
        // Showing the progress bar also makes `onBackPressed` ignore presses, so no cancel result
        // can follow once signing starts. The inputs are disabled so the password and time choice
        // cannot change mid-signing.
        progressBar.show();
        view.setEnabled(false);
        tv_pwd.setEnabled(false);
        for (int i = 0; i < 4; i++) {
            rg_time.getChildAt(i).setEnabled(false);
        }

        Log.i("ez_ca", "start signing document");

        // Signing runs off the UI thread, so the callbacks are invoked on this worker thread and
        // every `finish` is posted back with `runOnUiThread`.
        new Thread(() -> signDocument(pwd)).start();
    }

    private void signDocument(String pwd) {
        if (!TextUtils.isEmpty(signDoc)) {
            if (caCert.getInitResult() != null) {

                EZCAResult ezcaResult;
                CCITResultVo certResultVo;

                // The init error is returned only when the init result code is non-zero and
                // `CertPwdActivity` also holds a non-zero result; in every other case signing goes
                // ahead.
                if (caCert.getInitResult().getResultCode() != 0 && CertPwdActivity.getResultVo() != null && CertPwdActivity.getResultVo().getResultCode() != 0) {
                    resultBack.onResult(new EZCAResult(caCert.getInitResult()));
                } else {
                    byte[] inData;
                    try {
                        // The document is turned into bytes using the charset from
                        // `ConfigProvider`; if that charset is unsupported, an encoding error
                        // result is sent and nothing is signed.
                        inData = signDoc.getBytes(ConfigProvider.getCharsetName());
                    } catch (UnsupportedEncodingException e) {
                        resultBack.onResult(new EZCAResult(CertParameter.EncodeCode, "编码错误"));
                        runOnUiThread(this::finish);
                        return;
                    }

                    // An event certificate stored under the user id lets the app sign locally with
                    // its own private key, without the password.
                    EventCert eventCert = Hawk.get(caCert.getUserId() + "KeyEventCertSuffix", null);
                    if (eventCert != null) {
                        certResultVo = new CCITResultVo();
                        byte[] signature;
                        // Once the event certificate's end time has passed, signing stops with
                        // `notInitCode`; there is no fallback to `HSOF_Signature`.
                        if (eventCert.getEndTime() > System.currentTimeMillis()) {
                            try {
                                if (caCert.isSM2()) {
                                    // SM2 keys are deserialized as Bouncy Castle EC private keys
                                    // and passed to the three-argument `sign`; all other keys use
                                    // the two-argument overload.
                                    BCECPrivateKey key = (BCECPrivateKey) SerializableUtil.deserializeObject(eventCert.getPrivateKey());
                                    signature = caCert.sign(key, null, inData);
                                } else {
                                    PrivateKey key = (PrivateKey) SerializableUtil.deserializeObject(eventCert.getPrivateKey());
                                    signature = caCert.sign(inData, key);
                                }
                                certResultVo.setResultCode(0);
                                certResultVo.setResultMsg("成功");
                                certResultVo.setSignCert(eventCert.getCert());
                                // The raw signature is Base64-encoded here, so callers get the
                                // same text form of output data as the `HSOF_Signature` path
                                // returns.
                                certResultVo.setOutData(Base64.toBase64String(signature));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while deserializing or signing leaves a null result,
                                // and `EZCAResult` is then built from null.
                                certResultVo = null;
                            }
                        } else {
                            resultBack.onResult(new EZCAResult(CertParameter.notInitCode, "未初始化"));
                            runOnUiThread(this::finish);
                            return;
                        }
                    } else {
                        certResultVo = caCert.HSOF_Signature(inData, pwd, caCert.getSignAlg());
                    }
                    ezcaResult = new EZCAResult(certResultVo);
                    ezcaResult.setDocID(docId);
                    // Only a successful signature saves the chosen option and its expiry time (now
                    // plus `time[index]`) for this user.
                    if (certResultVo != null && certResultVo.getResultCode() == 0) {
                        Hawk.put(caCert.getUserId() + "KeyCertIndexSuffix", index);
                        Hawk.put(caCert.getUserId() + "KeyCertTimeSuffix", System.currentTimeMillis() + time[index]);
                    }
                    try {
                        // Delays the callback by 100 ms; an interrupt only ends the wait early.
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }

                    resultBack.onResult(ezcaResult);
                }
            } else {
                Log.e("ez_ca", "证书SDK未初始化");

                resultBack.onResult(caCert.getNotInitResult());
            }

            // Both the init-error and the normal paths end here; the early returns above call
            // `finish` themselves.
            runOnUiThread(this::finish);
        } else {
            signDocBatch(pwd);
        }
    }

    /**
     * The batch counterpart of `signDocument`, using `resultBatchBack`; each source yields one
     * entry keyed by its serial.
     */
    private void signDocBatch(String pwd) {
        if (caCert.getInitResult() == null) {
            Log.e("ez_ca", "证书SDK未初始化");

            resultBatchBack.onResult(new EZCAResultBatch(CertParameter.notInitCode, "未初始化"));
            runOnUiThread(this::finish);
        } else {
            if (caCert.getInitResult().getResultCode() != 0 && CertPwdActivity.getResultVo() != null && CertPwdActivity.getResultVo().getResultCode() != 0) {
                resultBatchBack.onResult(new EZCAResultBatch(caCert.getInitResult()));
            } else {
                boolean set = true;
                List<EZCAResultBatch.ResultBatch> list = new ArrayList<>();
                EZCASource source;
                // The event certificate is read once before the loop, so every item in the batch
                // uses the same key source.
                EventCert eventCert = Hawk.get(caCert.getUserId() + "KeyEventCertSuffix", null);
                for (int i = 0; i < signSource.size(); i++) {
                    byte[] inData;
                    try {
                        source = signSource.get(i);
                        inData = source.getSource().getBytes(ConfigProvider.getCharsetName());
                    } catch (UnsupportedEncodingException e) {
                        resultBatchBack.onResult(new EZCAResultBatch(CertParameter.EncodeCode, "编码错误"));
                        runOnUiThread(this::finish);
                        return;
                    }

                    EZCAResult ezcaResult;
                    CCITResultVo certResultVo;

                    if (eventCert != null) {
                        certResultVo = new CCITResultVo();
                        byte[] signature;
                        if (eventCert.getEndTime() > System.currentTimeMillis()) {
                            try {
                                if (caCert.isSM2()) {
                                    BCECPrivateKey key = (BCECPrivateKey) SerializableUtil.deserializeObject(eventCert.getPrivateKey());
                                    signature = caCert.sign(key, null, inData);
                                } else {
                                    PrivateKey key = (PrivateKey) SerializableUtil.deserializeObject(eventCert.getPrivateKey());
                                    signature = caCert.sign(inData, key);
                                }
                                certResultVo.setResultCode(0);
                                certResultVo.setResultMsg("成功");
                                certResultVo.setSignCert(eventCert.getCert());
                                certResultVo.setOutData(Base64.toBase64String(signature));
                            } catch (Exception e) {
                                e.printStackTrace();
                                certResultVo = null;
                            }
                        } else {
                            // An expired event certificate also abandons the batch, even after
                            // earlier items have been signed.
                            resultBatchBack.onResult(new EZCAResultBatch(CertParameter.notInitCode, "未初始化"));
                            runOnUiThread(this::finish);
                            return;
                        }
                    } else {
                        certResultVo = caCert.HSOF_Signature(inData, pwd, caCert.getSignAlg());
                    }
                    ezcaResult = new EZCAResult(certResultVo);
                    ezcaResult.setDocID(docId);
                    // A failed item still adds an entry, so the result list has one entry per
                    // source, in input order.
                    list.add(new EZCAResultBatch.ResultBatch(signSource.get(i).getSerial(), ezcaResult));

                    // only the first successful signature stores the chosen time window
                    if (set && certResultVo != null && certResultVo.getResultCode() == 0) {
                        set = false;
                        Hawk.put(caCert.getUserId() + "KeyCertIndexSuffix", index);
                        Hawk.put(caCert.getUserId() + "KeyCertTimeSuffix", System.currentTimeMillis() + time[index]);
                    }
                }
                resultBatchBack.onResult(new EZCAResultBatch(list));
            }

            runOnUiThread(this::finish);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the password-change request is handled, and the user just gets a snackbar for
        // success or cancel.
        if (requestCode == ChangePwdActivity.RequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                ToastUtils.showSnackbar(tv_pwd, "修改密码成功");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtils.showSnackbar(tv_pwd, "取消修改密码");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (progressBar.isShown()) {
            return;
        }
        // The cancel result goes to whichever callback matches the mode, single or batch, that
        // `onCreate` read from the Intent.
        if (!TextUtils.isEmpty(signDoc)) {
            resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));
        } else {
            resultBatchBack.onResult(new EZCAResultBatch(CertParameter.cancelCode, "取消操作"));
        }
        super.onBackPressed();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickForget(View view) {
        String callerPhone = caCert.getPhone();
        // The phone passed in by the caller takes priority; the phone stored in Hawk for the user
        // is the fallback, and an empty string means none was stored.
        String certPhone = Hawk.get(caCert.getUserId() + "KeyCertPhoneSuffix", "");

        String phone = TextUtils.isEmpty(callerPhone) ? certPhone : callerPhone;

        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showSnackbar(view, "手机号码不存在");
        } else {
            ChangePwdActivity.openActivity(this, phone, caCert);
        }
    }

    public void onClickSign(View view) {
        String pwd = tv_pwd.getText().toString();
        String msg = null;

        if (TextUtils.isEmpty(pwd)) {
            // Checks run in order: empty, trimmed length not 6, then an exact match with the
            // password stored in Hawk. For example, "123456 " passes the length check but must
            // equal the stored value including the space.
            msg = "请输入签名口令";
        } else if (pwd.trim().length() != 6) {
            msg = "请输入6位数字签名口令";
        } else if (!pwd.equals(Hawk.get(caCert.getUserId() + "KeyCertPwdSuffix", ""))) {
            msg = "签名口令错误";
        }

        if (TextUtils.isEmpty(msg)) {
            signDoc(pwd, view);
        } else {
            ToastUtils.showSnackbar(tv_pwd, msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_sign);

        Intent intent = getIntent();

        signDoc = intent.getStringExtra(keySignDoc);
        // This is null when the single-document overload was used, and `signDoc` is null when the
        // batch overload was used.
        signSource = (List<EZCASource>) intent.getSerializableExtra(keySignBatchDoc);
        docId = intent.getStringExtra(keyDocID);

        tv_pwd = findView(R.id.tv_pwd);
        progressBar = findView(R.id.progressBar);
        rg_time = findView(R.id.rg_time);

        progressBar.hide();

        // The restored value must be 0 to 3 because it indexes both `radioButtons` and `time`.
        index = Hawk.get(caCert.getUserId() + "KeyCertIndexSuffix", 0);
        rg_time.check(radioButtons[index]);

        // The listener is attached after the restored check, so setting the initial selection does
        // not call `onTimeChecked`.
        rg_time.setOnCheckedChangeListener(this::onTimeChecked);
        tv_pwd.setOnEditorActionListener(this::onEditorAction);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The keyboard's Done action runs the same checks as tapping the sign button.
            // Returning false lets the default editor action handling continue.
            onClickSign(findView(R.id.btn_sing));
        }

        return false;
    }

    private <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resultBack = null;
        caCert = null;
    }

}
