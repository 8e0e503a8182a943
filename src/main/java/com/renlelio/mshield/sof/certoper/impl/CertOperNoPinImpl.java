/*
 * Every call that needs a PIN is built as a lambda taking the PIN. It is handed to
 * PinStore.runWithPin together with device, appName, an empty result of the callback's type and
 * the callback's resultCallBack. Operations returning ApplyCertResultVo share apply and saves
 * share save, while CSR generation calls runWithPin directly. Calls needing no PIN are forwarded
 * synchronously to certOper.
 */
package com.renlelio.mshield.sof.certoper.impl;

import android.content.Context;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.certoper.CertOperWithoutPin;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.entity.ApplyCertResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.EncKeyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.User;
import com.renlelio.mshield.sof.interfaces.ApplyCertResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.GenCSRResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.MKeyResultVoCallBack;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.utils.ResultHelper;

/**
 * Certificate operations of one container with the PIN from the PIN cache or the PIN keyboard; each
 * runs the PIN form (CertOperImpl) and hands its result to the callback.
 */
public class CertOperNoPinImpl implements CertOperWithoutPin {
    /**
     * The PIN form that does the work; every method here ends in it.
     */
    public CertOperWithPin certOper;
    /**
     * Passed unchanged to each runWithPin call.
     */
    public HSKF_Device device;
    public String appName;

    public CertOperNoPinImpl(CertOperWithPin certOper, HSKF_Device device, String appName) {
        this.certOper = certOper;
        this.device = device;
        this.appName = appName;
    }

    /**
     * Shared by apply, reissue, defer and update, whose PIN forms all return ApplyCertResultVo.
     */
    private void apply(Context context, PinStore.PinOperation<ApplyCertResultVo> op, ApplyCertResultVoCallBack callBack) {
        PinStore.runWithPin(context, appName, device, new ApplyCertResultVo(), op, callBack::resultCallBack);
    }

    /**
     * Adapts a save, whose PIN form returns a boolean, to the MKeyResultVo the callback expects.
     */
    private void save(Context context, final PinStore.PinOperation<Boolean> op, MKeyResultVoCallBack callBack) {
        PinStore.runWithPin(context, appName, device, new MKeyResultVo(), pin -> {
            // The boolean is dropped and the result is built from ProcessCode after the save has
            // recorded its outcome, so failures reach the callback as a code and text rather than
            // as false.
            op.run(pin);
            return ResultHelper.setResult(ProcessCode.resultCode, ProcessCode.resultDesc);
        }, callBack::resultCallBack);
    }

    @Override
    public void applyUserCert(Context context, User user, int algType, String upnId, ApplyCertResultVoCallBack callBack) {
        // The lambda captures the arguments; certOper is called only when runWithPin invokes it
        // with a PIN.
        apply(context, pin -> certOper.applyUserCert(user, pin, algType, upnId), callBack);
    }

    @Override
    public void applyEnterpriseCert(Context context, Enterprise enterprise, int algType, String upnId, ApplyCertResultVoCallBack callBack) {
        apply(context, pin -> certOper.applyEnterpriseCert(enterprise, pin, algType, upnId), callBack);
    }

    @Override
    public void reissueUserCert(Context context, User user, int algType, String bizSeqNo, String encCertPackage, String upnId, ApplyCertResultVoCallBack callBack) {
        // bizSeqNo, encCertPackage and upnId are passed through untouched.
        apply(context, pin -> certOper.reissueUserCert(user, pin, algType, bizSeqNo, encCertPackage, upnId), callBack);
    }

    @Override
    public void reissueEnterpriseCert(Context context, Enterprise enterprise, int algType, String bizSeqNo, String encCertPackage, String upnId, ApplyCertResultVoCallBack callBack) {
        apply(context, pin -> certOper.reissueEnterpriseCert(enterprise, pin, algType, bizSeqNo, encCertPackage, upnId), callBack);
    }

    @Override
    public void genUserCSR(Context context, User user, GenCSRResultVoCallBack callBack) {
        // Called without apply because the result type is GenCSRResultVo, not ApplyCertResultVo.
        PinStore.runWithPin(context, appName, device, new GenCSRResultVo(), pin -> certOper.genUserCSR(user, pin), callBack::resultCallBack);
    }

    @Override
    public void genEnterpriseCSR(Context context, Enterprise enterprise, GenCSRResultVoCallBack callBack) {
        PinStore.runWithPin(context, appName, device, new GenCSRResultVo(), pin -> certOper.genEnterpriseCSR(enterprise, pin), callBack::resultCallBack);
    }

    @Override
    public void saveUserCert(Context context, String signCert, String encCert, EncKeyInfo encKeyInfo, String exchangId, String groupId, MKeyResultVoCallBack callBack) {
        // exchangId and groupId go through as given; only the PIN is filled in.
        save(context, pin -> certOper.saveUserCert(signCert, encCert, pin, encKeyInfo, exchangId, groupId), callBack);
    }

    @Override
    public void saveEntCert(Context context, String signCert, String encCert, EncKeyInfo encKeyInfo, String exchangId, String groupId, MKeyResultVoCallBack callBack) {
        save(context, pin -> certOper.saveEntCert(signCert, encCert, pin, encKeyInfo, exchangId, groupId), callBack);
    }

    @Override
    public void deferCert(Context context, int month, String bz, ApplyCertResultVoCallBack callBack) {
        // Uses apply since deferCert returns ApplyCertResultVo too.
        apply(context, pin -> certOper.deferCert(pin, month, bz), callBack);
    }

    @Override
    public void updateCert(Context context, int certNo, String bz, ApplyCertResultVoCallBack callBack) {
        // updateCert goes through the same helper; certNo and bz pass through unchanged.
        apply(context, pin -> certOper.updateCert(pin, certNo, bz), callBack);
    }

    @Override
    public MKeyResultVo updateCertStatus(int certStatus, String reason) {
        // No PIN is needed, so this returns synchronously and does not go through runWithPin.
        return certOper.updateCertStatus(certStatus, reason);
    }

    @Override
    public String exportUserCert() {
        // The export and read-out calls below are forwarded the same way.
        return certOper.exportUserCert();
    }

    @Override
    public String exportExChangeUserCert() {
        return certOper.exportExChangeUserCert();
    }

    @Override
    public CertInfo getCertInfo() {
        return certOper.getCertInfo();
    }

    @Override
    public CertInfo getEncCertInfo() {
        return certOper.getEncCertInfo();
    }
}
