package org.zaldatec.seal.sdk.cert.sign.mshield;

/**
 * 名称	          值	                备注
 * 签名算法RSA	    SHA1_RSA                RSA签名算法
 * 算法标识RSA       RSA                     TFStruSigAlgID中RSA算法算法标识
 * 签名算法SM2	    SM3_SM2                 SM2签名算法
 * 算法标识SM2       SM2_1                   TFStruSigAlgID中国密SM2算法标识
 * 密钥长度RSA       1024                    密钥长度为1024
 * 密钥长度SM2       256                     密钥长度为256
 * 证书期限          12                      证书期限默认12(月)
 * APP密钥KEY       应用密钥
 */
public interface CertParameter {
    //签名算法
    String signAlgRSA = "SHA1_RSA";
    //算法标识RSA
    String algorithmRSA = "RSA";
    //签名算法
    String signAlgSM2 = "SM3_SM2";
    //算法标识SM2
    String algorithmSM2 = "SM2_1";
    //used: boolean 是否创建双证书 false：单证书，true：双证书
    boolean IsDoubleCert = false;
    //keyLen: int 密钥长度  rsa：1024，sm2：256
    int keyLenSM2 = 256;
    int keyLenRSA = 1024;

    /**
     * Fixed at compile time, so it cannot be switched at runtime.
     */
    boolean isSM2 = true;
    //certValidDate: int  证书的有效日期(月)，默认12
    int deferMonth = 12;

    /**
     * Interface fields are implicitly public static final. Primitive and String constants are
     * inlined into the classes that use them, so changing a value means recompiling those users.
     */
    String logTag = "ez_ca";
    //应用密钥
    String appSecretFEY = "YOUR_APP_SECRET";

    //事件证书标志
    String KeyEventCertSuffix = "KeyEventCertSuffix";
    //是否缓存 pin 码
    boolean isCachePin = false;

    //默认重庆
    String caFlag = "CHONGQINGCA";

    /*CA本地数据标志*/
    String KeyIndexSuffix = "KeyCertIndexSuffix";
    /**
     * These strings are the key suffixes. Changing one changes the key, and values stored under
     * the old string are no longer found.
     */
    String KeySNSuffix = "KeyCertSNSuffix";
    String KeyTimeSuffix = "KeyCertTimeSuffix";
    String KeyPwdSuffix = "KeyCertPwdSuffix";
    String KeyAuthTimeSuffix = "KeyCertAuthTimeSuffix";
    String KeyAuthIndexSuffix = "KeyCertAuthIndexSuffix";
    String KeyPhoneSuffix = "KeyCertPhoneSuffix";

    /**
     * 自定义回调状态码
     */
    String cancelMsg = "取消操作";
    /**
     * Each code is distinct and paired with the Msg constant just above it. Keep new codes
     * distinct from all the others, 70011 through 70051.
     */
    int cancelCode = 70042;

    String notInitMsg = "未初始化";
    int notInitCode = 70041;

    String noHostMsg = "未配置服务主机";
    int noHostCode = 70045;

    String noAuthMsg = "此服务没有操作权限";
    int noAuthCode = 70044;

    String existedMsg = "证书已存在";
    int existedCode = 70043;

    String QRErrMsg = "二维码数据不正确";
    int QRErrCode = 70046;

    String NetErrMsg = "网络错误";
    int NetErrCode = 70048;

    String AuthInMsg = "正在授权中";
    int AuthInCode = 70047;

    String EncodeMsg = "编码错误";
    int EncodeCode = 70049;

    String NoUserMsg = "未找到用户";
    int NoUserCode = 70050;

    String UserErrMsg = "用户信息不正确";
    int UserErrCode = 70051;

    String UnknownMsg = "未知错误";
    int UnknownCode = 70033;

    String NullMsg = "参数空";
    int NullCode = 70022;

    String ParamMsg = "参数错误";
    int ParamCode = 70023;
    //授权失败
    String UnauthorizedMsg = "授权失败";
    int UnauthorizedCode = 70011;
}
