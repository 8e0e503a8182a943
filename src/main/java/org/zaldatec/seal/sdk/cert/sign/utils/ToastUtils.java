/*
 * Shows a long-duration Snackbar centered on screen with the bg_corner background and white,
 * centered text of up to three lines. An action button is added only when a title is given.
 * showSnackbar is the variant without an action.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import org.zaldatec.seal.sdk.R;

public class ToastUtils {
    public static void showSnackbarWithAction(final View view, String buttonTitle, View.OnClickListener listener, String message, Object... params) {
        // The message is a format string filled from params with Locale.CHINESE. A placeholder
        // with no matching param throws before anything is shown.
        final Snackbar snackbar = Snackbar.make(view,
                String.format(Locale.CHINESE, message, params),
                Snackbar.LENGTH_LONG);

        final View sbView = snackbar.getView();
        // The cast requires the snackbar view's layout params to be CoordinatorLayout ones,
        // otherwise it throws ClassCastException.
        CoordinatorLayout.LayoutParams sbLayoutParams = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        sbLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        sbLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        sbView.setLayoutParams(sbLayoutParams);

        sbView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.bg_corner));
        final TextView messageText = sbView.findViewById(R.id.snackbar_text);
        final Button snackbarButton = sbView.findViewById(R.id.snackbar_action);
        messageText.setTextColor(Color.WHITE);
        messageText.setMaxLines(3);
        messageText.setGravity(Gravity.CENTER);
        snackbarButton.setTextColor(Color.WHITE);
        // The action is set only for a non-empty title, so showSnackbar's null title gives a plain
        // message even though the button color is still set.
        if (!TextUtils.isEmpty(buttonTitle)) {
            snackbar.setAction(buttonTitle, listener);
        }
        snackbar.show();
    }

    public static void showSnackbar(View view, String message, Object... params) {
        showSnackbarWithAction(view, null, null, message, params);
    }
}
