/*
 * The synchronous counterpart of SafeBoxWithOutPin: the caller passes the PIN as an argument, and
 * every operation returns at once, with no Context or callback.
 */
package com.renlelio.mshield.hsof.sdk;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.hsof.interfaces.EncKeyInfo;

/**
 * The SDK's certificate and key operations for callers that pass the PIN themselves. Every result
 * carries a ResultCodeConstant code and text.
 */
public interface SafeBoxWithPin {
    CCITResultVo HSOF_ApplyCert(ApplyInfo applyInfo, String pin, String algorithm, String authKey, int keyLen, boolean dualCert);

    /**
     * The argument order is cipher, algorithm, PIN, unlike the no-PIN form, which takes algorithm
     * before cipher.
     */
    CCITResultVo HSOF_AsymDecrypt(String base64Cipher, String algorithm, String pin);

    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm);

    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm, String keyCert);

    /**
     * HSOF_DecMsg and HSOF_EncMsg return bare bytes or text, so no result code comes back with
     * them.
     */
    byte[] HSOF_DecMsg(String cipher);

    CCITResultVo HSOF_Decrypt(String algorithm, String cipher, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_DeferCert(String pin, String authKey, int months);

    /**
     * Has no counterpart in SafeBoxWithOutPin.
     */
    CCITResultVo HSOF_DeleteFile(boolean isSignFile, String algorithm);

    CCITResultVo HSOF_DeleteKey();

    CCITResultVo HSOF_DisEnvData(String algorithm, String p7Data, String pin);

    String HSOF_EncMsg(byte[] plain);

    CCITResultVo HSOF_Encrypt(String algorithm, byte[] data, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_EnvData(String recipientCert, byte[] plain, String symAlgName, String algorithm);

    CCITResultVo HSOF_ExportUserCert(int type);

    CCITResultVo HSOF_GenCSR(ApplyInfo applyInfo, String pin, String algorithm, int keyLen);

    CCITResultVo HSOF_GetCertItemInfo();

    CCITResultVo HSOF_GetEncCertItemInfo();

    CCITResultVo HSOF_Initialize(String userId, String appId, String userScene, boolean mKeyIV2, String url);

    /**
     * The caller supplies both the old and the new PIN, where the no-PIN form takes only a Context
     * and a callback.
     */
    CCITResultVo HSOF_ModifyPin(String oldPin, String newPin);

    /**
     * Takes the CSR as base64P10 and base64PubKeyEnc, where the no-PIN form takes signCSR and
     * encCSR strings.
     */
    CCITResultVo HSOF_ReissueCert(ApplyInfo applyInfo, String pin, String algorithm, String authKey, int keyLen, String base64P10, String base64PubKeyEnc);

    /**
     * Passed through ApplyInfoConverter.convertEncKeyInfo, a null encKeyInfo becomes an empty key
     * info, meaning no encryption key pair.
     */
    CCITResultVo HSOF_SaveCert(String base64SignCert, String base64EncCert, String pin, EncKeyInfo encKeyInfo, String symAlgName, String algorithm, int holderType);

    CCITResultVo HSOF_Signature(byte[] plain, String pin, String signAlg);

    CCITResultVo HSOF_SignatureP7(byte[] plain, String pin, String signAlg, int type);

    CCITResultVo HSOF_UnLockPin();

    CCITResultVo HSOF_UpdateCert(String pin, String algorithm, int keyLen, String authKey);

    CCITResultVo HSOF_UpdateCertStatus(String authKey, int certStatus);

    CCITResultVo HSOF_VerSignature(byte[] plain, String algorithm, String base64Signature, String base64Cert);

    CCITResultVo HSOF_VerifyP7(byte[] plain, String algorithm, String p7SignData, int type);
}
