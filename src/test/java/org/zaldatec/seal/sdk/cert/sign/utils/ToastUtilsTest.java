/*
 * Checks under Robolectric that ToastUtils.showSnackbar formats its message from the given
 * arguments and shows it in a snackbar with white text and a background set.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.renlelio.mshield.MShieldTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.zaldatec.seal.sdk.R;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Before
    public void freshSnackbarQueue() throws Exception {
        // Runs before each test, because the assertions below read the bar as the root's first
        // child and so need it shown at once.
        MShieldTestBase.freshSnackbarQueue();
    }

    @Test
    public void snackbarShowsTheFormattedMessageOnTheDarkBackground() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Snackbar puts its layout into the nearest CoordinatorLayout, which makes the bar child 0
        // of this root.
        CoordinatorLayout root = new CoordinatorLayout(activity);
        activity.setContentView(root);

        // With argument 2, %d becomes 2 and %% becomes one percent sign, which gives the text
        // checked below.
        ToastUtils.showSnackbar(root, "签名%d次, 100%%", 2);
        // The snackbar appears only after the main looper idles.
        ShadowLooper.idleMainLooper();

        Snackbar.SnackbarLayout bar = (Snackbar.SnackbarLayout) root.getChildAt(0);
        TextView text = bar.findViewById(R.id.snackbar_text);
        assertEquals("签名2次, 100%", text.getText().toString());
        assertEquals(android.graphics.Color.WHITE, text.getCurrentTextColor());
        assertTrue(bar.getBackground() != null);
    }
}
