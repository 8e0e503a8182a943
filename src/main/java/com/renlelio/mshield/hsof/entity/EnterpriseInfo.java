/*
 * Lets enterprise applicant data be passed wherever an ApplyInfo is taken.
 */
package com.renlelio.mshield.hsof.entity;

import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.sof.entity.Enterprise;

/**
 * An enterprise applying for a certificate.
 */
public class EnterpriseInfo extends Enterprise implements ApplyInfo {
    @Override
    public boolean isUser() {
        // False tells callers to treat it as an Enterprise.
        return false;
    }
}
