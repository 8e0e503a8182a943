/*
 * Shows the user's name, phone, a masked ID number and a tappable agreement link before a
 * certificate download. Tapping download hands the same callback and certificate on to
 * `CertPwdActivity` and closes this screen, while going back reports a cancel result. As in the
 * other screens, `openActivity` must store the callback and certificate statically before launch;
 * the `CertUser` itself travels as a Parcelable extra.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;

public class CertUserActivity extends AppCompatActivity {

    public static final String keyUserInfo = "keyUserInfo";

    public static CertResultBack resultBack;

    public static EZCACertImpl caCert;

    /**
     * Read from the Intent in `onCreate`; if it is missing, the screen closes at once without a
     * callback.
     */
    public CertUser user;

    public static void openActivity(Context context, CertUser user, CertResultBack resultBack, EZCACertImpl caCert) {
        CertUserActivity.resultBack = resultBack;
        CertUserActivity.caCert = caCert;
        context.startActivity(new Intent(context, CertUserActivity.class)
                .putExtra(keyUserInfo, user)
        );
    }

    @Override
    public void onBackPressed() {
        resultBack.onResult(new EZCAResult(CertParameter.cancelCode, "取消操作"));
        super.onBackPressed();
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickDownload(View view) {
        // The callback and certificate are passed to the next screen before `finish`, so that
        // screen reports the outcome; this screen's `onDestroy` clears only its own statics.
        CertPwdActivity.openActivity(this, user, resultBack, caCert);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_user);

        user = getIntent().getParcelableExtra(keyUserInfo);
        if (user == null) {
            finish();
            return;
        }

        String cardNo = user.getCardNo();

        AppCompatTextView tv_name = findView(R.id.tv_name);
        AppCompatTextView tv_id = findView(R.id.tv_id);
        AppCompatTextView tv_phone = findView(R.id.tv_phone);
        AppCompatTextView tv_xy = findView(R.id.tv_xy);

        tv_name.setText(user.getUserName());
        tv_phone.setText(user.getMobile());
        // Only an 18-character number is masked and shown: first character, 16 asterisks, last
        // character, which is again 18 characters. Any other length leaves the field as the layout
        // defines it.
        if (cardNo != null && cardNo.length() == 18) {
            tv_id.setText(String.format(Locale.CHINESE, "%s****************%s", cardNo.substring(0, 1), cardNo.substring(cardNo.length() - 1)));
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("点击下载，即代表阅读并同意\n《用户协议及隐私政策》");
        ClickableSpan agreementSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                CertXYActivity.openActivity(CertUserActivity.this);
            }

        };
        ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(Color.parseColor("#2691e7"));
        // The prefix before the link is 13 characters, so offsets 13 to 25 cover the line break
        // and the 12-character bracketed title through the end of the text, which makes both the
        // click target and the colour apply to the title only.
        spannable.setSpan(agreementSpan, 13, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(linkColorSpan, 13, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_xy.setText(spannable);
        // `LinkMovementMethod` is needed for taps on the `ClickableSpan` to reach `onClick`;
        // without it the text is only coloured.
        tv_xy.setMovementMethod(LinkMovementMethod.getInstance());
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
