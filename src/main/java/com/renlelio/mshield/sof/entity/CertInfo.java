/*
 * Holds the details of one certificate as plain strings, together with the id of the container it
 * was read from. The values are only stored and returned here; nothing parses or checks them.
 */
package com.renlelio.mshield.sof.entity;

/**
 * Details of a certificate: serial (hex), subject, issuer, validity, public key (Base64 SubjectPublicKeyInfo) and the container (certId) it came from.
 */
public class CertInfo {
    /**
     * Ties the certificate back to its container, so a caller can pick the container for later
     * operations from a listed certificate.
     */
    private String certId;
    private String serial;
    private String subject;
    /**
     * Kept apart from subject so a caller can show just the common name without parsing the full
     * subject string.
     */
    private String subjectCN;
    private String issuer;
    /**
     * Start and end of validity are strings; this class fixes no format and does not compare them.
     */
    private String startDate;
    private String endDate;
    /**
     * The stored text is returned unchanged; decoding the Base64 is up to the caller.
     */
    private String publicKey;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
