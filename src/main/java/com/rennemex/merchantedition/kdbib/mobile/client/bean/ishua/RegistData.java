/*
 * Holds the values of the registration form as plain strings, each with a getter and a setter. No
 * value is checked, converted or defaulted here, so every field stays null until it is set.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

/**
 * What a new user fills in to register (sent by JsonPackager.generateRegistData and UIRegister).
 */
public class RegistData {
    /**
     * Every field is a String, even number-like ones such as the phone, ID and card numbers, so
     * leading zeros survive.
     */
    private String shopName;
    private String phone;
    private String loginPwd;
    private String accountName;
    private String idNo;
    private String province;
    private String city;
    /**
     * Set separately from city; nothing here keeps the two consistent.
     */
    private String cityCode;
    /**
     * bankCode, branchesBank and cnapsNo are each set on their own, with nothing linking them.
     */
    private String bankCode;
    private String branchesBank;
    private String cnapsNo;
    private String bankCardNo;
    private String typeNo;
    private String idCardAddress;

    public String getShopName() { return shopName; }
    public void setShopName(String shopName) { this.shopName = shopName; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getLoginPwd() { return loginPwd; }
    public void setLoginPwd(String loginPwd) { this.loginPwd = loginPwd; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getIdNo() { return idNo; }
    public void setIdNo(String idNo) { this.idNo = idNo; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = cityCode; }
    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }
    public String getBranchesBank() { return branchesBank; }
    public void setBranchesBank(String branchesBank) { this.branchesBank = branchesBank; }
    public String getCnapsNo() { return cnapsNo; }
    public void setCnapsNo(String cnapsNo) { this.cnapsNo = cnapsNo; }
    public String getBankCardNo() { return bankCardNo; }
    public void setBankCardNo(String bankCardNo) { this.bankCardNo = bankCardNo; }
    public String getTypeNo() { return typeNo; }
    public void setTypeNo(String typeNo) { this.typeNo = typeNo; }
    public String getIdCardAddress() { return idCardAddress; }
    public void setIdCardAddress(String idCardAddress) { this.idCardAddress = idCardAddress; }
}
