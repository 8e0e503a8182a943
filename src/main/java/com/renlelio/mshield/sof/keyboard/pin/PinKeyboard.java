/*
 * Shows a PIN entry dialog and hands the result to one callback. On confirm the typed digits are
 * encrypted by the key device before the callback sees them; on cancel the callback gets null. The
 * dialog is built once in the constructor and shown by show().
 */
package com.renlelio.mshield.sof.keyboard.pin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.renlelio.mshield.hskf.device.DeviceFactory;

/**
 * The PIN entry dialog. The typed PIN reaches the callback encrypted by the key device (see
 * ResultHelper.decryptPin); cancelling gives null.
 */
public class PinKeyboard {
    /**
     * Called once per button press, with either the encrypted PIN or null.
     */
    public interface InputCallback {
        void onInput(String pin);
    }

    private final AlertDialog dialog;

    public PinKeyboard(Context context, final InputCallback callback) {
        final EditText input = new EditText(context);
        // Restricts input to digits and masks them as a password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // With setCancelable(false), back or an outside touch cannot close the dialog, so it
        // always ends through one of the two buttons, and therefore the callback always runs.
        dialog = new AlertDialog.Builder(context)
                .setTitle("请输入PIN码")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The plain text never leaves this dialog; the device's HSKF_EncryptPin
                        // output is what reaches the callback.
                        callback.onInput(DeviceFactory.getInstance().HSKF_EncryptPin(input.getText().toString()));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Null is the cancel signal that callers test for.
                        callback.onInput(null);
                    }
                })
                .create();
    }

    /**
     * As with any Android dialog, call this on the main thread.
     */
    public void show() {
        dialog.show();
    }
}
