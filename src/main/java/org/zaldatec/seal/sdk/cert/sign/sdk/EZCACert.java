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
     * The shorter overloads drop certUserId; the two- and three-argument forms take appId,
     * appName, the SM2 flag and appChannel from ConfigProvider and pass no key.
     */
    void CertInitialize(String userId, String appId, String appName, boolean isSM2, String StrKey, String appChannel, String certUserId, CertResultBack callback);

    void CertInitialize(String userId, String appId, String appName, boolean isSM2, String StrKey, String appChannel, CertResultBack callback);

    void CertInitialize(String userId, String certUserId, CertResultBack callback);

    void CertInitialize(String userId, CertResultBack callback);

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
     * @param userName  用户姓名
     * @param cardNo  证件号
     * @param mobile  手机号码
     * @param callback  接口回调
     */
    void CertDownload(Context context, String userName, String cardNo, String mobile, CertResultBack callback);

    /**
     * 开启授权
     *
     * @param callback  接口回调
     */
    void OpenAuthorizeSignature(Context context, String openAuthInfo, CertResultBack callback);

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
     * @param signAlg  签名算法
     *
     */
    EZCAResult CertSignature(byte[] source, String signAlg);

    /**
     * 多个印章签名
     */
    void CertSignature(Context context, List<EZCASource> sources, String docId, String phone, CertResultBatchBack callback);

    /**
     * 单个印章签名
     */
    void CertSignature(Context context, String source, String docId, String phone, CertResultBack callback);

    /**
     * 签名
     */
    void CertSignature(Context context, String source, String docId, CertResultBack callback);

}
