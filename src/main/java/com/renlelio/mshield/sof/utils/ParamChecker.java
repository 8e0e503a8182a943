package com.renlelio.mshield.sof.utils;

import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

/**
 * Checks of the key layer's inputs, and small conversions.
 */
public class ParamChecker {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * SAR_OK when every value is given: strings and byte arrays non-empty, a User or Enterprise with its
     * name, month above 0, certStatus 1 to 3, signDataType 1 to 3, p7Type 0 or 1, key length above 0.
     * Otherwise SAR_IN_DATA_ERR.
     */
    public static MKeyResultVo checkParams(Map<String, Object> params) {
        boolean ok = true;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            String key = e.getKey();
            if (v == null) {
                ok = false;
            } else if (v instanceof String) {
                ok = !isEmpty((String) v);
            } else if (v instanceof byte[]) {
                ok = ((byte[]) v).length > 0;
            } else if (v instanceof User) {
                ok = !isEmpty(((User) v).getUserName());
            } else if (v instanceof Enterprise) {
                ok = !isEmpty(((Enterprise) v).getEntName());
            } else if (v instanceof Integer) {
                int i = (Integer) v;
                ok = "certStatus".equals(key) || "signDataType".equals(key) ? i >= 1 && i <= 3
                        : "p7Type".equals(key) ? i == 0 || i == 1 : i > 0;
            }
            if (!ok) {
                MKeyResultVo vo = new MKeyResultVo();
                vo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
                vo.setResultDesc(ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
                return vo;
            }
        }
        MKeyResultVo vo = new MKeyResultVo();
        vo.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
        vo.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
        return vo;
    }

    /** The device gives an SM2 signature as r || s; callers get DER SEQUENCE {r, s}. Others pass unchanged. */
    public static byte[] formatSignature(byte[] signature) {
        if (signature == null || signature.length != 64) {
            return signature;
        }
        try {
            return new DERSequence(new ASN1Integer[]{new ASN1Integer(new BigInteger(1, Arrays.copyOf(signature, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)))}).getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToString(byte[] data, String charset) throws java.io.UnsupportedEncodingException {
        return data == null ? null : new String(data, charset);
    }
}
