/*
 * Runs a 60-second verification-code countdown on one TextView, updated once per second. Each tick
 * disables the view and shows the phone number and the seconds left. When the countdown finishes,
 * the view shows a blue, clickable resend prompt and is enabled again. The caller supplies the
 * resend ClickableSpan and calls start.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class VerificationCodeTimer extends CountDownTimer {

    public TextView textView;
    public ClickableSpan resendSpan;
    public String phoneNumber;

    public VerificationCodeTimer(TextView textView, String phoneNumber, ClickableSpan clickableSpan) {
        // The countdown runs 60000 ms in total and ticks every 1000 ms.
        super(60000, 1000);
        this.textView = textView;
        this.phoneNumber = phoneNumber;
        this.resendSpan = clickableSpan;
    }

    @Override
    public void onFinish() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("发送验证码到您的手机：").append(phoneNumber).append("\n\n")
                .append("再次发送");
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#2691e7"));
        // Offset 11 is the length of the 11-character prefix, so the blue span starts at the phone
        // number. The clickable range is the closing "再次发送", whatever the number's length.
        sb.setSpan(resendSpan, sb.length() - "再次发送".length(), sb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(blueSpan, 11, sb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(sb);
        // LinkMovementMethod lets the TextView pass taps to resendSpan, and without it the span
        // would not react to clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        this.textView.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.textView.setEnabled(false);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Seconds left come from integer division, so for example 59400 ms shows as 59.
        sb.append("已发送验证码到您的手机：").append(phoneNumber).append("\n\n")
                .append(String.valueOf(millisUntilFinished / 1000))
                .append("秒");
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#2691e7"));
        // 12 is the length of the prefix before the number, one more than in onFinish, so the blue
        // span covers the number and the countdown.
        sb.setSpan(blueSpan, 12, sb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }
}
