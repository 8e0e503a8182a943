package org.zaldatec.seal.sdk.cert.sign.sdk;

import android.content.Context;

import java.util.List;

import me.weishu.reflection.Reflection;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;

/**
 * Entry point of the certificate SDK: initialization, download, authorization and signing. Most
 * operations answer through a callback; only the byte[] signatures and the local password and SN
 * lookups return directly.
 */
public interface EZCACert {

    //重置参数
    static void resetParameter(String appId,String scene,String host){
        // Overwrites appId, scene and host in ConfigProvider; implementations that read
        // ConfigProvider afterwards, such as EZCACertImplV2, pick up the new values.
        ConfigProvider.resetParameters(appId,scene,host);
    }

    /**
     * 解除HiddenAPI公约
     */
    static void unseal(Context context) {
        // Keep this order: unsealing comes first, before ConfigProvider loads anything from the
        // context.
        Reflection.unseal(context);
        ConfigProvider.init(context);
    }


    /**
     * The shorter overloads drop the account id, then appId, scene, host and the SM2 flag, then
     * the algorithm.
     */
    void CertInitialize(String appId, String scene, String host, boolean isSM2, String StrKey, String StrAlgorithm, String StrUserIDCert, CertResultBack callback);

    void CertInitialize(String appId, String scene, String host, boolean isSM2, String StrKey, String StrAlgorithm, CertResultBack callback);

    void CertInitialize(String StrKey, String StrAlgorithm, CertResultBack callback);

    void CertInitialize(String StrKey, CertResultBack callback);

    /**
     * 证书初始化
     *
     * @param context  上下文
     * @param userIdCert  UserIDCert
     * @param algorithm  证书算法
     * @param callback  接口回调
     */
    void CertInitialize(Context context, String userIdCert, String appId, String scene, String poolId, String appName, String appCertPwd,
                        String appKey, String accountId, String accountToken, int algorithm, CertUser user, CertResultBack callback);

    /**
     * 证书下载
     *
     * @param context  上下文
     * @param user  用户实体
     * @param callback  接口回调
     */
    void CertDownload(Context context, CertUser user, CertResultBack callback);

    /**
     * 证书下载
     *
     * @param context  上下文
     * @param StrAlgorithm  证书算法类型
     * @param UserIDCert  账户ID
     * @param callback  接口回调
     */
    void CertDownload(Context context, String StrAlgorithm, String UserIDCert, String AppID, CertResultBack callback);

    /**
     * 开启授权
     *
     * @param callback  接口回调
     */
    void OpenAuthorizeSignature(Context context, String userIdCert, CertResultBack callback);

    /**
     * 关闭授权
     *
     * @param callback  接口回调
     */
    void CloseAuthorizeSignature(CertResultBack callback);

    /**
     * 获取证书信息
     *
     * @param callback  接口回调
     */
    void GetCertItemInfo(Context context, CertResultBack callback);

    /**
     * 本地证书密码设置接口
     *
     * @param AppID  应用ID
     * @param AccountId  账户ID
     *
     */
    String LocalCertPwd(String AppID, String AccountId);

    /**
     * 本地证书唯一标识接口
     *
     * @param AppID  应用ID
     * @param AccountId  账户ID
     *
     */
    String LocalCertSN(String AppID, String AccountId);

    /**
     * 更换手机号接口
     *
     * @param callback  接口回调
     */
    void ChangeUserMobile(Context context, CertResultBack callback);

    /**
     * 证书签名接口
     *
     * @param source 签名的数据
     * @return 签名结果
     */
    EZCAResult CertSignature(byte[] source);

    /**
     * 证书签名接口
     *
     * @param source 签名的数据
     * @param AppId  应用ID
     *
     */
    EZCAResult CertSignature(byte[] source, String AppId);

    /**
     * 多个印章签名
     */
    void CertSignature(Context context, List<EZCASource> sources, String UserIDCert, String AppID, CertResultBatchBack callback);

    /**
     * 单个印章签名
     */
    void CertSignature(Context context, String source, String UserIDCert, String AppID, CertResultBack callback);

    /**
     * 签名
     */
    void CertSignature(Context context, String source, String UserIDCert, CertResultBack callback);

}
