/*
 * Tells an applicant's kind and builds the ApplyInfo from its fields.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import com.renlelio.mshield.hsof.interfaces.ApplyInfo;

public interface CertApply {
    //是否是用户
    boolean isUser();

    //获取申请信息
    ApplyInfo getApplyInfo();
}
