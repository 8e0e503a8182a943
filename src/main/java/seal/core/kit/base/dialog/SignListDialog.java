/*
 * Builds a dialog whose content is a 200 dp signature pad above a row holding a clear button and a
 * confirm button. The pad is public, so callers can reach it directly. confirm reads the pad's
 * bitmap and stops with a toast when there is none; otherwise it writes the PNG bytes, closes the
 * dialog and only then posts the event.
 */
package seal.core.kit.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.file.util.FileUtils;

import com.belvito.sign.SignView;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.io.ByteArrayInputStream;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.pdfviewer.event.SignPictureEvent;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2;

import seal.core.kit.base.view.image.BitmapUtil;

/**
 * Sets the signature picture for signing at the preset sites: the user writes it on the pad, and
 * confirming saves it as sign.png under the sign root and posts "SignPictureEvent".
 */
public class SignListDialog extends Dialog {
    public final SignView signView;

    public SignListDialog(Activity activity) {
        super(activity);
        setTitle(R.string.sign_picture_title);
        signView = new SignView(activity);
        signView.setLineColor("000000");
        Button clear = new Button(activity);
        clear.setText(R.string.sign_clear);
        clear.setOnClickListener(v -> signView.clear());
        Button confirm = new Button(activity);
        confirm.setText(R.string.sign_confirm);
        confirm.setOnClickListener(v -> confirm());
        LinearLayout buttons = new LinearLayout(activity);
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        buttons.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 200 dp to pixels, e.g. 600 px at density 3.
        int padHeight = Math.round(200 * activity.getResources().getDisplayMetrics().density);
        content.addView(signView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padHeight));
        content.addView(buttons);
        setContentView(content);
    }

    private void confirm() {
        Bitmap bitmap = signView.getBitmap();
        if (bitmap == null) {
            Toast.makeText(getContext(), "您还没有签名", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is built by plain concatenation, so the sign root has to end with a separator
        // for sign.png to land inside it.
        FileUtils.writeStream(AppPDFSignProcessActivity2.getSignRoot() + "sign.png",
                new ByteArrayInputStream(BitmapUtil.toBytes(bitmap)));
        dismiss();
        // The key and event class must match those used by subscribers, or the post reaches no
        // one.
        LiveEventBus.get("SignPictureEvent", SignPictureEvent.class).post(new SignPictureEvent());
    }
}
