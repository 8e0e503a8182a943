/*
 * Translates the integer result codes returned by the SOF layer into MKeyResultVo objects for the
 * interface layer. The public static int constants name each known code. transferSOFResultVo
 * switches on those constants, picks the SoResultCode entry with the same name, and copies that
 * entry's number and description into a new MKeyResultVo. Codes with no matching case skip
 * SoResultCode entirely: they are logged and returned with the raw number and a fixed description.
 * Separately, instances of the class hold a string code and description pair with plain getters
 * and setters, and the static conversion never touches them.
 */
package com.renlelio.mshield.sof.constant;

import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.utils.Logger;

/**
 * SOF结果码常量
 */
public class SoResultConstant {
    /**
     * Zero is the only success value. Every error constant sits either in the run from 0x0A000001
     * to 0x0A000043 or in the device group from 0x0A000050 to 0x0A000052, each one step above the
     * one before it within its run. These values must stay distinct compile-time constants,
     * because each is used as a case label below and a duplicate label would stop the switch from
     * compiling.
     */
    public static final int SAR_OK = 0;
    public static final int SAR_FAIL = 0x0A000001;                    /**< 失败 */
    public static final int SAR_UNKNOWNERR = 0x0A000002;            /**< 异常错误*/
    public static final int SAR_NOTSUPPORTYETERR = 0x0A000003;    /**< 不支持的服务*/
    public static final int SAR_FILEERR = 0x0A000004;                /**< 文件操作错误*/
    public static final int SAR_INVALIDHANDLEERR = 0x0A000005;    /**< 无效的句柄*/
    public static final int SAR_INVALIDPARAMERR = 0x0A000006;        /**< 无效的参数*/
    public static final int SAR_READFILEERR = 0x0A000007;            /**< 读文件错误*/
    public static final int SAR_WRITEFILEERR = 0x0A000008;        /**< 写文件错误*/
    public static final int SAR_NAMELENERR = 0x0A000009;            /**< 名称长度错误*/
    public static final int SAR_KEYUSAGEERR = 0x0A00000A;            /**< 密钥用途错误*/
    public static final int SAR_MODULUSLENERR = 0x0A00000B;       /**< 模的长度错误*/
    public static final int SAR_NOTINITIALIZEERR = 0x0A00000C;    /**< 未初始化*/
    public static final int SAR_OBJERR = 0x0A00000D;                /**< 对象错误*/
    public static final int SAR_MEMORYERR = 0x0A00000E;            /**< 内存错误*/
    public static final int SAR_TIMEOUTERR = 0x0A00000F;            /**< 超时*/
    public static final int SAR_INDATALENERR = 0x0A000010;        /**< 输入数据长度错误*/
    public static final int SAR_INDATAERR = 0x0A000011;            /**< 输入数据错误*/
    public static final int SAR_GENRANDERR = 0x0A000012;            /**< 生成随机数错误*/
    public static final int SAR_HASHOBJERR = 0x0A000013;            /**< HASH对象错误*/
    public static final int SAR_HASHERR = 0x0A000014;                /**< HASH运算错误*/
    public static final int SAR_GENRSAKEYERR = 0x0A000015;        /**< 产生RSA密钥错误*/
    public static final int SAR_RSAMODULUSLENERR = 0x0A000016;    /**< RSA密钥模长错误*/
    public static final int SAR_CSPIMPRTPUBKEYERR = 0x0A000017;    /**< CSP服务导入公钥错误*/
    public static final int SAR_RSAENCERR = 0x0A000018;            /**< RSA加密错误*/
    public static final int SAR_RSADECERR = 0x0A000019;            /**< RSA解密错误*/
    public static final int SAR_HASHNOTEQUALERR = 0x0A00001A;        /**< HASH值不相等*/
    public static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;        /**< 密钥未发现*/
    public static final int SAR_CERTNOTFOUNTERR = 0x0A00001C;    /**< 证书未发现*/
    public static final int SAR_NOTEXPORTERR = 0x0A00001D;        /**< 对象未导出*/
    public static final int SAR_DECRYPTPADERR = 0x0A00001E;    /**< 解密时做补丁错误*/
    public static final int SAR_MACLENERR = 0x0A00001F;            /**< MAC长度错误*/
    public static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;    /**< 缓冲区不足*/
    public static final int SAR_KEYINFOTYPEERR = 0x0A000021;        /**< 密钥类型错误*/
    public static final int SAR_NOT_EVENTERR = 0x0A000022;        /**< 无事件错误*/
    public static final int SAR_DEVICE_REMOVED = 0x0A000023;        /**< 设备已移除*/
    public static final int SAR_PIN_INCORRECT = 0x0A000024;        /**< PIN不正确*/
    public static final int SAR_PIN_LOCKED = 0x0A000025;            /**< PIN被锁死*/
    public static final int SAR_PIN_INVALID = 0x0A000026;            /**< PIN无效*/
    public static final int SAR_PIN_LEN_RANGE = 0x0A000027;        /**< PIN长度错误*/
    public static final int SAR_USER_ALREADY_LOGGED_IN = 0x0A000028;    /**< 用户已经登录*/
    public static final int SAR_USER_PIN_NOT_INITIALIZED = 0x0A000029;/**< 没有初始化用户口令*/
    public static final int SAR_USER_TYPE_INVALID = 0x0A00002A;    /**< PIN类型错误*/
    public static final int SAR_APPLICATION_NAME_INVALID = 0x0A00002B;   /**< 应用名称无效 */
    public static final int SAR_APPLICATION_EXISTS = 0x0A00002C;         /**< 应用已经存在 */
    public static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;      /**< 用户没有登录 */
    public static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;  /**< 应用不存在 */
    public static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;      /**< 文件已经存在 */
    public static final int SAR_NO_ROOM = 0x0A000030;                   /**< 空间不足 */
    public static final int SAR_FILE_NOT_EXIST = 0x0A000031;          /**< 文件不存在 */
    public static final int SAR_REACH_MAX_CONTAINER_COUNT = 0x0A000032;   /**< 已达到最大可管理容器数 */

    /**
     * This group continues the numbering straight on from SAR_REACH_MAX_CONTAINER_COUNT. A code
     * added to the class is only translated if it also gets a case in transferSOFResultVo and a
     * same-named SoResultCode entry; a constant without a case falls into the default branch and
     * comes back unchanged.
     */
    public static final int SAR_RSA_SIGN_ERR = 0x0A000033;                    /**< 公钥RSA签名错误 */
    public static final int SAR_RSA_VERIFY_SIGN_ERR = 0x0A000034;             /**< 公钥RSA验证签名错误 */
    public static final int SAR_RSA_VERIFY_SIGN_FAILD = 0x0A000035;           /**< 公钥RSA验证签名失败 */
    public static final int SAR_GEN_ECC_KEY_ERR = 0x0A000036;                 /**< 产生ECC密钥错误 */
    public static final int SAR_ECC_MODULUS_LEN_ERR = 0x0A000037;             /**< ECC密钥模长错误 */
    public static final int SAR_ECC_ENC_ERR = 0x0A000038;                      /**< ECC加密错误 */
    public static final int SAR_ECC_DEC_ERR = 0x0A000039;                     /**< ECC解密错误 */
    public static final int SAR_ECC_SIGN_ERR = 0x0A00003A;                    /**< ECC签名错误 */
    public static final int SAR_ECC_VERIFY_SIGN_ERR = 0x0A00003B;             /**< ECC验证签名错误 */
    public static final int SAR_ECC_VERIFY_SIGN_FAILD = 0x0A00003C;           /**< ECC验证签名失败 */
    public static final int SAR_GEN_SM2_KEY_ERR = 0x0A00003D;                 /**< 产生SM2密钥错误 */
    public static final int SAR_SM2_MODULUS_LEN_ERR = 0x0A00003E;             /**< SM2密钥模长错误 */
    public static final int SAR_SM2_ENC_ERR = 0x0A00003F;                     /**< SM2加密错误 */
    public static final int SAR_SM2_DEC_ERR = 0x0A000040;                     /**< SM2解密错误 */
    public static final int SAR_MAC_ERR = 0x0A000041;                         /**< 对称加解密 Mac错误 */
    public static final int SAR_ENCRYPT_ERR = 0x0A000042;                     /**< 对称加解密错误 */
    public static final int SAR_NOT_PERMISSION = 0x0A000043;                  /**< 权限不足 */

    /**
     * Values 0x0A000044 through 0x0A00004F are not defined here, so a SOF code in that gap reaches
     * the default branch and is returned as is. The three device codes go through the same mapping
     * as the error codes, with no separate handling for them in the switch.
     */
    public static final int SAR_DEVICE_NOTFOUND = 0x0A000050;        /**< 被拔出SD卡 */
    public static final int SAR_DEVICE_NORMAL = 0x0A000051;        /**< 插入SD卡 */
    public static final int SAR_DEVICE_CHANGED = 0x0A000052;        /**< 切换SD卡 */

    /**
     * Instance state is a string code and description, unlike the int constants above. It is set
     * only through the constructor, the setters or direct field access, and transferSOFResultVo
     * neither reads nor writes it.
     */
    public String resultCode;
    public String resultDesc;

    /**
     * Stores both strings exactly as given with no checks, so null or empty values are kept and
     * later returned by the getters unchanged.
     */
    public SoResultConstant(String resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    /**
     * SOF结果码转换为接口的MKeyResultVo
     */
    public static MKeyResultVo transferSOFResultVo(int sofResultCode) {
        // Each matching case overwrites this entry, and the default branch returns on its own. The
        // entry read after the switch is therefore always the one chosen by a case; for an input
        // of SAR_UNKNOWNERR that happens to be this same starting entry.
        SoResultCode resultCode = SoResultCode.SAR_UNKNOWNERR;
        String resultDesc = resultCode.getResultDesc();
        int resultCodeNumber = 1;
        // The case labels use this class's int constants, while the assignments use SoResultCode
        // entries of the same name. The pairing is by name only, and the number the caller finally
        // receives comes from SoResultCode, not from sofResultCode. For example, 0x0A000024
        // matches SAR_PIN_INCORRECT and selects SoResultCode.SAR_PIN_INCORRECT. After the switch,
        // that entry's getResultCode and getResultDesc fill the returned object.
        switch (sofResultCode) {
            // Success is mapped like any error. A zero input still yields an object built from the
            // SoResultCode.SAR_OK entry, so callers read success from the returned object the same
            // way they read failures.
            case SAR_OK:
                resultCode = SoResultCode.SAR_OK;
                break;
            case SAR_FAIL:
                resultCode = SoResultCode.SAR_FAIL;
                break;
            case SAR_UNKNOWNERR:
                resultCode = SoResultCode.SAR_UNKNOWNERR;
                break;
            case SAR_NOTSUPPORTYETERR:
                resultCode = SoResultCode.SAR_NOTSUPPORTYETERR;
                break;
            case SAR_FILEERR:
                resultCode = SoResultCode.SAR_FILEERR;
                break;
            case SAR_INVALIDHANDLEERR:
                resultCode = SoResultCode.SAR_INVALIDHANDLEERR;
                break;
            case SAR_INVALIDPARAMERR:
                resultCode = SoResultCode.SAR_INVALIDPARAMERR;
                break;
            case SAR_READFILEERR:
                resultCode = SoResultCode.SAR_READFILEERR;
                break;
            case SAR_WRITEFILEERR:
                resultCode = SoResultCode.SAR_WRITEFILEERR;
                break;
            case SAR_NAMELENERR:
                resultCode = SoResultCode.SAR_NAMELENERR;
                break;
            case SAR_KEYUSAGEERR:
                resultCode = SoResultCode.SAR_KEYUSAGEERR;
                break;
            case SAR_MODULUSLENERR:
                resultCode = SoResultCode.SAR_MODULUSLENERR;
                break;
            case SAR_NOTINITIALIZEERR:
                resultCode = SoResultCode.SAR_NOTINITIALIZEERR;
                break;
            case SAR_OBJERR:
                resultCode = SoResultCode.SAR_OBJERR;
                break;
            case SAR_MEMORYERR:
                resultCode = SoResultCode.SAR_MEMORYERR;
                break;
            case SAR_TIMEOUTERR:
                resultCode = SoResultCode.SAR_TIMEOUTERR;
                break;
            case SAR_INDATALENERR:
                resultCode = SoResultCode.SAR_INDATALENERR;
                break;
            case SAR_INDATAERR:
                resultCode = SoResultCode.SAR_INDATAERR;
                break;
            case SAR_GENRANDERR:
                resultCode = SoResultCode.SAR_GENRANDERR;
                break;
            case SAR_HASHOBJERR:
                resultCode = SoResultCode.SAR_HASHOBJERR;
                break;
            case SAR_HASHERR:
                resultCode = SoResultCode.SAR_HASHERR;
                break;
            case SAR_GENRSAKEYERR:
                resultCode = SoResultCode.SAR_GENRSAKEYERR;
                break;
            case SAR_RSAMODULUSLENERR:
                resultCode = SoResultCode.SAR_RSAMODULUSLENERR;
                break;
            case SAR_CSPIMPRTPUBKEYERR:
                resultCode = SoResultCode.SAR_CSPIMPRTPUBKEYERR;
                break;
            case SAR_RSAENCERR:
                resultCode = SoResultCode.SAR_RSAENCERR;
                break;
            case SAR_RSADECERR:
                resultCode = SoResultCode.SAR_RSADECERR;
                break;
            case SAR_HASHNOTEQUALERR:
                resultCode = SoResultCode.SAR_HASHNOTEQUALERR;
                break;
            case SAR_KEYNOTFOUNTERR:
                resultCode = SoResultCode.SAR_KEYNOTFOUNTERR;
                break;
            case SAR_CERTNOTFOUNTERR:
                resultCode = SoResultCode.SAR_CERTNOTFOUNTERR;
                break;
            case SAR_NOTEXPORTERR:
                resultCode = SoResultCode.SAR_NOTEXPORTERR;
                break;
            case SAR_DECRYPTPADERR:
                resultCode = SoResultCode.SAR_DECRYPTPADERR;
                break;
            case SAR_MACLENERR:
                resultCode = SoResultCode.SAR_MACLENERR;
                break;
            case SAR_BUFFER_TOO_SMALL:
                resultCode = SoResultCode.SAR_BUFFER_TOO_SMALL;
                break;
            case SAR_KEYINFOTYPEERR:
                resultCode = SoResultCode.SAR_KEYINFOTYPEERR;
                break;
            case SAR_NOT_EVENTERR:
                resultCode = SoResultCode.SAR_NOT_EVENTERR;
                break;
            case SAR_DEVICE_REMOVED:
                resultCode = SoResultCode.SAR_DEVICE_REMOVED;
                break;
            case SAR_PIN_INCORRECT:
                resultCode = SoResultCode.SAR_PIN_INCORRECT;
                break;
            case SAR_PIN_LOCKED:
                resultCode = SoResultCode.SAR_PIN_LOCKED;
                break;
            case SAR_PIN_INVALID:
                resultCode = SoResultCode.SAR_PIN_INVALID;
                break;
            case SAR_PIN_LEN_RANGE:
                resultCode = SoResultCode.SAR_PIN_LEN_RANGE;
                break;
            case SAR_USER_ALREADY_LOGGED_IN:
                resultCode = SoResultCode.SAR_USER_ALREADY_LOGGED_IN;
                break;
            case SAR_USER_PIN_NOT_INITIALIZED:
                resultCode = SoResultCode.SAR_USER_PIN_NOT_INITIALIZED;
                break;
            case SAR_USER_TYPE_INVALID:
                resultCode = SoResultCode.SAR_USER_TYPE_INVALID;
                break;
            case SAR_APPLICATION_NAME_INVALID:
                resultCode = SoResultCode.SAR_APPLICATION_NAME_INVALID;
                break;
            case SAR_APPLICATION_EXISTS:
                resultCode = SoResultCode.SAR_APPLICATION_EXISTS;
                break;
            case SAR_USER_NOT_LOGGED_IN:
                resultCode = SoResultCode.SAR_USER_NOT_LOGGED_IN;
                break;

            case SAR_APPLICATION_NOT_EXISTS:
                resultCode = SoResultCode.SAR_APPLICATION_NOT_EXISTS;
                break;

            case SAR_FILE_ALREADY_EXIST:
                resultCode = SoResultCode.SAR_FILE_ALREADY_EXIST;
                break;

            case SAR_NO_ROOM:
                resultCode = SoResultCode.SAR_NO_ROOM;
                break;

            case SAR_FILE_NOT_EXIST:
                resultCode = SoResultCode.SAR_FILE_NOT_EXIST;
                break;

            case SAR_REACH_MAX_CONTAINER_COUNT:
                resultCode = SoResultCode.SAR_REACH_MAX_CONTAINER_COUNT;
                break;

            case SAR_RSA_SIGN_ERR:
                resultCode = SoResultCode.SAR_RSA_SIGN_ERR;
                break;

            case SAR_RSA_VERIFY_SIGN_ERR:
                resultCode = SoResultCode.SAR_RSA_VERIFY_SIGN_ERR;
                break;

            case SAR_RSA_VERIFY_SIGN_FAILD:
                resultCode = SoResultCode.SAR_RSA_VERIFY_SIGN_FAILD;
                break;

            case SAR_GEN_ECC_KEY_ERR:
                resultCode = SoResultCode.SAR_GEN_ECC_KEY_ERR;
                break;

            case SAR_ECC_MODULUS_LEN_ERR:
                resultCode = SoResultCode.SAR_ECC_MODULUS_LEN_ERR;
                break;

            case SAR_ECC_ENC_ERR:
                resultCode = SoResultCode.SAR_ECC_ENC_ERR;
                break;

            case SAR_ECC_DEC_ERR:
                resultCode = SoResultCode.SAR_ECC_DEC_ERR;
                break;

            case SAR_ECC_SIGN_ERR:
                resultCode = SoResultCode.SAR_ECC_SIGN_ERR;
                break;

            case SAR_ECC_VERIFY_SIGN_ERR:
                resultCode = SoResultCode.SAR_ECC_VERIFY_SIGN_ERR;
                break;

            case SAR_ECC_VERIFY_SIGN_FAILD:
                resultCode = SoResultCode.SAR_ECC_VERIFY_SIGN_FAILD;
                break;

            case SAR_GEN_SM2_KEY_ERR:
                resultCode = SoResultCode.SAR_GEN_SM2_KEY_ERR;
                break;

            case SAR_SM2_MODULUS_LEN_ERR:
                resultCode = SoResultCode.SAR_SM2_MODULUS_LEN_ERR;
                break;

            case SAR_SM2_ENC_ERR:
                resultCode = SoResultCode.SAR_SM2_ENC_ERR;
                break;

            case SAR_SM2_DEC_ERR:
                resultCode = SoResultCode.SAR_SM2_DEC_ERR;
                break;

            case SAR_MAC_ERR:
                resultCode = SoResultCode.SAR_MAC_ERR;
                break;

            case SAR_ENCRYPT_ERR:
                resultCode = SoResultCode.SAR_ENCRYPT_ERR;
                break;
            case SAR_NOT_PERMISSION:
                resultCode = SoResultCode.SAR_NOT_PERMISSION;
                break;
            case SAR_DEVICE_NOTFOUND:
                resultCode = SoResultCode.SAR_DEVICE_NOTFOUND;
                break;
            case SAR_DEVICE_NORMAL:
                resultCode = SoResultCode.SAR_DEVICE_NORMAL;
                break;
            case SAR_DEVICE_CHANGED:
                resultCode = SoResultCode.SAR_DEVICE_CHANGED;
                break;

            // Any value without a case lands here, whether it is a code in the undefined gap, a
            // negative number, or a value from another range entirely. Suppose 0x0A000044 arrives:
            // the call is logged, and the caller gets resultCode 0x0A000044 unchanged with the
            // fixed description, since no case names an entry for it.
            default:
                /**未知错误定义: 原样返回SO错误码*/
                Logger.log("transferSOFResultVo", "SO 错误码转换成接口错误码 " + sofResultCode);
                // Returning here skips the shared construction after the switch. The raw input,
                // not a number taken from SoResultCode, is therefore what the caller sees for an
                // unmatched code.
                MKeyResultVo unknownVo = new MKeyResultVo();
                unknownVo.setResultCode(sofResultCode);
                unknownVo.setResultDesc("未知错误定义");
                return unknownVo;
        }
        // Reached only after a matching case and its break. Both the number and the description
        // are taken from the same chosen entry, which keeps them consistent with each other for
        // every known code.
        resultCodeNumber = resultCode.getResultCode();
        resultDesc = resultCode.getResultDesc();
        // A new object is built on every call, so callers can change the returned object without
        // affecting the results of other calls.
        MKeyResultVo resultVo = new MKeyResultVo();
        resultVo.setResultCode(resultCodeNumber);
        resultVo.setResultDesc(resultDesc);
        return resultVo;
    }

    /**
     * Returns the string stored by the constructor or the setter. It is unrelated to the int
     * constants and to the number produced by transferSOFResultVo.
     */
    public String getResultCode() {
        return resultCode;
    }

    /**
     * Returns whatever description was last stored, including null if null was passed in.
     */
    public String getResultDesc() {
        return resultDesc;
    }

    /**
     * Replaces the stored code with no checks. Because the field is also public it can be changed
     * directly, so nothing ties the code to its description.
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Replaces the description independently of the code. Setting one never updates the other, so
     * callers that change a pair must set both.
     */
    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }


}
