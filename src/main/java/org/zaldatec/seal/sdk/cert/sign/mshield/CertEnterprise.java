/*
 * Carries an enterprise applicant's details for a certificate request: the organization's
 * identifiers and address, plus one contact person. The fields are public and are also exposed
 * through getters and setters that do no checks. getApplyInfo copies all 23 fields into a new
 * EnterpriseInfo, and isUser returns false so that a caller holding a CertApply can tell this
 * applicant from CertUser. toString prints every field.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import com.renlelio.mshield.hsof.entity.EnterpriseInfo;

/**
 * 企业用户信息
 */
public class CertEnterprise implements CertApply {

    /**
     * 单位名称
     */
    public String entName;
    /**
     * 统一社会信用代码
     */
    public String entCreditCode;
    /**
     * 工商营业执照注册号
     */
    public String entRegNo;
    /**
     * 组织机构代码
     */
    public String entOrgCode;
    /**
     * 税务登记号
     */
    public String entTINNo;
    /**
     * 所在城市
     */
    public String city;
    /**
     * 所在省份
     */
    public String province;
    /**
     * 所属国家
     */
    public String country;
    /**
     * 邮政编码
     */
    public String zipCode;
    /**
     * 邮箱
     */
    public String email;
    /**
     * 传真
     */
    public String fax;
    /**
     * 联系人姓名
     */
    public String contactMan;
    /**
     * 联系人证件类型
     */
    public int contactCardType;
    /**
     * 联系人证件号码
     */
    public String contactCardNo;
    /**
     * 联系人性别
     */
    public int contactGender;
    /**
     * 联系人邮箱
     */
    public String contactEmail;
    /**
     * 联系人手机号
     */
    public String contactMoblie;
    /**
     * 联系地址
     */
    public String contactAddress;
    /**
     * 联系人邮政编码
     */
    public String contactZipCode;
    /**
     * 联系人所在省份
     */
    public String contactProvince;
    /**
     * 联系人所在城市
     */
    public String contactCity;
    /**
     * 联系单位
     */
    public String contactUnit;
    /**
     * 联系人组织机构名称
     */
    public String contactOrg;

    /**
     * Each getter from here on returns its public field as stored, so a value that was never set
     * reads as null, or as 0 for the two int fields.
     */
    public String getCity() {
        return city;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public String getContactCardNo() {
        return contactCardNo;
    }

    /**
     * The raw int the caller stored; no range is checked here or in the setter.
     */
    public int getContactCardType() {
        return contactCardType;
    }

    public String getContactCity() {
        return contactCity;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    /**
     * Like contactCardType, this is an unchecked int that defaults to 0.
     */
    public int getContactGender() {
        return contactGender;
    }

    public String getContactMan() {
        return contactMan;
    }

    /**
     * Spelled like its field, contactMoblie, which getApplyInfo passes on to setContactMoblie
     * under the same spelling.
     */
    public String getContactMoblie() {
        return contactMoblie;
    }

    public String getContactOrg() {
        return contactOrg;
    }

    public String getContactProvince() {
        return contactProvince;
    }

    public String getContactUnit() {
        return contactUnit;
    }

    public String getContactZipCode() {
        return contactZipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getEntCreditCode() {
        return entCreditCode;
    }

    public String getEntName() {
        return entName;
    }

    public String getEntOrgCode() {
        return entOrgCode;
    }

    public String getEntRegNo() {
        return entRegNo;
    }

    public String getEntTINNo() {
        return entTINNo;
    }

    public String getFax() {
        return fax;
    }

    public String getProvince() {
        return province;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Always false, which marks the applicant as an enterprise; CertUser returns true.
     */
    @Override
    public boolean isUser() {
        return false;
    }

    /**
     * Each setter stores its argument directly, with no validation or trimming. A null clears the
     * field, and getApplyInfo later copies that null as it is.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setContactAddress(String contactAddress) {
        this.contactAddress = contactAddress;
    }

    public void setContactCardNo(String contactCardNo) {
        this.contactCardNo = contactCardNo;
    }

    /**
     * Any int is accepted and forwarded unchanged by getApplyInfo to
     * EnterpriseInfo.setContactCardType.
     */
    public void setContactCardType(int contactCardType) {
        this.contactCardType = contactCardType;
    }

    public void setContactCity(String contactCity) {
        this.contactCity = contactCity;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    /**
     * Any int is accepted and forwarded unchanged by getApplyInfo to
     * EnterpriseInfo.setContactGender.
     */
    public void setContactGender(int contactGender) {
        this.contactGender = contactGender;
    }

    public void setContactMan(String contactMan) {
        this.contactMan = contactMan;
    }

    public void setContactMoblie(String contactMoblie) {
        this.contactMoblie = contactMoblie;
    }

    public void setContactOrg(String contactOrg) {
        this.contactOrg = contactOrg;
    }

    public void setContactProvince(String contactProvince) {
        this.contactProvince = contactProvince;
    }

    public void setContactUnit(String contactUnit) {
        this.contactUnit = contactUnit;
    }

    public void setContactZipCode(String contactZipCode) {
        this.contactZipCode = contactZipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEntCreditCode(String entCreditCode) {
        this.entCreditCode = entCreditCode;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public void setEntOrgCode(String entOrgCode) {
        this.entOrgCode = entOrgCode;
    }

    public void setEntRegNo(String entRegNo) {
        this.entRegNo = entRegNo;
    }

    public void setEntTINNo(String entTINNo) {
        this.entTINNo = entTINNo;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Builds a fresh EnterpriseInfo on each call, copying the fields one setter at a time.
     * Reassigning a field on this object afterwards does not change an entity already returned.
     * The return type narrows the interface's ApplyInfo to EnterpriseInfo for direct callers.
     */
    @Override
    public EnterpriseInfo getApplyInfo() {
        EnterpriseInfo enterpriseInfo = new EnterpriseInfo();
        enterpriseInfo.setEntName(entName);
        enterpriseInfo.setEntCreditCode(entCreditCode);
        enterpriseInfo.setEntRegNo(entRegNo);
        enterpriseInfo.setEntOrgCode(entOrgCode);
        enterpriseInfo.setEntTINNo(entTINNo);
        enterpriseInfo.setCity(city);
        enterpriseInfo.setProvince(province);
        enterpriseInfo.setCountry(country);
        enterpriseInfo.setZipCode(zipCode);
        enterpriseInfo.setEmail(email);
        enterpriseInfo.setFax(fax);
        enterpriseInfo.setContactMan(contactMan);
        // The two int fields pass through as ints, so an unset one goes out as 0 rather than null.
        enterpriseInfo.setContactCardType(contactCardType);
        enterpriseInfo.setContactCardNo(contactCardNo);
        enterpriseInfo.setContactGender(contactGender);
        enterpriseInfo.setContactEmail(contactEmail);
        enterpriseInfo.setContactMoblie(contactMoblie);
        enterpriseInfo.setContactAddress(contactAddress);
        enterpriseInfo.setContactZipCode(contactZipCode);
        enterpriseInfo.setContactProvince(contactProvince);
        enterpriseInfo.setContactCity(contactCity);
        enterpriseInfo.setContactUnit(contactUnit);
        enterpriseInfo.setContactOrg(contactOrg);
        return enterpriseInfo;
    }

    /**
     * Prints all 23 fields, the contact's card number and phone included. Strings are wrapped in
     * single quotes, a null string shows as null, and the ints show bare.
     */
    @Override
    public String toString() {
        return "CertEnterprise{" +
                "entName='" + entName + '\'' +
                ", entCreditCode='" + entCreditCode + '\'' +
                ", entRegNo='" + entRegNo + '\'' +
                ", entOrgCode='" + entOrgCode + '\'' +
                ", entTINNo='" + entTINNo + '\'' +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                ", country='" + country + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", email='" + email + '\'' +
                ", fax='" + fax + '\'' +
                ", contactMan='" + contactMan + '\'' +
                ", contactCardType=" + contactCardType +
                ", contactCardNo='" + contactCardNo + '\'' +
                ", contactGender=" + contactGender +
                ", contactEmail='" + contactEmail + '\'' +
                ", contactMoblie='" + contactMoblie + '\'' +
                ", contactAddress='" + contactAddress + '\'' +
                ", contactZipCode='" + contactZipCode + '\'' +
                ", contactProvince='" + contactProvince + '\'' +
                ", contactCity='" + contactCity + '\'' +
                ", contactUnit='" + contactUnit + '\'' +
                ", contactOrg='" + contactOrg + '\'' +
                '}';
    }
}
