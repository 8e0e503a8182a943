/*
 * Carries the details of an enterprise and of its contact person as plain fields with getters and
 * setters, which do no checks. Enterprise fields come first and contact fields after them, each
 * group with its own address parts. Unset strings read as null and unset ints read as 0.
 */
package com.renlelio.mshield.sof.entity;

/**
 * An enterprise applying for a certificate, with its contact person.
 */
public class Enterprise {
    /**
     * The enterprise's name; none of the fields below depends on it.
     */
    private String entName;
    /**
     * The enterprise identifiers (credit code, registration number, organization code, tax number)
     * are separate fields; nothing here requires one or checks their format.
     */
    private String entCreditCode;
    private String entRegNo;
    private String entOrgCode;
    private String entTINNo;
    /**
     * City, province, country, zip code, email and fax describe the enterprise itself; the contact
     * person has their own address fields further down.
     */
    private String city;
    private String province;
    private String country;
    private String zipCode;
    private String email;
    private String fax;
    /**
     * The contact person's name; every field from here to the end describes this person rather
     * than the enterprise.
     */
    private String contactMan;
    /**
     * An int code for the contact's ID card type; its meaning is set outside this class, and 0 is
     * what an unset value reads as.
     */
    private int contactCardType;
    /**
     * Pairs with contactCardType; the number is stored as a string, so leading zeros and letters
     * are kept.
     */
    private String contactCardNo;
    /**
     * An int code for the contact's gender; as with the card type, 0 is the unset value and its
     * meaning is set elsewhere.
     */
    private int contactGender;
    private String contactEmail;
    /**
     * The contact's mobile number is a string; the getter and setter use this same name.
     */
    private String contactMoblie;
    /**
     * The contact's own address, zip code, province and city, separate from the enterprise's zip
     * code, province and city above.
     */
    private String contactAddress;
    private String contactZipCode;
    private String contactProvince;
    private String contactCity;
    /**
     * The contact's unit and organization are free text, stored as given.
     */
    private String contactUnit;
    private String contactOrg;

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public String getEntCreditCode() {
        return entCreditCode;
    }

    public void setEntCreditCode(String entCreditCode) {
        this.entCreditCode = entCreditCode;
    }

    public String getEntRegNo() {
        return entRegNo;
    }

    public void setEntRegNo(String entRegNo) {
        this.entRegNo = entRegNo;
    }

    public String getEntOrgCode() {
        return entOrgCode;
    }

    public void setEntOrgCode(String entOrgCode) {
        this.entOrgCode = entOrgCode;
    }

    public String getEntTINNo() {
        return entTINNo;
    }

    public void setEntTINNo(String entTINNo) {
        this.entTINNo = entTINNo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getContactMan() {
        return contactMan;
    }

    public void setContactMan(String contactMan) {
        this.contactMan = contactMan;
    }

    public int getContactCardType() {
        return contactCardType;
    }

    public void setContactCardType(int contactCardType) {
        this.contactCardType = contactCardType;
    }

    public String getContactCardNo() {
        return contactCardNo;
    }

    public void setContactCardNo(String contactCardNo) {
        this.contactCardNo = contactCardNo;
    }

    public int getContactGender() {
        return contactGender;
    }

    public void setContactGender(int contactGender) {
        this.contactGender = contactGender;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactMoblie() {
        return contactMoblie;
    }

    public void setContactMoblie(String contactMoblie) {
        this.contactMoblie = contactMoblie;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public void setContactAddress(String contactAddress) {
        this.contactAddress = contactAddress;
    }

    public String getContactZipCode() {
        return contactZipCode;
    }

    public void setContactZipCode(String contactZipCode) {
        this.contactZipCode = contactZipCode;
    }

    public String getContactProvince() {
        return contactProvince;
    }

    public void setContactProvince(String contactProvince) {
        this.contactProvince = contactProvince;
    }

    public String getContactCity() {
        return contactCity;
    }

    public void setContactCity(String contactCity) {
        this.contactCity = contactCity;
    }

    public String getContactUnit() {
        return contactUnit;
    }

    public void setContactUnit(String contactUnit) {
        this.contactUnit = contactUnit;
    }

    public String getContactOrg() {
        return contactOrg;
    }

    public void setContactOrg(String contactOrg) {
        this.contactOrg = contactOrg;
    }
}
