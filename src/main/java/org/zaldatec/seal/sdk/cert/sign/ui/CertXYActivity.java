/*
 * Shows the fixed layout activity_cert_xy and nothing else; openActivity starts it with a plain
 * explicit intent, and onClickBack, which takes a View so a layout onClick can name it, leaves the
 * screen as the back key would.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldatec.seal.sdk.R;

/**
 * The user agreement and privacy policy screen that CertUserActivity links to.
 */
public class CertXYActivity extends AppCompatActivity {

    public static void openActivity(Context context) {
        context.startActivity(new Intent(context, CertXYActivity.class));
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_xy);
    }
}
