/*
 * Tests EZCASealModule, the uni-app plug-in entry, under Robolectric with a plain activity as the
 * SDK instance's context. gotoNativePage takes a JSON options object whose CA credentials arrive
 * as Base64 of SM4 ciphertext. It builds a CertUser from the card number and starts
 * AppPDFSignProcessActivity2 for result. onActivityResult later turns that screen's result into
 * the JSON the script callback receives. Every callback argument lands in received, so an empty
 * list means no answer was sent.
 */
package org.zaldatec.seal.sdk.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.crypto.SM4Cipher;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2;

@RunWith(RobolectricTestRunner.class)
public class EZCASealModuleTest {
    private final EZCASealModule module = new EZCASealModule();
    private final List<Object> received = new ArrayList<>();
    private Activity host;
    /**
     * SM4Cipher.iv is static and gotoNativePage overwrites it, as the iv assertion shows. setUp
     * saves it and tearDown restores it so one test does not leak into the next.
     */
    private byte[] iv;

    @Before
    public void setUp() {
        iv = SM4Cipher.iv;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The module starts its screen from this Activity; withoutAnActivityContextNothingOpens
        // swaps in the application context instead.
        module.mUniSDKInstance = new AbsSDKInstance(host);
    }

    @After
    public void tearDown() {
        SM4Cipher.iv = iv;
    }

    /** Base64 of the SM4 ciphertext, as a script caller sends a credential. */
    static String sealed(String value) throws Exception {
        // Encryption uses whatever iv SM4Cipher holds at call time. options builds its values
        // before gotoNativePage changes that iv. HostExample reuses this helper.
        return Base64.toBase64String(SM4Cipher.getInstance().encrypt(value.getBytes(StandardCharsets.UTF_8)));
    }

    private JSONObject options(String cardNo) throws Exception {
        JSONObject options = new JSONObject();
        options.put("certAppID", "cert-app");
        options.put("cardNo", cardNo);
        options.put("mobile", "13800000000");
        options.put("userName", "张三");
        options.put("province", "广东");
        options.put("city", "深圳");
        options.put("org", "测试单位");
        options.put("pdfUrl", "http://127.0.0.1/files/contract.pdf");
        // signSite travels as a JSON array inside a string and reaches the screen unchanged.
        options.put("signSite", "[{\"index\":1,\"pageNum\":1,\"x\":100,\"y\":200}]");
        options.put("caServerUrl", "http://127.0.0.1/ca");
        options.put("caServerAppId", sealed("app-id"));
        options.put("caServerAppCode", sealed("app-code"));
        // The secret is 16 ASCII characters, so its decrypted bytes are 16 long, which is SM4's
        // block size; the test expects them to become SM4Cipher.iv.
        options.put("caServerSecret", sealed("0123456789abcdef"));
        options.put("dataId", "data-1");
        options.put("pdfUploadUrl", "http://127.0.0.1/files/upload");
        options.put("clientId", "client");
        options.put("clientSecret", "client-secret");
        return options;
    }

    @Test
    public void testCallsAnswerSuccess() {
        // testSyncFunc answers by its return value, and testAsyncFunc answers through the callback
        // before returning, so received.get(0) can be read at once.
        assertEquals("success", module.testSyncFunc().getString("code"));
        module.testAsyncFunc(new JSONObject(), received::add);
        assertEquals("success", ((JSONObject) received.get(0)).getString("code"));
    }

    @Test
    public void gotoNativePageOpensTheSigningScreenWithTheOptions() throws Exception {
        // The 17th character of this 18-character card is 2, an even digit, and the test expects
        // gender 2. The check character X matches the ID checksum: the weighted sum is 167, and
        // 167 mod 11 = 2, which maps to X.
        JSONObject options = options("11010519491231002X");
        module.gotoNativePage(options, received::add);

        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EZCASealModule.REQUEST_CODE, started.requestCode);
        Intent intent = started.intent;
        assertEquals(AppPDFSignProcessActivity2.class.getName(), intent.getComponent().getClassName());
        CertUser user = intent.getParcelableExtra(AppPDFSignProcessActivity2.fileCertUser);
        assertEquals("11010519491231002X", user.getCardNo());
        assertEquals(2, user.getGender());
        assertEquals("张三", user.getUserName());
        // The unit carries the string "mobile", not the org option.
        assertEquals("mobile", user.getUnit());
        assertEquals("app-id", intent.getStringExtra(AppPDFSignProcessActivity2.fileCaServerAppId));
        assertEquals("app-code", intent.getStringExtra(AppPDFSignProcessActivity2.fileCaServerAppCode));
        assertArrayEquals("0123456789abcdef".getBytes(StandardCharsets.UTF_8), SM4Cipher.iv);
        assertEquals(options.getString("pdfUrl"), intent.getStringExtra(AppPDFSignProcessActivity2.filePath));
        assertEquals(options.getString("pdfUploadUrl"), intent.getStringExtra(AppPDFSignProcessActivity2.filePdfUploadUrl));
        assertEquals(options.getString("signSite"), intent.getStringExtra(AppPDFSignProcessActivity2.fileSignSite));
        assertEquals("data-1", intent.getStringExtra(AppPDFSignProcessActivity2.fileDataId));
        assertEquals("client", intent.getStringExtra(AppPDFSignProcessActivity2.fileClientId));
        assertEquals("cert-app", intent.getStringExtra(AppPDFSignProcessActivity2.fileCertAppID));
        // Nothing is sent to the callback until the screen's result comes back.
        assertTrue(received.isEmpty());
    }

    @Test
    public void aCardNumberThatFailsValidationLeavesTheGenderUnset() throws Exception {
        // These are the same digits as the valid card but end in 1 instead of the checksum's X, so
        // validation fails. The card number is still passed on; only the gender stays 0.
        module.gotoNativePage(options("110105194912310021"), received::add);
        CertUser user = shadowOf(host).getNextStartedActivityForResult().intent
                .getParcelableExtra(AppPDFSignProcessActivity2.fileCertUser);
        assertEquals("110105194912310021", user.getCardNo());
        assertEquals(0, user.getGender());
    }

    @Test
    public void withoutAnActivityContextNothingOpens() throws Exception {
        // The application context is not an Activity; neither it nor the host records a started
        // screen, and no callback runs.
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        module.gotoNativePage(options("11010519491231002X"), received::add);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(received.isEmpty());
    }

    @Test
    public void theScreensResultReachesTheCallback() throws Exception {
        module.gotoNativePage(options("11010519491231002X"), received::add);
        // REQUEST_CODE is passed as the result code too; this yields code 200, an empty message
        // and the returned path.
        module.onActivityResult(EZCASealModule.REQUEST_CODE, EZCASealModule.REQUEST_CODE,
                new Intent().putExtra("filePath", "/sdcard/EZCAsign/EZCA_upload/sign/contract_S1.pdf"));
        // A cancelled result with no intent yields code 500, the failure message and an empty
        // path.
        module.onActivityResult(EZCASealModule.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        JSONObject signed = (JSONObject) received.get(0);
        assertEquals(200, signed.getIntValue("code"));
        assertEquals("", signed.getString("message"));
        assertEquals("/sdcard/EZCAsign/EZCA_upload/sign/contract_S1.pdf", signed.getString("filePath"));
        JSONObject failed = (JSONObject) received.get(1);
        assertEquals(500, failed.getIntValue("code"));
        assertEquals("签章失败", failed.getString("message"));
        assertEquals("", failed.getString("filePath"));
    }
}
