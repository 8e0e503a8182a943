package com.renlelio.mshield.hsof.sdk;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.hsof.interfaces.EncKeyInfo;

/**
 * The SDK's certificate and key operations for callers that pass the PIN themselves. Every result
 * carries a ResultCodeConstant code and text.
 */
public interface SafeBoxWithPin {
    CCITResultVo HSOF_ApplyCert(ApplyInfo applyInfo, String deviceReqId, String algorithm, String keySpec, int keyLen, boolean isEncrypt);

    CCITResultVo HSOF_AsymDecrypt(String base64PriKeyEnc, String algorithm, String data);

    CCITResultVo HSOF_AsymEncrypt(byte[] keySpec, String algorithm);

    CCITResultVo HSOF_AsymEncrypt(byte[] keySpec, String algorithm, String keyCert);

    byte[] HSOF_DecMsg(String cipher);

    CCITResultVo HSOF_Decrypt(String algorithm, String cipher, byte[] keySpec);

    CCITResultVo HSOF_DeferCert(String algorithm, String base64Cert, int extensionTime);

    CCITResultVo HSOF_DeleteFile(boolean isSignFile, String algorithm);

    CCITResultVo HSOF_DeleteKey();

    CCITResultVo HSOF_DisEnvData(String algorithm, String base64P12EncryFile, String data);

    String HSOF_EncMsg(byte[] plain);

    CCITResultVo HSOF_Encrypt(String algorithm, byte[] data, byte[] keySpec);

    CCITResultVo HSOF_EnvData(String base64P12Enc, byte[] plain, String algorithm, String desKeyHex);

    CCITResultVo HSOF_ExportUserCert(int type);

    CCITResultVo HSOF_GenCSR(ApplyInfo applyInfo, String deviceReqId, String algorithm, int keyLen);

    CCITResultVo HSOF_GetCertItemInfo();

    CCITResultVo HSOF_GetEncCertItemInfo();

    CCITResultVo HSOF_Initialize(String propertySpec, String keySpec, String authParams, boolean needCreate, String url);

    CCITResultVo HSOF_ModifyPin(String oldPropertySpec, String newPropertySpec);

    CCITResultVo HSOF_ReissueCert(ApplyInfo applyInfo, String deviceReqId, String algorithm, String keySpec, int keyLen, String base64P10, String base64PubKeyEnc);

    CCITResultVo HSOF_SaveCert(String base64SignCert, String base64EncCert, String algorithm, EncKeyInfo encKeyInfo, String keySpec, String propertySpec, int keyLen);

    CCITResultVo HSOF_Signature(byte[] plain, String algorithm, String sessionKey);

    CCITResultVo HSOF_SignatureP7(byte[] plain, String algorithm, String sessionKey, int type);

    CCITResultVo HSOF_UnLockPin();

    CCITResultVo HSOF_UpdateCert(String deviceReqId, String algorithm, int keyLen, String keySpec);

    CCITResultVo HSOF_UpdateCertStatus(String propertySpec, int keyLen);

    CCITResultVo HSOF_VerSignature(byte[] plain, String algorithm, String cipher, String base64enCert);

    CCITResultVo HSOF_VerifyP7(byte[] plain, String algorithm, String cipher, int type);
}
