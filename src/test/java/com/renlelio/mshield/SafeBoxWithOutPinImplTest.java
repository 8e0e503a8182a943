/*
 * Tests SafeBoxWithOutPinImpl, whose calls take an activity and deliver results to a callback,
 * prompting for the PIN with a keyboard dialog when none is cached or one is forced. Each test
 * initializes user2 against the server from the base class. Most then apply a certificate by
 * typing the PIN, driving the dialog with keyboard, which idles the main looper so the callback
 * runs. Results land in the one-slot got array, which each assertion reads after the callback.
 */
package com.renlelio.mshield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithOutPinImpl;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafeBoxWithOutPinImplTest extends MShieldTestBase {
    private static final byte[] DATA = "无PIN签名".getBytes();
    private Activity activity;
    private SafeBoxWithOutPinImpl safeBox;
    /**
     * A one-element array lets the lambdas store their result.
     */
    private final CCITResultVo[] got = new CCITResultVo[1];

    @Before
    public void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        safeBox = new SafeBoxWithOutPinImpl(activity);
        safeBox.HSOF_Initialize("user2", "APP1", "scene2", true, url);
    }

    /** Types the PIN on the PIN keyboard, or cancels it when pin is null. */
    private void keyboard(String pin) {
        // The latest dialog is the PIN keyboard that the last call opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (pin != null) {
            ((EditText) shadowOf(dialog).getView()).setText(pin);
        }
        dialog.getButton(pin == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler finish and the callback fire before the
        // test reads got.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appliesWithKeyboardPinThenSignsWithCachedPin() {
        safeBox.HSOF_ApplyCert(activity, user(), "SM2_1", "CA", 256, true, false, r -> got[0] = r);
        keyboard(PIN);
        assertEquals(got[0].toString(), 0, got[0].getResultCode());

        got[0] = null;
        // false does not force the keyboard, so the PIN cached by the apply call signs without a
        // prompt.
        safeBox.HSOF_Signature(activity, DATA, "SM3_SM2", false, r -> got[0] = r);
        assertEquals(0, got[0].getResultCode());
        assertEquals(0, safeBox.HSOF_VerSignature(DATA, "SM3_SM2", got[0].getOutData(), got[0].getSignCert()).getResultCode());

        // With the cached PIN removed, the next signing prompts again, and cancelling gives
        // SAR_USER_CANCEL_OPERATION.
        safeBox.removeUserPin();
        safeBox.HSOF_SignatureP7(activity, DATA, "SM3_SM2", false, 0, r -> got[0] = r);
        keyboard(null);
        assertEquals(ResultCodeConstant.SAR_USER_CANCEL_OPERATION.getResultCode(), got[0].getResultCode());
    }

    @Test
    public void forcedKeyboardPinIsCheckedByTheDevice() {
        safeBox.HSOF_ApplyCert(activity, user(), "SM2_1", "CA", 256, true, false, r -> got[0] = r);
        keyboard(PIN);
        // true forces the keyboard even though a PIN is cached, and the wrong PIN is rejected with
        // 0x0A000024.
        safeBox.HSOF_Signature(activity, DATA, "SM3_SM2", true, r -> got[0] = r);
        keyboard("000000");
        assertEquals(0x0A000024, got[0].getResultCode());
        // An instance that was never initialized refuses with SAR_NOT_INITIALIZE.
        assertEquals(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode(),
                new SafeBoxWithOutPinImpl(activity).HSOF_UpdateCertStatus("CA", 1).getResultCode());
    }

    @Test
    public void callsAfterARejectedInitializeDoNotRun() {
        safeBox.HSOF_ApplyCert(activity, user(), "SM2_1", "CA", 256, true, false, r -> got[0] = r);
        keyboard(PIN);
        String cert = safeBox.HSOF_ExportUserCert(2).getEncCert();
        // A 16-byte key, the SM4 key size.
        byte[] key = "0123456789abcdef".getBytes();
        // The empty address makes this initialize fail. Afterwards every call below refuses with
        // SAR_NOT_INITIALIZE, although a certificate was issued earlier.
        safeBox.HSOF_Initialize("user2", "APP1", "scene2", true, "");
        CCITResultVo[] results = {safeBox.HSOF_GetCertItemInfo(), safeBox.HSOF_GetEncCertItemInfo(),
                safeBox.HSOF_VerSignature(DATA, "SM3_SM2", "c2ln", cert), safeBox.HSOF_Encrypt("SM4_ECB", DATA, key),
                safeBox.HSOF_Decrypt("SM4_ECB", "c2ln", key), safeBox.HSOF_AsymEncrypt(DATA, "SM2_1"),
                safeBox.HSOF_AsymEncrypt(DATA, "SM2_1", cert), safeBox.HSOF_UnLockPin()};
        Integer[] codes = new Integer[results.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = results[i].getResultCode();
        }
        assertEquals(Collections.nCopies(codes.length, ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode()),
                Arrays.asList(codes));
    }

    @Test
    public void asyncResultsStayWithTheirOwnCall() {
        // A null input fails at once with SAR_IN_DATA_ERR, before any dialog opens.
        safeBox.HSOF_AsymDecrypt(activity, null, "c2ln", false, r -> got[0] = r);
        assertEquals(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode(), got[0].getResultCode());

        safeBox.HSOF_ApplyCert(activity, user(), "SM2_1", "CA", 256, true, false, r -> got[0] = r);
        keyboard(PIN);
        safeBox.removeUserPin();
        // With no cached PIN, the reissue waits on the keyboard; the synchronous call in between
        // must not be delivered to this callback.
        safeBox.HSOF_ReissueCert(activity, user(), "SM2_1", "CA", 256, false, null, null, r -> got[0] = r);
        CCITResultVo info = safeBox.HSOF_GetCertItemInfo();
        keyboard(PIN);
        assertEquals(got[0].toString(), 0, got[0].getResultCode());
        // got holds the reissue result, not the certificate info returned meanwhile.
        assertNotSame(info, got[0]);
    }
}
