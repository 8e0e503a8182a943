package com.renlelio.mshield.hsof.interfaces;

/**
 * Applicant data for a certificate: a person (UserInfo) or an enterprise (EnterpriseInfo).
 */
public interface ApplyInfo {
    boolean isUser();
}
