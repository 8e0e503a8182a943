/*
 * Carries a personal applicant's details for a certificate request and can be passed between
 * Android components in a Parcel. writeToParcel and the Parcel constructor move the 13 fields in
 * one fixed order, and CREATOR rebuilds instances through that constructor. getApplyInfo copies
 * the same fields into an imported UserInfo entity, and isUser returns true to set this applicant
 * apart from CertEnterprise.
 */
package org.zaldatec.seal.sdk.cert.sign.mshield;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlelio.mshield.hsof.interfaces.ApplyInfo;

/**
 * 个人用户信息
 */
public class CertUser implements CertApply, Parcelable {

    /**
     * 用户姓名
     */
    public String userName;
    /**
     * 证件类型
     */
    public int cardType;
    /**
     * 证件号
     */
    public String cardNo;
    /**
     * 手机号码
     */
    public String mobile;
    /**
     * 通讯地址
     */
    public String address;
    /**
     * 邮政编码
     */
    public String zipcode;
    /**
     * 电子邮箱
     */
    public String email;
    /**
     * 性别
     */
    public int gender;
    /**
     * 所在省份
     */
    public String province;
    /**
     * 所在城市
     */
    public String city;
    /**
     * 单位
     */
    public String unit;
    /**
     * 组织机构名称
     */
    public String org;
    /**
     * 国家
     */
    public String country;

    /**
     * Reads the fields in the exact order writeToParcel writes them, strings and ints alike.
     * Adding, removing or reordering a field on one side without the other shifts every later
     * value into the wrong field.
     */
    public CertUser(Parcel in) {
        userName = in.readString();
        cardType = in.readInt();
        cardNo = in.readString();
        mobile = in.readString();
        address = in.readString();
        zipcode = in.readString();
        email = in.readString();
        gender = in.readInt();
        province = in.readString();
        city = in.readString();
        unit = in.readString();
        org = in.readString();
        country = in.readString();
    }

    /**
     * Parcelable needs this public static CREATOR field, which recreates CertUser objects from a
     * Parcel through the constructor above.
     */
    public static final Creator<CertUser> CREATOR = new Creator<CertUser>() {
        @Override
        public CertUser createFromParcel(Parcel in) {
            return new CertUser(in);
        }

        @Override
        public CertUser[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new CertUser[size];
        }
    };

    /**
     * Used to build a user through setters or direct field writes; every String starts null and
     * both ints start at 0.
     */
    public CertUser() {
    }

    /**
     * The getters and setters below read and write the public fields with no checks, so any value
     * can also be changed directly through its field.
     */
    public String getAddress() {
        return address;
    }

    public String getCardNo() {
        return cardNo;
    }

    /**
     * The raw int the caller stored, or 0 if it was never set.
     */
    public int getCardType() {
        return cardType;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public int getGender() {
        return gender;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOrg() {
        return org;
    }

    public String getProvince() {
        return province;
    }

    public String getUnit() {
        return unit;
    }

    public String getUserName() {
        return userName;
    }

    public String getZipcode() {
        return zipcode;
    }

    @Override
    public boolean isUser() {
        // Always true, which tells a caller holding a CertApply that this is a personal applicant
        // rather than a CertEnterprise.
        return true;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * Any int is accepted and later forwarded unchanged by getApplyInfo and writeToParcel.
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    /**
     * Returns a new instance of the library's UserInfo entity, not
     * org.zaldatec.seal.sdk.cert.sign.mshield.UserInfo. The fields are copied as they are, nulls and
     * zero ints included.
     */
    @Override
    public ApplyInfo getApplyInfo() {
        com.renlelio.mshield.hsof.entity.UserInfo userInfo = new com.renlelio.mshield.hsof.entity.UserInfo();
        userInfo.setUserName(userName);
        userInfo.setCardType(cardType);
        userInfo.setCardNo(cardNo);
        userInfo.setMobile(mobile);
        userInfo.setAddress(address);
        userInfo.setZipcode(zipcode);
        userInfo.setEmail(email);
        userInfo.setGender(gender);
        userInfo.setProvince(province);
        userInfo.setCity(city);
        userInfo.setUnit(unit);
        userInfo.setOrg(org);
        userInfo.setCountry(country);
        return userInfo;
    }

    /**
     * Prints all 13 fields, the card number and mobile included. Strings are wrapped in single
     * quotes and a null string shows as null.
     */
    @Override
    public String toString() {
        return "CertUser{" +
                "userName='" + userName + '\'' +
                ", cardType=" + cardType +
                ", cardNo='" + cardNo + '\'' +
                ", mobile='" + mobile + '\'' +
                ", address='" + address + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", email='" + email + '\'' +
                ", gender=" + gender +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", unit='" + unit + '\'' +
                ", org='" + org + '\'' +
                ", country='" + country + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor. writeString accepts null
        // and readString returns it as null, so unset strings survive the round trip.
        dest.writeString(userName);
        dest.writeInt(cardType);
        dest.writeString(cardNo);
        dest.writeString(mobile);
        dest.writeString(address);
        dest.writeString(zipcode);
        dest.writeString(email);
        dest.writeInt(gender);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(unit);
        dest.writeString(org);
        dest.writeString(country);
    }
}
