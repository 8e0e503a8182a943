/*
 * Tests the certificate SDK in both its V1 (EZCACertImpl) and V2 (EZCACertImplV2) forms, using the
 * box service of the test base and a CA service registered in setUp with one client. pastCheck
 * calls private SDK steps reflectively. initialised uses it to give a V2 SDK that holds a box
 * certificate, a cached PIN and an open PIN-free window. Callbacks add results to one queue, and
 * next waits for each one. Tests that require a single answer sleep briefly and then require the
 * queue to be empty. Per-user state lives in Hawk under user-plus-suffix keys, and
 * ConfigProvider.properties is cleared before and after each test.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;
import com.renlelio.mshield.MShieldTestBase;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.mshield.EventCert;
import org.zaldatec.seal.sdk.cert.sign.ui.CertUserActivity;
import org.zaldatec.seal.sdk.cert.sign.utils.CSPKUtil;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.P10Request;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.CaService;

/**
 * The certificate SDK against the stand-in box and CA services. CertInitialize is gated by the authorisation
 * check (EZCACertImpl.authSecret), which no test passes: the tests of initialisation call the code that runs
 * after the check, and the check is shown refusing.
 */
@RunWith(RobolectricTestRunner.class)
public class EZCACertTest extends MShieldTestBase {
    /**
     * Hawk keys are this name plus a suffix, for example "user1KeyEventCertSuffix".
     */
    private static final String USER = "user1";

    /**
     * One queue serves both callback types. next() casts to whatever type the call site expects,
     * so a wrong expectation fails with ClassCastException at the assignment.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final CertResultBack back = results::add;
    private final CertResultBatchBack batchBack = results::add;

    @Before
    public void setUp() {
        // The client id and secret registered here are the ones initialised passes. Clearing the
        // flags lets Hawk set up again. unseal and resetParameter set app id, scene and host for
        // the short CertInitialize form.
        CaService.register(server).addClient("client1", "secret1");
        ConfigProvider.properties = null;
        EZCACertImpl.initHawk = false;
        EZCACert.unseal(context);
        EZCACert.resetParameter("APP1", "scene1", url);
    }

    @After
    public void clearConfig() {
        ConfigProvider.properties = null;
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // Waits up to 30 seconds. A null after the timeout fails the test with "no callback".
        Object result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return (T) result;
    }

    /** Runs a private step of the SDK that comes after the authorisation check. */
    private static void pastCheck(Object impl, String name, Object... args) throws Exception {
        // The search runs from the runtime class up through its superclasses, so methods declared
        // privately in a parent are found from a subclass. The first method with a matching name
        // is invoked, overloads are not told apart, and an exception thrown inside comes out
        // wrapped in InvocationTargetException.
        for (Class<?> type = impl.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(impl, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A V2 SDK whose user holds a certificate in the box service: the 13-argument form, called as the signing
     * screen calls it, writes its arguments into the configuration and is refused by the check; the initialisation
     * it hands to the executor then runs with the configuration's app id, scene and host, on SM2, and the PIN-free
     * window is opened.
     */
    private EZCACertImplV2 initialised(String eventAccount) throws Exception {
        EZCACertImplV2 impl = new EZCACertImplV2(context);
        impl.HSOF_Initialize(USER, "APP1", "scene1", true, url);
        assertEquals(0, apply(impl, true).getResultCode());
        impl.CertInitialize(context, USER, "APP1", "scene1", "", "", "client1", "secret1", url, eventAccount, 2, null, back);
        // The 13-argument form answers with 70011, the authorisation refusal, before anything else
        // happens.
        assertEquals(70011, this.<EZCAResult>next().getResultCode());
        // The arguments are read back from ConfigProvider, so the step runs with what
        // CertInitialize wrote there.
        pastCheck(impl, "initializeInBackground", back, ConfigProvider.getAppId(), ConfigProvider.getScene(), true,
                ConfigProvider.getHost(), USER, false, eventAccount, context, null);
        assertEquals(0, this.<EZCAResult>next().getResultCode());
        // Caches the PIN and sets the time entry 60000 ms, one minute, ahead. That opens the
        // PIN-free window the signing tests use.
        Hawk.put(USER + "KeyCertPwdSuffix", PIN);
        Hawk.put(USER + "KeyCertTimeSuffix", System.currentTimeMillis() + 60000);
        return impl;
    }

    /**
     * No user id is given, so SM2Signer applies its default one. The text is encoded as UTF-8
     * before verification.
     */
    private static boolean verifies(String base64Cert, String text, String base64Signature) throws Exception {
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, PublicKeyFactory.createKey(
                Certificate.getInstance(Base64.decode(base64Cert)).getSubjectPublicKeyInfo()));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(Base64.decode(base64Signature));
    }

    @Test
    public void unsealAndResetParameterConfigureTheShortInitialize() throws Exception {
        EZCACertImpl impl = new EZCACertImpl(context);
        // With properties cleared, the short form lacks its parameters and returns 70022. After
        // unseal and resetParameter, the same call gets as far as the authorisation check.
        ConfigProvider.properties = null;
        impl.CertInitialize(USER, back);
        assertEquals(70022, this.<EZCAResult>next().getResultCode());

        EZCACert.unseal(context);
        EZCACert.resetParameter("APP1", "scene1", url);
        impl.CertInitialize(USER, back);
        // past the argument check: what answers now is the authorisation check
        assertEquals(70011, this.<EZCAResult>next().getResultCode());
    }

    @Test
    public void initialiseRefusesMissingArgumentsThenTheAuthorisationCheck() throws Exception {
        EZCACertImplV2 impl = new EZCACertImplV2(context);
        // A long form carrying a secret still meets the authorisation refusal, with its message.
        // An empty app id or a null user returns 70022. getInitResult stays null because nothing
        // past the checks ran.
        impl.CertInitialize(USER, "APP1", "scene1", true, "some-secret", url, "acct", back);
        EZCAResult refused = next();
        assertEquals(70011, refused.getResultCode());
        assertEquals("授权失败", refused.getResultMsg());
        impl.CertInitialize(USER, "", "scene1", true, null, url, back);
        assertEquals(70022, this.<EZCAResult>next().getResultCode());
        impl.CertInitialize(context, null, "APP1", "zhcl", "", "", "", "", url, "", 2, null, back);
        assertEquals(70022, this.<EZCAResult>next().getResultCode());
        assertNull(impl.getInitResult());
    }

    @Test
    public void localPinAndSerialStayBehindTheAuthorisationCheck() {
        EZCACertImplV2 impl = new EZCACertImplV2(context);
        // The stored PIN and serial are not handed out: both lookups return an empty string.
        Hawk.put(USER + "KeyCertPwdSuffix", PIN);
        Hawk.put(USER + "KeyCertSNSuffix", "0a1b");
        assertEquals("", impl.LocalCertPwd(USER, "some-secret"));
        assertEquals("", impl.LocalCertSN(USER, null));
    }

    @Test
    public void initialiseWithoutCertificateOpensTheDownload() throws Exception {
        EZCACertImplV2 impl = new EZCACertImplV2(context);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CertUser user = new CertUser();
        user.setUserName("张三");
        user.setCardNo("110101199003074514");
        user.setMobile("13800000000");
        // Runs the step directly with a host activity and a CertUser. With no certificate it
        // starts CertUserActivity on the host and records not-exist in getInitResult. It sends no
        // callback at all.
        pastCheck(impl, "initializeInBackground", back, "APP1", "scene1", true, url, USER, false, "", host, user);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CertUserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("证书不存在", impl.getInitResult().getResultMsg());
        assertTrue(results.isEmpty());
    }

    @Test
    public void initialiseWithEventAccountCachesAnIssuedEventCertificate() throws Exception {
        // With an event account, initialisation obtains an event certificate from the CA and
        // caches it. The cached entry has a private key, a future end time and the expected CN.
        initialised("acct1");
        EventCert cert = Hawk.get(USER + "KeyEventCertSuffix");
        assertNotNull(cert.getPrivateKey());
        assertTrue(cert.getEndTime() > System.currentTimeMillis());
        assertTrue(CSPKUtil.parseBase64Cert(cert.getCert()).get("name").toString().contains("CN=张三"));
    }

    @Test
    public void refusedEventRequestDropsTheCachedCertificate() throws Exception {
        EventCert old = new EventCert();
        old.setEndTime(System.currentTimeMillis() - 1000);
        Hawk.put(USER + "KeyEventCertSuffix", old);
        // The re-registered CA knows no client, so the event request fails. The expired entry
        // already cached is then removed rather than kept.
        CaService.register(server);  // a CA that knows no client
        initialised("acct1");
        assertNull(Hawk.get(USER + "KeyEventCertSuffix"));
    }

    @Test
    public void v1InitialiseRequestsAnEventCertificateOnlyInTheLongForm() throws Exception {
        EZCACertImpl impl = new EZCACertImpl(context);
        impl.HSOF_Initialize(USER, "APP1", "scene1", true, url);
        assertEquals(0, apply(impl, true).getResultCode());
        // Only the client id and secret are set, at the ninth and tenth positions. initCert leaves
        // no event certificate, while initCertAndApply stores one.
        ConfigProvider.updateConfig(null, null, null, null, null, null, null, null, "client1", "secret1",
                null, null, null, null, null);
        pastCheck(impl, "initCert", back, "APP1", "scene1", true, url, USER);
        assertEquals(0, this.<EZCAResult>next().getResultCode());
        assertNull(Hawk.get(USER + "KeyEventCertSuffix"));

        pastCheck(impl, "initCertAndApply", back, "APP1", "scene1", true, url, USER, false, null);
        assertEquals(0, this.<EZCAResult>next().getResultCode());
        EventCert cert = Hawk.get(USER + "KeyEventCertSuffix");
        assertTrue(cert.getEndTime() > System.currentTimeMillis());
    }

    @Test
    public void rsaEventCertificateHasA2048BitKeyRequestedWithSha256() throws Exception {
        // The RSA P10 request is signed with SHA-256.
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(
                new P10Request().createP10RequestForAlgorithm("RSA", "CN=张三, C=CN").get("p10")));
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, p10.getSignatureAlgorithm().getAlgorithm());

        EZCACertImpl impl = new EZCACertImpl(context);
        // setSM2(false) comes before HSOF_Initialize so that both the box and the event
        // certificate use RSA; the key is then checked at 2048 bits.
        impl.setSM2(false);
        impl.HSOF_Initialize(USER, "APP1", "scene1", false, url);
        assertEquals(0, apply(impl, false).getResultCode());
        ConfigProvider.updateConfig(null, null, null, null, null, null, null, null, "client1", "secret1",
                null, null, null, null, null);
        pastCheck(impl, "initCertAndApply", back, "APP1", "scene1", false, url, USER, false, null);
        assertEquals(0, this.<EZCAResult>next().getResultCode());
        EventCert cert = Hawk.get(USER + "KeyEventCertSuffix");
        RSAKeyParameters key = (RSAKeyParameters) PublicKeyFactory.createKey(
                Certificate.getInstance(Base64.decode(cert.getCert())).getSubjectPublicKeyInfo());
        assertEquals(2048, key.getModulus().bitLength());
    }

    @Test
    public void pinFreeSignatureUsesTheEventCertificate() throws Exception {
        EZCACertImplV2 impl = initialised("acct1");
        // With the window open, signing uses the cached event certificate: the returned signCert
        // is identical to it, and no screen is started.
        impl.CertSignature(context, "合同原文", "doc1", back);
        EZCAResult signed = next();
        assertEquals(0, signed.getResultCode());
        assertEquals("doc1", signed.getDocID());
        EventCert cert = Hawk.get(USER + "KeyEventCertSuffix");
        assertEquals(cert.getCert(), signed.getSignCert());
        assertTrue(verifies(signed.getSignCert(), "合同原文", signed.getSignResult()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void batchSignatureAnswersOnceWithEveryItem() throws Exception {
        EZCACertImplV2 impl = initialised("");
        // A batch produces one callback holding one item per source, in order, with serials kept.
        // The phone number is recorded. After a 300 ms wait an empty queue shows that no second
        // callback came.
        impl.CertSignature(context, Arrays.asList(new EZCASource("1", "甲"), new EZCASource("2", "乙")), "doc2",
                "13800000000", batchBack);
        EZCAResultBatch batch = next();
        assertEquals(2, batch.getData().size());
        assertEquals("2", batch.getData().get(1).getSerial());
        EZCAResult second = batch.getData().get(1).getResult();
        assertTrue(verifies(second.getSignCert(), "乙", second.getSignResult()));
        assertEquals("13800000000", impl.getPhone());
        Thread.sleep(300);
        assertTrue(results.isEmpty());
    }

    @Test
    public void synchronousSignatureUsesTheBoxWithTheCachedPin() throws Exception {
        EZCACertImplV2 impl = initialised("");
        // The synchronous form returns directly, signed by the box with the cached PIN.
        EZCAResult signed = impl.CertSignature("原文".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, signed.getResultCode());
        assertTrue(verifies(signed.getSignCert(), "原文", signed.getSignResult()));
    }

    @Test
    public void expiredOrBrokenEventCertificateFailsOnce() throws Exception {
        EZCACertImplV2 impl = initialised("");
        // An end time already past makes both the single and the batch form answer 70041.
        EventCert cert = new EventCert();
        cert.setCert("AA==");
        cert.setEndTime(System.currentTimeMillis() - 1000);
        Hawk.put(USER + "KeyEventCertSuffix", cert);
        impl.CertSignature(context, "x", "doc3", back);
        assertEquals(70041, this.<EZCAResult>next().getResultCode());
        impl.CertSignature(context, Arrays.asList(new EZCASource("1", "a"), new EZCASource("2", "b")), "doc3", null,
                batchBack);
        assertEquals(70041, this.<EZCAResultBatch>next().getResultCode());

        // A current certificate whose private key cannot be parsed answers 70033, with no
        // signature and only one answer.
        cert.setEndTime(System.currentTimeMillis() + 60000);
        cert.setPrivateKey("not a key");
        Hawk.put(USER + "KeyEventCertSuffix", cert);
        impl.CertSignature(context, "x", "doc3", back);
        EZCAResult failed = next();
        assertEquals(70033, failed.getResultCode());
        assertNull(failed.getSignResult());
        Thread.sleep(300);
        assertTrue(results.isEmpty());
    }

    @Test
    public void unknownSignEncodingFailsOnceWithoutOpeningTheSignScreen() throws Exception {
        EZCACertImplV2 impl = initialised("");
        // The seventh position sets the signing encoding to a charset name that does not exist.
        // Both forms answer 70049 once, and no sign screen is started.
        ConfigProvider.updateConfig(null, null, null, null, null, null, "no-such-charset", null, null, null, null, null,
                null, null, null);
        impl.CertSignature(context, "x", "doc4", back);
        assertEquals(70049, this.<EZCAResult>next().getResultCode());
        impl.CertSignature(context, Arrays.asList(new EZCASource("1", "a"), new EZCASource("2", "b")), "doc4", null,
                batchBack);
        assertEquals(70049, this.<EZCAResultBatch>next().getResultCode());
        Thread.sleep(300);
        assertTrue(results.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
