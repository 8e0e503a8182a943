/*
 * The callback mirror of CertOperWithPin. Each operation that needs a PIN takes a Context and a
 * typed callback and returns nothing, while the remaining five return their value at once, as in
 * the PIN form.
 */
package com.renlelio.mshield.sof.certoper;

import android.content.Context;

import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;
import com.renlelio.mshield.sof.interfaces.ApplyCertResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.GenCSRResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.MKeyResultVoCallBack;

/**
 * Certificate operations of one container; the PIN comes from the PIN cache or the PIN keyboard.
 */
public interface CertOperWithoutPin {
    /**
     * Apply, reissue, defer and update all report through ApplyCertResultVoCallBack.
     */
    void applyUserCert(Context context, User user, int algType, String upnId, ApplyCertResultVoCallBack callBack);

    void applyEnterpriseCert(Context context, Enterprise enterprise, int algType, String upnId, ApplyCertResultVoCallBack callBack);

    void reissueUserCert(Context context, User user, int algType, String bizSeqNo, String encCertPackage, String upnId, ApplyCertResultVoCallBack callBack);

    void reissueEnterpriseCert(Context context, Enterprise enterprise, int algType, String bizSeqNo, String encCertPackage, String upnId, ApplyCertResultVoCallBack callBack);

    /**
     * CSR generation reports through its own GenCSRResultVoCallBack.
     */
    void genUserCSR(Context context, User user, GenCSRResultVoCallBack callBack);

    void genEnterpriseCSR(Context context, Enterprise enterprise, GenCSRResultVoCallBack callBack);

    /**
     * Saves report an MKeyResultVo through the callback; it holds the recorded code and text in
     * place of the PIN form's boolean.
     */
    void saveUserCert(Context context, String signCert, String encCert, EncKeyInfo encKeyInfo, String exchangId, String groupId, MKeyResultVoCallBack callBack);

    void saveEntCert(Context context, String signCert, String encCert, EncKeyInfo encKeyInfo, String exchangId, String groupId, MKeyResultVoCallBack callBack);

    void deferCert(Context context, int month, String bz, ApplyCertResultVoCallBack callBack);

    void updateCert(Context context, int certNo, String bz, ApplyCertResultVoCallBack callBack);

    /**
     * No PIN is needed here, so the result returns directly.
     */
    MKeyResultVo updateCertStatus(int certStatus, String reason);

    String exportUserCert();

    String exportExChangeUserCert();

    /**
     * Read-outs of the stored certificates need no PIN either.
     */
    CertInfo getCertInfo();

    CertInfo getEncCertInfo();
}
