/*
 * Robolectric tests that drive the certificate screens through the EZCACertImpl entry points, with
 * CA and cloud services registered on the base class's `server`. setUp points every configured
 * host at `url` and initialises the SDK. Each test then opens a screen through `caCert`, takes the
 * intent it started with `next`, builds that activity, fills its fields, clicks, and waits with
 * `await` for the callback to store an EZCAResult in `result`. Requests finish on worker threads
 * and post back to the main looper, so `await` idles that looper while it polls. Steps share Hawk
 * entries keyed with the "user1" prefix, the static ConfigProvider settings and the cloud
 * service's maps.
 */
package org.zaldatec.seal.sdk.cert.sign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.renlelio.mshield.MShieldTestBase;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.mshield.EventCert;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResultBatch;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCASource;
import org.zaldatec.seal.sdk.cert.sign.utils.CertNet;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.server.CaService;
import standin.server.CloudService;

/** The certificate screens, opened as EZCACertImpl opens them, against the cloud and custom server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CertScreensTest extends MShieldTestBase {
    /**
     * MOBILE is the number that pwdScreen registers and whose SMS codes the tests read back from
     * `cloud`; NEW_MOBILE is the target of the mobile change.
     */
    private static final String MOBILE = "13800000001";
    private static final String NEW_MOBILE = "13900000002";
    /**
     * An 18-character ID; pwdScreen checks that the user screen masks it as its first and last
     * characters around 16 stars.
     */
    private static final String CARD = "110101199001011234";
    /**
     * Configured as loginName; custom-server users, agencies and authorisation requests are keyed
     * by it.
     */
    private static final String LOGIN = "zhangsan";

    /**
     * Holds the last result delivered by an SDK callback, which may be set from a worker thread.
     * `await(result::get)` waits for a non-null value, so a test that expects a second result must
     * first call set(null), or it gets the earlier result straight back.
     */
    private final AtomicReference<EZCAResult> result = new AtomicReference<>();
    /**
     * Its maps (cloudUsers, customUsers, appUsers, agencies, authRequests) are where tests check
     * what the screens sent.
     */
    private CloudService cloud;
    private EZCACertImpl caCert;
    /**
     * A resumed plain activity from which the SDK starts its screens; `next(host, …)` reads the
     * intents it started.
     */
    private Activity host;

    @Before
    public void setUp() {
        // The client id and secret added here match the smsClient and userClient credentials put
        // into the config below.
        CaService ca = CaService.register(server);
        ca.addClient("client", "secret");
        // The cloud service is handed `ca::issued`.
        cloud = CloudService.register(server, ca::issued);
        Properties config = new Properties();
        // All three hosts go to the one test server; customDownload later replaces customizeHost,
        // sometimes with a trailing slash.
        for (String key : new String[]{"cloudHost", "certHost", "customizeHost"}) {
            config.setProperty(key, url);
        }
        // Builds the keys smsClientId, smsClientSecret, userClientId and userClientSecret, all
        // with the credentials registered on the CA.
        for (String key : new String[]{"smsClient", "userClient"}) {
            config.setProperty(key + "Id", "client");
            config.setProperty(key + "Secret", "secret");
        }
        config.setProperty("loginName", LOGIN);
        // These settings are static, so each test sets them afresh and clearConfig drops them.
        ConfigProvider.properties = config;
        // Cleared so that no cookie kept by an earlier test is sent.
        CertNet.cookie = null;
        // Called again in the new-device test before a second download, so it is part of the
        // per-run reset of the password screen.
        CertPwdActivity.init();
        // The tests begin behind the authorisation check: the SDK's state is set as CertInitialize leaves it.
        EZCACertImpl.initHawk = false;
        caCert = new EZCACertImpl(context);
        // Both ids are "user1", which is why the Hawk keys read in these tests start with "user1".
        caCert.userId = caCert.userIdCert = "user1";
        caCert.appId = "APP1";
        // The last argument is true for SM2 here; the RSA test passes false together with
        // setSM2(false).
        caCert.initResult = caCert.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        // setup() takes the activity to resumed, so it can start the SDK's screens.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clearConfig() {
        ConfigProvider.properties = null;
        ConfigProvider.setToken(null);
        ConfigProvider.setUserId(null);
    }

    @Test
    public void downloadIssuesTheCertificateAndUploadsItToTheCloud() {
        // Checks in turn that an empty PIN and a mismatched confirmation each show a snackbar and
        // report nothing, and that a matching pair then completes the download.
        CertPwdActivity screen = pwdScreen();
        // The code is sent when the password screen opens, from a worker thread, so the test polls
        // until the cloud has one for MOBILE.
        String code = await(() -> cloud.smsCode(MOBILE));
        submit(screen, code, "", "");
        assertEquals("请输入签名口令", snackbar(screen));
        submit(screen, code, PIN, "654321");
        assertEquals("两次口令输入不一致，请重新输入口令", snackbar(screen));
        assertNull(result.get());

        submit(screen, code, PIN, PIN);
        EZCAResult done = await(result::get);
        assertEquals(0, done.getResultCode());
        // The serial in the result must equal the one the cloud recorded on the user.
        assertEquals(done.getCertSN(), cloud.cloudUser(MOBILE).get("sn"));
        assertEquals(PIN, Hawk.get("user1KeyCertPwdSuffix"));
        // Signing one byte with the PIN shows that the stored key accepts the PIN that was just
        // chosen.
        assertEquals(0, caCert.HSOF_Signature(new byte[]{1}, PIN, caCert.getSignAlg()).getResultCode());
        // Returns the screen only once it is finishing, so `await` keeps polling until it closes
        // itself.
        await(() -> screen.isFinishing() ? screen : null);
    }

    @Test
    public void rsaDownloadHoldsA2048BitKey() throws Exception {
        // Switching to RSA needs both the flag and a fresh initialise with false.
        caCert.setSM2(false);
        caCert.initResult = caCert.HSOF_Initialize("user1", "APP1", "scene1", false, url);
        assertEquals(0, download().getResultCode());
        RSAPublicKey key = (RSAPublicKey) x509(caCert.HSOF_ExportUserCert(1).getSignCert()).getPublicKey();
        // The exported signing certificate must carry a 2048-bit modulus.
        assertEquals(2048, key.getModulus().bitLength());
    }

    @Test
    public void downloadRefusesAWrongSmsCodeAndBackCancels() {
        CertPwdActivity screen = pwdScreen();
        String code = await(() -> cloud.smsCode(MOBILE));
        // Picks a code that cannot match the real one: if the real code is 123456 it sends 654321,
        // otherwise 123456.
        submit(screen, code.equals("123456") ? "654321" : "123456", PIN, PIN);
        assertEquals("验证码不正确，请重新输入验证码", snackbar(screen));
        // A refused code leaves no user on the cloud.
        assertNull(cloud.cloudUser(MOBILE));

        screen.onBackPressed();
        // Pressing back on the password screen reports 70042 through the callback.
        assertEquals(70042, result.get().getResultCode());
    }

    @Test
    public void downloadOnANewDeviceReissuesTheCloudUsersCertificate() {
        String first = download().getCertSN();
        // Deleting the key and initialising again makes the SDK hold no certificate, as on a fresh
        // device, while the cloud keeps the user from the first download.
        caCert.HSOF_DeleteKey();
        caCert.initResult = caCert.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        CertPwdActivity.init();
        // Without this, download() would return the first result at once.
        result.set(null);

        EZCAResult again = download();
        assertEquals(0, again.getResultCode());
        // The second download must give a new serial, and that serial must replace the old one on
        // the cloud user.
        assertNotEquals(first, again.getCertSN());
        assertEquals(again.getCertSN(), cloud.cloudUser(MOBILE).get("sn"));
    }

    @Test
    public void downloadThroughTheCustomServerSavesTheCertificateOnItsUser() {
        cloud.addCustomUser(LOGIN, CARD, MOBILE, "张三");
        // Version "1" with the host exactly as configured, without a trailing slash.
        String serial = customDownload("1", url);
        assertEquals(serial, cloud.customUsers.get(LOGIN).get("sn"));
    }

    @Test
    public void downloadWithTheHostsTokenUploadsThroughCertCreate() {
        // The value returned by addCustomUser is put under customizeHostToken, and version "2" is
        // used with a trailing slash on the host.
        ConfigProvider.properties.setProperty("customizeHostToken", cloud.addCustomUser(LOGIN, CARD, MOBILE, "张三"));
        String serial = customDownload("2", url + "/");
        assertEquals(serial, cloud.customUsers.get(LOGIN).get("sn"));
    }

    @Test
    public void downloadThroughTheSealedAppServerSavesTheUser() {
        // The token and user id in ConfigProvider match the app registered on the cloud, and
        // version "900" is used.
        ConfigProvider.setToken("APPCODE");
        ConfigProvider.setUserId("APPID");
        cloud.addApp("APPCODE", "APPID");
        String serial = customDownload("900", url + "/");
        // This path keys the saved user by the card number, with the serial under userCertsn and
        // the number under userMobile.
        assertEquals(serial, cloud.appUsers.get(CARD).get("userCertsn"));
        assertEquals(MOBILE, cloud.appUsers.get(CARD).get("userMobile"));
    }

    @Test
    public void signAsksForThePinAndReturnsAVerifyingSignature() throws Exception {
        holdCertificate();
        caCert.CertSignature(host, "合同正文", "doc-1", result::set);
        CertSignActivity screen = next(host, CertSignActivity.class);
        sign(screen, "654321");
        assertEquals("签名口令错误", snackbar(screen));
        assertNull(result.get());

        sign(screen, PIN);
        EZCAResult signed = await(result::get);
        assertEquals(0, signed.getResultCode());
        assertEquals("doc-1", signed.getDocID());
        assertTrue(verifies(signed.getSignCert(), "合同正文", signed.getSignResult()));
    }

    @Test
    public void aChosenWindowSkipsThePinScreenNextTime() {
        holdCertificate();
        caCert.CertSignature(host, "first", "doc-1", result::set);
        CertSignActivity screen = next(host, CertSignActivity.class);
        ((RadioButton) screen.findViewById(R.id.rb2)).setChecked(true);
        sign(screen, PIN);
        assertEquals(0, await(result::get).getResultCode());

        result.set(null);
        // The second signature arrives without a PIN prompt.
        caCert.CertSignature(host, "second", "doc-2", result::set);
        EZCAResult second = await(result::get);
        assertEquals(0, second.getResultCode());
        assertEquals("doc-2", second.getDocID());
        // `next` already took the first sign screen's intent, so null here means the second
        // signature started no screen.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void batchSigningSignsEachSourceUnderItsSerial() throws Exception {
        holdCertificate();
        AtomicReference<EZCAResultBatch> batch = new AtomicReference<>();
        // Two sources, with null passed between the document id and the callback.
        caCert.CertSignature(host, Arrays.asList(source("s1", "一"), source("s2", "二")), "doc-1", null, batch::set);
        sign(next(host, CertSignActivity.class), PIN);

        List<EZCAResultBatch.ResultBatch> signed = await(batch::get).getData();
        // Results come back in the order of the sources, each under its own serial.
        assertEquals("s2", signed.get(1).getSerial());
        EZCAResult second = signed.get(1).getResult();
        // The second result's signature must verify over the second source's text.
        assertTrue(verifies(second.getSignCert(), "二", second.getSignResult()));
    }

    @Test
    public void aCachedKeyThatCannotSignIsReportedAsAFailure() {
        holdCertificate();
        // A cached entry with the real certificate but a private key string that is not a key,
        // ending one hour (3 600 000 ms) from now.
        EventCert cached = new EventCert();
        cached.setCert(caCert.HSOF_ExportUserCert(1).getSignCert());
        cached.setPrivateKey("not a key");
        cached.setEndTime(System.currentTimeMillis() + 3600000);
        Hawk.put("user1KeyEventCertSuffix", cached);
        caCert.CertSignature(host, "text", "doc-1", result::set);
        sign(next(host, CertSignActivity.class), PIN);

        // Signing then reports 70033 and leaves no user1KeyCertTimeSuffix entry.
        assertEquals(70033, await(result::get).getResultCode());
        assertNull(Hawk.get("user1KeyCertTimeSuffix"));
    }

    @Test
    public void showDisplaysTheHeldCertificate() throws Exception {
        holdCertificate();
        X509Certificate cert = x509(caCert.HSOF_ExportUserCert(1).getSignCert());
        caCert.GetCertItemInfo(host, result::set);
        CertShowActivity screen = next(host, CertShowActivity.class);
        // The serial is expected in uppercase hexadecimal, using Locale.US so the case does not
        // depend on the device locale.
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(Locale.US), text(screen, R.id.sn));
        assertEquals("张三", text(screen, R.id.dn));
        assertEquals("SM2", text(screen, R.id.sig_alg_name));
        // Both validity dates are expected in this pattern, in the default time zone on both
        // sides.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(format.format(cert.getNotBefore()), text(screen, R.id.stime));
        assertEquals(format.format(cert.getNotAfter()), text(screen, R.id.etime));

        screen.onBackPressed();
        // Back on the details screen reports 70042, the same code as back on the download screen.
        assertEquals(70042, result.get().getResultCode());
    }

    @Test
    public void changeMobileChecksBothNumbersBySmsAndUpdatesTheCloudUser() {
        // The returned map is the one stored on the cloud, so the update to its mobile can be read
        // from it.
        Map<String, String> user = cloudUser("U1", MOBILE);
        caCert.ChangeUserMobile(host, result::set);
        // The first screen checks the current number and then opens a second screen for the new
        // number.
        ChangeMobileActivity first = next(host, ChangeMobileActivity.class);
        verifyNumber(first, MOBILE);
        ChangeMobileActivity second = next(first, ChangeMobileActivity.class);
        verifyNumber(second, NEW_MOBILE);

        EZCAResult changed = await(result::get);
        assertEquals(0, changed.getResultCode());
        // The result and the cloud user must both carry the new number.
        assertEquals(NEW_MOBILE, changed.getMobile());
        assertEquals(NEW_MOBILE, user.get("mobile"));
    }

    @Test
    public void aRefusedMobileChangeKeepsTheScreenOpen() {
        cloudUser("U1", MOBILE);
        // The only difference from the successful case is a second cloud user that already holds
        // NEW_MOBILE.
        cloudUser("U2", NEW_MOBILE);
        caCert.ChangeUserMobile(host, result::set);
        ChangeMobileActivity first = next(host, ChangeMobileActivity.class);
        verifyNumber(first, MOBILE);
        ChangeMobileActivity second = next(first, ChangeMobileActivity.class);
        verifyNumber(second, NEW_MOBILE);

        // The refusal shows a snackbar while the second screen stays open, and no result is
        // delivered.
        assertEquals("操作失败，请重试", await(() -> snackbar(second)));
        assertFalse(second.isFinishing());
        assertNull(result.get());
    }

    @Test
    public void aForgottenPinIsChangedAfterTheSmsCheck() {
        holdCertificate();
        CertSignActivity signScreen = signScreenForgetting();
        ShadowActivity.IntentForResult request = shadowOf(signScreen).getNextStartedActivityForResult();
        // 17 is the request code the sign screen uses for the PIN change.
        assertEquals(17, request.requestCode);
        ChangePwdActivity screen = Robolectric.buildActivity(ChangePwdActivity.class, request.intent).setup().get();
        submit(screen, await(() -> cloud.smsCode(MOBILE)), "654321", "654321");

        await(() -> screen.isFinishing() ? screen : null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("654321", Hawk.get("user1KeyCertPwdSuffix"));
        assertEquals(0, caCert.HSOF_Signature(new byte[]{1}, "654321", caCert.getSignAlg()).getResultCode());
        // Hands the change screen's result back to the sign screen, as the framework would.
        shadowOf(signScreen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("修改密码成功", await(() -> snackbar(signScreen)));
    }

    @Test
    public void aPinChangeWithAWrongStoredPinIsRefused() {
        holdCertificate();
        // The stored PIN no longer matches the key's PIN.
        Hawk.put("user1KeyCertPwdSuffix", "111111");
        ShadowActivity.IntentForResult request = shadowOf(signScreenForgetting()).getNextStartedActivityForResult();
        ChangePwdActivity screen = Robolectric.buildActivity(ChangePwdActivity.class, request.intent).setup().get();
        submit(screen, await(() -> cloud.smsCode(MOBILE)), "654321", "654321");

        // Waits for any snackbar before checking that nothing changed.
        await(() -> snackbar(screen));
        assertFalse(screen.isFinishing());
        assertEquals("111111", Hawk.get("user1KeyCertPwdSuffix"));
        // The key still signs with the original PIN, so the refused change left it untouched.
        assertEquals(0, caCert.HSOF_Signature(new byte[]{1}, PIN, caCert.getSignAlg()).getResultCode());
    }

    @Test
    public void authorisedSigningOpensTheChosenWindowAndCloseEndsIt() {
        String authToken = customServer();
        // The QR text is "04," plus the request token, Base64-encoded by qr().
        caCert.OpenAuthorizeSignature(host, qr("04," + authToken), result::set);
        CertAuthActivity screen = next(host, CertAuthActivity.class);
        ((RadioButton) screen.findViewById(R.id.rb2)).setChecked(true);
        sign(screen, PIN);
        // After signing, every option in the time group is disabled.
        RadioGroup times = screen.findViewById(R.id.rg_time);
        for (int i = 0; i < times.getChildCount(); i++) {
            assertFalse(times.getChildAt(i).isEnabled());
        }

        EZCAResult opened = await(result::get);
        assertEquals(0, opened.getResultCode());
        CloudService.Agency agency = cloud.agencies.get(LOGIN);
        assertTrue(agency.enabled);
        // rb2 gives a timeout of 2 × 3600 = 7200 seconds on the agency.
        assertEquals(2 * 3600, agency.timeOut);
        // The reported end time is the agency start plus 7 200 000 ms, and the cloud records the
        // same end on the request.
        assertEquals(agency.start + 2 * 3600 * 1000L, opened.getAuthEndTime());
        assertEquals(opened.getAuthEndTime(), cloud.authRequests.get(authToken).end);

        result.set(null);
        // A second request while the window is open reports 70047.
        caCert.OpenAuthorizeSignature(host, qr("04," + cloud.newAuthRequest(LOGIN)), result::set);
        assertEquals(70047, await(result::get).getResultCode());

        result.set(null);
        // Closing disables the agency and removes the stored window end from Hawk.
        caCert.CloseAuthorizeSignature(result::set);
        assertEquals(0, await(result::get).getResultCode());
        assertFalse(cloud.agencies.get(LOGIN).enabled);
        assertNull(Hawk.get("user1KeyCertAuthTimeSuffix"));
    }

    @Test
    public void authorisedSigningRefusesAQrCodeOfAnotherKind() {
        String authToken = customServer();
        // The same token under the "05," prefix reports 70046, closes the screen and creates no
        // agency.
        caCert.OpenAuthorizeSignature(host, qr("05," + authToken), result::set);
        CertAuthActivity screen = next(host, CertAuthActivity.class);
        sign(screen, PIN);

        assertEquals(70046, await(result::get).getResultCode());
        await(() -> screen.isFinishing() ? screen : null);
        assertNull(cloud.agencies.get(LOGIN));
    }

    @Test
    public void aNewCloudUserIsSavedUnderTheAppsProjectCode() {
        download();
        // A new cloud user gets the appId set in setUp as its projectCode.
        assertEquals("APP1", cloud.cloudUser(MOBILE).get("projectCode"));
    }

    @Test
    public void screensThatCloseAtOnceAreDestroyedCleanly() {
        // Built without extras and destroyed at once; the test passes if neither step throws.
        Robolectric.buildActivity(CertPwdActivity.class).setup().destroy();

        ConfigProvider.properties.setProperty("isCustomizeServer", "true");
        // Opened with null on the custom server, this screen reports 70044 and must also destroy
        // without error.
        ChangeMobileActivity.openActivity(host, null, result::set);
        Robolectric.buildActivity(ChangeMobileActivity.class, shadowOf(host).getNextStartedActivity()).setup().destroy();
        assertEquals(70044, result.get().getResultCode());
    }

    @Test
    public void theTokenFlowOpensAuthorisedSigningOnceTheSdkIsInitialised() {
        // The token flow reads its bearer token and subject id from Hawk.
        Hawk.put("xtqm_token", "Bearer T");
        Hawk.put("subject_id", "S1");
        String authToken = cloud.newAuthRequest(LOGIN);
        // A null initResult makes the SDK uninitialised, and signing then reports 70041.
        caCert.initResult = null;
        CertAuthActivity.openActivity(host, authToken, LOGIN, caCert, result::set);
        sign(next(host, CertAuthActivity.class), PIN);
        assertEquals(70041, await(result::get).getResultCode());

        // holdCertificate also initialises again, so the same request now opens and its end time
        // matches the cloud's record.
        holdCertificate();
        result.set(null);
        CertAuthActivity.openActivity(host, authToken, LOGIN, caCert, result::set);
        sign(next(host, CertAuthActivity.class), PIN);
        EZCAResult opened = await(result::get);
        assertEquals(0, opened.getResultCode());
        assertEquals(opened.getAuthEndTime(), cloud.authRequests.get(authToken).end);
    }

    @Test
    public void aScreenRecreatedWhileItsRequestRunsStillReportsTheResult() {
        // Recreating each screen while its request runs must still deliver every result.
        submitThen(Activity::recreate);
    }

    @Test
    public void backRightAfterSubmittingWaitsForTheResult() {
        submitThen(screen -> {
            // Back right after submitting must not close the screen, and the result must still
            // arrive.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
        });
    }

    @Test
    public void aPinChangeOnARecreatedScreenStoresTheNewPin() {
        holdCertificate();
        ActivityController<ChangePwdActivity> controller = Robolectric.buildActivity(ChangePwdActivity.class,
                shadowOf(signScreenForgetting()).getNextStartedActivity()).setup();
        // Recreating the change screen sends another code, so the submit waits for one that
        // differs from the first.
        String first = await(() -> cloud.smsCode(MOBILE));
        controller.recreate();
        submit(controller.get(), newSmsCode(first), "654321", "654321");
        // Returns null until the new PIN is stored, because `await` only accepts a non-null value.
        await(() -> "654321".equals(Hawk.get("user1KeyCertPwdSuffix")) ? true : null);
        assertEquals(0, caCert.HSOF_Signature(new byte[]{1}, "654321", caCert.getSignAlg()).getResultCode());
    }

    /** Downloads, changes the PIN and a mobile, and opens authorised signing, doing `meanwhile` to each screen as its request starts. */
    private void submitThen(Consumer<Activity> meanwhile) {
        // Download with PIN.
        CertPwdActivity pwd = pwdScreen();
        submit(pwd, await(() -> cloud.smsCode(MOBILE)), PIN, PIN);
        meanwhile.accept(pwd);
        assertEquals(0, await(result::get).getResultCode());

        // Read before the change screen opens so that newSmsCode can wait for the code sent for
        // that screen.
        String sent = cloud.smsCode(MOBILE);
        ChangePwdActivity changePwd = next(signScreenForgetting(), ChangePwdActivity.class);
        submit(changePwd, newSmsCode(sent), "654321", "654321");
        meanwhile.accept(changePwd);
        // The PIN change posts no callback, so the test waits for the stored PIN instead.
        await(() -> "654321".equals(Hawk.get("user1KeyCertPwdSuffix")) ? true : null);

        result.set(null);
        // A separate user and number pair, so the earlier download does not affect this change.
        cloudUser("U9", "13700000003");
        caCert.ChangeUserMobile(host, result::set);
        ChangeMobileActivity first = next(host, ChangeMobileActivity.class);
        verifyNumber(first, "13700000003");
        ChangeMobileActivity second = next(first, ChangeMobileActivity.class);
        verifyNumber(second, "13600000004");
        meanwhile.accept(second);
        assertEquals("13600000004", await(result::get).getMobile());

        result.set(null);
        // The custom server is used for the authorisation, and its user is keyed by LOGIN.
        ConfigProvider.properties.setProperty("isCustomizeServer", "true");
        cloud.addCustomUser(LOGIN, CARD, MOBILE, "张三");
        caCert.OpenAuthorizeSignature(host, qr("04," + cloud.newAuthRequest(LOGIN)), result::set);
        CertAuthActivity auth = next(host, CertAuthActivity.class);
        // Signs with 654321 because the change above replaced PIN.
        sign(auth, "654321");
        meanwhile.accept(auth);
        assertEquals(0, await(result::get).getResultCode());
    }

    // ---- helpers

    /** CertDownload → CertUserActivity → CertPwdActivity, as a user without a certificate reaches it. */
    private CertPwdActivity pwdScreen() {
        // Fills only the name, card number and mobile that the download screens read.
        CertUser user = new CertUser();
        user.setUserName("张三");
        user.setCardNo(CARD);
        user.setMobile(MOBILE);
        caCert.CertDownload(host, user, result::set);
        CertUserActivity userScreen = next(host, CertUserActivity.class);
        assertEquals("1****************4", text(userScreen, R.id.tv_id));
        // Clicks download with a null view.
        userScreen.onClickDownload(null);
        return next(userScreen, CertPwdActivity.class);
    }

    /**
     * Runs the whole download with matching PINs. It returns the first non-null result, so callers
     * that reuse `result` clear it first.
     */
    private EZCAResult download() {
        CertPwdActivity screen = pwdScreen();
        submit(screen, await(() -> cloud.smsCode(MOBILE)), PIN, PIN);
        return await(result::get);
    }

    /** Downloads through the custom server of the given version and returns the certificate's serial. */
    private String customDownload(String version, String customizeHost) {
        // These settings stay until clearConfig runs after the test.
        ConfigProvider.properties.setProperty("isCustomizeServer", "true");
        ConfigProvider.properties.setProperty("customizeVersion", version);
        ConfigProvider.properties.setProperty("customizeHost", customizeHost);
        EZCAResult done = download();
        assertEquals(0, done.getResultCode());
        return done.getCertSN();
    }

    /** The SafeBox holds a certificate from the box stand-in and its PIN is stored, as after a download. */
    private void holdCertificate() {
        // `apply` comes from the base class and must return 0; initialise is then run again so
        // that initResult reflects the certificate now held.
        assertEquals(0, apply(caCert, true).getResultCode());
        caCert.initResult = caCert.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        // Stores the PIN and number under the keys that the sign and PIN-change screens read.
        Hawk.put("user1KeyCertPwdSuffix", PIN);
        Hawk.put("user1KeyCertPhoneSuffix", MOBILE);
    }

    /** Switches to the custom server and returns an authorisation request of its user. */
    private String customServer() {
        // Holds a certificate first, because authorisation signs with it.
        holdCertificate();
        ConfigProvider.properties.setProperty("isCustomizeServer", "true");
        cloud.addCustomUser(LOGIN, CARD, MOBILE, "张三");
        return cloud.newAuthRequest(LOGIN);
    }

    private CertSignActivity signScreenForgetting() {
        // Opens the sign screen and clicks forget, passing the sign button view; the
        // ChangePwdActivity intent is then waiting on this screen's shadow.
        caCert.CertSignature(host, "text", "doc-1", result::set);
        CertSignActivity screen = next(host, CertSignActivity.class);
        screen.onClickForget(screen.findViewById(R.id.btn_sing));
        return screen;
    }

    /** Waits for an SMS code to MOBILE other than the one sent before. */
    private String newSmsCode(String previous) {
        // Yields null while the cloud still has the previous code, so `await` keeps polling until
        // a new code is sent.
        return await(() -> previous.equals(cloud.smsCode(MOBILE)) ? null : cloud.smsCode(MOBILE));
    }

    private Map<String, String> cloudUser(String id, String mobile) {
        // Insertion-ordered map with id and mobile, put straight into the cloud's users.
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("mobile", mobile);
        cloud.cloudUsers.put(id, user);
        return user;
    }

    private void verifyNumber(ChangeMobileActivity screen, String mobile) {
        ((TextView) screen.findViewById(R.id.tv_mobile)).setText(mobile);
        screen.findViewById(R.id.btn_sendVer).performClick();
        ((TextView) screen.findViewById(R.id.tv_verification)).setText(await(() -> cloud.smsCode(mobile)));
        screen.findViewById(R.id.btn_ok).performClick();
    }

    private static void submit(Activity screen, String code, String pin, String confirm) {
        ((TextView) screen.findViewById(R.id.tv_verification)).setText(code);
        ((TextView) screen.findViewById(R.id.tv_pwd)).setText(pin);
        ((TextView) screen.findViewById(R.id.tv_pwd_sure)).setText(confirm);
        screen.findViewById(R.id.btn_ok).performClick();
    }

    private static void sign(Activity screen, String pin) {
        ((TextView) screen.findViewById(R.id.tv_pwd)).setText(pin);
        screen.findViewById(R.id.btn_sing).performClick();
    }

    private static EZCASource source(String serial, String text) {
        EZCASource source = new EZCASource();
        source.setSerial(serial);
        source.setSource(text);
        return source;
    }

    private static String qr(String text) {
        // Base64 of the UTF-8 bytes, for example of "04," plus a request token.
        return Base64.toBase64String(text.getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits until the source screen has started an activity; each call takes that intent, so
        // successive calls return the screens in the order they were started.
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        // Fails if the started screen is not the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the newest snackbar on the screen, or null. */
    private static String snackbar(Activity screen) {
        // Advances the main looper's clock by 1.5 s and runs what falls due, so that a snackbar
        // posted by the click is attached before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return snackbarIn(screen.getWindow().getDecorView());
    }

    private static String snackbarIn(View view) {
        // Searches depth-first; a match found later in a child replaces an earlier one, so the
        // last snackbar text in traversal order is returned, or null when there is none.
        String found = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inChild = snackbarIn(((ViewGroup) view).getChildAt(i));
                found = inChild == null ? found : inChild;
            }
        }
        return found;
    }

    /** Runs the main looper until the worker threads have produced a value. */
    private static <T> T await(Supplier<T> value) {
        // Fails after 30 seconds without a value.
        long end = System.currentTimeMillis() + 30000;
        T got;
        while ((got = value.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks that worker threads posted to the main thread, then sleeps 10 ms
            // so those threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // One more idle so that work posted together with the value runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    private static X509Certificate x509(String base64) throws Exception {
        // Parses Base64 DER with the BouncyCastle provider, which handles the SM2 keys these
        // certificates carry.
        return (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                .generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    private static boolean verifies(String cert, String text, String signature) throws Exception {
        // SM3withSM2 over the UTF-8 bytes of the text, with the Base64-decoded signature, so this
        // check only suits SM2 certificates.
        Signature verifier = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        verifier.initVerify(x509(cert).getPublicKey());
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.decode(signature));
    }
}
