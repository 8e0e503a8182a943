package com.renlelio.mshield.hsof.entity;

import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.sof.entity.User;

/**
 * A person applying for a certificate.
 */
public class UserInfo extends User implements ApplyInfo {
    @Override
    public boolean isUser() {
        return true;
    }
}
