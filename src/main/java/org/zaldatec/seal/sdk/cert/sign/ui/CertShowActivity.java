/*
 * Shows the details of the certificate held by the static `caCert` (serial, subject common name,
 * SM2 or RSA algorithm, start and end dates) and reports a cancel result when the user leaves. A
 * caller must go through `openActivity`, which stores the callback and certificate in static
 * fields before starting the screen, because `onCreate` reads `caCert` straight away and the
 * Intent carries neither object.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.renlelio.mshield.sof.entity.CertInfo;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;

public class CertShowActivity extends AppCompatActivity {

    /**
     * Receives the cancel result on back navigation; set by `openActivity` and cleared in
     * `onDestroy`.
     */
    public static CertResultBack resultBack;

    public static EZCACertImpl caCert;

    public static void openActivity(Context context, CertResultBack resultBack, EZCACertImpl caCert) {
        CertShowActivity.resultBack = resultBack;
        CertShowActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertShowActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen always reports `CertParameter.cancelCode` to the caller before the
        // activity closes.
        resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));
        super.onBackPressed();
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_show);

        // All displayed values except the algorithm come from this one `CertInfo`, so the
        // certificate must already be loaded when the screen opens.
        CertInfo certInfo = caCert.HSOF_GetCertItemInfo().getCertInfo();

        String sn = certInfo.getSerial();
        String dn = certInfo.getSubjectCN();
        // Any certificate that is not SM2 is shown as "RSA".
        String sigAlg = caCert.isSM2() ? "SM2" : "RSA";
        String sTime = certInfo.getStartDate();
        String eTime = certInfo.getEndDate();

        AppCompatTextView tv_sn = findView(R.id.sn);
        AppCompatTextView tv_dn = findView(R.id.dn);
        AppCompatTextView tv_sig_alg = findView(R.id.sig_alg_name);
        AppCompatTextView tv_stime = findView(R.id.stime);
        AppCompatTextView tv_etime = findView(R.id.etime);

        tv_sn.setText(sn);
        tv_dn.setText(dn);
        tv_sig_alg.setText(sigAlg);
        tv_stime.setText(sTime);
        tv_etime.setText(eTime);
    }

    private <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the statics drops the references to the caller's callback and certificate once
        // the screen is gone.
        resultBack = null;
        caCert = null;
    }
}
