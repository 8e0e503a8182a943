/*
 * Tests the SOF key layer beneath the safe box. It covers signature, PKCS#7 and
 * certificate-operation objects handed out by safeBox.mKeyWithPin or built on the static
 * MKeyImpl.device, plus the mapping of device and network codes onto interface codes. Most tests
 * first initialise and apply through the test base. Calls that fail by returning null or false
 * leave their reason in the static ProcessCode.resultCode, which the tests read straight after the
 * failing call. Tests that swap MKeyImpl.device or register new services change shared state for
 * whatever runs after them.
 */
package com.renlelio.mshield;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlelio.mshield.hskf.device.DeviceFactory;
import com.renlelio.mshield.hskf.device.SoftDevice;
import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.renlelio.mshield.sof.constant.NetResultConstant;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultConstant;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.DisEnvDataResultVo;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.SignResultVo;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.mkey.impl.MKeyImpl;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.pkcs7.impl.PKCS7Impl;
import com.renlelio.mshield.sof.pkcs7.impl.PKCS7NoPinImpl;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.BoxService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The key layer as MKeyImpl hands it out (certificates come from the box service stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SofKeyLayerTest extends MShieldTestBase {
    /**
     * Mixed ASCII and non-ASCII text, encoded with the platform charset. Results are compared
     * through new String(DATA) with the same charset.
     */
    private static final byte[] DATA = "hello 世界".getBytes();

    @Test
    public void signsAttachedAndDetachedPkcs7AndReadsThem() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        apply(safeBox, true);
        // A signature object for scene1, container SM2_1 and SM3_SM2. Asking the same container
        // for SHA1_RSA gives null instead of an object.
        SignatureWithPin signature = safeBox.mKeyWithPin.getSignatureInstance("scene1", "SM2_1", "SM3_SM2");
        SignResultVo attached = signature.signDataByP7(DATA, PIN);
        assertTrue(signature.verifyDataByP7(attached.getSignData()));
        // In the detached form the content is not embedded, so verification takes the original
        // bytes, and different bytes must fail.
        SignResultVo detached = signature.signDataByP7De(DATA, PIN);
        assertTrue(signature.verifyDataByP7De(detached.getSignData(), DATA));
        assertFalse(signature.verifyDataByP7De(detached.getSignData(), "other".getBytes()));
        assertNull(safeBox.mKeyWithPin.getSignatureInstance("scene1", "SM2_1", "SHA1_RSA"));

        PKCS7WithPin p7 = safeBox.mKeyWithPin.getPKCS7Instance("scene1", "SM2_1");
        // The second argument picks what is read back: 1 returns the embedded content, 3 the
        // signer certificate and 2 a raw signature that verifyData accepts over DATA. A last
        // argument of 1 returns null and sets the not-supported code.
        assertEquals(new String(DATA), p7.getP7SignDataInfo(attached.getSignData(), 1, 0));
        assertEquals(attached.getCert(), p7.getP7SignDataInfo(attached.getSignData(), 3, 0));
        assertTrue(signature.verifyData(p7.getP7SignDataInfo(detached.getSignData(), 2, 0), DATA, detached.getCert()));
        assertNull(p7.getP7SignDataInfo(attached.getSignData(), 1, 1));
        assertEquals(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultCode(), ProcessCode.resultCode);
    }

    @Test
    public void envelopeOpensWithPlainEncryptedAndCachedPin() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        String encCert = apply(safeBox, true).getEncCert();
        // Built directly on the shared device, PKCS7Impl takes the plain PIN. A wrong PIN gives
        // null rather than an exception, and RC4 is refused with null plus the not-supported code.
        PKCS7Impl p7 = new PKCS7Impl(MKeyImpl.device, "user1", "scene1", "SM2_1");
        String env = p7.envData(encCert, "SM4_CBC", DATA);
        assertEquals(new String(DATA), p7.disEnvData(PIN, env));
        assertNull(p7.disEnvData("000000", env));
        assertNull(p7.envData(encCert, "RC4", DATA));
        assertEquals(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultCode(), ProcessCode.resultCode);

        // The instance from mKeyWithPin instead expects the device-encrypted PIN; it is shown here
        // with DES_CBC.
        PKCS7WithPin device = safeBox.mKeyWithPin.getPKCS7Instance("scene1", "SM2_1");
        String desEnv = device.envData(encCert, "DES_CBC", DATA);
        assertEquals(new String(DATA), device.disEnvData(DeviceFactory.getInstance().HSKF_EncryptPin(PIN), desEnv));

        // With a PIN cached for user1, PKCS7NoPinImpl opens the envelope without one. Its answer
        // comes through a callback, stored in a one-element array because a lambda can only
        // capture effectively final locals. It is read at once, so the callback has run by the
        // time disEnvData returns here.
        PinStore.cachePin("user1", PIN);
        DisEnvDataResultVo[] got = new DisEnvDataResultVo[1];
        new PKCS7NoPinImpl(context, MKeyImpl.device, "user1", "scene1", "SM2_1").disEnvData(context, env, r -> got[0] = r);
        assertEquals(new String(DATA), got[0].getData());
        assertEquals(0, got[0].getResultCode());
    }

    @Test
    public void rsaEnvelopeRoundTrips() {
        SafeBoxWithPinImpl safeBox = initialized(false);
        String cert = apply(safeBox, false).getSignCert();
        PKCS7WithPin p7 = new PKCS7Impl(MKeyImpl.device, "user1", "scene1", "RSA");
        // RSA round trip with the envelope addressed to the signing certificate from the RSA
        // apply, using AES_ECB.
        assertEquals(new String(DATA), p7.disEnvData(PIN, p7.envData(cert, "AES_ECB", DATA)));
    }

    @Test
    public void generatesSignedUserCsr() throws Exception {
        SafeBoxWithPinImpl safeBox = initialized(true);
        // A CSR can be produced before any certificate is applied. The SOF layer reports success
        // as 0, not the interface OK code.
        GenCSRResultVo csr = safeBox.mKeyWithPin.getCertOperInstance("scene1", "SM2_1", "", 256, false).genUserCSR(user(), PIN);
        assertEquals(0, csr.getResultCode());
        // Checked with Bouncy Castle: the subject must hold the expected CN, and the SM2 signature
        // must verify over the DER encoding of CertificationRequestInfo with the public key the
        // request carries.
        CertificationRequest req = CertificationRequest.getInstance(Base64.getDecoder().decode(csr.getCsr()));
        assertTrue(req.getCertificationRequestInfo().getSubject().toString().contains("CN=张三"));
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ParametersWithID(PublicKeyFactory.createKey(req.getCertificationRequestInfo().getSubjectPublicKeyInfo()),
                "1234567812345678".getBytes()));
        byte[] tbs = req.getCertificationRequestInfo().getEncoded("DER");
        verifier.update(tbs, 0, tbs.length);
        assertTrue(verifier.verifySignature(req.getSignature().getOctets()));
        // An RSA container is refused for this operation with null and the algorithm-type code.
        assertNull(safeBox.mKeyWithPin.getCertOperInstance("scene1", "RSA", "", 256, false));
        assertEquals(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode(), ProcessCode.resultCode);
    }

    @Test
    public void reissueSendsSequenceNumberAndPackage() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        apply(safeBox, true);
        List<JsonObject> sent = new ArrayList<>();
        // The route wrapper records each JSON request body and still forwards it to box.handle, so
        // the service answers as usual. Entries in sent follow the order of the calls: user first,
        // then enterprise.
        server.route(BoxService.PATH + "/reissueCert", request -> {
            sent.add(JsonParser.parseString(request.text()).getAsJsonObject());
            return box.handle(request);
        });
        CertOperWithPin certOper = safeBox.mKeyWithPin.getCertOperInstance("scene1", "SM2_1", "CA", 256, false);
        // The sequence number and package arguments must reach the service as bizSeqNo and
        // encCertPackage; the other fields are not checked.
        assertEquals(0, certOper.reissueUserCert(user(), PIN, 2, "SEQ1", "PKG1", "UPN1").getResultCode());
        Enterprise enterprise = new Enterprise();
        enterprise.setEntName("某公司");
        assertEquals(0, certOper.reissueEnterpriseCert(enterprise, PIN, 2, "SEQ2", "PKG2", "UPN2").getResultCode());
        assertEquals("SEQ1", sent.get(0).get("bizSeqNo").getAsString());
        assertEquals("PKG1", sent.get(0).get("encCertPackage").getAsString());
        assertEquals("SEQ2", sent.get(1).get("bizSeqNo").getAsString());
        assertEquals("PKG2", sent.get(1).get("encCertPackage").getAsString());
    }

    @Test
    public void revocationTheServerRefusesKeepsTheCertificate() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        apply(safeBox, true);
        // Registering a fresh BoxService replaces the one that issued the certificate, so the
        // revocation is refused. The local certificate must still be exportable afterwards.
        box = BoxService.register(server);
        CertOperWithPin certOper = safeBox.mKeyWithPin.getCertOperInstance("scene1", "SM2_1", "CA", 256, false);
        assertNotEquals(0, certOper.updateCertStatus(3, "lost").getResultCode());
        assertNotNull(certOper.exportUserCert());
    }

    @Test
    public void savesOutsideCertificates() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        CCITResultVo applied = apply(safeBox, true);
        CertOperWithPin single = safeBox.mKeyWithPin.getCertOperInstance("scene1", "SM2_1", "CA", 256, false);
        // The single-certificate instance saves a certificate given only the PIN, as either a user
        // or an enterprise certificate.
        assertTrue(single.saveUserCert(applied.getSignCert(), null, PIN, null, null, null));
        assertTrue(single.saveEntCert(applied.getSignCert(), null, PIN, null, null, null));

        CertOperWithPin dual = safeBox.mKeyWithPin.getCertOperInstance("scene1", "SM2_1", "CA", 256, true);
        // The dual instance refuses this combination of encrypted key info and SM4_ECB, returning
        // false and leaving the algorithm-type code.
        assertFalse(dual.saveUserCert(applied.getSignCert(), applied.getEncCert(), PIN, new EncKeyInfo("AAAA", "X"), "SM4_ECB", null));
        assertEquals(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode(), ProcessCode.resultCode);
    }

    @Test
    public void failedDigestFailsSigning() {
        SafeBoxWithPinImpl safeBox = initialized(false);
        apply(safeBox, false);
        SignatureWithPin signature = safeBox.mKeyWithPin.getSignatureInstance("scene1", "SM2_1", "SM3_SM2");
        // With the box set up for RSA, an SM3_SM2 P7 signature on SM2_1 comes back with the
        // signature-failed code rather than throwing.
        assertEquals(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode(), signature.signDataByP7(DATA, PIN).getResultCode());
    }

    @Test
    public void emptyDeviceListsFailInsteadOfCrashing() {
        // MKeyImpl.device is replaced with subclasses whose enumeration returns null or an empty
        // list. The finally block puts back the factory instance so later tests see the normal
        // device even if an assertion fails.
        MKeyImpl mKey = (MKeyImpl) initialized(true).mKeyWithPin;
        try {
            MKeyImpl.device = new SoftDevice() {
                @Override
                public List<String> HSKF_EnumApplication() {
                    return null;
                }
            };
            // A null application list makes checkCert report not-found, and makes unlockPIN return
            // false with the not-exist code.
            assertEquals(ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode(), mKey.checkCert("scene1").getResultCode());
            assertFalse(mKey.unlockPIN());
            assertEquals(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode(), ProcessCode.resultCode);
            MKeyImpl.device = new SoftDevice() {
                @Override
                public List<String> HSKF_EnumDev(boolean present) {
                    return new ArrayList<>();
                }
            };
            // An empty device list makes initialize return the unknown-error code.
            assertEquals(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(), mKey.initialize("APP1", "user1", true).getResultCode());
        } finally {
            MKeyImpl.device = DeviceFactory.getInstance();
        }
    }

    @Test
    public void resultCodesMapToInterfaceCodes() {
        // The device's PIN-incorrect code maps to the interface's verify-failed code. An unlisted
        // code such as 0x0A000044 passes through unchanged, with the unknown-definition
        // description.
        MKeyResultVo pin = SoResultConstant.transferSOFResultVo(SoResultConstant.SAR_PIN_INCORRECT);
        assertEquals(ResultCodeConstant.SAR_PIN_VERIFY_FAILED.getResultCode(), pin.getResultCode());
        MKeyResultVo unknownSo = SoResultConstant.transferSOFResultVo(0x0A000044);
        assertEquals(0x0A000044, unknownSo.getResultCode());
        assertEquals("未知错误定义", unknownSo.getResultDesc());

        // The network code "0190" maps to the network PIN-verify code. The network-error code
        // comes back as the number 8005, and its description is the given message followed by a
        // reference-code suffix holding 8005.
        assertEquals(ResultCodeConstant.SAR_NET_VERIFY_PIN_ERROR.getResultCode(),
                NetResultConstant.transferSOFResultVo(new NetResultVo("0190", "x")).getResultCode());
        MKeyResultVo unknownNet = NetResultConstant.transferSOFResultVo(new NetResultVo(
                NetResultConstant.NET_NETWORK_ERROR.getResultCode(), "网络服务异常"));
        assertEquals(8005, unknownNet.getResultCode());
        assertEquals("网络服务异常，参考码：8005", unknownNet.getResultDesc());
        // A null network result maps to the input-data error instead of failing.
        assertEquals(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode(), NetResultConstant.transferSOFResultVo(null).getResultCode());
    }

    @Test
    public void unreachableServiceFailsInitialize() throws Exception {
        // A new box that has not been through initialized. With the server stopped, Initialize
        // returns 8005 and isInit stays false. The server is started again for later tests.
        SafeBoxWithPinImpl safeBox = new SafeBoxWithPinImpl(context);
        stopServer();
        CCITResultVo result = safeBox.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        assertEquals(8005, result.getResultCode());
        assertFalse(safeBox.isInit);
        startServer();
    }
}
