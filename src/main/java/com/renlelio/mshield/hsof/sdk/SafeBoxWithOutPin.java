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
    CCITResultVo HSOF_Initialize(String mKeyAlias, String password, String userScene, boolean netEnable, String basePath);

    void HSOF_ReissueCert(Context context, ApplyInfo applyInfo, String certCH, String originalCertSN, int certAlgorithm, boolean forceAsymGen, String signCSR, String encCSR, ResultCallBack callBack);

    void HSOF_GenCSR(Context context, ApplyInfo applyInfo, String certCH, int certAlgorithm, boolean forceAsymGen, ResultCallBack callBack);

    void HSOF_ApplyCert(Context context, ApplyInfo applyInfo, String certCH, String originalCertSN, int certAlgorithm, boolean forceGen, boolean forceAsymGen, ResultCallBack callBack);

    void HSOF_SaveCert(Context context, String signCert, String signPriKey, EncKeyInfo encKeyInfo, String keyPassword, String originalCertSN, int certAlgorithm, boolean forceGen, ResultCallBack callBack);

    void HSOF_DeferCert(Context context, String originalCertSN, boolean forceAsymGen, int certAlgorithm, ResultCallBack callBack);

    CCITResultVo HSOF_GetCertItemInfo();

    CCITResultVo HSOF_GetEncCertItemInfo();

    void HSOF_Signature(Context context, byte[] plain, String certCH, boolean forceAsymGen, ResultCallBack callBack);

    void HSOF_SignatureP7(Context context, byte[] plain, String certCH, boolean forceAsymGen, int mode, ResultCallBack callBack);

    CCITResultVo HSOF_VerSignature(byte[] sign, String certCH, String plain, String cert);

    CCITResultVo HSOF_Encrypt(String certCH, byte[] plain, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_Decrypt(String certCH, String cryption, byte[] sessionSymmKeySrc);

    CCITResultVo HSOF_DeleteKey();

    CCITResultVo HSOF_ExportUserCert(int certKind);

    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String certCH);

    void HSOF_AsymDecrypt(Context context, String certCH, String cryption, boolean forceAsymGen, ResultCallBack callBack);

    CCITResultVo HSOF_AsymEncrypt(byte[] plain, String certCH, String cert);

    void HSOF_DisEnvData(String keyAlias, Context context, String password, ResultCallBack callBack);

    void HSOF_UpdateCert(Context context, String certCH, int certAlgorithm, String currentCertSN, boolean forceAsymGen, ResultCallBack callBack);

    boolean removeAllPin();

    boolean removeUserPin();

    CCITResultVo HSOF_UpdateCertStatus(String certCH, int certStatus);

    CCITResultVo HSOF_UnLockPin();

    CCITResultVo HSOF_VerifyP7(byte[] plain, String certCH, String p7signData, int mode);

    CCITResultVo HSOF_EnvData(String recipientCert, byte[] plain, String algorithm, String keyAlias);

    void HSOF_ModifyPin(Context context, boolean forceAsymGen, ResultCallBack callBack);

    byte[] HSOF_DecMsg(String stringData);

    String HSOF_EncMsg(byte[] data);
}
