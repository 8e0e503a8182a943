/*
 * Enrolls, renews, imports and revokes certificates on a key device for one application name
 * (appName) and one container id (certId). Each public operation checks the network and its
 * parameters, then opens or creates the application and container and verifies the PIN. It then
 * hands off to a private worker that builds a CSR or public-key package on the device, sends it
 * through BoxService, and writes the returned certificates and encryption key back through
 * localSaveCert. The fields application, container, certResult and csrResult are shared state: the
 * open methods fill the first two, and every worker replaces the result objects. Methods that
 * return a boolean, String or CertInfo report their status through the static ProcessCode fields
 * instead.
 */
package com.renlelio.mshield.sof.certoper.impl;

import android.content.Context;
import android.util.Base64;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.result.ContainerTypeResult;
import com.renlelio.mshield.hskf.result.SkfResult;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.service.remote.api.BoxService;
import com.renlelio.mshield.sof.service.remote.api.impl.BoxServiceClient;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.constant.NetResultConstant;
import com.renlelio.mshield.sof.constant.ParamConstant;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultConstant;
import com.renlelio.mshield.sof.entity.ApplyCertResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;
import com.renlelio.mshield.sof.mkey.impl.MKeyImpl;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.CertParser;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.NetworkInfo;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.ResultHelper;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the device, server and algorithm settings given at construction; everything else is
 * per-call state. Calls on one instance must run one at a time, because each call replaces
 * application, container, certResult or csrResult, and later steps read those fields back.
 */
public class CertOperImpl implements CertOperWithPin {
    public static String TAG = "CertOperImpl";
    public Context context;
    public HSKF_Device device;
    /**
     * certId names the container that every operation works on: openCertContainer looks it up or
     * creates it, each server request carries it, and updateCertStatus deletes the container by
     * this id.
     */
    public String certId;
    public String authKey;
    /**
     * asyAlgName is passed to AlgorithmConstants; it picks the CSR algorithm in genCsr, the RSA or
     * ECC branch in saveCert and the algorithm name for the apply and update workers'
     * localSaveCert calls.
     */
    public String asyAlgName;
    /**
     * Derived once in the constructor: 1 for an RSA name, 2 otherwise. The public flows pass it as
     * algoType to the network workers, and it feeds ResultHelper.keyUsageValue when notifying the
     * server.
     */
    public int asyAlgType;
    /**
     * Passed unchanged to HSKF_GenerateCSR as the key-usage argument of every CSR this instance
     * builds.
     */
    public int keyUsage;
    /**
     * Null until openApplication succeeds; every PIN check and container lookup reads it, so an
     * open must come first.
     */
    public HSKF_Appliction application;
    /**
     * Null until openCertContainer succeeds; all device calls for CSRs, key and certificate import
     * and export go through it.
     */
    public HSKF_Container container;
    /**
     * Latest CSR outcome; genCsr assigns it and returns it, and the public CSR methods return this
     * field.
     */
    public GenCSRResultVo csrResult;
    /**
     * Latest apply, renew or save outcome. Workers assign this field as well as returning it,
     * which is how the first branch of applyEnterpriseCert and reissueEnterpriseCert gets the
     * result without using the return value.
     */
    public ApplyCertResultVo certResult;
    /**
     * Decides whether saveCert imports an encryption key pair and certificate, and whether
     * saveEntCert and saveUserCert demand encKeyInfo. The network workers ignore it and take dual
     * mode from the server reply instead.
     */
    public boolean dualCert;
    /**
     * Carries every server request; the overload used for subject enrollment, renewal, status
     * change or notification is chosen by its argument list.
     */
    public BoxService netService;
    public String serverId;
    public String appName;

    /**
     * Stores the settings and resolves asyAlgType once. A name that
     * AlgorithmConstants.getAsyNameByAsyAlgName maps to "RSA" gives 1, while any other name, such
     * as an SM2 one, gives 2. That lookup must return non-null for the given name, since equals is
     * called on its result.
     */
    public CertOperImpl(Context context, HSKF_Device device, String serverId, String appName, String certId, String asyAlgName, String authKey, int keyUsage, boolean dualCert) {
        this.context = context;
        this.device = device;
        this.serverId = serverId;
        this.appName = appName;
        this.certId = certId;
        this.asyAlgName = asyAlgName;
        this.authKey = authKey;
        this.asyAlgType = (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName).equals("RSA") ? 1 : 2);
        this.keyUsage = keyUsage;
        this.dualCert = dualCert;
        netService = BoxServiceClient.getInstance(context);
    }

    /**
     * 个人申请证书
     *
     * @param user      证书主题
     * @param algoType  个人非对称算法
     * @param pin       pin
     * @return {@link ApplyCertResultVo}
     */
    private ApplyCertResultVo applyUserCertForNet(User user, int algoType, String pin) {
        // Expects applyUserCert to have opened the application and container and checked the PIN.
        // Steps: build a CSR on the device, send it with the user's subject fields and the
        // key-usage value, then import what the server returns through localSaveCert.
        Logger.e("----申请证书--->>>","1CertOperImpl_applyUserCertForNet_个人申请证书");
        // Reset first, so a failed CSR returns a fresh object carrying only the CSR error code and
        // text.
        certResult = new ApplyCertResultVo();
        // The subject comes from the User through ResultHelper.userSubject and the algorithm from
        // the field asyAlgName; the algoType parameter only reaches the key-usage value sent to
        // the server.
        GenCSRResultVo csrResultVo = genCsr(pin, ResultHelper.userSubject(user),asyAlgName);
        if (ResultCodeConstant.SAR_OK.getResultCode() != csrResultVo.getResultCode()) {
            certResult.setResultCode(csrResultVo.getResultCode());
            certResult.setResultDesc(csrResultVo.getResultDesc());
            Logger.e("applyUserCertForNet", "createCsr错误 " + user.toString() + "---" + algoType);
        } else {
            // genCsr produced this string with NO_WRAP, so decoding and re-encoding with the same
            // flag gives back the same Base64 text that goes to the server.
            byte[] csrBytes = Base64.decode(csrResultVo.getCsr(), Base64.NO_WRAP);
            // The key-usage value combines algoType with MKeyImpl.mKeyIV2; the CSR travels as
            // NO_WRAP Base64 alongside certId and authKey.
            NetResultVo netResultVo = netService.request(user, serverId, appName, new String(Base64.encode(csrBytes, Base64.NO_WRAP)), certId, ResultHelper.keyUsageValue(algoType, MKeyImpl.mKeyIV2), authKey);
            // The network reply is mapped to an SOF code and copied into certResult, so a rejected
            // request returns the server's own code and text.
            MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
            certResult.setResultCode(mKeyResultVo.getResultCode());
            certResult.setResultDesc(mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                String signCert = netResultVo.getSignerCert();
                String encCert = netResultVo.getEncyptCert();
                String encKey = netResultVo.getEncprivatekey();
                // Dual mode follows the reply: both encCert and encKey non-empty gives true. For
                // example, an encryption certificate with an empty encKey gives false, and only
                // the signing certificate is imported.
                boolean isDualCert = false;
                if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                    isDualCert = true;
                }
                Logger.i("------->>", "2CertOperImpl_applyUserCertForNet_内保存：开始");
                // localSaveCert returns a new result, so the server code set above is replaced by
                // the import outcome. extension1 from the reply becomes groupId, which selects the
                // ECC key import path.
                certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), asyAlgName);
            } else {
                Logger.e("applyUserCertForNet", "证书申请失败 " + mKeyResultVo.toString());
            }
        }
        return certResult;
    }

    /**
     * 个人补办证书
     *
     * @param user           证书主题
     * @param algoType       个人非对称算法
     * @param pin            pin
     * @return {@link ApplyCertResultVo}
     */
    private ApplyCertResultVo reissueUserCertForNet(User user, int algoType, String pin, String bizSeqNo, String encCertPackage) {
        // Same flow as applyUserCertForNet, but the request also carries bizSeqNo and
        // encCertPackage. The algorithm name for saving is read from the container type rather
        // than from asyAlgName.
        Logger.e("----补办证书--->>>","1CertOperImpl_reissueUserCertForNet_个人补办证书");
        certResult = new ApplyCertResultVo();
        GenCSRResultVo csrResultVo = genCsr(pin, ResultHelper.userSubject(user),asyAlgName);
        if (ResultCodeConstant.SAR_OK.getResultCode() != csrResultVo.getResultCode()) {
            certResult.setResultCode(csrResultVo.getResultCode());
            certResult.setResultDesc(csrResultVo.getResultDesc());
        } else {
            byte[] csrBytes = Base64.decode(csrResultVo.getCsr(), Base64.NO_WRAP);
            // The server is contacted only with decoded CSR bytes; otherwise the result is
            // SAR_CSR_GEN_FAILED.
            if (csrBytes != null) {
                NetResultVo netResultVo = netService.request(user, serverId, appName, new String(Base64.encode(csrBytes, Base64.NO_WRAP)), certId, ResultHelper.keyUsageValue(algoType, MKeyImpl.mKeyIV2), authKey, bizSeqNo, encCertPackage);
                MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
                if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                    String signCert = netResultVo.getSignerCert();
                    String encCert = netResultVo.getEncyptCert();
                    String encKey = netResultVo.getEncprivatekey();
                    Logger.i("------->>", "2CertOperImpl_reissueUserCertForNet_内保存：开始");
                    String algoName = null;
                    // The container type sets the algorithm name for localSaveCert: type 1 maps to
                    // "RSA", any other type to "SM2_1". If the type query fails, the method stops
                    // with SAR_CERT_EXPORT_FAILED before anything is imported.
                    ContainerTypeResult type = container.HSKF_GetContianerType();
                    if (ResultCodeConstant.SAR_OK.getResultCode() == type.getCode()) {
                        algoName = (1 ==type.getType() ? "RSA" : "SM2_1");
                    } else {
                        certResult.setResultCode(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode());
                        certResult.setResultDesc(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc());
                        return certResult;
                    }
                    // Same dual-mode rule as the apply workers: both encryption parts non-empty,
                    // or single mode.
                    boolean isDualCert = false;
                    if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                        isDualCert = true;
                    }
                    certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), algoName);
                }
            } else {
                certResult.setResultCode(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * Renews the existing key instead of requesting a new one. It exports the signing public key,
     * wraps it in a P10 package with the PIN and the current certificate's subject, and sends the
     * package with the month count. Whatever comes back is imported as in the apply workers.
     */
    private ApplyCertResultVo deferCertForNet(String pin, int month) {
        certResult = new ApplyCertResultVo();
        // With no signing public key there is nothing to renew, which is reported as
        // SAR_CERT_NOT_EXIST before any server contact.
        byte[] publicKey = container.HSKF_ExportPublicKey(true);
        if (publicKey == null) {
            certResult.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
            return certResult;
        } else {

            String asyName = null;
            // Type 1 maps to "RSA" and any other type to "SM2_1". The name drives both the package
            // algorithm and the key import branch; a failed type query ends with
            // SAR_CERT_EXPORT_FAILED.
            ContainerTypeResult type = container.HSKF_GetContianerType();
            if (ResultCodeConstant.SAR_OK.getResultCode() == type.getCode()) {
                asyName = (1 ==type.getType() ? "RSA" : "SM2_1");
            } else {
                certResult.setResultCode(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc());
                return certResult;
            }
            // The empty User only selects the subject format: getCertOwnerInfo rebuilds a user
            // subject from the CN of the current signing certificate. It returns null if that
            // certificate is missing or cannot be parsed, and the null subject is passed on to the
            // package call.
            User user = new User();
            String subject = getCertOwnerInfo(user);
            byte[] package10 = createP10PublicKeyPkg(pin, publicKey, subject ,asyName);
            // A null package from the device ends with SAR_CSR_GEN_FAILED, and no request is sent.
            if (package10 != null) {
                String packageEncode = Base64.encodeToString(package10, Base64.NO_WRAP);
                Logger.e("-------publicKey-------->", "1CertOperImpl_deferCert_...");
                // month is passed as given; deferCert only runs it through ParamChecker with the
                // PIN.
                NetResultVo netResultVo = netService.request(serverId, appName, certId, packageEncode, authKey, month);
                MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
                if (mKeyResultVo.getResultCode() ==ResultCodeConstant.SAR_OK.getResultCode()) {
                    String signCert = netResultVo.getSignerCert();
                    String encCert = netResultVo.getEncyptCert();
                    String encKey = netResultVo.getEncprivatekey();
                    boolean isDualCert = false;
                    if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                        isDualCert = true;
                    }
                    certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), asyName);
                }
            } else {
                certResult.setResultCode(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * 企业申请证书
     *
     * @param enterprise {@link Enterprise}
     * @param pin        pin
     * @param algoType   企业非对称算法
     * @return {@link ApplyCertResultVo}
     */
    private ApplyCertResultVo applyEnterpriseCertForNet(String pin, Enterprise enterprise, int algoType) {
        // Enterprise counterpart of applyUserCertForNet: the subject comes from
        // ResultHelper.enterpriseSubject and the Enterprise object goes with the request. The CSR,
        // dual-mode rule and localSaveCert step are the same.
        Logger.d("----申请证书--->>>","1CertOperImpl_applyEnterpriseCertForNet_个人申请证书");
        certResult = new ApplyCertResultVo();
        GenCSRResultVo csrResultVo = genCsr(pin, ResultHelper.enterpriseSubject(enterprise),asyAlgName);
        if (ResultCodeConstant.SAR_OK.getResultCode() != csrResultVo.getResultCode()) {
            Logger.e("----企业证书--->>>","数据错误  "+ csrResultVo.toString());
            certResult.setResultCode(csrResultVo.getResultCode());
            certResult.setResultDesc(csrResultVo.getResultDesc());
        } else {
            byte[] csrBytes = Base64.decode(csrResultVo.getCsr(), Base64.NO_WRAP);
            // A rejected reply has no extra branch here; certResult keeps the mapped server code
            // and text.
            NetResultVo netResultVo = netService.request(enterprise, serverId, appName, new String(Base64.encode(csrBytes, Base64.NO_WRAP)), certId, ResultHelper.keyUsageValue(algoType, MKeyImpl.mKeyIV2), authKey);
            MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
            certResult.setResultCode(mKeyResultVo.getResultCode());
            certResult.setResultDesc(mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                String signCert = netResultVo.getSignerCert();
                String encCert = netResultVo.getEncyptCert();
                String encKey = netResultVo.getEncprivatekey();
                boolean isDualCert = false;
                if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                    isDualCert = true;
                }
                Logger.i("------->>", "2CertOperImpl_applyEnterpriseCertForNet_内保存：开始");
                certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), asyAlgName);
            }
        }
        return certResult;
    }

    /**
     * 企业补办证书
     *
     * @param enterprise     证书主题
     * @param algoType       企业非对称算法
     * @param pin            pin
     * @return {@link ApplyCertResultVo}
     */
    private ApplyCertResultVo reissueEnterpriseCertForNet(String pin, Enterprise enterprise, int algoType, String bizSeqNo, String encCertPackage) {
        // Enterprise counterpart of reissueUserCertForNet: it sends bizSeqNo and encCertPackage
        // with the enterprise subject, and takes the save algorithm from the container type.
        Logger.e("----申请证书--->>>","1CertOperImpl_reissueEnterpriseCertForNet_个人申请证书");
        certResult = new ApplyCertResultVo();
        GenCSRResultVo csrResultVo = genCsr(pin, ResultHelper.enterpriseSubject(enterprise),asyAlgName);
        if (ResultCodeConstant.SAR_OK.getResultCode() != csrResultVo.getResultCode()) {
            certResult.setResultCode(csrResultVo.getResultCode());
            certResult.setResultDesc(csrResultVo.getResultDesc());
        } else {
            byte[] csrBytes = Base64.decode(csrResultVo.getCsr(), Base64.NO_WRAP);
            // Only decoded CSR bytes are sent; otherwise the answer is SAR_CSR_GEN_FAILED.
            if (csrBytes != null) {
                NetResultVo netResultVo = netService.request(enterprise, serverId, appName, new String(Base64.encode(csrBytes, Base64.NO_WRAP)), certId, ResultHelper.keyUsageValue(algoType, MKeyImpl.mKeyIV2), authKey, bizSeqNo, encCertPackage);
                MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
                if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                    String signCert = netResultVo.getSignerCert();
                    String encCert = netResultVo.getEncyptCert();
                    String encKey = netResultVo.getEncprivatekey();
                    Logger.i("------->>", "2CertOperImpl_reissueEnterpriseCertForNet_内保存：开始");
                    String algoName = null;
                    ContainerTypeResult type = container.HSKF_GetContianerType();
                    if (ResultCodeConstant.SAR_OK.getResultCode() == type.getCode()) {
                        // Type 1 gives "RSA" and any other type "SM2_1"; that name later picks RSA
                        // or ECC key import in localSaveCert.
                        algoName = (1 ==type.getType() ? "RSA" : "SM2_1");
                    } else {
                        certResult.setResultCode(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode());
                        certResult.setResultDesc(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc());
                        return certResult;
                    }
                    boolean isDualCert = false;
                    if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                        isDualCert = true;
                    }
                    certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), algoName);
                }
            } else {
                certResult.setResultCode(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * Builds a fresh CSR in the existing container, with the subject taken from the current
     * signing certificate. It asks the server to replace the certificate identified by certNo,
     * then imports the reply.
     */
    private ApplyCertResultVo updateCertForNet(String pin, String certNo) {
        certResult = new ApplyCertResultVo();
        // The container type only serves as a check here: a failure stops with
        // SAR_CERT_EXPORT_FAILED. Unlike the reissue workers, the algorithm used for the CSR and
        // the save is the field asyAlgName.
        ContainerTypeResult type = container.HSKF_GetContianerType();
        if (ResultCodeConstant.SAR_OK.getResultCode() != type.getCode()) {
            certResult.setResultCode(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc());
            return certResult;
        }

        // Always produces a user-style subject, whatever kind of holder the old certificate had,
        // because a User instance selects that branch of getCertOwnerInfo.
        User user = new User();
        String subject = getCertOwnerInfo(user);
        GenCSRResultVo csrResultVo = genCsr(pin, subject,asyAlgName);
        if (ResultCodeConstant.SAR_OK.getResultCode() == csrResultVo.getResultCode()) {
            byte[] csrBytes = Base64.decode(csrResultVo.getCsr(), Base64.NO_WRAP);
            String packageEnc = Base64.encodeToString(csrBytes, Base64.NO_WRAP);

            Logger.e("-------publicKey-------->", "1CertOperImpl_updateCertForNet_...");
            // The request carries the CSR and certNo instead of subject fields; the reply is
            // handled exactly as in the apply workers.
            NetResultVo netResultVo = netService.request(serverId, appName, certId, packageEnc, authKey, certNo);
            MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
            certResult.setResultCode(mKeyResultVo.getResultCode());
            certResult.setResultDesc(mKeyResultVo.getResultDesc());
            if (mKeyResultVo.getResultCode() ==ResultCodeConstant.SAR_OK.getResultCode()) {
                String signCert = netResultVo.getSignerCert();
                String encCert = netResultVo.getEncyptCert();
                String encKey = netResultVo.getEncprivatekey();
                boolean isDualCert = false;
                if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                    isDualCert = true;
                }
                certResult = localSaveCert(pin, signCert, encCert, encKey, isDualCert, netResultVo.getExtension1(), asyAlgName);
            }
        } else {
            certResult.setResultCode(csrResultVo.getResultCode());
            certResult.setResultDesc(csrResultVo.getResultDesc());
        }
        return certResult;
    }


    /**
     * 证书内保存
     *
     * @param pin         PIN码
     * @param signerCert  签名证书
     * @param encyptCert  加密证书
     * @param encprivatekey 加密的加密私钥
     * @param isDualCert  双证启动标志
     * @return {@link ApplyCertResultVo}
     */
    private ApplyCertResultVo localSaveCert(String pin, String signerCert, String encyptCert, String encprivatekey, boolean isDualCert, String groupId, String algoName) {
        // Writes server-issued material into the open container in a fixed order: signing
        // certificate, then encryption key pair, then encryption certificate. Each step runs only
        // if the one before returned code 0, and the first failure returns at once with that
        // step's error.
        Logger.i(TAG, "1CertOperImpl_localSaveCert_>>-----开始导入证书-----<<");
        Logger.i(TAG, "2CertOperImpl_localSaveCert_----signCert-----<<");
        Logger.i(TAG, "3CertOperImpl_localSaveCert_----encCert-----<<");
        Logger.i(TAG, "4CertOperImpl_localSaveCert_---encKey------<<");
        // A new result object is created, so any code the caller set earlier is dropped and only
        // the import outcome is returned.
        certResult = new ApplyCertResultVo();
        // 导入签名证书
        byte[] signBytes = null;
        // ByteCodec.decode turns the Base64 certificate into bytes; any exception becomes
        // SAR_UNKNOWN_ERR before the device is touched.
        try {
            signBytes = ByteCodec.decode(signerCert);
        } catch (Exception e) {
            Logger.e("---内部保存证书--->>", "5CertOperImpl_localSaveCert_签名证书解base64出错");
            certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
            return certResult;
        }

        // true selects the signing certificate slot; the encryption certificate is written later
        // with false.
        SkfResult result = container.HSKF_ImportCertificate(true, signBytes);
        if (result.getCode() == 0) {
            // 导入加密密钥对
            if (isDualCert) {
                byte[] encKeyBytes = null;
                byte[] encCertBytes = null;
                // Both strings are decoded together, so a bad value in either one returns
                // SAR_UNKNOWN_ERR before any key import.
                try {
                    encKeyBytes = ByteCodec.decode(encprivatekey);
                    encCertBytes = ByteCodec.decode(encyptCert);
                } catch (Exception e) {
                    Logger.e("---内部保存证书--->>", "7CertOperImpl_localSaveCert_秘钥保护结构体解base64出错");
                    certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                    certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                    return certResult;
                }
                Logger.e("-------->>", "8CertOperImpl_localSaveCert_导入双证书");

                // Starts non-zero, so only a branch that actually imports a key can report
                // success.
                int keyResult = 1;
                // algoName picks the key format: an RSA name imports encKeyBytes as an RSA key
                // pair, and any other name is treated as ECC, where groupId chooses the variant.
                if (AlgorithmConstants.getAsyNameByAsyAlgName(algoName).equals("RSA")) {// RSA
                    result = container.HSKF_ImportRSAKeyPair(HskfConstants.KEY_TYPE_RSA, encKeyBytes);
                    keyResult = result.getCode();
                } else {
                    // groupId "1": the ECC import gets the encryption certificate decoded from
                    // Base64 with NO_WRAP together with the key bytes.
                    if ("1".equals(groupId)) {
                        result = container.HSKF_ImportECCKeyPair(Base64.decode(encyptCert.getBytes(), Base64.NO_WRAP), encKeyBytes);
                        keyResult = result.getCode();
                    } else if ("2".equals(groupId)) {
                        keyResult = container.HSKF_ImportECCKeyPairDetach4(Base64.encodeToString(encKeyBytes,Base64.NO_WRAP));
                    } else {
                        certResult.setResultCode(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode());
                        certResult.setResultDesc(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultDesc());
                        return certResult;

                    }
                }
                Logger.e("---申请证书--->>>", "9CertOperImpl_localSaveCert_内部保存证书子流程，导入加密密钥结果：" + keyResult);
                if (keyResult != 0) {
                    certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                    certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                    return certResult;
                } else {

                    // The encryption certificate is imported only after its key pair succeeded;
                    // false selects the encryption slot.
                    int encResult = container.HSKF_ImportCertificate(false, encCertBytes).getCode();
                    Logger.d("---申请证书--->>>", "10CertOperImpl_localSaveCert_内部保存证书子流程，保存加密证书结果：" + encResult);
                    // encCert is set on the result before its import code is checked, so the
                    // failure result below also carries it.
                    certResult.setEncCert(encyptCert);
                    if (encResult != 0) {
                        Logger.e("---申请证书--->>>", "11CertOperImpl_localSaveCert_内部保存证书子流程，保存加密证书结果：" + encResult);
                        certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                        certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                        return certResult;
                    }
                }
            }
        } else {
            Logger.e("---申请证书--->>>","6CertOperImpl_localSaveCert_内部保存证书子流程，保存签名证书结果：" + result.getCode());
            certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
            return certResult;
        }
        // Reached only when every required step returned 0. The PIN is stored under appName and
        // the signing certificate text is returned with SAR_OK; in single mode only the signing
        // import has run.
        PinStore.savePin(appName, pin);
        certResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
        certResult.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
        certResult.setSignCert(signerCert);
        return certResult;
    }

    /**
     * 生成CSR
     *
     * @param pin     pin
     * @param subject 证书主题
     * @return {@link GenCSRResultVo}
     */
    private GenCSRResultVo genCsr(String pin, String subject,String asyAlgName) {
        // Asks the container for a CSR using the device algorithm id that AlgorithmConstants maps
        // from the given name, together with the field keyUsage and the subject. A null reply
        // becomes SAR_CSR_GEN_FAILED.
        csrResult = new GenCSRResultVo();
        int algType = AlgorithmConstants.getAsyAlgByAsyAlgName(asyAlgName);
        byte[] csrBytes = container.HSKF_GenerateCSR(algType, keyUsage, subject, "");
        if (csrBytes == null) {
            csrResult.setResultCode(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultCode());
            csrResult.setResultDesc(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultDesc());
        } else {
            // On success the PIN is stored under appName at once, before any certificate exists.
            // The CSR is returned as NO_WRAP Base64, which the workers decode and re-encode before
            // sending.
            PinStore.savePin(appName, pin);
            csrResult.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
            csrResult.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
            csrResult.setCsr(Base64.encodeToString(csrBytes, Base64.NO_WRAP));
        }
        return csrResult;
    }

    /**
     * 获取原证书的主题信息
     */
    private String getCertOwnerInfo(Object o) {
        // Uses the argument only for its exact runtime class. A User yields a user subject and an
        // Enterprise an enterprise subject, each holding only the CN of the current signing
        // certificate. Subclasses, other types and certificates CertParser cannot parse all yield
        // null.
        byte[] certBytes = container.HSKF_ExportCertificate(true);
        if (certBytes == null) {
            // Only the missing-certificate case records a status in ProcessCode; a failed parse or
            // an unmatched class returns null without one.
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultDesc();
            return null;
        } else {
            CertInfo certInfo = CertParser.getInstance().parse(certBytes);
            if (certInfo != null) {
                if (o.getClass() == User.class) {
                    User user = new User();
                    user.setUserName(certInfo.getSubjectCN());
                    return ResultHelper.userSubject(user);
                } else if (o.getClass() == Enterprise.class) {
                    Enterprise ent = new Enterprise();
                    ent.setEntName(certInfo.getSubjectCN());
                    return ResultHelper.enterpriseSubject(ent);
                }
            }
            return null;
        }
    }

    /**
     * 导出证书
     * isSign 签名证书标识
     *
     * @return 签名证书
     */
    private String exportCert(boolean isSign) {
        // Exports one certificate from the existing application and container: true for the
        // signing certificate, false for the encryption one. It returns the encoded text or null,
        // with the reason left in ProcessCode.
        Logger.e(TAG, "1CertOperImpl_exportSignatureCert_---------导出证书流程----------->");
        // openApplication(null) and openCertContainer(false) only open, never create, and no PIN
        // is checked for an export; either failing gives SAR_CERT_NOT_EXIST.
        if (openApplication(null) && openCertContainer(false)) {
            byte[] certBytes = container.HSKF_ExportCertificate(isSign);
            if (certBytes != null) {
                String certStr = ByteCodec.encode(certBytes);
                Logger.e(TAG, "2CertOperImpl_exportSignatureCert_导出证书--- >>" + certStr);
                // A null from ByteCodec.encode still returns null but records SAR_UNKNOWN_ERR,
                // which tells it apart from an empty slot (SAR_CERT_NOT_FOUNT).
                if (certStr == null) {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
                } else {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
                }
                return certStr;
            } else {
                ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultDesc();
                return null;
            }
        } else {
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
            return null;
        }
    }

    /**
     * 告知服务端证书状态
     *
     * @param signCert  签名证书
     * @param encCert   加密证书
     * @param encKey    加密密钥
     * @param keyUsage  密钥用途
     * @param certState 证书状态
     * @return true：通知成功 ； false：通知失败
     */
    private boolean notifyCertStatus(String signCert, String encCert, String encKey, int keyUsage, int certState) {
        // Reports the imported certificates and encryption key to the server with the given
        // key-usage value and state, sending empty strings for the remaining fields. The mapped
        // result goes into ProcessCode, and true is returned only for SAR_OK.
        NetResultVo result = netService.request(serverId, appName, certId, signCert, encCert, "", "", keyUsage, "", "", "", "", encKey, certState);
        MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(result);
        ProcessCode.resultCode = mKeyResultVo.getResultCode();
        ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
        return ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode();
    }

    /**
     * 外部证书导入
     *
     * @param signCert  签名证书
     * @param encCert   加密证书
     * @param encKey    加密私钥
     * @param encKeyType 加密密钥类型
     * @return true：证书导入成功 ； false：导入失败
     */
    private boolean saveCert(String signCert, String encCert, String encKey, String encKeyType, String exchangId, String groupId) {
        // Imports certificates supplied by the caller, not by the server. Here dual mode comes
        // from the dualCert field, and the caller's encryption key type is matched against
        // ENC_P7_NAME and ENC_GM_NAME. Failures set ProcessCode to
        // SAR_UNKNOWN_ERR, or to SAR_ALGO_TYPE_ERR for any other key type.
        Logger.i(TAG, "1CertOperImpl_saveCert_>>-----开始导入证书-----<<");
        Logger.i(TAG, "2CertOperImpl_saveCert_----signCert-----<<");
        // 导入签名证书
        byte[] signBytes = null;
        byte[] encKeyBytes = null;
        byte[] encCertBytes = null;
        try {
            signBytes = ByteCodec.decode(signCert);
            // The encryption parts are decoded only when both are non-empty; otherwise encKeyBytes
            // and encCertBytes stay null.
            if (!ParamChecker.isEmpty(encCert) && !ParamChecker.isEmpty(encKey)) {
                encKeyBytes = ByteCodec.decode(encKey);
                encCertBytes = ByteCodec.decode(encCert);
            }
        } catch (Exception e) {
            Logger.e(TAG, "3CertOperImpl_saveCert_---外部保存证书接口--->>秘钥保护结构体解base64出错");
            ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
            return false;
        }
        // The signing certificate goes first; a non-zero code fails the whole save with
        // SAR_UNKNOWN_ERR, and no encryption step runs.
        SkfResult result = container.HSKF_ImportCertificate(true, signBytes);
        Logger.i(TAG, "4CertOperImpl_saveCert_---外部保存证书接口--->>>外部保存证书子流程，保存签名证书结果：" + result.getCode());
        if (result.getCode() == 0) {
            if (dualCert) {
                Logger.i(TAG, "5CertOperImpl_saveCert_-------->>导入双证书");
                Logger.i(TAG, "6CertOperImpl_saveCert_----encCert-----<<");
                Logger.i(TAG, "7CertOperImpl_saveCert_---encKey------<<");
                Logger.i(TAG, "8CertOperImpl_saveCert_---encKeyType------<<" + encKeyType);

                int keyResult = 1;
                // The RSA branch follows the field asyAlgName. For ECC, the caller's key type
                // picks between the same two import calls that groupId "1" and "2" select in
                // localSaveCert.
                if (AlgorithmConstants.getAsyNameByAsyAlgName(asyAlgName).equals("RSA")) {// RSA
                    result = container.HSKF_ImportRSAKeyPair(HskfConstants.KEY_TYPE_RSA, encKeyBytes);
                    keyResult = result.getCode();
                } else if (ParamConstant.ENC_P7_NAME.equals(encKeyType)) {
                    result = container.HSKF_ImportECCKeyPair(Base64.decode(encCert.getBytes(), Base64.NO_WRAP), encKeyBytes);
                    keyResult = result.getCode();
                } else if (ParamConstant.ENC_GM_NAME.equals(encKeyType)) {
                    keyResult = container.HSKF_ImportECCKeyPairDetach4(Base64.encodeToString(encKeyBytes,Base64.NO_WRAP));
                } else {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultDesc();
                    return false;
                }

                Logger.e("---外部保存证书接口--->>>", "9CertOperImpl_saveCert_外部保存证书子流程，导入加密密钥结果：" + keyResult);
                if (keyResult != 0) {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
                    return false;
                }
                // The encryption certificate follows its key pair, the same order localSaveCert
                // keeps.
                int encResult = container.HSKF_ImportCertificate(false, encCertBytes).getCode();
                Logger.e("---外部保存证书接口--->>>", "10CertOperImpl_saveCert_外部保存证书子流程，保存加密证书结果：" + encResult);
                if (encResult != 0) {
                    ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
                    return false;
                }
            }
        } else {
            ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
            return false;
        }
        // In single mode this success means only the signing certificate was imported.
        ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
        ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
        return true;
    }

    /**
     * 创建P10公钥封装包
     *
     * @param pin       pin码
     * @param publicKey 公钥
     * @param subject   证书申请者信息
     * @param algName   算法名
     * @return P10公钥封装包
     */
    private byte[] createP10PublicKeyPkg(String pin, byte[] publicKey, String subject, String algName) {
        // Converts the algorithm name to the device id and passes the PIN, public key and subject
        // to the container, which returns the package bytes or null.
        return container.HSKF_CreateP10PublicKeyPkg(pin, AlgorithmConstants.getAsyAlgByAsyAlgName(algName), publicKey, subject);
    }

    /**
     * 打开证书容器
     *
     * @param isCreate 当证书容器不存在时，是否需要进行创建
     * @return true：打开或创建证书容器成功；false：容器打开或创建失败
     */
    private boolean openCertContainer(boolean isCreate) {
        // Needs application to be open; without it the method returns false. A container listed
        // under certId is opened, and an unlisted one is created only when isCreate is true.
        if (application != null) {
            List<String> infos = application.HSKF_EnumContainer();
            // A null list is handled like an empty one, so with isCreate true a new container is
            // created. If the id is listed but opening returns null, creation is not tried and the
            // result is false.
            if (infos != null && infos.contains(certId)) {
                container = application.HSKF_OpenContainer(certId);
                if (container != null) {
                    return true;
                }
            } else {
                // 如果isCreate为true，则创建证书容器
                if (isCreate) {
                    container = application.HSKF_CreateContainer(certId);
                    if (container != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据pin码的有无状态打开或创建应用
     *
     * @param pin 为空时只打开已有应用；不为空时创建应用并校验pin
     * @return 是否打开或创建应用
     */
    public boolean openApplication(String pin) {
        // Two modes. With null it only opens an application already listed under appName. With a
        // PIN it creates the application using the default admin PIN, the configured retry counts
        // and the given user PIN, then verifies that PIN; success needs both steps.
        if (null == pin) {// pin为空，只打开应用
            List<String> applicationList = device.HSKF_EnumApplication();
            if (applicationList != null && applicationList.contains(appName)) {
                application = device.HSKF_OpenApplication(appName);
                if (application != null) {
                    return true;
                }
            }
        } else {// pin不为空，创建应用并校验pin
            // The public flows reach this branch only after openApplication(null) has failed, that
            // is, when no application named appName is listed.
            application = device.HSKF_CreateApplication(appName, HskfConstants.DEFAULT_ADMIN_PIN, ParamConstant.szAdminPinRetryCount, pin, ParamConstant.szUserPinRetryCount, HskfConstants.USER_ACCOUNT);
            if (application != null) {
                // Verification here uses USER_ACCOUNT, while the public methods verify an existing
                // application with USER_PIN_TYPE.
                SkfResult skfResult = application.HSKF_VerifyPIN(HskfConstants.USER_ACCOUNT, pin);
                if (skfResult.getCode() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 企业申请证书
     *
     * @param enterprise {@link Enterprise}
     * @param pin        pin
     * @return {@link ApplyCertResultVo}
     */
    @Override
    public ApplyCertResultVo applyEnterpriseCert(Enterprise enterprise, String pin, int algoType, String upnId) {
        // Starts as SAR_UNKNOWN_ERR, the answer when opening or creating fails. The sequence is:
        // network check, ParamChecker on the enterprise and PIN, open or create the application,
        // verify the PIN, open or create the container, then applyEnterpriseCertForNet.
        certResult = new ApplyCertResultVo();
        certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("ent", enterprise);
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            Logger.d("---申请企业证书--参数检验->>","1CertOperImpl_applyEnterpriseCert_---code:"+mKeyResultVo.getResultCode()+"---desc:"+mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                if (!openApplication(null)) {
                    // No application yet: openApplication(pin) creates it and checks the PIN in
                    // one step. The worker's return value is not assigned, but the worker replaces
                    // the certResult field itself, so this method still returns its outcome.
                    if (openApplication(pin) && openCertContainer(true)) {
                        applyEnterpriseCertForNet(pin, enterprise, asyAlgType);
                    }
                } else {
                    // Existing application: the PIN is checked here and its mapped code goes onto
                    // certResult, so a wrong PIN is returned as that code and no request is made.
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        certResult = applyEnterpriseCertForNet(pin, enterprise, asyAlgType);
                    }
                }
            } else {
                Logger.e("---申请企业证书--参数检验->>","2CertOperImpl_applyEnterpriseCert_---:" + mKeyResultVo.toString()+enterprise);
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * 个人申请证书
     *
     * @param user        {@link User}
     * @param pin         pin
     * @return {@link ApplyCertResultVo}
     */

    @Override
    public ApplyCertResultVo applyUserCert(User user, String pin, int algType, String upnId) {
        // Same sequence as applyEnterpriseCert for a User, except that once the parameters pass
        // the default becomes SAR_CERT_APPLY_FAILED. That code is returned when the application or
        // container cannot be opened or created.
        certResult = new ApplyCertResultVo();
        certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("user", user);
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            Logger.e("--------参数校验结果------>>","1CertOperImpl_applyUserCert_"+mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                certResult.setResultCode(ResultCodeConstant.SAR_CERT_APPLY_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CERT_APPLY_FAILED.getResultDesc());
                if (!openApplication(null)) {
                    // Creation path: the new application's PIN check happens inside
                    // openApplication(pin), so a PIN failure here shows only as
                    // SAR_CERT_APPLY_FAILED.
                    if (openApplication(pin) && openCertContainer(true)) {
                        certResult = applyUserCertForNet(user, asyAlgType, pin);
                    }
                } else {
                    // The mapped PIN result is put on certResult first, so a rejected PIN is
                    // returned with its own code instead of the apply default.
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        certResult = applyUserCertForNet(user, asyAlgType, pin);
                    }
                }
            } else {
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
                Logger.e("applyUserCert", "数据错误 " + user.toString() + "---" + algType);
            }
        }
        return certResult;
    }

    /**
     * 证书延期
     *
     * @param pin           用户口令
     * @param month         延期月份
     * @return {@link ApplyCertResultVo}
     */

    @Override
    public ApplyCertResultVo deferCert(String pin, int month, String bz) {
        // Needs an existing certificate: the application and container are opened without
        // creation, and a failure of either gives SAR_CERT_EXPORT_FAILED. After the PIN check,
        // openCertContainer(true) reopens the same listed container before deferCertForNet runs.
        certResult = new ApplyCertResultVo();
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("pin", pin);
            map.put("month", month);
            // The PIN and month are checked together; a failure returns ParamChecker's code
            // unchanged.
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                if (!openApplication(null) || !openCertContainer(false)) {
                    certResult.setResultCode(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode());
                    certResult.setResultDesc(ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc());
                } else {
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0) {
                        if (openCertContainer(true)) {
                            certResult = deferCertForNet(pin, month);
                        }
                    }
                }
            } else {
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * 导出用户加密证书
     * @return certBase64 证书的base64编码
     */

    @Override
    public String exportExChangeUserCert() {
        // false selects the encryption slot; the status of the export is in ProcessCode.
        return exportCert(false);
    }

    /**
     * 导出用户签名证书
     *
     * @return certBase64 证书的base64编码
     */
    @Override
    public String exportUserCert() {
        // true selects the signing slot; null means failure, with the reason in ProcessCode.
        return exportCert(true);
    }

    /**
     * Builds only a CSR and sends nothing to the server, but still requires the network. The open,
     * create and PIN steps match applyEnterpriseCert, and the outcome is returned through
     * csrResult.
     */
    @Override
    public GenCSRResultVo genEnterpriseCSR(Enterprise enterprise, String pin) {
        csrResult = new GenCSRResultVo();
        csrResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        csrResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            csrResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            csrResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("ent", enterprise);
            map.put("user", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                if (!openApplication(null)) {
                    if (openApplication(pin) && openCertContainer(true)) {
                        csrResult = genCsr(pin, ResultHelper.enterpriseSubject(enterprise),asyAlgName);
                    }
                } else {
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    // The mapped PIN result is placed on csrResult first, so a rejected PIN is
                    // returned with its own code.
                    csrResult.setResultCode(so.getResultCode());
                    csrResult.setResultDesc(so.getResultDesc());
                    if (so.getResultCode() == 0 && openCertContainer(true)) {
                        csrResult = genCsr(pin, ResultHelper.enterpriseSubject(enterprise),asyAlgName);
                    }
                }
            } else {
                csrResult.setResultCode(mKeyResultVo.getResultCode());
                csrResult.setResultDesc(mKeyResultVo.getResultDesc());
                Logger.e("genEnterpriseCSR", "数据错误 " + enterprise.toString() + "---");
            }
        }
        return csrResult;
    }

    /**
     * 生成CSR
     *
     * @param user 证书主题(个人证书)
     * @param pin  用户口令
     * @return {@link GenCSRResultVo}
     */

    @Override
    public GenCSRResultVo genUserCSR(User user, String pin) {
        // User version of genEnterpriseCSR. Once the parameters pass, SAR_CSR_GEN_FAILED is the
        // answer when the application or container cannot be opened or created.
        csrResult = new GenCSRResultVo();
        csrResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        csrResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            csrResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            csrResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("user", user);
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                csrResult.setResultCode(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultCode());
                csrResult.setResultDesc(ResultCodeConstant.SAR_CSR_GEN_FAILED.getResultDesc());
                if (!openApplication(null)) {
                    if (openApplication(pin) && openCertContainer(true)) {
                        csrResult = genCsr(pin, ResultHelper.userSubject(user),asyAlgName);
                    }
                } else {
                    // An existing application gets its PIN checked here; a failure leaves the
                    // mapped PIN code on csrResult, and no CSR is made.
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    csrResult.setResultCode(so.getResultCode());
                    csrResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        csrResult = genCsr(pin, ResultHelper.userSubject(user),asyAlgName);
                    }
                }
            } else {
                csrResult.setResultCode(mKeyResultVo.getResultCode());
                csrResult.setResultDesc(mKeyResultVo.getResultDesc());
                Logger.e("genUserCSR", "数据错误 " + user.toString() + "---");
            }
        }
        return csrResult;
    }

    /**
     * 获取证书信息
     * @return {@link CertInfo}
     */

    @Override
    public CertInfo getCertInfo() {
        // Opens the existing application and container without a PIN or creation, exports the
        // signing certificate, parses it with CertParser and tags it with certId. Failures return
        // null, with SAR_CERT_NOT_EXIST (not opened) or SAR_CERT_EXPORT_FAILED (no certificate
        // bytes) in ProcessCode.
        if (!openApplication(null) || !openCertContainer(false)) {
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
            return null;
        } else {
            byte[] certBytes = container.HSKF_ExportCertificate(true);
            if (certBytes != null) {
                // The parsed object is used directly, so CertParser must return non-null for bytes
                // the container exported.
                CertInfo certInfo = CertParser.getInstance().parse(certBytes);
                certInfo.setCertId(certId);
                return certInfo;
            } else {
                ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc();
                return null;
            }
        }
    }

    /**
     * 获取加密证书信息
     * @return {@link CertInfo}
     */

    @Override
    public CertInfo getEncCertInfo() {
        // Same as getCertInfo but reads the encryption certificate slot; the returned CertInfo
        // also carries certId.
        if (!openApplication(null) || !openCertContainer(false)) {
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
            return null;
        } else {
            byte[] certBytes = container.HSKF_ExportCertificate(false);
            if (certBytes != null) {
                CertInfo certInfo = CertParser.getInstance().parse(certBytes);
                certInfo.setCertId(certId);
                return certInfo;
            } else {
                ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_EXPORT_FAILED.getResultDesc();
                return null;
            }
        }
    }

    /**
     * 企业补办证书
     *
     * @param enterprise     {@link Enterprise}
     * @param pin            pin
     * @return {@link ApplyCertResultVo}
     */

    @Override
    public ApplyCertResultVo reissueEnterpriseCert(Enterprise enterprise, String pin, int algoType, String bizSeqNo, String encCertPackage, String upnId) {
        // Reissue entry for an enterprise: the same gates as applyEnterpriseCert, then
        // reissueEnterpriseCertForNet with bizSeqNo and encCertPackage. On the creation path the
        // outcome reaches the caller through the certResult field that the worker assigns.
        certResult = new ApplyCertResultVo();
        certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("ent", enterprise);
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            Logger.e("---申请企业证书--参数检验->>","1CertOperImpl_reissueEnterpriseCert_---code:"+mKeyResultVo.getResultCode()+"---desc:"+mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                if (!openApplication(null)) {
                    if (openApplication(pin) && openCertContainer(true)) {
                        reissueEnterpriseCertForNet(pin, enterprise, asyAlgType, bizSeqNo, encCertPackage);
                    }
                } else {
                    // Existing application: the PIN check's mapped code is returned if the PIN is
                    // rejected; otherwise the container is opened or created and the worker's
                    // result replaces it.
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        certResult = reissueEnterpriseCertForNet(pin, enterprise, asyAlgType, bizSeqNo, encCertPackage);
                    }
                }
            } else {
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
            }
        }
        return certResult;
    }


    /**
     * 个人补办证书
     *
     * @param user           证书主题 {@link User}
     * @param pin            pin
     * @return {@link ApplyCertResultVo}
     */

    @Override
    public ApplyCertResultVo reissueUserCert(User user, String pin, int algoType, String bizSeqNo, String encCertPackage, String upnId) {
        // User reissue entry; it mirrors reissueEnterpriseCert, with SAR_UNKNOWN_ERR as the answer
        // when the application or container cannot be opened or created.
        certResult = new ApplyCertResultVo();
        certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
        certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("user", user);
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            Logger.e("--------参数校验结果------>>","1CertOperImpl_reissueUserCert_"+mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                certResult.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                if (!openApplication(null)) {
                    if (openApplication(pin) && openCertContainer(true)) {
                        certResult = reissueUserCertForNet(user, asyAlgType, pin, bizSeqNo, encCertPackage);
                    }
                } else {
                    // The PIN is checked before the container is touched; a rejected PIN returns
                    // its mapped code and no CSR or request is made.
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        certResult = reissueUserCertForNet(user, asyAlgType, pin, bizSeqNo, encCertPackage);
                    }
                }
            } else {
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * 保存证书
     *
     * @param signCert  签名证书（Base64编码）
     * @param encCert   加密证书（Base64编码）
     * @param pin       用户口令
     * @param encKeyInfo 加密密钥信息
     * @param exchangId 对称算法
     * @return 是否成功导入
     */
    @Override
    public boolean saveEntCert(String signCert, String encCert, String pin, EncKeyInfo encKeyInfo, String exchangId,String groupId) {
        // Always checks signCert. In dual mode encKeyInfo is required, or the call fails with
        // SAR_IN_DATA_ERR. The encryption fields join the check only when the encryption
        // certificate, key and key type are all non-empty.
        Map<String,Object> map=new HashMap<>();
        map.put("signCert",signCert);
        if(dualCert){
            if(encKeyInfo==null){
                ProcessCode.resultCode = ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
                return false;
            }else{
                if(!ParamChecker.isEmpty(encCert)&&!ParamChecker.isEmpty(encKeyInfo.getEncKey())&&!ParamChecker.isEmpty(encKeyInfo.getEncKeyType())) {
                    map.put("encCert",encCert);
                    map.put("encKey",encKeyInfo.getEncKey());
                    map.put("encKeyType",encKeyInfo.getEncKeyType());
                    map.put("symAlg",exchangId);
                }
            }
        }else if(encKeyInfo==null){
            // In single mode a missing encKeyInfo is replaced by an empty one, so the getter calls
            // below have an object to read.
            encKeyInfo=new EncKeyInfo();
        }
        MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
        if (ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()) {
            ProcessCode.resultCode = mKeyResultVo.getResultCode();
            ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
            return false;
        }
        // Needs an existing application and container; nothing is created here, and a miss gives
        // SAR_CERT_NOT_EXIST.
        if (openApplication(null) && openCertContainer(false)) {
            SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
            MKeyResultVo pinResult = SoResultConstant.transferSOFResultVo(result.getCode());
            ProcessCode.resultCode = pinResult.getResultCode();
            ProcessCode.resultDesc = pinResult.getResultDesc();
            if (ResultCodeConstant.SAR_OK.getResultCode() == pinResult.getResultCode()) {
                // Only after a successful import is the PIN stored and the server told, with state
                // 1. The return value is then the notification's result, so an import that
                // succeeded still returns false if the server rejects the notice.
                if (saveCert(signCert, encCert, encKeyInfo.getEncKey(), encKeyInfo.getEncKeyType(), exchangId, groupId)) {
                    PinStore.savePin(appName, pin);
                    return notifyCertStatus(signCert, encCert, encKeyInfo.getEncKey(), ResultHelper.keyUsageValue(asyAlgType, MKeyImpl.mKeyIV2), 1);
                }
            }
        } else {
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
        }
        return false;
    }

    /**
     * 保存证书
     *
     * @param signCert  签名证书（Base64编码）
     * @param encCert   加密证书（Base64编码）
     * @param pin       用户口令
     * @param encKeyInfo 加密密钥信息
     * @param exchangId 对称算法
     * @return 是否成功导入
     */
    @Override
    public boolean saveUserCert(String signCert, String encCert, String pin, EncKeyInfo encKeyInfo, String exchangId,String groupId) {
        // Same rules as saveEntCert: signCert is always checked, and encKeyInfo is required in dual
        // mode.
        Map<String,Object> map=new HashMap<>();
        map.put("signCert",signCert);
        if(dualCert){
            if(encKeyInfo==null){
                ProcessCode.resultCode = ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
                return false;
            }else{
                if(!ParamChecker.isEmpty(encCert)&&!ParamChecker.isEmpty(encKeyInfo.getEncKey())&&!ParamChecker.isEmpty(encKeyInfo.getEncKeyType())) {
                    map.put("encCert",encCert);
                    map.put("encKey",encKeyInfo.getEncKey());
                    map.put("encKeyType",encKeyInfo.getEncKeyType());
                    map.put("symAlg",exchangId);
                }
            }
        }else if(encKeyInfo==null){
            // Same substitution of an empty EncKeyInfo as in saveEntCert for single mode.
            encKeyInfo=new EncKeyInfo();
        }
        MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
        if (ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()) {
            ProcessCode.resultCode = mKeyResultVo.getResultCode();
            ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
            return false;
        }
        // Same open, PIN, import and notify sequence as saveEntCert; every outcome code is left in
        // ProcessCode.
        if (openApplication(null) && openCertContainer(false)) {
            SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
            MKeyResultVo pinResult = SoResultConstant.transferSOFResultVo(result.getCode());
            ProcessCode.resultCode = pinResult.getResultCode();
            ProcessCode.resultDesc = pinResult.getResultDesc();
            if (ResultCodeConstant.SAR_OK.getResultCode() == pinResult.getResultCode()) {
                if (saveCert(signCert, encCert, encKeyInfo.getEncKey(), encKeyInfo.getEncKeyType(), exchangId, groupId)) {
                    PinStore.savePin(appName, pin);
                    return notifyCertStatus(signCert, encCert, encKeyInfo.getEncKey(), ResultHelper.keyUsageValue(asyAlgType, MKeyImpl.mKeyIV2), 1);
                }
            }
        } else {
            ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
        }
        return false;
    }

    /**
     * 证书更新
     *
     * @param pin                    用户口令
     * @return {@link ApplyCertResultVo}
     */

    @Override
    public ApplyCertResultVo updateCert(String pin, int certNo, String bz) {
        // Renews a certificate in an existing application. Unlike the apply flows it never creates
        // the application, so when none is listed the answer stays SAR_CERT_UPDATE_FAILED. After
        // the PIN check it opens or creates the container and runs updateCertForNet.
        certResult = new ApplyCertResultVo();
        if (!NetworkInfo.isNetworkAvailable(context)) {
            certResult.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            certResult.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("pin", pin);
            MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
            Logger.e("--------参数校验结果------>>","1CertOperImpl_updateCert_"+mKeyResultVo.getResultDesc());
            if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                certResult.setResultCode(ResultCodeConstant.SAR_CERT_UPDATE_FAILED.getResultCode());
                certResult.setResultDesc(ResultCodeConstant.SAR_CERT_UPDATE_FAILED.getResultDesc());
                if (openApplication(null)) {
                    SkfResult result = application.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin);
                    MKeyResultVo so = SoResultConstant.transferSOFResultVo(result.getCode());
                    certResult.setResultCode(so.getResultCode());
                    certResult.setResultDesc(so.getResultDesc());
                    if (result.getCode() == 0 && openCertContainer(true)) {
                        // certNo goes out as decimal text; for example 12 becomes "12".
                        certResult = updateCertForNet(pin, "" + certNo);
                    }
                }
            } else {
                certResult.setResultCode(mKeyResultVo.getResultCode());
                certResult.setResultDesc(mKeyResultVo.getResultDesc());
            }
        }
        return certResult;
    }

    /**
     * Sends a new status for the certificate in container certId. The checks run in order:
     * network, ParamChecker on certStatus, existing application and container, and a signing
     * certificate present in the container; each failure returns early with its own code.
     */
    @Override
    public MKeyResultVo updateCertStatus(int certStatus, String reason) {
        MKeyResultVo mKeyResultVo = new MKeyResultVo();
        if (!NetworkInfo.isNetworkAvailable(context)) {
            mKeyResultVo.setResultCode(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode());
            mKeyResultVo.setResultDesc(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
            return mKeyResultVo;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("certStatus", certStatus);
        mKeyResultVo = ParamChecker.checkParams(map);
        if (ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()) {

            return mKeyResultVo;
        }

        if (openApplication(null) && openCertContainer(false)) {
            // Only the signing slot is checked; an empty slot gives SAR_CERT_NOT_EXIST and no
            // request is sent.
            if (container.HSKF_ExportCertificate(true) == null) {
                mKeyResultVo.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
                mKeyResultVo.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
                return mKeyResultVo;
            }
            NetResultVo netResult = netService.request(serverId, appName, certId, certStatus);
            mKeyResultVo = NetResultConstant.transferSOFResultVo(netResult);
            // SAR_CERT_NOT_ACTIVATE from the server is returned as is, before any local change.
            if (ResultCodeConstant.SAR_CERT_NOT_ACTIVATE.getResultCode() == mKeyResultVo.getResultCode()) {
                return mKeyResultVo;
            }
            // Status 3, once the server has accepted it, deletes the container named certId. The
            // outcome of the delete replaces the server's result code.
            if (3 == certStatus && ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()) {
                SkfResult result = application.HSKF_DeleteContainer(certId);
                int deleteCode = result.getCode();
                if (deleteCode == 0) {
                    mKeyResultVo.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                    mKeyResultVo.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                } else {
                    Logger.e("-----删除证书结果----->>", "1CertOperImpl_updateCertStatus_..." + deleteCode);
                    mKeyResultVo.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                    mKeyResultVo.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                }
            }
        } else {
            // An application or container that cannot be opened is reported as SAR_CERT_NOT_EXIST,
            // and no request is sent.
            mKeyResultVo.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
            mKeyResultVo.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
        }
        return mKeyResultVo;
    }

}
