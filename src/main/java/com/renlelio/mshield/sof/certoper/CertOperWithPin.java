/*
 * CertOperNoPinImpl wraps each method that takes a pin one-to-one and supplies the pin itself; it
 * calls the rest directly.
 */
package com.renlelio.mshield.sof.certoper;

import com.renlelio.mshield.sof.entity.ApplyCertResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;

/**
 * Certificate operations of one container, PIN passed in.
 */
public interface CertOperWithPin {
    /**
     * Apply, reissue, defer and update all return ApplyCertResultVo, which lets CertOperNoPinImpl
     * run them through one shared helper.
     */
    ApplyCertResultVo applyUserCert(User user, String pin, int algType, String upnId);

    ApplyCertResultVo applyEnterpriseCert(Enterprise enterprise, String pin, int algoType, String upnId);

    ApplyCertResultVo reissueUserCert(User user, String pin, int algoType, String bizSeqNo, String encCertPackage, String upnId);

    ApplyCertResultVo reissueEnterpriseCert(Enterprise enterprise, String pin, int algoType, String bizSeqNo, String encCertPackage, String upnId);

    ApplyCertResultVo deferCert(String pin, int month, String bz);

    ApplyCertResultVo updateCert(String pin, int certNo, String bz);

    /**
     * Takes no PIN, so it stays synchronous in CertOperWithoutPin too.
     */
    MKeyResultVo updateCertStatus(int certStatus, String reason);

    GenCSRResultVo genUserCSR(User user, String pin);

    GenCSRResultVo genEnterpriseCSR(Enterprise enterprise, String pin);

    /**
     * Saves report success as a boolean; CertOperNoPinImpl discards it and reports the recorded
     * ProcessCode outcome instead.
     */
    boolean saveUserCert(String signCert, String encCert, String pin, EncKeyInfo encKeyInfo, String exchangId, String groupId);

    boolean saveEntCert(String signCert, String encCert, String pin, EncKeyInfo encKeyInfo, String exchangId, String groupId);

    /**
     * The export and read-out methods take no PIN.
     */
    String exportUserCert();

    String exportExChangeUserCert();

    CertInfo getCertInfo();

    CertInfo getEncCertInfo();
}
