/*
 * Signs data and verifies signatures through a hardware-style device API (application, container
 * and digest handles). A signing call checks its inputs, opens the configured application,
 * verifies the PIN, opens the container, hashes the input with the container's public key and a
 * user ID, and signs the hash with RSA or ECC according to the configured algorithm name. The raw
 * signature is then returned either encoded on its own with the certificate, or wrapped in an
 * attached or detached P7 package. Verification recovers a public key from a certificate or a
 * parsed P7 package, repeats the same digest and lets the device check the signature. State passes
 * between steps through instance fields, so openApplication must succeed before openContainer and
 * the wrappers run after signHash has opened the container; outcome codes go to the returned
 * SignResultVo and, on most paths, to the static ProcessCode fields.
 */
package com.renlelio.mshield.sof.signature.impl;

import android.content.Context;
import android.util.Base64;

import com.renlelio.mshield.hskf.result.SkfResult;
import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.hskf.interfaces.HSKF_Digest;
import com.renlelio.mshield.sof.service.remote.api.impl.BoxServiceClient;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.P7SignDataInfo;
import com.renlelio.mshield.sof.entity.SignResultVo;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.CertParser;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签名实现
 */
public class SignatureImpl implements SignatureWithPin {
    /**
     * 默认的用户ID
     */
    public static byte[] defaultUserId = "1234567812345678".getBytes();
    /**
     * Device handle supplied by the caller; used to list and open applications, to create digests
     * and to run both verify calls.
     */
    public HSKF_Device mHskf_device;
    public Context context;
    /**
     * Set by openApplication; while it is null, openContainer reports the certificate-not-exist
     * code.
     */
    public HSKF_Appliction mHskf_application;
    /**
     * Set by openContainer inside signHash; signP1, p7Sign and p7DetachedSign export the
     * certificate from it, so they depend on signHash having run first.
     */
    public HSKF_Container container;
    public String appId;//应用ID
    public String appName;//应用名称
    public String containerName;//容器名
    public String asyAlgName;
    /**
     * Hash algorithm id resolved once in the constructor and passed to every digest init; the log
     * in digestData prints it in hexadecimal.
     */
    public int hashAlg;
    /**
     * Result object that most methods replace with a fresh instance; signHash writes its failure
     * codes here, and callers read this field after signHash returns null.
     */
    public SignResultVo signResult;
    /**
     * Handle from the most recent digestData call; it is closed right after its single digest.
     */
    public HSKF_Digest mHSKF_digest;

    /**
     * Only stores the arguments and resolves the hash algorithm; nothing is opened on the device
     * until a signing call runs openApplication.
     */
    public SignatureImpl(Context context, HSKF_Device device, String appId, String appName, String containerName, String asyName, String hashAlgName) {
        this.context = context;
        this.mHskf_device = device;
        this.appId = appId;
        this.appName = appName;
        this.containerName = containerName;
        this.asyAlgName = asyName;
        hashAlg = AlgorithmConstants.getHashAlgBySignAlgName(hashAlgName);
    }

    /**
     * Opens the application named by appName and keeps the handle in mHskf_application for the
     * later PIN check and container lookup.
     */
    private MKeyResultVo openApplication() {
        MKeyResultVo result = new MKeyResultVo();
        // The result starts as certificate-not-exist, so a null application list, or a list
        // without appName, returns that code without trying to open anything.
        result.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
        result.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
        List<String> applicationList = mHskf_device.HSKF_EnumApplication();
        if (applicationList != null && applicationList.contains(appName)) {
            mHskf_application = mHskf_device.HSKF_OpenApplication(appName);
            if (mHskf_application != null) {
                result.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                result.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
            } else {
                // The name was listed but the open call gave no handle, which is reported as an
                // unknown error rather than as a missing certificate.
                result.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                result.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());

            }
        }
        return result;
    }

    /**
     * Packages a raw signature as a plain result: the encoded signature plus the encoded container
     * certificate. A null blob keeps the signature-failed code, and a missing certificate gives
     * certificate-not-exist.
     */
    private SignResultVo signP1(byte[] signBlob) {
        signResult = new SignResultVo();
        signResult.setResultCode(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode());
        signResult.setResultDesc(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultDesc());
        if (signBlob != null) {
            // Needs the container opened by signHash; the export happens only after the blob has
            // been checked for null.
            byte[] certData = container.HSKF_ExportCertificate(true);
            if (certData != null) {
                // Encodes the whole blob, because the length passed is the full array length.
                String encapData = ByteCodec.encode(signBlob, signBlob.length);
                Logger.info("----encapP1Data--->", "1SignatureImpl_p1SignEacn_" + encapData + "...");
                signResult.setSignData(encapData);
                signResult.setCert(ByteCodec.encode(certData));
                signResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                // Records a successful sign with marker "1"; verifyData records with "2".
                BoxServiceClient.getInstance(context).record(appId, appName, containerName, "1");
            } else {
                signResult.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
            }
        }
        return signResult;
    }

    /**
     * 获取公钥
     */
    private byte[] getPublicKeyFromCert(String cert) {
        // Decodes the certificate string, parses it and decodes its public key. Each failure
        // (decode error, parse error, null key) logs when it can, sets ProcessCode to
        // signature-verify-failed and returns null instead of throwing.
        try {
            byte[] certData = ByteCodec.decode(cert);
            CertInfo certInfo = CertParser.getInstance().parse(certData);
            if (certInfo.getPublicKey() != null) {
                try {
                    return ByteCodec.decode(certInfo.getPublicKey());
                } catch (Exception e) {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultDesc();
                    return null;
                }


            } else {
                Logger.info("SignatureImpl", " 根据证书获取公钥失败" + certInfo.toString());
                ProcessCode.resultCode = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultDesc();
                return null;
            }
        } catch (Exception e) {
            Logger.info("SignatureImpl", " 根据证书获取公钥异常" + e.getMessage());
            ProcessCode.resultCode = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultDesc();
            return null;

        }
    }

    /**
     * 签名
     */
    private byte[] signHash(byte[] data, boolean digest) {
        // Produces the formatted signature bytes for data, or null on failure; in the failure case
        // the codes are left in the new signResult, which the public callers then return as-is.
        signResult = new SignResultVo();
        Logger.info("---->", "1SignatureImpl_signData_" + hashAlg + "...");
        // Opens the container first, because both the public key export and the sign call below
        // use it.
        MKeyResultVo result = openContainer();
        if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
            // When digest is true, the input is replaced by its hash; when false, data is signed
            // unchanged.
            if (digest) {//是否需要做摘要
                //如果算法是RSA设置userId为空，否则设置默认值
                if (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName).equals("RSA")) {
                    // The user ID is a static field, so this assignment affects every instance; it
                    // has to happen before digestData, which reads it.
                    defaultUserId = new byte[0];
                } else {
                    defaultUserId = "1234567812345678".getBytes();
                }
                // The container's own public key is an input to the digest together with the user
                // ID, so the hash is bound to this key.
                byte[] publicKey = container.HSKF_ExportPublicKey(true);
                byte[] hashData = digestData(data, publicKey);
                Logger.debug("------------->", "2SignatureImpl_signData_" + Base64.encodeToString(data, Base64.NO_WRAP));
                if (hashData != null) {
                    Logger.debug("------------->", "3SignatureImpl_signData_" + Base64.encodeToString(hashData, Base64.NO_WRAP));
                }
                // A failed digest leaves data null, which falls through to the signature-failed
                // branch below.
                data = hashData;
            }
            if (data != null) {
                Logger.debug("----hashData----->", "4SignatureImpl_signData_" + Base64.encodeToString(data, Base64.NO_WRAP));
                byte[] signData = null;
                // The algorithm family comes from the configured name: an RSA name uses the RSA
                // sign call, every other name uses the ECC sign call.
                if (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName).equals("RSA")) {
                    signData = container.HSKF_RSASignData(data);
                } else {
                    signData = container.HSKF_ECCSignData(data);
                }
                if (signData != null) {
                    // The raw device output is reformatted by ParamChecker before callers package
                    // it.
                    return ParamChecker.formatSignature(signData);
                }
            }
            Logger.info("SignatureImpl", "hashData值为null,签名失败。");
            // Reached when the hash is null or when the device sign call returns null; both end in
            // signature-failed.
            signResult.setResultCode(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode());
            signResult.setResultDesc(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultDesc());
            return null;

        } else {
            Logger.info("openContainer", " openContainer 失败");
            // Passes on the code from openContainer, for example certificate-not-exist when the
            // container name is absent.
            signResult.setResultCode(result.getResultCode());
            signResult.setResultDesc(result.getResultDesc());
            return null;
        }
    }

    /**
     * Opens containerName inside the open application and stores the handle in container; it
     * follows the same three outcomes as openApplication.
     */
    private MKeyResultVo openContainer() {
        MKeyResultVo result = new MKeyResultVo();
        result.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
        result.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
        // Without an application handle, the certificate-not-exist default is returned unchanged.
        if (mHskf_application != null) {
            List<String> containerList = mHskf_application.HSKF_EnumContainer();
            if (containerList != null && containerList.contains(containerName)) {
                container = mHskf_application.HSKF_OpenContainer(containerName);
                if (container != null) {
                    result.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                    result.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                } else {
                    result.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                    result.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                }
            }

        }
        return result;
    }

    /**
     * 数据按照指定的算法、公钥、用户ID进行hash
     *
     * @param source 原始数据
     * @param pubKey 公钥
     */
    private byte[] digestData(byte[] source, byte[] pubKey) {
        Logger.info("----签名----->", "1SignatureImpl_digest_----摘要算法---->>"
                + Integer.toString(hashAlg, 16));
        // Uses the hash algorithm, the public key and the static defaultUserId as it stands at
        // call time, so callers set the user ID first.
        mHSKF_digest = mHskf_device.HSKF_DigestInit(hashAlg, pubKey,
                defaultUserId);
        byte[] hashData = null;
        if (mHSKF_digest != null) {
            hashData = mHSKF_digest.HSKF_Digest(source);
            // The digest handle is closed right after the one hash, so each call creates a fresh
            // one.
            mHSKF_digest.SKF_CloseDigest();
        } else {
            Logger.info("----签名----->", "2SignatureImpl_digest_----摘要算法---->>mHSKF_digest为null");
        }
        return hashData;
    }


    /**
     * Builds a detached P7 package from a raw signature, the original text and the container
     * certificate, then fills signResult. A null blob or a null package ends in signature-failed,
     * and a missing certificate returns certificate-not-exist early.
     */
    public SignResultVo p7DetachedSign(byte[] signBlob, String signData) {
        signResult = new SignResultVo();
        if (signBlob != null) {
            byte[] certData = container.HSKF_ExportCertificate(true);

            if (certData == null) {
                signResult.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
                return signResult;
            }
            signResult.setCert(ByteCodec.encode(certData));
            // The numeric algorithm id is resolved from the same name used to choose RSA or ECC,
            // so the package matches the sign call that was used.
            int asyAlgId = AlgorithmConstants.getAsyAlgByAsyAlgName(asyAlgName);

            Logger.info("----eccSignatureBlob---->", "1SignatureImpl_p7DetachedSignEacn_" + Base64.encodeToString(signBlob, Base64.NO_WRAP));
            Logger.info("----certDataNew---->", "2SignatureImpl_p7DetachedSignEacn_" + Base64.encodeToString(certData, Base64.NO_WRAP));
            Logger.info("----inputData---->", "3SignatureImpl_p7DetachedSignEacn_" + signData + "...");

            // On success the certificate is set a second time with the same value; a null return
            // falls through to the shared failure tail below.
            String encapP7Data = CertParser.getInstance().createP7DetachedSignPkg(signBlob, signData, certData, asyAlgId);
            if (encapP7Data != null) {
                signResult.setSignData(encapP7Data);
                signResult.setCert(ByteCodec.encode(certData));
                signResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                BoxServiceClient.getInstance(context).record(appId, appName, containerName, "1");
                return signResult;
            }
            Logger.info("SignatureImpl", "encapP7Data为null");
        }
        Logger.info("SignatureImpl", "encapP7Data为null");
        signResult.setResultCode(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode());
        signResult.setResultDesc(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultDesc());
        return signResult;
    }

    /**
     * Same flow as p7DetachedSign, but it builds an attached package that embeds the original
     * bytes. Each failure gets its own branch: signature-failed for a null blob or package,
     * certificate-not-exist for a missing certificate.
     */
    public SignResultVo p7Sign(byte[] signBlob, byte[] signData) {
        signResult = new SignResultVo();
        if (signBlob != null) {
            byte[] certData = container.HSKF_ExportCertificate(true);
            if (certData != null) {
                signResult.setCert(ByteCodec.encode(certData));
                int asyAlgId = AlgorithmConstants.getAsyAlgByAsyAlgName(asyAlgName);

                Logger.info("----eccSignatureBlob---->", "1SignatureImpl_p7SignEacn_" + Base64.encodeToString(signBlob, Base64.NO_WRAP));
                Logger.info("----certDataNew---->", "2SignatureImpl_p7SignEacn_" + Base64.encodeToString(certData, Base64.NO_WRAP));
                Logger.info("----inputData---->", "3SignatureImpl_p7SignEacn_" + signData + "...");

                String encapP7Data = CertParser.getInstance().createP7AttachedSignPkg(signBlob, signData, certData, asyAlgId);
                if (encapP7Data != null) {
                    signResult.setSignData(encapP7Data);
                    signResult.setCert(ByteCodec.encode(certData));
                    signResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                    signResult.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                    BoxServiceClient.getInstance(context).record(appId, appName, containerName, "1");
                } else {
                    Logger.info("SignatureImpl", "createP7AttachedSignPkg失败，encapP7Data为null");
                    signResult.setResultCode(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode());
                    signResult.setResultDesc(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultDesc());
                }
            } else {
                signResult.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
            }
        } else {
            signResult.setResultCode(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultCode());
            signResult.setResultDesc(ResultCodeConstant.SAR_SIGNATURE_FAILED.getResultDesc());
        }
        return signResult;
    }

    /**
     * Plain signing: parameters, application, PIN, hash-and-sign, then signP1. Each stage copies
     * its code into signResult, so the returned code names the first stage that failed; this
     * method does not update ProcessCode.
     */
    @Override
    public SignResultVo signData(byte[] signData, String pin) {
        signResult = new SignResultVo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("inputData", signData);
        params.put("pin", pin);
        // Checks the input bytes and the PIN together; a failure code from here is returned
        // without touching the device.
        MKeyResultVo result = ParamChecker.checkParams(params);
        signResult.setResultCode(result.getResultCode());
        signResult.setResultDesc(result.getResultDesc());
        if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
            result = openApplication();

            signResult.setResultCode(result.getResultCode());
            signResult.setResultDesc(result.getResultDesc());
            if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
                // The PIN is verified on the application before signing; a result code of 0 is
                // treated as success.
                SkfResult verifyResult = mHskf_application.HSKF_VerifyPIN(HskfConstants.PIN_TYPE, pin);
                signResult.setResultCode(verifyResult.getResultCode());
                signResult.setResultDesc(verifyResult.getResultDesc());

                if (verifyResult.getResultCode() == 0) {
                    byte[] signBlob = signHash(signData, true);
                    // The ternary reads signResult after signHash has replaced it, so a null blob
                    // returns signHash's own failure object, not the PIN result.
                    signResult = signBlob != null ? signP1(signBlob) : signResult;
                    if (signResult.getResultCode() == 0) {
                        // The PIN is saved under the application name only after a fully
                        // successful signature.
                        PinStore.savePin(appName, pin);
                    } else {
                        Logger.info("p1SignEacn", " SignEacn 失败" + signResult.toString());
                    }
                } else {
                    Logger.info("HSKF_VerifyPIN", " VerifyPIN 失败" + signResult.toString());
                }
            }
        }
        Logger.info("SignatureImpl", "signData校验入参错误：" + "***" + "|" + signData);
        return signResult;
    }

    /**
     * Same sequence as signData but the output is an attached P7 package. The detailed code of
     * each stage is mirrored into ProcessCode, while signResult carries only the final signing
     * outcome.
     */
    @Override
    public SignResultVo signDataByP7(byte[] signData, String pin) {
        signResult = new SignResultVo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("inputData", signData);
        params.put("pin", pin);
        MKeyResultVo result = ParamChecker.checkParams(params);
        // ProcessCode is updated after each stage, so after an early failure it holds that stage's
        // code.
        ProcessCode.resultCode = result.getResultCode();
        ProcessCode.resultDesc = result.getResultDesc();
        if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
            result = openApplication();
            ProcessCode.resultCode = result.getResultCode();
            ProcessCode.resultDesc = result.getResultDesc();
            if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
                SkfResult verifyResult = mHskf_application.HSKF_VerifyPIN(HskfConstants.PIN_TYPE, pin);
                // Preset to unknown-error; if the PIN check fails this is the returned code, while
                // ProcessCode holds the PIN result.
                signResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                if (verifyResult.getResultCode() == 0) {
                    byte[] signBlob = signHash(signData, true);
                    // The original bytes, not the hash, go into the package; the hash only feeds
                    // the signature.
                    signResult = signBlob != null ? p7Sign(signBlob, signData) : signResult;

                    if (signResult.getResultCode() == 0) {
                        PinStore.savePin(appName, pin);
                    } else {
                        Logger.info("SignatureImpl", "p7SignEacn:" + signResult.getResultCode());
                    }
                    // ProcessCode is updated only on the path where the PIN check passed, so it
                    // then mirrors the final packaging result.
                    ProcessCode.resultCode = signResult.getResultCode();
                    ProcessCode.resultDesc = signResult.getResultDesc();
                } else {
                    ProcessCode.resultCode = verifyResult.getResultCode();
                    ProcessCode.resultDesc = verifyResult.getResultDesc();
                    Logger.info("SignatureImpl", "HSKF_VerifyPIN:" + verifyResult.getResultCode());
                }
            } else {
                Logger.info("SignatureImpl", "openAppliction:" + result.getResultCode());
            }
        } else {
            Logger.info("SignatureImpl", "签名入参错误:" + "***" + "|" + signData);
        }
        return signResult;
    }

    /**
     * Detached P7 variant of signDataByP7, with the same stage order and the same split between
     * ProcessCode and signResult.
     */
    @Override
    public SignResultVo signDataByP7De(byte[] signData, String pin) {
        signResult = new SignResultVo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("inputData", signData);
        params.put("pin", pin);
        MKeyResultVo result = ParamChecker.checkParams(params);
        ProcessCode.resultCode = result.getResultCode();
        ProcessCode.resultDesc = result.getResultDesc();
        if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
            result = openApplication();
            ProcessCode.resultCode = result.getResultCode();
            ProcessCode.resultDesc = result.getResultDesc();
            if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
                SkfResult verifyResult = mHskf_application.HSKF_VerifyPIN(HskfConstants.PIN_TYPE, pin);
                signResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                signResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                if (verifyResult.getResultCode() == 0) {
                    byte[] signBlob = signHash(signData, true);
                    // The input bytes become a String with the platform default charset before
                    // they go into the detached package.
                    signResult = signBlob != null ? p7DetachedSign(signBlob, new String(signData)) : signResult;

                    if (signResult.getResultCode() == 0) {
                        PinStore.savePin(appName, pin);
                    } else {
                        Logger.info("SignatureImpl", "signDataByP7De_p7DetachedSignEacn失败" + signResult.toString());
                    }
                    ProcessCode.resultCode = signResult.getResultCode();
                    ProcessCode.resultDesc = signResult.getResultDesc();
                } else {
                    ProcessCode.resultCode = verifyResult.getResultCode();
                    ProcessCode.resultDesc = verifyResult.getResultDesc();
                    Logger.info("SignatureImpl", "signDataByP7De_HSKF_VerifyPIN失败" + verifyResult.getResultCode());
                }
            } else {
                Logger.info("SignatureImpl", "signDataByP7De_openAppliction失败" + result.toString());
            }
        } else {
            Logger.info("SignatureImpl", "signDataByP7De参数校验失败" + signData + "|" + "***");
        }
        return signResult;
    }

    /**
     * Checks that the signature matches originalData under the certificate's public key. It
     * returns true only after the device confirms it, and it leaves the reason for any false
     * result in ProcessCode.
     */
    @Override
    public boolean verifyData(String signData, byte[] originalData,
                              String certData) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("signature", signData);
        params.put("inputData", originalData);
        params.put("cert", certData);
        MKeyResultVo result = ParamChecker.checkParams(params);
        if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
            // 获取公钥
            byte[] publicKey = getPublicKeyFromCert(certData);
            // Set after getPublicKeyFromCert returns, so if no key was found the reported code is
            // input-data-error, not the verify-failed code that method set.
            ProcessCode.resultCode = ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
            if (publicKey != null) {
                // 如果算法是RSA设置userId为空，否则设置默认值
                if (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName)
                        .equals("RSA")) {
                    // Uses the same user ID rule as signHash, so the digest here matches the one
                    // computed when signing.
                    defaultUserId = new byte[0];
                } else {
                    defaultUserId = "1234567812345678".getBytes();
                }
                // 进行摘要计算
                Logger.info("----验证签名--->>>", "1SignatureImpl_verifyData_---签名者公钥--->>" + Arrays.toString(publicKey) + "--签名者公钥长度-->>" + publicKey.length);
                // The hash is computed with the signer's key taken from the certificate, in the
                // same way signing used the container key.
                byte[] hashData = digestData(originalData, publicKey);
                if (hashData != null) {
                    Logger.debug("----hashData----->", "2SignatureImpl_verifyData_" + Base64.encodeToString(hashData, Base64.NO_WRAP));

                    boolean verResult = false;
                    try {
                        // The signature string is decoded here, inside the try, so a malformed
                        // signature ends in the catch with verify-failed.
                        if (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName).equals("RSA")) {
                            verResult = mHskf_device.HSKF_RSAVerify(publicKey,
                                    hashData, ByteCodec.decode(signData));
                        } else {
                            verResult = mHskf_device.HSKF_ECCVerify(publicKey,
                                    hashData, ByteCodec.decode(signData));

                        }
                        if (verResult) {
                            ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
                            ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
                            // Only a confirmed signature records usage, with marker "2".
                            BoxServiceClient.getInstance(context).record(appId, appName, containerName, "2");
                            return true;
                        }
                        Logger.info("SignatureImpl", "verifyData_验签失败");
                        ProcessCode.resultCode = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode();
                        ProcessCode.resultDesc = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultDesc();

                    } catch (Exception e) {
                        // Any exception from decoding or from the device verify call is reported
                        // as verify-failed and the method returns false.
                        ProcessCode.resultCode = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultCode();
                        ProcessCode.resultDesc = ResultCodeConstant.SAR_SIGNATURE_VERIFY_FAILED.getResultDesc();
                    }
                } else {
                    Logger.info("SignatureImpl", "verifyData_digest摘要失败");
                }
            } else {
                Logger.info("SignatureImpl", "verifyData_获取证书公钥摘要失败");
            }
        } else {
            Logger.info("SignatureImpl", "verifyData入参错误" + signData + "|" + certData + "|" + originalData);
            ProcessCode.resultCode = result.getResultCode();
            ProcessCode.resultDesc = result.getResultDesc();

        }
        return false;

    }

    /**
     * Decodes and parses an attached package, decodes its embedded plain data and passes
     * signature, data and certificate to verifyData. The result of verifyData is returned
     * directly, together with the ProcessCode it set.
     */
    @Override
    public boolean verifyDataByP7(String signedData) {
        // A null or empty string skips parsing and falls straight to input-data-error.
        if (signedData != null && !signedData.equals("")) {
            try {
                byte[] signedDataBytes = ByteCodec.decode(signedData);
                P7SignDataInfo p7SignDataInfo = CertParser.getInstance().parseP7SignData(signedDataBytes);
                if (p7SignDataInfo != null) {
                    // The plain data inside the package is still encoded, so it is decoded before
                    // hashing.
                    byte[] plainData = ByteCodec.decode(p7SignDataInfo.getPlainData());
                    return verifyData(p7SignDataInfo.getSignBlob(), plainData, p7SignDataInfo.getCert());
                }
                Logger.info("SignatureImpl", "verifyDataByP7_p7SignDataInfo为null" + signedData);
            } catch (Exception e) {
                Logger.info("SignatureImpl", "verifyDataByP7" + e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached for an empty input, a null parse result or any exception; all of these report
        // input-data-error.
        ProcessCode.resultCode = ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode();
        ProcessCode.resultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
        return false;
    }

    /**
     * Detached counterpart of verifyDataByP7: the package supplies only the signature and
     * certificate, and the caller passes the original bytes.
     */
    @Override
    public boolean verifyDataByP7De(String signedData, byte[] originalData) {
        if (signedData != null && !signedData.equals("")) {
            try {
                byte[] signedDataBytes = ByteCodec.decode(signedData);
                P7SignDataInfo p7SignDataInfo = CertParser.getInstance().parseP7SignData(signedDataBytes);
                if (p7SignDataInfo != null) {
                    // originalData goes to verifyData as given, so it must be exactly the bytes
                    // that were signed.
                    return verifyData(p7SignDataInfo.getSignBlob(), originalData, p7SignDataInfo.getCert());
                }
                Logger.info("SignatureImpl", "verifyDataByP7De_p7SignDataInfo为null" + signedData);
            } catch (Exception e) {
                Logger.info("SignatureImpl", "verifyDataByP7De" + e.getMessage());
                e.printStackTrace();
            }
        }
        ProcessCode.resultCode = ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode();
        ProcessCode.resultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
        return false;

    }
}
