package com.renlelio.mshield.hsof.util;

import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.User;

/**
 * Turns the SDK's applicant and key data into the forms the key layer takes.
 */
public class ApplyInfoConverter {
    /** UserInfo is a User, so the applicant is handed on as it is. */
    public static User toUserInfo(ApplyInfo applyInfo) {
        return (User) applyInfo;
    }

    /** EnterpriseInfo is an Enterprise, so the applicant is handed on as it is. */
    public static Enterprise toEnterpriseInfo(ApplyInfo applyInfo) {
        return (Enterprise) applyInfo;
    }

    /** No key info gives an empty one, meaning "no encryption key pair". */
    public static EncKeyInfo convertEncKeyInfo(com.renlelio.mshield.hsof.interfaces.EncKeyInfo encKeyInfo) {
        return encKeyInfo == null ? new EncKeyInfo() : new EncKeyInfo(encKeyInfo.getEncKey(), encKeyInfo.getEncKeyType());
    }

    /** Key length of an asymmetric algorithm name: "RSA" 1024, anything else (SM2) 256. */
    public static int keyLenOf(String algName) {
        return "RSA".equals(algName) ? 1024 : 256;
    }
}
