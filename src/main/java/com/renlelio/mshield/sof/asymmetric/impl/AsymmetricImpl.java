/*
 * Each public method exits through done or ResultHelper.setResult, so the outcome code and message
 * are recorded before the value is returned; AsymmetricNoPinImpl reads them right after the call.
 * Decryption opens the application and the container by name, checks the PIN, and only then uses
 * the private key.
 */
package com.renlelio.mshield.sof.asymmetric.impl;

import android.content.Context;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultConstant;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.CertParser;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * SM2/RSA encryption to a certificate's key, and decryption with the key of the container userScene
 * in the application userId (its encryption key pair, or its signing key when it has none).
 * Outcomes go to ProcessCode.
 */
public class AsymmetricImpl implements AsymmetricWithPin {
    public Context context;
    public HSKF_Device device;
    public String appId;
    public String userId;
    public String userScene;
    public String algorithm;

    public AsymmetricImpl(Context context, HSKF_Device device, String appId, String userId, String userScene, String algorithm) {
        this.context = context;
        this.device = device;
        this.appId = appId;
        this.userId = userId;
        this.userScene = userScene;
        this.algorithm = algorithm;
    }

    /**
     * Records a result code and its text, then returns value unchanged, so each exit can set its
     * outcome and return in one expression.
     */
    private static <T> T done(ResultCodeConstant code, T value) {
        ResultHelper.setResult(code.getResultCode(), code.getResultDesc());
        return value;
    }

    @Override
    public String pubKeyEncrypt(String base64Cert, byte[] plain) {
        CertInfo info = null;
        // A bad Base64 string or an unparsable certificate throws; both are treated as no
        // certificate.
        try {
            info = CertParser.getInstance().parse(ByteCodec.decode(base64Cert));
        } catch (Exception e) {
            info = null;
        }
        // A missing certificate, null plain text or empty plain text each gives SAR_IN_DATA_ERR
        // without calling the device.
        if (info == null || plain == null || plain.length == 0) {
            return done(ResultCodeConstant.SAR_IN_DATA_ERR, null);
        }
        // Encrypts with the public key taken from the parsed certificate, so no container or PIN
        // is needed.
        byte[] cipher = device.HSKF_ExtPubKeyEncrypt(ByteCodec.decode(info.getPublicKey()), plain);
        return cipher != null ? done(ResultCodeConstant.SAR_OK, ByteCodec.encode(cipher)) : done(ResultCodeConstant.SAR_ASYM_ENC_FAILED, null);
    }

    @Override
    public byte[] priKeyDecrypt(String base64Cipher, String pin) {
        // The application and the container are opened only when their names appear in the
        // device's lists. If either is missing, container is null, so app is always non-null past
        // this check.
        HSKF_Appliction app = device.HSKF_EnumApplication().contains(userId) ? device.HSKF_OpenApplication(userId) : null;
        HSKF_Container container = app != null && app.HSKF_EnumContainer().contains(userScene) ? app.HSKF_OpenContainer(userScene) : null;
        if (container == null) {
            return done(ResultCodeConstant.SAR_CERT_NOT_EXIST, null);
        }
        int code = app.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin).getCode();
        // A non-zero device code is mapped to the SOF code and text, and null is returned without
        // caching the PIN.
        if (code != 0) {
            MKeyResultVo vo = SoResultConstant.transferSOFResultVo(code);
            ResultHelper.setResult(vo.getResultCode(), vo.getResultDesc());
            return null;
        }
        byte[] plain;
        try {
            plain = container.HSKF_PriKeyDecrypt(ByteCodec.decode(base64Cipher));
        } catch (Exception e) {
            plain = null;
        }
        if (plain == null) {
            return done(ResultCodeConstant.SAR_ASYM_DEC_FAILED, null);
        }
        // The PIN is cached only after it has verified and the decryption has succeeded.
        PinStore.cachePin(userId, pin);
        return done(ResultCodeConstant.SAR_OK, plain);
    }
}
