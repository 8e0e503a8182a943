/*
 * Wraps a PIN-protected key object behind calls that each return a result object. Each guarded
 * operation first checks the initialization flag. It then asks the key object for a helper
 * (certificate, asymmetric, symmetric, PKCS7 or signature) bound to the stored user scene and an
 * algorithm, runs one call on it, and copies status and output into a new CCITResultVo.
 * HSOF_Initialize must run first and succeed: it stores the scene, sets the static service address
 * from the url, and sets the flag that the guarded methods test. Status mostly comes from the
 * static ProcessCode fields, read right after the helper lookup and again after the work, so a
 * null helper still reports the lookup's status. HSOF_DecMsg, HSOF_EncMsg, HSOF_DeleteFile and
 * HSOF_DeleteKey skip the initialization check.
 */
package com.renlelio.mshield.hsof.sdk.impl;

import android.content.Context;

import com.renlelio.mshield.hsof.util.AlgorithmUtil;
import com.renlelio.mshield.hsof.util.ApplyInfoConverter;
import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.hsof.interfaces.EncKeyInfo;
import com.renlelio.mshield.hsof.sdk.SafeBoxWithPin;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.constant.ConfigManager;
import com.renlelio.mshield.sof.constant.ConstantPartOfConfig;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.ApplyCertResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.SignResultVo;
import com.renlelio.mshield.sof.factory.MKeyFactory;
import com.renlelio.mshield.sof.mkey.MKeyWithPin;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.symmetric.SymmetricWithPin;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;

/**
 * One instance holds one key object and one user scene; calling HSOF_Initialize again replaces the
 * scene for all later calls.
 */
public class SafeBoxWithPinImpl implements SafeBoxWithPin {
    /**
     * Result of the most recent call. Most methods assign a new object here at the start and
     * return that same reference, so a result a caller already holds is not changed by later
     * calls.
     */
    public CCITResultVo mCCITResultVo;
    /**
     * Key object taken from the factory in the constructor; every operation and helper lookup goes
     * through it, and this class assigns it nowhere else.
     */
    public MKeyWithPin mKeyWithPin;
    /**
     * Scene passed to every helper lookup. HSOF_Initialize sets it, and it is null until then.
     * Only HSOF_DisEnvData and HSOF_UpdateCertStatus reject a null scene.
     */
    public String userScene;
    /**
     * Only HSOF_Initialize sets this to true, and each HSOF_Initialize call resets it to false
     * first. A failed re-initialization therefore blocks the guarded methods until the next
     * success.
     */
    public boolean isInit = false;

    /**
     * The context is used only to get the key object from the factory; the instance starts
     * uninitialized with a null scene.
     */
    public SafeBoxWithPinImpl(Context context) {
        this.mKeyWithPin = MKeyFactory.getMKeyWithPinInstance(context);
    }

    /**
     * Requests a certificate for a user or an enterprise holder. The caller's algorithm, authKey,
     * key length and dualCert shape the certificate helper, and the two trailing apply arguments
     * are fixed at 0 and an empty string.
     */
    @Override
    public CCITResultVo HSOF_ApplyCert(ApplyInfo applyInfo, String pin, String algorithm, String authKey, int keyLen, boolean dualCert) {
        mCCITResultVo = new CCITResultVo();
        // An uninitialized instance returns SAR_NOT_INITIALIZE at once, without touching the key
        // object; the same guard opens most methods below.
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_ApplyCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // The lookup gets algorithm, authKey, keyLen and dualCert exactly as given; this class
        // validates none of them.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, authKey, keyLen, dualCert);
        // Status is read right after the lookup, so when the helper is null the returned code is
        // whatever the lookup left in ProcessCode.
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            ApplyCertResultVo applyCertResultVo = null;
            // isUser() decides both steps: toUserInfo with applyUserCert, or toEnterpriseInfo with
            // applyEnterpriseCert.
            if (applyInfo.isUser()) {
                applyCertResultVo = certOperWithPin.applyUserCert(ApplyInfoConverter.toUserInfo(applyInfo), pin, 0, "");
            } else {
                applyCertResultVo = certOperWithPin.applyEnterpriseCert(ApplyInfoConverter.toEnterpriseInfo(applyInfo), pin, 0, "");
            }
            // On this path the code and message come from the apply result itself, replacing the
            // lookup status. Both certificates are copied as the apply result holds them, null
            // included.
            mCCITResultVo.setResultCode(applyCertResultVo.getResultCode());
            mCCITResultVo.setResultMsg(applyCertResultVo.getResultDesc());
            mCCITResultVo.setSignCert(applyCertResultVo.getSignCert());
            mCCITResultVo.setEncCert(applyCertResultVo.getEncCert());
        } else {
            Logger.log("HSOF_ApplyCert", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Decrypts base64Cipher with the private key held by the key object, unlocked by pin. The
     * plain bytes go to the byte-array output rather than the string one.
     */
    @Override
    public CCITResultVo HSOF_AsymDecrypt(String base64Cipher, String algorithm, String pin) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_AsymDecrypt", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // Only algorithm selects the asymmetric helper; the pin is used only in the decrypt call.
        AsymmetricWithPin asymmetricWithPin = mKeyWithPin.getAsymmetricInstance(userScene, algorithm);
        if (asymmetricWithPin != null) {
            mCCITResultVo.setOutByteData(asymmetricWithPin.priKeyDecrypt(base64Cipher, pin));
        } else {
            Logger.log("HSOF_AsymDecrypt", userScene + "    " + "asymmetricWithoutPin为null" + ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
        }
        // Status is read after the decrypt, or after a failed lookup, so it reports the last step
        // that ran.
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        return mCCITResultVo;
    }

    /**
     * Encrypts to this key's own exchange certificate using two lookups: a certificate helper
     * exports the certificate, then an asymmetric helper encrypts with it.
     */
    @Override
    public CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_AsymEncrypt", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // The instance always uses authKey "", length 256 and dual certificates, so this overload
        // encrypts to the exchange certificate held by the key.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, "", 256, true);
        // Keeps the certificate lookup's status in case that lookup returns null.
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            // The exported exchange certificate is the public key used below.
            String keyCert = certOperWithPin.exportExChangeUserCert();
            // The asymmetric helper is looked up with the same algorithm as the certificate
            // helper.
            AsymmetricWithPin asymmetricWithPin = mKeyWithPin.getAsymmetricInstance(userScene, algorithm);
            if (asymmetricWithPin != null) {
                mCCITResultVo.setOutData(asymmetricWithPin.pubKeyEncrypt(keyCert, plain));
            } else {
                Logger.log("HSOF_AsymEncrypt", userScene + "    " + "asymmetricWithoutPin为null" + ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
            }
            // Replaces the earlier status with whatever the encrypt step or the second lookup left
            // in ProcessCode.
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        } else {
            Logger.log("HSOF_AsymEncrypt", userScene + "    " + "certOperWithoutPin为null" + ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
        }
        return mCCITResultVo;
    }

    /**
     * Like the other overload, but the caller supplies the recipient certificate, so no
     * certificate helper is built and the key's own exchange certificate is not read.
     */
    @Override
    public CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm, String keyCert) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_AsymEncrypt", userScene + "    " + "未初始化" + "     " + isInit + keyCert);
            return mCCITResultVo;
        }
        // Only one lookup is made; the encrypted string goes to the string output field.
        AsymmetricWithPin asymmetricWithPin = mKeyWithPin.getAsymmetricInstance(userScene, algorithm);
        if (asymmetricWithPin != null) {
            mCCITResultVo.setOutData(asymmetricWithPin.pubKeyEncrypt(keyCert, plain));
        } else {
            Logger.log("HSOF_AsymEncrypt", userScene + "    " + "asymmetricWithoutPin为null" + ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
        }
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        return mCCITResultVo;
    }

    /**
     * Hands the cipher straight to the key object with no initialization check and no status
     * object; the caller gets only the returned bytes.
     */
    @Override
    public byte[] HSOF_DecMsg(String cipher) {
        return mKeyWithPin.decMsg(cipher);
    }

    /**
     * Decrypts cipher under a session key given as raw source bytes.
     */
    @Override
    public CCITResultVo HSOF_Decrypt(String algorithm, String cipher, byte[] sessionSymmKeySrc) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_Decrypt", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // getSymmetricAlgorithm derives the helper's symmetric algorithm from algorithm, and the
        // original string goes along as the third argument.
        SymmetricWithPin symmetricWithPin = mKeyWithPin.getSymmetricInstance(userScene, AlgorithmUtil.getSymmetricAlgorithm(algorithm), algorithm);
        // Status of the lookup, kept if the helper turns out null.
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (symmetricWithPin != null) {
            // sessionSymmKeySrc is imported as the session key first. If the import fails, no
            // output is set, and the code below carries the import status.
            if (symmetricWithPin.importSessionKeyWithSrc(sessionSymmKeySrc)) {
                // The decrypted bytes go to the byte-array output, as in HSOF_AsymDecrypt.
                mCCITResultVo.setOutByteData(symmetricWithPin.decryptData(cipher));
            }
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        } else {
            Logger.log("HSOF_Decrypt", userScene + "    " + "symmetricWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Extends the certificates by months through the certificate helper. Code, message and both
     * certificates come from the defer result.
     */
    @Override
    public CCITResultVo HSOF_DeferCert(String pin, String authKey, int months) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_DeferCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // The instance is built with the fixed "SM2_1" algorithm and the caller's authKey. The pin
        // only goes to deferCert.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, "SM2_1", authKey, 256, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            // months is passed through unchanged, and this class does not check its range; the
            // last argument is fixed at an empty string.
            ApplyCertResultVo applyCertResultVo = certOperWithPin.deferCert(pin, months, "");
            mCCITResultVo.setResultCode(applyCertResultVo.getResultCode());
            mCCITResultVo.setResultMsg(applyCertResultVo.getResultDesc());
            mCCITResultVo.setSignCert(applyCertResultVo.getSignCert());
            mCCITResultVo.setEncCert(applyCertResultVo.getEncCert());
        } else {
            Logger.log("HSOF_DeferCert", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Removes a stored file chosen by isSignFile and algorithm. There is no initialization check,
     * and the result goes into a local object, so the shared result field keeps its previous
     * value.
     */
    @Override
    public CCITResultVo HSOF_DeleteFile(boolean isSignFile, String algorithm) {
        CCITResultVo commonResult = new CCITResultVo();
        boolean result = mKeyWithPin.deleteFile(isSignFile, algorithm);
        // A true return maps straight to SAR_OK; only a false return reads ProcessCode for the
        // failure status.
        if (result) {
            commonResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
            commonResult.setResultMsg(ResultCodeConstant.SAR_OK.getResultDesc());
        } else {
            commonResult.setResultCode(ProcessCode.resultCode);
            commonResult.setResultMsg(ProcessCode.resultDesc);
        }
        return commonResult;
    }

    /**
     * Deletes the key with no initialization check; the outcome reaches the caller only through
     * ProcessCode after the call.
     */
    @Override
    public CCITResultVo HSOF_DeleteKey() {
        mCCITResultVo = new CCITResultVo();
        mKeyWithPin.deleteKey();
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        return mCCITResultVo;

    }

    /**
     * Opens a PKCS7 enveloped message with the pin and returns the plain text as string output.
     * Its early returns log nothing.
     */
    @Override
    public CCITResultVo HSOF_DisEnvData(String algorithm, String p7Data, String pin) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            return mCCITResultVo;
        }
        // userScene is checked because it may still be null if Initialize was never given
        // userScene. pin is not checked here.
        if (algorithm == null || p7Data == null || userScene == null) {
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            return mCCITResultVo;
        }
        // algorithm selects the PKCS7 helper; the scene checked above is passed along with it.
        PKCS7WithPin pkcs7WithPin = mKeyWithPin.getPKCS7Instance(userScene, algorithm);
        if (pkcs7WithPin != null) {
            // plain is stored as returned, null included, next to the status read from ProcessCode
            // after the call.
            String plain = pkcs7WithPin.disEnvData(pin, p7Data);
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            mCCITResultVo.setOutData(plain);
            return mCCITResultVo;
        } else {
            // A null helper returns the lookup status with no output.
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            return mCCITResultVo;
        }
    }

    /**
     * Counterpart of HSOF_DecMsg: passes plain straight to the key object without the
     * initialization check and returns its string.
     */
    @Override
    public String HSOF_EncMsg(byte[] plain) {
        return mKeyWithPin.encMsg(plain);
    }

    /**
     * Mirrors HSOF_Decrypt with the same helper lookup and session-key import, then calls
     * encryptData and puts the cipher in the string output field.
     */
    @Override
    public CCITResultVo HSOF_Encrypt(String algorithm, byte[] data, byte[] sessionSymmKeySrc) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_Encrypt", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        SymmetricWithPin symmetricWithPin = mKeyWithPin.getSymmetricInstance(userScene, AlgorithmUtil.getSymmetricAlgorithm(algorithm), algorithm);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (symmetricWithPin != null) {
            // Encryption runs only if the session key import succeeds; otherwise there is no
            // output and the status re-read below is the import's.
            if (symmetricWithPin.importSessionKeyWithSrc(sessionSymmKeySrc)) {
                mCCITResultVo.setOutData(symmetricWithPin.encryptData(data));
            }
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        } else {
            Logger.log("HSOF_Encrypt", userScene + "    " + "symmetricWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Builds a PKCS7 envelope of plain for recipientCert. All four arguments must be non-null,
     * while the scene is not checked.
     */
    @Override
    public CCITResultVo HSOF_EnvData(String recipientCert, byte[] plain, String symAlgName, String algorithm) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            return mCCITResultVo;
        }
        if (recipientCert == null || plain == null || symAlgName == null || algorithm == null) {
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            return mCCITResultVo;
        }
        // algorithm (asymmetric) picks the PKCS7 instance, while symAlgName is passed to
        // envData.
        PKCS7WithPin pkcs7WithPin = mKeyWithPin.getPKCS7Instance(userScene, algorithm);
        if (pkcs7WithPin != null) {
            String cipher = pkcs7WithPin.envData(recipientCert, symAlgName, plain);
            // A null cipher returns the status with no output; on success the same status fields
            // are filled plus the cipher.
            if (cipher == null) {
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
                return mCCITResultVo;
            }
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            mCCITResultVo.setOutData(cipher);
            return mCCITResultVo;
        } else {
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            return mCCITResultVo;
        }

    }

    /**
     * Exports one stored certificate: type 1 puts the signing certificate in signCert, and type 2
     * puts the exchange certificate in encCert.
     */
    @Override
    public CCITResultVo HSOF_ExportUserCert(int type) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_ExportUserCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // The instance always uses "SM2_1", authKey "", length 256 and dual certificates,
        // whatever certificate is wanted.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, "SM2_1", "", 256, true);
        // No status is read before this branch, so each path sets its own code, and only a null
        // helper copies the lookup status.
        if (certOperWithPin != null) {
            if (1 == type) {
                mCCITResultVo.setSignCert(certOperWithPin.exportUserCert());
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else if (2 == type) {
                mCCITResultVo.setEncCert(certOperWithPin.exportExChangeUserCert());
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else {
                // Any type other than 1 or 2, such as 0 or 3, is reported as
                // SAR_NOT_SUPPORT_YET_ERR and nothing is exported.
                Logger.log("HSOF_ExportUserCert", "数据错误-" + type);
                mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultCode());
                mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultDesc());
            }
        } else {
            Logger.log("HSOF_ExportUserCert", "certOperWithoutPin为null " + ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        }
        return mCCITResultVo;
    }

    /**
     * Builds a certificate signing request for a user or an enterprise holder without applying for
     * a certificate; the request text goes to the csr field.
     */
    @Override
    public CCITResultVo HSOF_GenCSR(ApplyInfo applyInfo, String pin, String algorithm, int keyLen) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_GenCSR", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // Unlike ApplyCert, the CSR path always passes authKey "" and dual certificates.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, "", keyLen, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            GenCSRResultVo genCSRResultVo = null;
            // Uses the same isUser() split as HSOF_ApplyCert, with genUserCSR or genEnterpriseCSR
            // in place of the apply calls.
            if (applyInfo.isUser()) {
                genCSRResultVo = certOperWithPin.genUserCSR(ApplyInfoConverter.toUserInfo(applyInfo), pin);
            } else {
                genCSRResultVo = certOperWithPin.genEnterpriseCSR(ApplyInfoConverter.toEnterpriseInfo(applyInfo), pin);
            }
            // Status now comes from the CSR result and replaces the lookup status.
            mCCITResultVo.setResultCode(genCSRResultVo.getResultCode());
            mCCITResultVo.setResultMsg(genCSRResultVo.getResultDesc());
            mCCITResultVo.setCsr(genCSRResultVo.getCsr());
        } else {
            Logger.log("HSOF_GenCSR", "certOperWithoutPin为null" + mCCITResultVo.toString());
        }

        return mCCITResultVo;
    }

    /**
     * Reads the signing certificate's details through a helper built with SM2_1, length 256, an
     * empty authKey and dual mode.
     */
    @Override
    public CCITResultVo HSOF_GetCertItemInfo() {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_GetCertItemInfo", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, "SM2_1", "", 256, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            // The status after getCertInfo comes from ProcessCode, and the CertInfo is stored as
            // returned, null included.
            CertInfo certInfo = certOperWithPin.getCertInfo();
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            mCCITResultVo.setCertInfo(certInfo);
        } else {
            Logger.log("HSOF_GetCertItemInfo", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Same as HSOF_GetCertItemInfo but calls getEncCertInfo. The result uses the same certInfo
     * field, so only the method called tells which certificate filled it.
     */
    @Override
    public CCITResultVo HSOF_GetEncCertItemInfo() {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_GetCertItemInfo", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, "SM2_1", "", 256, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            CertInfo certInfo = certOperWithPin.getEncCertInfo();
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            mCCITResultVo.setCertInfo(certInfo);
        } else {
            Logger.log("HSOF_GetCertItemInfo", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Must succeed before the guarded methods will run; it returns SAR_IN_DATA_ERR for a missing
     * url and otherwise the key object's own result code.
     */
    @Override
    public CCITResultVo HSOF_Initialize(String userId, String appId, String userScene, boolean mKeyIV2, String url) {
        mCCITResultVo = new CCITResultVo();
        isInit = false;
        // The scene is saved before the url check, so later calls use this scene even if
        // initialization fails.
        this.userScene = userScene;
        Logger.log("sdk_version", ConstantPartOfConfig.sdk_version + "    ");
        // A null or empty url fails at once with SAR_IN_DATA_ERR; the key object is not
        // initialized and isInit stays false.
        if(url != null && url.length() > 0){
            // Both configuration fields get the same value, the url with /mshield-box-inf
            // appended; for url a, both become a/mshield-box-inf. The fields are static, so the
            // change applies to every instance.
            ConstantPartOfConfig.base_url = ConfigManager.INTERFACE_URL = url + "/mshield-box-inf";
            Logger.log("sdk_version", ConstantPartOfConfig.sdk_version + "    ");
            // initialize receives appId first and then userId; mKeyIV2 goes through unchanged.
            MKeyResultVo result = mKeyWithPin.initialize(appId, userId, mKeyIV2);
            // The certificate check runs only when the key object initializes with SAR_OK;
            // otherwise the initialize result is returned and isInit stays false.
            if(ResultCodeConstant.SAR_OK.getResultCode() == result.getResultCode()){
                result = mKeyWithPin.checkCert(userScene);
                // Any check result except SAR_UNKNOWN_ERR counts as initialized, so isInit can be
                // true while the returned code is not SAR_OK.
                if(result.getResultCode() != ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode()){
                    isInit = true;
                }
            }
            // The returned code is the check result when initialization reached the check, and the
            // initialize result otherwise.
            mCCITResultVo.setResultCode(result.getResultCode());
            mCCITResultVo.setResultMsg(result.getResultDesc());
        }else{
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
        }

        return mCCITResultVo;
    }

    /**
     * Changes the pin. Any value modifyPIN returns is not read, and the outcome reaches the caller
     * through ProcessCode only.
     */
    @Override
    public CCITResultVo HSOF_ModifyPin(String oldPin, String newPin) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_ModifyPin", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        mKeyWithPin.modifyPIN(oldPin, newPin);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        return mCCITResultVo;
    }

    /**
     * Reissues a certificate for a user or an enterprise holder, passing base64P10 and
     * base64PubKeyEnc through unchanged together with 0 and an empty string.
     */
    @Override
    public CCITResultVo HSOF_ReissueCert(ApplyInfo applyInfo, String pin, String algorithm, String authKey, int keyLen, String base64P10, String base64PubKeyEnc) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_ReissueCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // Reissue always asks for dual certificates, unlike ApplyCert, which takes dualCert from
        // the caller.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, authKey, keyLen, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            ApplyCertResultVo applyCertResultVo = null;
            // Uses the same isUser() split as HSOF_ApplyCert, calling reissueUserCert or
            // reissueEnterpriseCert.
            if (applyInfo.isUser()) {
                applyCertResultVo = certOperWithPin.reissueUserCert(ApplyInfoConverter.toUserInfo(applyInfo), pin, 0, "", base64P10, base64PubKeyEnc);
            } else {
                applyCertResultVo = certOperWithPin.reissueEnterpriseCert(ApplyInfoConverter.toEnterpriseInfo(applyInfo), pin, 0, "", base64P10, base64PubKeyEnc);
            }
            // Code, message and both certificates come from the reissue result, replacing the
            // lookup status.
            mCCITResultVo.setResultCode(applyCertResultVo.getResultCode());
            mCCITResultVo.setResultMsg(applyCertResultVo.getResultDesc());
            mCCITResultVo.setSignCert(applyCertResultVo.getSignCert());
            mCCITResultVo.setEncCert(applyCertResultVo.getEncCert());
        } else {
            Logger.log("HSOF_ReissueCert", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Stores issued certificates under the pin. encKeyInfo is converted before being passed on,
     * and holderType chooses the user or enterprise save.
     */
    @Override
    public CCITResultVo HSOF_SaveCert(String base64SignCert, String base64EncCert, String pin, EncKeyInfo encKeyInfo, String symAlgName, String algorithm, int holderType) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_SaveCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // Starts true, so dual mode is assumed unless the check below turns it off.
        boolean isEncKey = true;
        // Dual certificates are off when either the encryption certificate is empty or encKeyInfo
        // is null. Both are needed to save an encryption key.
        if(ParamChecker.isEmpty(base64EncCert) || null == encKeyInfo){
            isEncKey = false;
        }
        // algorithm picks the instance; pin is passed on to the save call.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, "", 256, isEncKey);
        // When the helper is found, status comes from ProcessCode after the save, or is
        // SAR_IN_DATA_ERR for an unknown holderType.
        if (certOperWithPin != null) {
            // holderType selects the save path: 1 saves a user certificate, 2 an enterprise one,
            // and anything else returns SAR_IN_DATA_ERR without saving.
            if (1 == holderType) {
                // Both save calls fix the padding argument at NOPadding, and any value the save
                // returns is not read.
                certOperWithPin.saveUserCert(base64SignCert, base64EncCert, pin, ApplyInfoConverter.convertEncKeyInfo(encKeyInfo), symAlgName, "NOPadding");
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else if (2 == holderType) {
                certOperWithPin.saveEntCert(base64SignCert, base64EncCert, pin, ApplyInfoConverter.convertEncKeyInfo(encKeyInfo), symAlgName, "NOPadding");
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else {
                Logger.log("HSOF_SaveCert", "数据错误-" + holderType);
                mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
                mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            }
        } else {
            // Only this branch copies the lookup status, since nothing was read from ProcessCode
            // before it.
            Logger.log("HSOF_SaveCert", "certOperWithoutPin为null" + mCCITResultVo.toString());
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        }
        return mCCITResultVo;
    }

    /**
     * Signs plain with the key unlocked by pin. The signature goes to the string output and the
     * signer certificate to signCert.
     */
    @Override
    public CCITResultVo HSOF_Signature(byte[] plain, String pin, String signAlg) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_Signature", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        // The asymmetric algorithm and the instance are derived from signAlg. The pin is only
        // passed to signData.
        SignatureWithPin signatureWithPin = mKeyWithPin.getSignatureInstance(userScene, AlgorithmUtil.getAsymAlgorithm(signAlg), signAlg);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (signatureWithPin != null) {
            SignResultVo signResultVo = signatureWithPin.signData(plain, pin);
            // On this path the status comes from the sign result, not from ProcessCode.
            mCCITResultVo.setResultCode(signResultVo.getResultCode());
            mCCITResultVo.setResultMsg(signResultVo.getResultDesc());
            mCCITResultVo.setSignCert(signResultVo.getCert());
            mCCITResultVo.setOutData(signResultVo.getSignData());
        } else {
            Logger.log("HSOF_Signature", userScene + "    " + "signatureWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Produces a PKCS7 signature: type 0 calls signDataByP7, type 1 calls signDataByP7De, and any
     * other type fails with SAR_IN_DATA_ERR before signing.
     */
    @Override
    public CCITResultVo HSOF_SignatureP7(byte[] plain, String pin, String signAlg, int type) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            return mCCITResultVo;
        }
        // plain, signAlg and pin must be non-null here, although HSOF_Signature checks none of
        // them; the scene is not checked.
        if (plain == null || signAlg == null || pin == null) {
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            return mCCITResultVo;
        }
        // The helper is derived from signAlg the same way as in HSOF_Signature.
        SignatureWithPin signatureWithPin = mKeyWithPin.getSignatureInstance(userScene, AlgorithmUtil.getAsymAlgorithm(signAlg), signAlg);
        if (signatureWithPin != null) {
            SignResultVo signResultVo = null;
            if (type == 0) {
                signResultVo = signatureWithPin.signDataByP7(plain, pin);
            } else if (type == 1) {
                signResultVo = signatureWithPin.signDataByP7De(plain, pin);
            } else {
                mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
                mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
                return mCCITResultVo;
            }
            // Unlike HSOF_Signature, the status comes from ProcessCode after the call, and
            // signResultVo is read only for its signature and certificate.
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            mCCITResultVo.setOutData(signResultVo.getSignData());
            mCCITResultVo.setSignCert(signResultVo.getCert());
            return mCCITResultVo;
        } else {
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            return mCCITResultVo;
        }

    }

    /**
     * Unlocks the pin. As in HSOF_ModifyPin, any return value is unused and the status comes from
     * ProcessCode.
     */
    @Override
    public CCITResultVo HSOF_UnLockPin() {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_UnLockPin", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        mKeyWithPin.unlockPIN();
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        return mCCITResultVo;
    }

    /**
     * Renews the certificates through a helper built from the caller's algorithm, key length and
     * authKey, always in dual mode. The pin goes only to updateCert, along with 0 and an empty
     * string.
     */
    @Override
    public CCITResultVo HSOF_UpdateCert(String pin, String algorithm, int keyLen, String authKey) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_UpdateCert", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, algorithm, authKey, keyLen, true);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (certOperWithPin != null) {
            ApplyCertResultVo applyCertResultVo = certOperWithPin.updateCert(pin, 0, "");
            // Code, message and certificates come from the update result, replacing the lookup
            // status.
            mCCITResultVo.setResultCode(applyCertResultVo.getResultCode());
            mCCITResultVo.setResultMsg(applyCertResultVo.getResultDesc());
            mCCITResultVo.setSignCert(applyCertResultVo.getSignCert());
            mCCITResultVo.setEncCert(applyCertResultVo.getEncCert());
        } else {
            Logger.log("HSOF_UpdateCert", userScene + "    " + "certOperWithoutPin为null" + mCCITResultVo.toString());
        }
        return mCCITResultVo;
    }

    /**
     * Sets the certificate status to certStatus through the certificate helper; its early returns
     * log nothing.
     */
    @Override
    public CCITResultVo HSOF_UpdateCertStatus(String authKey, int certStatus) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            return mCCITResultVo;
        }
        // certStatus must be 1, 2 or 3. userScene and authKey must be non-null.
        if (null == userScene || null == authKey || (certStatus != 1 && certStatus != 2 && certStatus != 3)) {
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            return mCCITResultVo;
        }
        // authKey goes to the instance, with the algorithm fixed at "SM2_1" and the length
        // fixed at 256.
        CertOperWithPin certOperWithPin = mKeyWithPin.getCertOperInstance(userScene, "SM2_1", authKey, 256, true);
        // A null helper returns the lookup status instead.
        if (certOperWithPin != null) {
            // The code comes from the status change's own result.
            MKeyResultVo mKeyResultVo = certOperWithPin.updateCertStatus(certStatus, "");
            mCCITResultVo.setResultCode(mKeyResultVo.getResultCode());
            mCCITResultVo.setResultMsg(mKeyResultVo.getResultDesc());
        } else {
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        }
        return mCCITResultVo;
    }

    /**
     * Checks base64Signature over plain against base64Cert. Any value verifyData returns is not
     * read, so the verification outcome reaches the caller only through ProcessCode.
     */
    @Override
    public CCITResultVo HSOF_VerSignature(byte[] plain, String algorithm, String base64Signature, String base64Cert) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            Logger.log("HSOF_VerSignature", userScene + "    " + "未初始化" + "     " + isInit);
            return mCCITResultVo;
        }
        SignatureWithPin signatureWithPin = mKeyWithPin.getSignatureInstance(userScene, AlgorithmUtil.getAsymAlgorithm(algorithm), algorithm);
        // Lookup status, kept if the helper is null.
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (signatureWithPin != null) {
            signatureWithPin.verifyData(base64Signature, plain, base64Cert);
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        } else {
            Logger.log("HSOF_VerSignature", userScene + "    " + "signatureWithoutPin为null" + mCCITResultVo.toString());
        }

        return mCCITResultVo;
    }

    /**
     * Verifies a PKCS7 signature. algorithm and p7SignData must be non-null, while plain is
     * checked only where type 1 needs it.
     */
    @Override
    public CCITResultVo HSOF_VerifyP7(byte[] plain, String algorithm, String p7SignData, int type) {
        mCCITResultVo = new CCITResultVo();
        if(!isInit){
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
            return mCCITResultVo;
        }
        if (algorithm == null || p7SignData == null) {
            mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
            mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
            return mCCITResultVo;
        }
        // AlgorithmUtil maps algorithm to the asymmetric name, and both values go to the lookup,
        // as in HSOF_VerSignature.
        SignatureWithPin signatureWithPin = mKeyWithPin.getSignatureInstance(userScene, AlgorithmUtil.getAsymAlgorithm(algorithm), algorithm);
        mCCITResultVo.setResultCode(ProcessCode.resultCode);
        mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
        if (signatureWithPin != null) {
            // type 0 verifies using p7SignData alone. type 1 also needs plain and returns
            // SAR_IN_DATA_ERR when plain is null. Any other type is rejected before verifying.
            if (type == 0) {
                // As in HSOF_VerSignature, any value the verify call returns is not read; the
                // result carries only the ProcessCode status.
                signatureWithPin.verifyDataByP7(p7SignData);
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else if (type == 1) {
                if (plain == null) {
                    mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
                    mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
                    return mCCITResultVo;
                }
                // type 1 passes p7SignData together with the separate plain data.
                signatureWithPin.verifyDataByP7De(p7SignData, plain);
                mCCITResultVo.setResultCode(ProcessCode.resultCode);
                mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            } else {
                mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
                mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
                return mCCITResultVo;
            }
        } else {
            // A null helper returns the lookup status.
            mCCITResultVo.setResultCode(ProcessCode.resultCode);
            mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
            return mCCITResultVo;
        }
        // Only the type 0 and type 1 paths reach this return, after verifying.
        return mCCITResultVo;
    }

}
