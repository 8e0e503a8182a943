/*
 * Maps each device result code to the code and text the interface reports. An entry built from a
 * ResultCodeConstant goes through the one-argument constructor, which hands that constant's code
 * and text to the two-argument constructor. Every other entry pairs a SoResultConstant device code
 * with its own description. Both fields are final and set once per constant when the enum loads,
 * so the values never change at run time.
 */
package com.renlelio.mshield.sof.constant;

/**
 * Device (GM/T 0016) result codes as the interface reports them: where ResultCodeConstant has the
 * same meaning its code and text are used, otherwise the device code with its own text.
 */
public enum SoResultCode {
    /**
     * Success is reported with ResultCodeConstant.SAR_OK's own code and text, so this layer and
     * the key layer give the same value for it.
     */
    SAR_OK(ResultCodeConstant.SAR_OK),
    /**
     * An entry with a second argument keeps the device's numeric code from SoResultConstant and
     * uses the text given here, since ResultCodeConstant has no entry with that meaning.
     */
    SAR_FAIL(SoResultConstant.SAR_FAIL, "失败"),
    SAR_UNKNOWNERR(ResultCodeConstant.SAR_UNKNOWN_ERR),
    SAR_NOTSUPPORTYETERR(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR),
    SAR_FILEERR(SoResultConstant.SAR_FILEERR, "文件操作错误"),
    SAR_INVALIDHANDLEERR(SoResultConstant.SAR_INVALIDHANDLEERR, "无效的句柄"),
    SAR_INVALIDPARAMERR(SoResultConstant.SAR_INVALIDPARAMERR, "无效的参数"),
    SAR_READFILEERR(SoResultConstant.SAR_READFILEERR, "读文件错误"),
    SAR_WRITEFILEERR(SoResultConstant.SAR_WRITEFILEERR, "写文件错误"),
    SAR_NAMELENERR(SoResultConstant.SAR_NAMELENERR, "名称长度错误"),
    SAR_KEYUSAGEERR(SoResultConstant.SAR_KEYUSAGEERR, "密钥用途错误"),
    SAR_MODULUSLENERR(SoResultConstant.SAR_MODULUSLENERR, "模的长度错误"),
    /**
     * The names on the two sides differ here (NOTINITIALIZEERR against SAR_NOT_INITIALIZE), so
     * matching entries by name across the two sets would miss this pair; the link is this explicit
     * argument.
     */
    SAR_NOTINITIALIZEERR(ResultCodeConstant.SAR_NOT_INITIALIZE),
    SAR_OBJERR(SoResultConstant.SAR_OBJERR, "对象错误"),
    SAR_MEMORYERR(SoResultConstant.SAR_MEMORYERR, "内存错误"),
    SAR_TIMEOUTERR(SoResultConstant.SAR_TIMEOUTERR, "超时"),
    SAR_INDATALENERR(ResultCodeConstant.SAR_IN_DATA_LEN_ERR),
    SAR_INDATAERR(ResultCodeConstant.SAR_IN_DATA_ERR),
    SAR_GENRANDERR(SoResultConstant.SAR_GENRANDERR, "生成随机数错误"),
    SAR_HASHOBJERR(SoResultConstant.SAR_HASHOBJERR, "HASH对象错误"),
    SAR_HASHERR(SoResultConstant.SAR_HASHERR, "HASH运算错误"),
    SAR_GENRSAKEYERR(SoResultConstant.SAR_GENRSAKEYERR, "产生RSA密钥错误"),
    SAR_RSAMODULUSLENERR(SoResultConstant.SAR_RSAMODULUSLENERR, "RSA密钥模长错误"),
    SAR_CSPIMPRTPUBKEYERR(SoResultConstant.SAR_CSPIMPRTPUBKEYERR, "CSP服务导入公钥错误"),
    SAR_RSAENCERR(SoResultConstant.SAR_RSAENCERR, "RSA加密错误"),
    SAR_RSADECERR(SoResultConstant.SAR_RSADECERR, "RSA解密错误"),
    SAR_HASHNOTEQUALERR(SoResultConstant.SAR_HASHNOTEQUALERR, "HASH值不相等"),
    SAR_KEYNOTFOUNTERR(ResultCodeConstant.SAR_KEY_NOT_FOUNT),
    SAR_CERTNOTFOUNTERR(ResultCodeConstant.SAR_CERT_NOT_FOUNT),
    SAR_NOTEXPORTERR(SoResultConstant.SAR_NOTEXPORTERR, "对象未导出"),
    SAR_DECRYPTPADERR(SoResultConstant.SAR_DECRYPTPADERR, "解密时做补丁错误"),
    SAR_MACLENERR(SoResultConstant.SAR_MACLENERR, "MAC长度错误"),
    SAR_BUFFER_TOO_SMALL(SoResultConstant.SAR_BUFFER_TOO_SMALL, "缓冲区不足"),
    SAR_KEYINFOTYPEERR(SoResultConstant.SAR_KEYINFOTYPEERR, "密钥类型错误"),
    SAR_NOT_EVENTERR(SoResultConstant.SAR_NOT_EVENTERR, "无事件错误"),
    SAR_DEVICE_REMOVED(SoResultConstant.SAR_DEVICE_REMOVED, "设备已移除"),
    /**
     * A wrong PIN is reported as ResultCodeConstant.SAR_PIN_VERIFY_FAILED, and a locked PIN as
     * SAR_PIN_LOCKED, so callers see the key layer's PIN codes rather than the device's.
     */
    SAR_PIN_INCORRECT(ResultCodeConstant.SAR_PIN_VERIFY_FAILED),
    SAR_PIN_LOCKED(ResultCodeConstant.SAR_PIN_LOCKED),
    SAR_PIN_INVALID(SoResultConstant.SAR_PIN_INVALID, "PIN无效"),
    SAR_PIN_LEN_RANGE(SoResultConstant.SAR_PIN_LEN_RANGE, "PIN长度错误"),
    SAR_USER_ALREADY_LOGGED_IN(SoResultConstant.SAR_USER_ALREADY_LOGGED_IN, "用户已经登录"),
    SAR_USER_PIN_NOT_INITIALIZED(SoResultConstant.SAR_USER_PIN_NOT_INITIALIZED, "没有初始化用户口令"),
    SAR_USER_TYPE_INVALID(SoResultConstant.SAR_USER_TYPE_INVALID, "PIN类型错误"),
    SAR_APPLICATION_NAME_INVALID(SoResultConstant.SAR_APPLICATION_NAME_INVALID, "应用名称无效"),
    SAR_APPLICATION_EXISTS(SoResultConstant.SAR_APPLICATION_EXISTS, "应用已经存在"),
    SAR_USER_NOT_LOGGED_IN(SoResultConstant.SAR_USER_NOT_LOGGED_IN, "用户没有登录"),
    /**
     * A missing application maps to SAR_APPLICATION_NAME_NOT_EXISTS, whose name again differs from
     * this entry's.
     */
    SAR_APPLICATION_NOT_EXISTS(ResultCodeConstant.SAR_APPLICATION_NAME_NOT_EXISTS),
    SAR_FILE_ALREADY_EXIST(SoResultConstant.SAR_FILE_ALREADY_EXIST, "文件已经存在"),
    SAR_NO_ROOM(SoResultConstant.SAR_NO_ROOM, "空间不足"),
    SAR_FILE_NOT_EXIST(SoResultConstant.SAR_FILE_NOT_EXIST, "文件不存在"),
    SAR_REACH_MAX_CONTAINER_COUNT(SoResultConstant.SAR_REACH_MAX_CONTAINER_COUNT, "已达到最大可管理容器数"),
    SAR_RSA_SIGN_ERR(SoResultConstant.SAR_RSA_SIGN_ERR, "公钥RSA签名错误"),
    SAR_RSA_VERIFY_SIGN_ERR(SoResultConstant.SAR_RSA_VERIFY_SIGN_ERR, "公钥RSA验证签名错误"),
    SAR_RSA_VERIFY_SIGN_FAILD(SoResultConstant.SAR_RSA_VERIFY_SIGN_FAILD, "公钥RSA验证签名失败"),
    SAR_GEN_ECC_KEY_ERR(SoResultConstant.SAR_GEN_ECC_KEY_ERR, "产生ECC密钥错误"),
    SAR_ECC_MODULUS_LEN_ERR(SoResultConstant.SAR_ECC_MODULUS_LEN_ERR, "ECC密钥模长错误"),
    SAR_ECC_ENC_ERR(SoResultConstant.SAR_ECC_ENC_ERR, "ECC加密错误"),
    SAR_ECC_DEC_ERR(SoResultConstant.SAR_ECC_DEC_ERR, "ECC解密错误"),
    SAR_ECC_SIGN_ERR(SoResultConstant.SAR_ECC_SIGN_ERR, "ECC签名错误"),
    SAR_ECC_VERIFY_SIGN_ERR(SoResultConstant.SAR_ECC_VERIFY_SIGN_ERR, "ECC验证签名错误"),
    SAR_ECC_VERIFY_SIGN_FAILD(SoResultConstant.SAR_ECC_VERIFY_SIGN_FAILD, "ECC验证签名失败"),
    SAR_GEN_SM2_KEY_ERR(SoResultConstant.SAR_GEN_SM2_KEY_ERR, "产生SM2密钥错误"),
    SAR_SM2_MODULUS_LEN_ERR(SoResultConstant.SAR_SM2_MODULUS_LEN_ERR, "SM2密钥模长错误"),
    SAR_SM2_ENC_ERR(SoResultConstant.SAR_SM2_ENC_ERR, "SM2加密错误"),
    SAR_SM2_DEC_ERR(SoResultConstant.SAR_SM2_DEC_ERR, "SM2解密错误"),
    SAR_MAC_ERR(SoResultConstant.SAR_MAC_ERR, "对称加解密 Mac错误"),
    SAR_ENCRYPT_ERR(SoResultConstant.SAR_ENCRYPT_ERR, "对称加解密错误"),
    SAR_NOT_PERMISSION(SoResultConstant.SAR_NOT_PERMISSION, "权限不足"),
    /**
     * These last three entries report the state of the SD card (removed, inserted, switched)
     * rather than the failure of an operation.
     */
    SAR_DEVICE_NOTFOUND(SoResultConstant.SAR_DEVICE_NOTFOUND, "被拔出SD卡"),
    SAR_DEVICE_NORMAL(SoResultConstant.SAR_DEVICE_NORMAL, "插入SD卡"),
    SAR_DEVICE_CHANGED(SoResultConstant.SAR_DEVICE_CHANGED, "切换SD卡");

    /**
     * The reported code: the device code, or the shared constant's code for delegating entries.
     */
    private final int resultCode;
    /**
     * The reported text, never null for entries whose description is written here.
     */
    private final String resultDesc;

    /**
     * Reads both values from the shared constant, so the two enums always report identical code
     * and text for the same meaning.
     */
    SoResultCode(ResultCodeConstant same) {
        this(same.getResultCode(), same.getResultDesc());
    }

    /**
     * Used directly by entries that have their own description, and through delegation by the
     * others.
     */
    SoResultCode(int resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
