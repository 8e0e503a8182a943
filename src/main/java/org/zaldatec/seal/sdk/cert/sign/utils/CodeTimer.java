/*
 * Runs a countdown that disables a code input and its button while showing the remaining seconds
 * on the button, then re-enables both with a retry label when the time runs out.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;

public class CodeTimer extends CountDownTimer {

    public EditText codeInput;

    public Button codeButton;

    public CodeTimer(EditText codeInput, Button codeButton, long millisInFuture, long countDownInterval) {

        super(millisInFuture, countDownInterval);

        this.codeInput = codeInput;

        this.codeButton = codeButton;

    }

    @Override

    public void onFinish() {

        codeButton.setText("重新获取");

        codeInput.setEnabled(true);

        codeButton.setEnabled(true);

    }

    @Override

    public void onTick(long millisUntilFinished) {

        codeInput.setEnabled(false);

        codeButton.setEnabled(false);

        // Integer division truncates, so 59,999 ms remaining shows as 59 seconds.
        codeButton.setText((millisUntilFinished / 1000) + "秒后重新获取");

    }

}
