/*
 * Carries the details of a person as plain fields with getters and setters that store values
 * unchanged and check nothing. Unset strings read as null and the two int codes read as 0.
 */
package com.renlelio.mshield.sof.entity;

/**
 * A person applying for a certificate.
 */
public class User {
    private String userName;
    /**
     * An int code for the ID card type; its meaning is set outside this class, and 0 means unset.
     */
    private int cardType;
    /**
     * The card number is a string, so leading zeros and letters are kept.
     */
    private String cardNo;
    private String mobile;
    private String address;
    /**
     * The zip code is a string for the same reason as the card number.
     */
    private String zipcode;
    private String email;
    /**
     * An int code for gender; as with cardType, 0 is what an unset value reads as.
     */
    private int gender;
    /**
     * Province, city, unit and org are free text, stored as given.
     */
    private String province;
    private String city;
    private String unit;
    private String org;
    /**
     * The country is a string with no format enforced here.
     */
    private String country;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
