/*
 * Implements the certificate SDK entry points. Each public call checks its callback, then the init
 * state in initResult (with CertPwdActivity's result as a fallback), then its arguments, and then
 * either answers at once, queues work on the single-thread executor, or opens an activity.
 * Initialization calls the inherited HSOF_Initialize and stores appId, userId and initResult; the
 * apply variant may also build a P10 request and fetch a certificate over the network, caching it
 * with its private key and expiry in Hawk under keys prefixed by userId. Signing first tries a
 * PIN-free path driven by a cached expiry and a cached PIN, and otherwise opens a signing
 * activity. setSM2 must run before key generation or signing, because it picks algorithm, signAlg
 * and keyLen.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.encoders.Base64;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.mshield.EventCert;
import org.zaldatec.seal.sdk.cert.sign.mshield.RespCer;
import org.zaldatec.seal.sdk.cert.sign.ui.AuthSign;
import org.zaldatec.seal.sdk.cert.sign.ui.CertAuthActivity;
import org.zaldatec.seal.sdk.cert.sign.ui.CertPwdActivity;
import org.zaldatec.seal.sdk.cert.sign.ui.CertShowActivity;
import org.zaldatec.seal.sdk.cert.sign.ui.CertSignActivity;
import org.zaldatec.seal.sdk.cert.sign.ui.CertUserActivity;
import org.zaldatec.seal.sdk.cert.sign.ui.ChangeMobileActivity;
import org.zaldatec.seal.sdk.cert.sign.utils.CSPKUtil;
import org.zaldatec.seal.sdk.cert.sign.utils.CertNet;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.cert.sign.utils.DeviceIdUtils;
import org.zaldatec.seal.sdk.cert.sign.utils.P10Request;
import org.zaldatec.seal.sdk.cert.sign.utils.SerializableUtil;
import org.json.JSONObject;

/**
 * 电子证书SDK实现类
 */
public class EZCACertImpl extends SafeBoxWithPinImpl implements EZCACert {

    /**
     * Static, so it is shared by every instance: the first constructor sets up Hawk and later ones
     * skip that step.
     */
    public static boolean initHawk = false;//是否已db初始化
    /**
     * With one worker thread, queued initialization, PIN-free signing and authorization tasks run
     * strictly in submission order. Because initResult is only assigned inside a queued init task,
     * a signature call made before that task finishes still sees null and is answered with the
     * not-initialized result.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(1);//单线程任务队列

    /**
     * Null means no initialization has run. A non-zero result code counts as failure unless
     * CertPwdActivity.getResultVo() reports code 0; the public methods repeat this same two-source
     * check.
     */
    public CCITResultVo initResult;//初始化结果
    /**
     * The caller-supplied id. It prefixes every Hawk key this class reads, even in auth mode,
     * where userIdCert may hold a different id.
     */
    public String userId;//初始化用户id
    public String appId;//初始化appid
    /**
     * Id handed to HSOF_Initialize and DefaultInitialize. In auth mode, when the user is not
     * local, it comes from the custom token; otherwise it is the caller's id.
     */
    public String userIdCert;//证书展示身份id
    /**
     * Updated only when CertSignature receives an 11-character value; otherwise the previous value
     * stays.
     */
    public String phone;//手机号

    /**
     * The defaults below match setSM2(true).
     */
    public boolean isSM2 = true;//是否使用国密证书
    public String algorithm;//证书key生成算法
    public String signAlg;//证书数字签名算法
    public int keyLen;//密钥长度
    public Context context;//上下文

    public EZCACertImpl(Context context) {
        super(context);

        algorithm = "SM2_1";//default value
        signAlg = "SM3_SM2";//default value
        keyLen = 256;//default value

        this.context = context;
        // Hawk is built on the application context, so the store outlives the activity that
        // created the first instance.
        if (!initHawk) {//调用一次初始化一次
            Hawk.init(context.getApplicationContext()).build();
            initHawk = true;
        }
    }

    //设置当前证书为sm2或rsa证书
    public void setSM2(boolean flag) {
        // Switches all three algorithm fields together. For example, false yields "RSA",
        // "SHA1_RSA" and 2048, which sign(byte[], PrivateKey) later turns into the JCA name
        // "SHA1withRSA".
        isSM2 = flag;
        if (isSM2) {
            algorithm = "SM2_1";
            signAlg = "SM3_SM2";
            keyLen = 256;
        } else {
            algorithm = "RSA";
            signAlg = "SHA1_RSA";
            keyLen = 2048;
        }
    }

    //是否使用国密证书
    public boolean isSM2() {
        return isSM2;
    }

    //调用算法类进行数字签名
    public byte[] sign(ECPrivateKeyParameters priKey, byte[] userId, byte[] message) throws CryptoException {
        // Each call uses a fresh SecureRandom, so signing the same message twice gives different
        // signatures. When userId is null, no ParametersWithID wrapper is added and the signer
        // falls back to its default identity.
        SM2Signer signer = new SM2Signer();
        CipherParameters param = new ParametersWithRandom(priKey, new SecureRandom());
        if (userId != null) {
            param = new ParametersWithID(param, userId);
        }
        signer.init(true, param);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    //调用算法类使用私钥进行数字签名
    public byte[] sign(BCECPrivateKey priKey, byte[] userId, byte[] message) throws CryptoException {
        // Same steps as the parameter-based overload, applied after converting the JCA key with
        // convertPrivateKeyToParameters.
        ECPrivateKeyParameters priKeyParam = convertPrivateKeyToParameters(priKey);
        SM2Signer signer = new SM2Signer();
        CipherParameters param = new ParametersWithRandom(priKeyParam, new SecureRandom());
        if (userId != null) {
            param = new ParametersWithID(param, userId);
        }
        signer.init(true, param);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    //私钥 转 参数
    public ECPrivateKeyParameters convertPrivateKeyToParameters(BCECPrivateKey key) {
        // Copies the curve, generator G, order N and cofactor H from the key's spec into domain
        // parameters, then pairs them with the private scalar D.
        ECParameterSpec ecSpec = key.getParameters();
        ECDomainParameters domainParams = new ECDomainParameters(ecSpec.getCurve(), ecSpec.getG(), ecSpec.getN(), ecSpec.getH());
        return new ECPrivateKeyParameters(key.getD(), domainParams);
    }

    //使用私钥按当前签名算法进行签名
    public byte[] sign(byte[] data, PrivateKey privateKey) throws Exception {
        // Builds the algorithm name by replacing "_" with "with", so "SM3_SM2" becomes
        // "SM3withSM2". The "BC" provider must already be registered, or getInstance throws.
        String sig = getSignAlg();
        sig = sig.replace("_", "with");
        Signature rsa = Signature.getInstance(sig, "BC");
        rsa.initSign(privateKey);
        rsa.update(data);

        // 返回数据签名
        return rsa.sign();
    }

    //是否免密签名
    public boolean noPwdSign(String originData, String docId, CertResultBack back) {
        // A true return means this method has taken over answering the callback, either with an
        // encoding error or from a queued task; false tells the caller to collect a PIN. Both
        // conditions must hold: the cached expiry must lie after now, and the cached PIN must be
        // exactly six characters. With no cache the expiry defaults to 0L, so the result is false.
        long endTime = Hawk.get(userId + "KeyCertTimeSuffix", 0L);
        if (endTime > System.currentTimeMillis()) {//缓存PIN加密情况
            String tempPwd = Hawk.get(userId + "KeyCertPwdSuffix", "");
            if (!TextUtils.isEmpty(tempPwd) && tempPwd.length() == 6) {
                // An encoding failure is reported synchronously, and true is still returned so the
                // caller does not go on to open the PIN activity.
                byte[] originByte = new byte[0];
                try {
                    originByte = originData.getBytes(ConfigProvider.getCharset());
                } catch (UnsupportedEncodingException e) {
                    back.onResult(new EZCAResult(CertParameter.EncodeCode, "编码错误"));
                    return true;
                }
                // The lambda needs an effectively final copy of the bytes.
                byte[] finalOriginByte = originByte;
                executor.submit(() -> {
                    signWithCachedCert(finalOriginByte, back, tempPwd, docId);
                });
                return true;
            }
        }
        return false;
    }

    //是否免密签名
    public boolean noPwdSign(List<EZCASource> originData, String docId, CertResultBatchBack back) {
        // Same gate as the single-item variant. Here the per-item string encoding happens later in
        // signBatch, and the result list is created on the caller's thread but filled only by the
        // queued task.
        long endTime = Hawk.get(userId + "KeyCertTimeSuffix", 0L);
        if (endTime > System.currentTimeMillis()) {//缓存PIN加密情况
            String tempPwd = Hawk.get(userId + "KeyCertPwdSuffix", "");
            if (!TextUtils.isEmpty(tempPwd) && tempPwd.length() == 6) {
                List<EZCAResultBatch.ResultBatch> data = new ArrayList<>();
                executor.submit(() -> {
                    signBatch(originData, back, tempPwd, docId, data);
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the executor. In auth mode without a local user, the id comes from the custom token
     * resolved through the configured auth code. A missing token or id is answered with NoUserCode
     * or UserErrCode before any field changes. Otherwise the fields are stored even when
     * initialization failed, and the raw result goes to the callback.
     */
    private void initCert(final CertResultBack back, String appId, String appName
            , boolean isSM2, String appChannel, String tempUserIdCert) {
        CCITResultVo resultVo;
        if (ConfigProvider.isAuthMode() && !ConfigProvider.isLocalUser()) {
            String authInfo = CertPwdActivity.getCustomToken(ConfigProvider.getAuthCode());
            if (TextUtils.isEmpty(authInfo)) {
                back.onResult(new EZCAResult(CertParameter.NoUserCode, "未找到用户"));
                return;
            }
            String tempId = getUserId(CertPwdActivity.getCustomUserInfo(authInfo));
            if (TextUtils.isEmpty(tempId)) {
                back.onResult(new EZCAResult(CertParameter.UserErrCode, "用户信息不正确"));
                return;
            }
            this.userIdCert = tempId;
            resultVo = HSOF_Initialize(tempId, appId, appName, isSM2, appChannel);
        } else {
            this.userIdCert = tempUserIdCert;
            resultVo = HSOF_Initialize(tempUserIdCert, appId, appName, isSM2, appChannel);
        }
        this.appId = appId;
        // userId always keeps the caller's id, even when userIdCert was taken from the token, so
        // the Hawk cache keys stay tied to the caller's id.
        this.userId = tempUserIdCert;
        this.initResult = resultVo;
        CertPwdActivity.init();
        back.onResult(new EZCAResult(resultVo));
    }

    /**
     * Works like initCert, but afterwards it can apply for a certificate. This happens only when
     * hasCert is false and HSOF_Initialize returned code 0.
     */
    private void initCertAndApply(final CertResultBack back, String appId, String appName
            , boolean isSM2, String appChannel, String tempUserIdCert
            , boolean hasCert, String certUserId) {
        String tempId = "";
        if (ConfigProvider.isAuthMode() && !ConfigProvider.isLocalUser()) {
            String authInfo = CertPwdActivity.getCustomToken(ConfigProvider.getAuthCode());
            if (TextUtils.isEmpty(authInfo)) {
                back.onResult(new EZCAResult(CertParameter.NoUserCode, "未找到用户"));
                return;
            }
            tempId = getUserId(CertPwdActivity.getCustomUserInfo(authInfo));
            if (TextUtils.isEmpty(tempId)) {
                back.onResult(new EZCAResult(CertParameter.UserErrCode, "用户信息不正确"));
                return;
            }
            this.userIdCert = tempId;
        } else {
            this.userIdCert = tempUserIdCert;
            tempId = tempUserIdCert;
        }
        CCITResultVo resultVo = HSOF_Initialize(tempId, appId, appName, isSM2, appChannel);
        this.appId = appId;
        this.userId = tempUserIdCert;
        this.initResult = resultVo;
        CertPwdActivity.init();
        // hasCert was decided by the caller from the cached EventCert's expiry before this task
        // was queued.
        if (!hasCert && resultVo != null && resultVo.getResultCode() == 0) {
            CCITResultVo itemResultVo = HSOF_GetCertItemInfo();
            String userName = itemResultVo.getCertInfo().getSubjectCN();
            // The serial is the device id with the current milliseconds appended, e.g. device id
            // "abc" and time 123 give "abc123". The same value goes into the DN and into the apply
            // request.
            String serialNumber = DeviceIdUtils.getDeviceId(context) + System.currentTimeMillis();
            // For subject CN "Li", the DN reads "CN=Li, SERIALNUMBER=<serial>, C=CN".
            String p10DN = "CN=" + userName + ", SERIALNUMBER=" + serialNumber + ", C=CN";
            P10Request p10Request = new P10Request();
            Map<String, String> map = null;
            try {
                map = p10Request.createP10RequestForAlgorithm(algorithm, p10DN);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the key pair or P10 could not be created, the init result is still delivered and
            // nothing is cached.
            if (map == null) {
                back.onResult(new EZCAResult(resultVo));
                return;
            }
            String p10 = map.get("p10");
            String priKey = map.get("privateKey");
            // applyCer starts its own thread, so this executor task ends before the certificate
            // arrives and the callback fires later from that thread.
            applyCer(serialNumber, p10, "1", certUserId, result -> {
                if (result.getCode() == 0) {
                    EventCert cert = result.getData();
                    // The generated private key string is stored with the certificate so that the
                    // cached signing paths can deserialize it later.
                    cert.setPrivateKey(priKey);//设置私钥
                    //设置过期时间
                    try {
                        // The "etime" value is stored as a long. The signing paths compare it
                        // against System.currentTimeMillis().
                        String eTime = CSPKUtil.parseBase64Cert(cert.getCert()).get("etime");
                        cert.setEndTime(Long.parseLong(eTime));
                        //缓存证书
                        Hawk.put(tempUserIdCert + "KeyEventCertSuffix", cert);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The callback receives the init result whether or not the apply succeeded, so
                // apply errors are not reported to the caller.
                back.onResult(new EZCAResult(resultVo));
            });
        } else {
            back.onResult(new EZCAResult(resultVo));
        }
    }

    //缓存证书情况下签名
    private void signWithCachedCert(byte[] originByte, CertResultBack back, String tempPwd, String docId) {
        // Three outcomes. An unexpired cached certificate signs locally. An expired one answers
        // notInitCode and stops, with no fallback to the PIN-based signature. No cached
        // certificate signs through HSOF_Signature with the cached PIN.
        CCITResultVo resultVo;
        EventCert cert = Hawk.get(userId + "KeyEventCertSuffix", null);
        if (cert != null) {
            resultVo = new CCITResultVo();
            if (cert.getEndTime() > System.currentTimeMillis()) {
                try {
                    byte[] signData;
                    if (isSM2()) {
                        // The deserialized key must match the isSM2 setting in force now: the SM2
                        // path casts to BCECPrivateKey and signs with no user id, while the other
                        // path uses JCA Signature with signAlg.
                        signData = sign((BCECPrivateKey) SerializableUtil.deserializeObject(cert.getPrivateKey()), null, originByte);
                    } else {
                        signData = sign(originByte, (PrivateKey) SerializableUtil.deserializeObject(cert.getPrivateKey()));
                    }
                    resultVo.setResultCode(0);
                    resultVo.setResultMsg("成功");
                    resultVo.setSignCert(cert.getCert());
                    resultVo.setOutData(Base64.toBase64String(signData));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any signing failure leaves a null result, which is wrapped and delivered as
                    // is.
                    resultVo = null;
                }
            } else {
                back.onResult(new EZCAResult(CertParameter.notInitCode, "未初始化"));
                return;
            }
        } else {
            resultVo = HSOF_Signature(originByte, tempPwd, getSignAlg());
        }
        EZCAResult signResult = new EZCAResult(resultVo);
        signResult.setDocID(docId);
        try {
            // Delays the callback by 100 ms on the executor thread, which also holds up any task
            // queued behind it; an interruption simply ends the wait early.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        back.onResult(signResult);
    }

    //批量缓存证书情况下签名
    private void signBatch(List<EZCASource> originData, CertResultBatchBack back, String tempPwd, String docId
            , List<EZCAResultBatch.ResultBatch> data) {
        // The cache is read once, so every item in the batch uses the same certificate.
        EventCert cert = Hawk.get(userId + "KeyEventCertSuffix", null);
        for (int i = 0; i < originData.size(); i++) {
            byte[] originByte = new byte[0];
            try {
                originByte = originData.get(i).getSource().getBytes(ConfigProvider.getCharset());
            } catch (UnsupportedEncodingException e) {
                // An encoding failure on any item aborts the whole batch, and results already
                // collected are never delivered.
                back.onResult(new EZCAResultBatch(CertParameter.EncodeCode, "编码错误"));
                return;
            }

            CCITResultVo resultVo;
            if (cert != null) {
                resultVo = new CCITResultVo();
                if (cert.getEndTime() > System.currentTimeMillis()) {
                    try {
                        byte[] signData;
                        if (isSM2()) {
                            signData = sign((BCECPrivateKey) SerializableUtil.deserializeObject(cert.getPrivateKey()), null, originByte);
                        } else {
                            signData = sign(originByte, (PrivateKey) SerializableUtil.deserializeObject(cert.getPrivateKey()));
                        }
                        resultVo.setResultCode(0);
                        resultVo.setResultMsg("成功");
                        resultVo.setSignCert(cert.getCert());
                        resultVo.setOutData(Base64.toBase64String(signData));
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultVo = null;
                    }
                } else {
                    // An expired certificate aborts the batch at the first item with notInitCode.
                    back.onResult(new EZCAResultBatch(CertParameter.notInitCode, "未初始化"));
                    return;
                }
            } else {
                resultVo = HSOF_Signature(originByte, tempPwd, getSignAlg());
            }
            EZCAResult signResult = new EZCAResult(resultVo);
            signResult.setDocID(docId);
            // Each result is paired with its item's serial, and all results share the single
            // docId.
            data.add(new EZCAResultBatch.ResultBatch(originData.get(i).getSerial(), signResult));
        }
        back.onResult(new EZCAResultBatch(data));
    }

    /**
     * Returns true if any argument is null. A null array or an empty array gives false.
     */
    public boolean checkParamNull(Object... params) {
        if (params != null) {
            for (Object str : params) {
                if (str == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any string is null or empty. A null array or an empty array gives false.
     */
    public boolean checkStrEmpty(String... params) {
        if (params != null) {
            for (String str : params) {
                if (TextUtils.isEmpty(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public EZCAResult getParamNullResult() {
        return new EZCAResult(CertParameter.NullCode, "参数空");
    }

    public EZCAResult getParamErrResult() {
        return new EZCAResult(CertParameter.ParamCode, "参数错误");
    }

    public EZCAResult getNoAuthResult() {
        return new EZCAResult(CertParameter.noAuthCode, "此服务没有操作权限");
    }

    public EZCAResult getNoHostResult() {
        return new EZCAResult(CertParameter.noHostCode, "未配置服务主机");
    }

    public EZCAResult getNotInitResult() {
        return new EZCAResult(CertParameter.notInitCode, "未初始化");
    }

    @Override
    public String LocalCertSN(String userId, String secretKey) {
        // When the secret check fails, "" is returned, which is also the default for a missing
        // cache entry, so the two cases look the same to the caller.
        return authSecret(secretKey) == null ? Hawk.get(userId + "KeyCertSNSuffix", "") : "";
    }

    @Override
    public String LocalCertPwd(String userId, String secretKey) {
        // Same secret gate as LocalCertSN, applied to the cached PIN.
        return authSecret(secretKey) == null ? Hawk.get(userId + "KeyCertPwdSuffix", "") : "";
    }

    @Override
    public EZCAResult CertSignature(byte[] originData) {
        return CertSignature(originData, getSignAlg());
    }

    @Override
    public EZCAResult CertSignature(byte[] originData, String signAlg) {
        // Runs synchronously on the calling thread, not on the executor. A missing cached PIN is
        // passed as "".
        CCITResultVo resultVo = HSOF_Signature(originData, Hawk.get(userId + "KeyCertPwdSuffix", ""), signAlg);
        return new EZCAResult(resultVo);
    }

    @Override
    public void CertDownload(Context context, String userName, String cardNo, String mobile, final CertResultBack back) {
        CertUser user = new CertUser();
        user.setMobile(mobile);
        user.setUserName(userName);
        user.setCardNo(cardNo);
        CertDownload(context, user, back);
    }

    @Override
    public void CertDownload(Context context, CertUser user, final CertResultBack back) {
        // With no callback there is nowhere to report, so the error is only logged.
        if (back == null) {
            Log.e("ez_ca", "证书下载接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(getNotInitResult());
            return;
        }
        // A download proceeds only when neither initResult nor CertPwdActivity's result has code
        // 0. For example, initResult with code 0 skips this block and reports existedCode.
        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            if (context == null || user == null
                    || checkStrEmpty(user.getUserName(), user.getCardNo(), user.getMobile())) {
                back.onResult(getParamNullResult());
                return;
            }
            // The card number must be 15 or 18 characters and the mobile 11; a 17-character card
            // number gives ParamCode.
            if ((user.getCardNo().length() == 18 || user.getCardNo().length() == 15) //15或者18位身份证号
                    && user.getMobile().length() == 11) {
                if (TextUtils.isEmpty(ConfigProvider.getHost())) {
                    back.onResult(getNoHostResult());
                    return;
                }
                // Auth mode needs an auth host on top of the main host.
                if (ConfigProvider.isAuthMode()) {//授权模式 多一个暗号转换host配置
                    if (TextUtils.isEmpty(ConfigProvider.getAuthHost())) {
                        back.onResult(getNoHostResult());
                        return;
                    }
                }

                // The card type is forced to 1 before the activity opens.
                user.setCardType(1);//default 1居民身份证
                CertUserActivity.openActivity(context, user, back, this);
            } else {
                back.onResult(getParamErrResult());
            }
            return;
        }
        back.onResult(new EZCAResult(CertParameter.existedCode, "证书已存在"));
    }

    @Override
    public void CertInitialize(Context context, String userIdCert, String appId, String scene
            , String poolId, String appName, String appCertPwd, String appKey, String accountId
            , String accountToken, int algorithm, CertUser user, CertResultBack back) {
    }

    @Override
    public void CertInitialize(String userId, String appId, String appName, boolean isSM2, String appVersion
            , String appChannel, String certUserId, CertResultBack back) {
        // Checks run in order: callback, required strings, secret. Only after all pass is the
        // algorithm set and the work queued.
        if (back == null) {
            Log.e("ez_ca", "证书下载接口回调参数为空");
            return;
        }
        if (checkStrEmpty(userId, appId, appName, appChannel)) {
            back.onResult(getParamNullResult());
            return;
        }
        // appVersion doubles as the secret; when it is empty, authSecret uses the configured
        // secret key instead.
        EZCAResult authResult = authSecret(appVersion);
        if (authResult != null) {
            back.onResult(authResult);
            return;
        }

        // Runs synchronously before queuing, so the algorithm fields are already set when
        // initCertAndApply generates the P10 key pair.
        setSM2(isSM2);
        //申领证书逻辑
        EventCert cert = Hawk.get(userId + "KeyEventCertSuffix", null);
        // A cached certificate counts only while its expiry lies after now, e.g. an expiry of 0
        // means not present.
        boolean hasCert = false;
        if (cert != null
                && cert.getEndTime() > System.currentTimeMillis()) {
            hasCert = true;
        }
        boolean finalHasCert = hasCert;
        executor.submit(() -> {
            initCertAndApply(back, appId, appName, isSM2, appChannel, userId
                    , finalHasCert, certUserId);
        });
    }

    @Override
    public void CertInitialize(String userId, String appId, String appName, boolean isSM2, String appVersion
            , String appChannel, CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书下载接口回调参数为空");
            return;
        }
        if (checkStrEmpty(userId, appId, appName, appChannel)) {
            back.onResult(getParamNullResult());
            return;
        }
        EZCAResult authResult = authSecret(appVersion);
        if (authResult != null) {
            back.onResult(authResult);
            return;
        }

        setSM2(isSM2);
        executor.submit(() -> {
            initCert(back, appId, appName, isSM2, appChannel, userId);
        });
    }

    @Override
    public void CertInitialize(String userId, String certUserId, CertResultBack back) {
        // Passes null as appVersion, which makes authSecret check the configured secret key.
        CertInitialize(userId, ConfigProvider.getAppId(), ConfigProvider.getAppName()
                , ConfigProvider.isSM2(), null, ConfigProvider.getAppChannel()
                , certUserId, back);
    }

    @Override
    public void CertInitialize(String userId, CertResultBack back) {
        // Same defaults as above, but without the certificate apply step.
        CertInitialize(userId, ConfigProvider.getAppId(), ConfigProvider.getAppName()
                , ConfigProvider.isSM2(), null, ConfigProvider.getAppChannel(), back);
    }

    @Override
    public void CertSignature(Context context, String originData, String docId, String phone, CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书签名接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(getNotInitResult());
            return;
        }
        // Init must have succeeded through initResult or CertPwdActivity; otherwise the stored
        // init result itself is returned.
        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            back.onResult(new EZCAResult(initResult));
            return;
        }
        if (context == null || checkStrEmpty(originData, docId)) {
            back.onResult(getParamNullResult());
            return;
        }
        if (phone != null && phone.length() == 11) {
            this.phone = phone;
        }
        // When the PIN-free path accepts the request, its executor task answers the callback and
        // no activity opens.
        if (noPwdSign(originData, docId, back)) {//免密签名
            return;
        }
        // Otherwise CertSignActivity takes over collecting the PIN and answering the callback.
        CertSignActivity.openActivity(context, originData, docId, back, this);
    }

    @Override
    public void CertSignature(Context context, String originData, String docId, CertResultBack back) {
        CertSignature(context, originData, docId, null, back);
    }

    @Override
    public void CertSignature(Context context, List<EZCASource> originData, String docId, String phone
            , CertResultBatchBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书签名接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(new EZCAResultBatch(CertParameter.notInitCode, "未初始化"));
            return;
        }
        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            back.onResult(new EZCAResultBatch(initResult));
            return;
        }
        // Only the list is checked here; docId may be null or empty in the batch call.
        if (context == null || originData == null || originData.size() == 0) {
            back.onResult(new EZCAResultBatch(CertParameter.NullCode, "参数空"));
            return;
        }
        if (phone != null && phone.length() == 11) {
            this.phone = phone;
        }
        if (noPwdSign(originData, docId, back)) {//免密签名
            return;
        }
        CertSignActivity.openActivity(context, originData, docId, back, this);
    }

    @Override
    public void GetCertItemInfo(Context context, CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书查看接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(new EZCAResult(CertParameter.notInitCode, "未初始化"));
            return;
        }
        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            back.onResult(new EZCAResult(initResult));
            return;
        }
        if (context == null) {
            back.onResult(new EZCAResult(CertParameter.NullCode, "参数空"));
            return;
        }
        CertShowActivity.openActivity(context, back, this);
    }

    @Override
    public void ChangeUserMobile(Context context, CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书下载接口回调参数为空");
            return;
        }
        if (context == null) {
            back.onResult(getParamNullResult());
            return;
        }
        // Changing the mobile number is refused in auth mode.
        if (ConfigProvider.isAuthMode()) {
            back.onResult(getNoAuthResult());
            return;
        }

        ChangeMobileActivity.openActivity(context, null, back);
    }

    @Override
    public void OpenAuthorizeSignature(Context context, String openAuthInfo, CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书签名接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(getNotInitResult());
            return;
        }
        // Checks run in order: init presence, auth mode, auth host, arguments, and only then the
        // init result code.
        if (!ConfigProvider.isAuthMode()) {
            back.onResult(getNoAuthResult());
            return;
        }
        if (TextUtils.isEmpty(ConfigProvider.getAuthHost())) {
            back.onResult(getNoHostResult());
            return;
        }
        if (context == null || checkStrEmpty(openAuthInfo)) {
            back.onResult(getParamNullResult());
            return;
        }

        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            back.onResult(new EZCAResult(initResult));
            return;
        }
        // Queued so that the timestamp request made in openAuthorize runs off the calling thread.
        executor.submit(() -> {
            openAuthorize(back, context, openAuthInfo);
        });
    }

    @Override
    public void CloseAuthorizeSignature(CertResultBack back) {
        if (back == null) {
            Log.e("ez_ca", "证书签名接口回调参数为空");
            return;
        }
        if (initResult == null) {
            back.onResult(getNotInitResult());
            return;
        }
        if (!ConfigProvider.isAuthMode()) {
            back.onResult(getNoAuthResult());
            return;
        }
        if (TextUtils.isEmpty(ConfigProvider.getAuthHost())) {
            back.onResult(getNoHostResult());
            return;
        }
        if (initResult.getResultCode() != 0
                && (CertPwdActivity.getResultVo() == null
                || CertPwdActivity.getResultVo().getResultCode() != 0)) {
            back.onResult(new EZCAResult(initResult));
            return;
        }
        executor.submit(() -> {
            closeAuthorize(back);
        });
    }

    private void closeAuthorize(CertResultBack back) {
        EZCAResult result = AuthSign.closeAuth(this);
        back.onResult(result);
    }

    private void openAuthorize(CertResultBack back, Context context, String openAuthInfo) {
        // A non-zero timestamp result is passed straight through to the callback.
        EZCAResult timeResult = AuthSign.getTimeStamp(this);
        if (timeResult.getResultCode() != 0) {
            back.onResult(timeResult);
            return;
        }
        // If the cached auth time is later than the server's end time, authorization is treated as
        // in progress; for example, a server value of 100 against a cached 200 gives AuthInCode.
        if (timeResult.getAuthEndTime() < Hawk.get(getUserId() + "KeyCertAuthTimeSuffix", 0L)) {
            back.onResult(new EZCAResult(CertParameter.AuthInCode, "正在授权中"));
            return;
        }
        CertAuthActivity.openActivity(context, openAuthInfo, back, this);
    }

    //申请证书
    public void applyCer(String serialNumber, String p10, String type, String userId, EventCertBack back) {
        // Each apply starts a new thread outside the shared executor, so applies can overlap with
        // queued tasks.
        Thread applyThread = new Thread(() -> {
            requestCert(serialNumber, p10, type, userId, back);
        });
        applyThread.start();
    }

    //联网获取证书
    private void requestCert(String serialNumber, String p10, String type, String userId, EventCertBack back) {
        // A token must be obtained first; an empty or null token skips the request and yields code
        // -1.
        String accessToken = getToken(ConfigProvider.getClientId(), ConfigProvider.getClientSecret());
        RespCer respCer = new RespCer();
        if (!TextUtils.isEmpty(accessToken)) {
            Map<String, String> headers = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            params.put("serialNumber", serialNumber);
            params.put("certP10", p10);
            params.put("certType", type);
            params.put("userId", userId);
            // The form is posted to the configured host with a Bearer token header.
            String response = CertNet.postForm(
                    ConfigProvider.getHost() + "/cert/term/v2/apply/p10",
                    headers,
                    params
            );
            try {
                // Code 0 fills cert, certSn and certId from "data"; any other code keeps the
                // server's message. Any parse failure, including a null response, becomes code -1.
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    EventCert cert = new EventCert();
                    cert.setCert(data.getString("cert"));
                    cert.setCertSn(data.getString("certSn"));
                    cert.setCertId(data.getString("certId"));
                    respCer.setCode(code);
                    respCer.setData(cert);
                } else {
                    String message = jsonObject.getString("message");
                    respCer.setCode(code);
                    respCer.setMessage(message);
                }
            } catch (Exception e) {
                respCer.setCode(-1);
                respCer.setMessage("json解析错误");
            }
        } else {
            respCer.setCode(-1);
            respCer.setMessage("云接口调用失败");
        }
        back.onResult(respCer);
    }

    //获取token
    public String getToken(String id, String secret) {
        // Uses the OAuth client-credentials grant with the configured client id and secret.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", id);
        params.put("client_secret", secret);
        params.put("grant_type", "client_credentials");
        String response = CertNet.postForm(
                ConfigProvider.getHost() + "/open/oauth/token",
                null,
                params
        );
        // The token is cut out by text search rather than JSON parsing. start skips the key's 12
        // characters plus 3 more for the closing quote, colon and opening quote. Example:
        // {"access_token":"abc",...} gives "abc". The response must also be longer than 53
        // characters.
        if (!TextUtils.isEmpty(response) && response.length() > 53
                && response.contains("access_token")) {
            String access_token = "access_token";
            int start = response.indexOf(access_token) + access_token.length() + 3;
            int end = response.indexOf("\"", start);
            return response.substring(start, end);
        } else {
            Log.e("ez_ca", "get token err ---> " + response);
            return null;
        }
    }

    //从json中的提取用户id
    public String getUserId(String tempUserInfo) {
        // Requires the text "user": and returns the first "id":"…" value found anywhere in it; for
        // example, {"user":{"id":"42"}} gives "42". Anything else gives "".
        String userId = "";
        if (!TextUtils.isEmpty(tempUserInfo)
                && tempUserInfo.contains("\"user\":")) {
            String idKey = "\"id\":\"";
            // start is computed even when the key is absent, but it is used only after the
            // contains check passes.
            int start = tempUserInfo.indexOf(idKey) + idKey.length();
            if (tempUserInfo.contains(idKey)) {
                int end = tempUserInfo.indexOf("\"", start);
                userId = tempUserInfo.substring(start, end);
                Log.i("ez_ca", "initial cert id ---> " + userId);
            }
        }
        return userId;
    }

    public CCITResultVo getInitResult() {
        return initResult;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public int getKeyLen() {
        return keyLen;
    }

    public String getPhone() {
        return phone;
    }

    public CCITResultVo DefaultInitialize() {
        // Runs synchronously with userIdCert and the configured values, and does not update
        // initResult.
        return HSOF_Initialize(userIdCert, ConfigProvider.getAppId(), ConfigProvider.getAppName()
                , ConfigProvider.isSM2(), ConfigProvider.getAppChannel());
    }

    public EZCAResult authSecret(String ver) {
        // Returns null on success. The value checked is ver, or the configured secret key when ver
        // is empty, compared against a fixed literal; a mismatch returns code 70011.
        if (!"YOUR_AUTH_SECRET".equals(
                TextUtils.isEmpty(ver) ? ConfigProvider.getSecretKey() : ver) //授权
        ) {
            return new EZCAResult(70011, "授权失败");
        }
        return null;
    }
}
