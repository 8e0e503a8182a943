/*
 * Groups one application id and user id with the certificate details of that user's containers.
 */
package com.renlelio.mshield.sof.entity;

import java.util.List;

/**
 * One user (application) of the key device with the certificates of its containers.
 */
public class UserCert {
    private String appID;
    private String userID;
    /**
     * Null until set; the setter stores the given list itself and the getter returns that same
     * list, so changes to it are seen through this object.
     */
    private List<CertInfo> certInfoList;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public List<CertInfo> getCertInfoList() {
        return certInfoList;
    }

    public void setCertInfoList(List<CertInfo> certInfoList) {
        this.certInfoList = certInfoList;
    }
}
