/*
 * Operations that need the PIN take a Context and a ResultCallBack, return nothing and report
 * through the callback. The rest return a CCITResultVo at once, and a few return bare values.
 * ApplyInfo arguments are UserInfo or EnterpriseInfo, told apart by isUser.
 */
package com.renlelio.mshield.hsof.sdk;

import android.content.Context;
import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.hsof.interfaces.EncKeyInfo;
import com.renlelio.mshield.hsof.interfaces.ResultCallBack;

/**
 * The SDK's certificate and key operations for callers that do not hold the PIN: it comes from the
 * PIN cache or the PIN keyboard, and most results arrive through a ResultCallBack.
 */
public interface SafeBoxWithOutPin {
    CCITResultVo HSOF_Initialize(String userId, String appId, String userScene, boolean mKeyIV2, String url);

    void HSOF_ReissueCert(Context context, ApplyInfo applyInfo, String algorithm, String authKey, int keyLen, boolean forcePinInput, String signCSR, String encCSR, ResultCallBack callBack);

    void HSOF_GenCSR(Context context, ApplyInfo applyInfo, String algorithm, int keyLen, boolean forcePinInput, ResultCallBack callBack);

    /**
     * ApplyInfoConverter.keyLenOf gives a keyLen for an algorithm name: 1024 for "RSA", 256 for
     * anything else.
     */
    void HSOF_ApplyCert(Context context, ApplyInfo applyInfo, String algorithm, String authKey, int keyLen, boolean dualCert, boolean forcePinInput, ResultCallBack callBack);

    /**
     * ApplyInfoConverter.convertEncKeyInfo turns a null encKeyInfo into an empty one, meaning no
     * encryption key pair. symAlgName takes AlgorithmConstants names such as "SM4_ECB" or
     * "SM4_CBC".
     */
    void HSOF_SaveCert(Context context, String signCert, String encCert, EncKeyInfo encKeyInfo, String symAlgName, String algorithm, int holderType, boolean forcePinInput, ResultCallBack callBack);

    void HSOF_DeferCert(Context context, String authKey, boolean forcePinInput, int months, ResultCallBack callBack);

    CCITResultVo HSOF_GetCertItemInfo();

    CCITResultVo HSOF_GetEncCertItemInfo();

    /**
     * signAlg is a signature algorithm name such as "SM3_SM2", "SHA1_RSA" or "SHA256_RSA";
     * AlgorithmConstants maps it to its digest.
     */
    void HSOF_Signature(Context context, byte[] plain, String signAlg, boolean forcePinInput, ResultCallBack callBack);

    void HSOF_SignatureP7(Context context, byte[] plain, String signAlg, boolean forcePinInput, int mode, ResultCallBack callBack);

    CCITResultVo HSOF_VerSignature(byte[] plain, String algorithm, String base64Signature, String base64Cert);

    CCITResultVo HSOF_Encrypt(String algorithm, byte[] plain, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_Decrypt(String algorithm, String cipher, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_DeleteKey();

    CCITResultVo HSOF_ExportUserCert(int certKind);

    /**
     * The overload with a cert argument differs from this one only by that certificate string.
     */
    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm);

    void HSOF_AsymDecrypt(Context context, String algorithm, String base64Cipher, boolean forcePinInput, ResultCallBack callBack);

    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm, String cert);

    /**
     * Unlike the other callback operations, this takes no forcePinInput flag and puts algorithm
     * before the Context.
     */
    void HSOF_DisEnvData(String algorithm, Context context, String p7Data, ResultCallBack callBack);

    void HSOF_UpdateCert(Context context, String algorithm, int keyLen, String authKey, boolean forcePinInput, ResultCallBack callBack);

    /**
     * These two report success as a bare boolean rather than a CCITResultVo.
     */
    boolean removeAllPin();

    boolean removeUserPin();

    CCITResultVo HSOF_UpdateCertStatus(String authKey, int certStatus);

    CCITResultVo HSOF_UnLockPin();

    CCITResultVo HSOF_VerifyP7(byte[] plain, String algorithm, String p7SignData, int mode);

    CCITResultVo HSOF_EnvData(String recipientCert, byte[] plain, String symAlgName, String algorithm);

    void HSOF_ModifyPin(Context context, boolean forcePinInput, ResultCallBack callBack);

    /**
     * The message pair returns bare values, so no result code or message comes back with them.
     */
    byte[] HSOF_DecMsg(String base64Msg);

    String HSOF_EncMsg(byte[] data);
}
