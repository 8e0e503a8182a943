package com.renlelio.mshield;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultCode;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SafeBoxWithPinImplTest extends MShieldTestBase {
    private static final int OK = ResultCodeConstant.SAR_OK.getResultCode();
    private static final byte[] DATA = "合同原文".getBytes();

    @Test
    public void appliesThenSignsAndVerifiesSm2() throws Exception {
        SafeBoxWithPinImpl safeBox = initialized(true);
        assertEquals(ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode(), safeBox.mCCITResultVo.getResultCode());
        CCITResultVo applied = apply(safeBox, true);
        assertEquals(applied.toString(), OK, applied.getResultCode());
        assertNotNull(applied.getEncCert());
        assertEquals("张三", safeBox.HSOF_GetCertItemInfo().getCertInfo().getSubjectCN());

        CCITResultVo signed = safeBox.HSOF_Signature(DATA, PIN, "SM3_SM2");
        assertEquals(OK, signed.getResultCode());
        assertEquals(OK, safeBox.HSOF_VerSignature(DATA, "SM3_SM2", signed.getOutData(), signed.getSignCert()).getResultCode());
        assertEquals(ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode(),
                safeBox.HSOF_VerSignature("其他".getBytes(), "SM3_SM2", signed.getOutData(), signed.getSignCert()).getResultCode());

        // The raw signature is standard SM3withSM2 with the default user id.
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ParametersWithID(PublicKeyFactory.createKey(Certificate.getInstance(
                Base64.getDecoder().decode(signed.getSignCert())).getSubjectPublicKeyInfo()), "1234567812345678".getBytes()));
        verifier.update(DATA, 0, DATA.length);
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(signed.getOutData())));
    }

    @Test
    public void appliesThenSignsAndVerifiesRsa() {
        SafeBoxWithPinImpl safeBox = initialized(false);
        assertEquals(OK, apply(safeBox, false).getResultCode());
        CCITResultVo signed = safeBox.HSOF_SignatureP7(DATA, PIN, "SHA1_RSA", 1);
        assertEquals(OK, signed.getResultCode());
        assertEquals(OK, safeBox.HSOF_VerifyP7(DATA, "SHA1_RSA", signed.getOutData(), 1).getResultCode());
        assertNotEquals(OK, safeBox.HSOF_VerifyP7("x".getBytes(), "SHA1_RSA", signed.getOutData(), 1).getResultCode());
    }

    @Test
    public void reissuesDefersAndChangesStatus() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        String first = apply(safeBox, true).getSignCert();
        String firstEnd = safeBox.HSOF_GetCertItemInfo().getCertInfo().getEndDate();

        CCITResultVo reissued = safeBox.HSOF_ReissueCert(user(), PIN, "SM2_1", "CA", 256, "SN", "SN");
        assertEquals(OK, reissued.getResultCode());
        assertNotEquals(first, reissued.getSignCert());

        CCITResultVo deferred = safeBox.HSOF_DeferCert(PIN, "CA", 12);
        assertEquals(OK, deferred.getResultCode());
        assertTrue(safeBox.HSOF_GetCertItemInfo().getCertInfo().getEndDate().compareTo(firstEnd) > 0);

        assertEquals(OK, safeBox.HSOF_UpdateCertStatus("CA", 2).getResultCode());
        CCITResultVo frozen = safeBox.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        assertEquals(ResultCodeConstant.SAR_CERT_LOCKED.getResultCode(), frozen.getResultCode());
        assertEquals(OK, safeBox.HSOF_UpdateCertStatus("CA", 3).getResultCode());
        assertNull(safeBox.HSOF_ExportUserCert(1).getSignCert());
    }

    @Test
    public void expiredAndMissingCertificatesReachTheCaller() throws Exception {
        SafeBoxWithPinImpl safeBox = initialized(true);
        apply(safeBox, true);
        box.advanceClock(400L * 24 * 3600 * 1000);
        CCITResultVo expired = safeBox.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        assertEquals(ResultCodeConstant.SAR_CERT_EXPIRED.getResultCode(), expired.getResultCode());
        assertEquals("证书已过期", expired.getResultMsg());

        // A service that does not know the certificate: the local one is dropped.
        stopServer();
        startServer();
        CCITResultVo missing = safeBox.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        assertEquals("证书不存在", missing.getResultMsg());
        assertEquals(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode(), safeBox.HSOF_ExportUserCert(1).getResultCode());
    }

    @Test
    public void wrongPinIsRefusedAndLocksUntilUnlocked() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        apply(safeBox, true);
        CCITResultVo refused = safeBox.HSOF_Signature(DATA, "654321", "SM3_SM2");
        assertEquals(SoResultCode.SAR_PIN_INCORRECT.getResultCode(), safeBox.HSOF_ModifyPin("654321", "111111").getResultCode());
        assertNotEquals(OK, refused.getResultCode());
        assertNull(refused.getOutData());
        for (int i = 0; i < 4; i++) {
            safeBox.HSOF_ModifyPin("654321", "111111");
        }
        assertEquals(ResultCodeConstant.SAR_PIN_LOCKED.getResultCode(), safeBox.HSOF_ModifyPin(PIN, "111111").getResultCode());
        assertEquals(OK, safeBox.HSOF_UnLockPin().getResultCode());
        assertEquals(OK, safeBox.HSOF_ModifyPin(PIN, "111111").getResultCode());
        assertEquals(OK, safeBox.HSOF_Signature(DATA, "111111", "SM3_SM2").getResultCode());
    }

    @Test
    public void envelopesSymmetricAndMessageCrypto() {
        SafeBoxWithPinImpl safeBox = initialized(true);
        CCITResultVo applied = apply(safeBox, true);
        CCITResultVo env = safeBox.HSOF_EnvData(applied.getEncCert(), DATA, "SM4_CBC", "SM2_1");
        assertEquals(OK, env.getResultCode());
        CCITResultVo opened = safeBox.HSOF_DisEnvData("SM2_1", env.getOutData(),
                com.renlelio.mshield.hskf.device.DeviceFactory.getInstance().HSKF_EncryptPin(PIN));
        assertEquals(new String(DATA), opened.getOutData());

        byte[] key = "0123456789abcdef".getBytes();
        CCITResultVo cipher = safeBox.HSOF_Encrypt("SM4_ECB", DATA, key);
        assertEquals(OK, cipher.getResultCode());
        assertEquals(new String(DATA), new String(safeBox.HSOF_Decrypt("SM4_ECB", cipher.getOutData(), key).getOutByteData()));
        assertFalse(safeBox.HSOF_Decrypt("SM4_ECB", cipher.getOutData(), "fedcba9876543210".getBytes()).getResultCode() == OK);

        CCITResultVo asym = safeBox.HSOF_AsymEncrypt(DATA, "SM2_1");
        assertEquals(new String(DATA), new String(safeBox.HSOF_AsymDecrypt(asym.getOutData(), "SM2_1", PIN).getOutByteData()));

        String msg = safeBox.HSOF_EncMsg(DATA);
        assertEquals(new String(DATA), new String(safeBox.HSOF_DecMsg(msg)));
    }
}
