/*
 * Wraps one device session key for symmetric encryption. importSessionKeyWithSrc must come first:
 * it sets the key, and encryptData and decryptData fail until an import succeeds. Each method
 * records its outcome through done before returning, so callers can read the result code
 * afterwards.
 */
package com.renlelio.mshield.sof.symmetric.impl;

import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.symmetric.SymmetricWithPin;
import com.renlelio.mshield.sof.symmetric.SymmetricWithoutPin;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * Symmetric encryption (symAlgorithm, e.g. "SM4_CBC") with a plain session key set on the key device;
 * CBC modes use a zero IV. Outcomes go to ProcessCode. It needs no PIN, so it serves both forms.
 */
public class SymmetricImpl implements SymmetricWithPin, SymmetricWithoutPin {
    public HSKF_Device device;
    public String userId;
    public String userScene;
    public String algorithm;
    public String symAlgorithm;
    /**
     * Replaced on each import, and set to null when an import fails.
     */
    public HSKF_AgreeKey sessionKey;

    public SymmetricImpl(HSKF_Device device, String userId, String userScene, String algorithm, String symAlgorithm) {
        this.device = device;
        this.userId = userId;
        this.userScene = userScene;
        this.algorithm = algorithm;
        this.symAlgorithm = symAlgorithm;
    }

    /**
     * Records code as the latest result and then returns value, so each method can report and
     * return in one expression.
     */
    private static <T> T done(ResultCodeConstant code, T value) {
        ResultHelper.setResult(code.getResultCode(), code.getResultDesc());
        return value;
    }

    @Override
    public boolean importSessionKeyWithSrc(byte[] key) {
        // The algorithm id is looked up from symAlgorithm's name. A null key object gives
        // SAR_SESSION_KEY_LEN_ERR and leaves sessionKey null.
        sessionKey = device.HSKF_SetSymmKey(key, AlgorithmConstants.getSymmAlgBySymmAlgName(symAlgorithm));
        return sessionKey != null ? done(ResultCodeConstant.SAR_OK, true) : done(ResultCodeConstant.SAR_SESSION_KEY_LEN_ERR, false);
    }

    @Override
    public String encryptData(byte[] data) {
        // Init runs before every encryption with no IV (length 0). A missing key, null data, a
        // non-zero init code or a null cipher all give SAR_SYM_ENC_FAILED and null.
        byte[] cipher = sessionKey == null || data == null || sessionKey.HSKF_EncryptInit(null, 0, 0).getCode() != 0
                ? null : sessionKey.HSKF_Encrypt(data);
        // The cipher is returned as Base64 without line breaks.
        return cipher != null ? done(ResultCodeConstant.SAR_OK, ByteCodec.encode(cipher)) : done(ResultCodeConstant.SAR_SYM_ENC_FAILED, null);
    }

    @Override
    public byte[] decryptData(String base64Cipher) {
        byte[] plain = null;
        try {
            if (sessionKey != null && sessionKey.HSKF_DecryptInit(null, 0, 0).getCode() == 0) {
                // Null or non-Base64 input throws during decoding and is caught below, giving
                // SAR_SYM_DEC_FAILED.
                plain = sessionKey.HSKF_Decrypt(ByteCodec.decode(base64Cipher));
            }
        } catch (Exception e) {
            plain = null;
        }
        return plain != null ? done(ResultCodeConstant.SAR_OK, plain) : done(ResultCodeConstant.SAR_SYM_DEC_FAILED, null);
    }
}
