package com.renlelio.mshield.sof.utils;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Result and parameter helpers of the key layer.
 */
public class ResultHelper {
    /** Records a result in ProcessCode and returns it. */
    public static MKeyResultVo setResult(int code, String desc) {
        ProcessCode.resultCode = code;
        ProcessCode.resultDesc = desc;
        MKeyResultVo vo = new MKeyResultVo();
        vo.setResultCode(code);
        vo.setResultDesc(desc);
        return vo;
    }

    /** SM2 keys are 256 bits, RSA keys 1024 or 2048; anything else is SAR_ALGO_TYPE_ERR. */
    public static boolean checkCertOperParams(String algorithm, int keyLen) {
        boolean ok = "SM2_1".equals(algorithm) ? keyLen == 256 : "RSA".equals(algorithm) && (keyLen == 1024 || keyLen == 2048);
        if (!ok) {
            setResult(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode(), ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultDesc());
        }
        return ok;
    }

    /** SM2 signs with SM3_SM2, RSA with SHA1_RSA or SHA256_RSA; anything else is SAR_ALGO_TYPE_ERR. */
    public static boolean checkSignatureParams(String algorithm, String signAlg) {
        boolean ok = "SM2_1".equals(algorithm) ? "SM3_SM2".equals(signAlg)
                : "RSA".equals(algorithm) && ("SHA1_RSA".equals(signAlg) || "SHA256_RSA".equals(signAlg));
        if (!ok) {
            setResult(ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultCode(), ResultCodeConstant.SAR_ALGO_TYPE_ERR.getResultDesc());
        }
        return ok;
    }

    /** The PIN the PIN keyboard encrypted for the device, in clear; null if it is not one. */
    public static String decryptPin(String encryptedPin, HSKF_Device device) {
        return encryptedPin == null ? null : device.HSKF_DecryptPin(encryptedPin);
    }

    private static void add(X500NameBuilder b, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, String value) {
        if (!ParamChecker.isEmpty(value)) {
            b.addRDN(oid, value);
        }
    }

    /** Subject DN of a person: C, ST, L, O, OU, CN from the fields that are set. */
    public static String userSubject(User user) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        add(b, BCStyle.C, user.getCountry());
        add(b, BCStyle.ST, user.getProvince());
        add(b, BCStyle.L, user.getCity());
        add(b, BCStyle.O, user.getOrg());
        add(b, BCStyle.OU, user.getUnit());
        add(b, BCStyle.CN, user.getUserName());
        return b.build().toString();
    }

    /** Subject DN of an enterprise: C, ST, L, O and CN (the enterprise name). */
    public static String enterpriseSubject(Enterprise ent) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        add(b, BCStyle.C, ent.getCountry());
        add(b, BCStyle.ST, ent.getProvince());
        add(b, BCStyle.L, ent.getCity());
        add(b, BCStyle.O, ent.getEntName());
        add(b, BCStyle.CN, ent.getEntName());
        return b.build().toString();
    }

    /** Key usage sent to the box service: 1 RSA or 2 SM2, plus 0x10 in IV2 mode. */
    public static int keyUsageValue(int algType, boolean mKeyIV2) {
        return (mKeyIV2 ? 0x10 : 0) | algType;
    }
}
