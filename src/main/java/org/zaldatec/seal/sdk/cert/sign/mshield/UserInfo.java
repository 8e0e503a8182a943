/*
 * Plain holder for a user's identifiers, contact fields and a token; it is Serializable so it can
 * be passed or stored whole. It is separate from the imported UserInfo entity that
 * CertUser.getApplyInfo builds, and nothing here converts between the two.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {
    /**
     * Every field is public and starts null, and the accessors below add no checks.
     */
    public String userName;
    public String userProjectCode;
    public String userId;
    public String userAccount;
    public String userMobile;
    public String userCertsn;
    public String userCardid;
    /**
     * A boxed Integer, so unlike an int it can be null; unboxing a null into an int throws
     * NullPointerException.
     */
    public Integer userType;
    /**
     * Serialized together with the rest of the object, like every other field here.
     */
    public String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserCardid() {
        return userCardid;
    }

    public void setUserCardid(String userCardid) {
        this.userCardid = userCardid;
    }

    public String getUserProjectCode() {
        return userProjectCode;
    }

    public void setUserProjectCode(String userProjectCode) {
        this.userProjectCode = userProjectCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserCertsn() {
        return userCertsn;
    }

    public void setUserCertsn(String userCertsn) {
        this.userCertsn = userCertsn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }
}
