/*
 * Holds the personal, identity and bank details a user enters to complete a profile as plain
 * string fields, plus three int indexes that remember which bank, province and city entry is
 * currently selected. Nothing links the fields together: every setter overwrites just its own
 * field, and no method reads any other field. Because the class implements Serializable, a filled
 * instance can be passed whole through Java serialization.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * @desc 我的页面完善信息对象
 */
public class MePerfectInfoBean implements Serializable {

    /**
     * Every string field starts as null and stays null until its setter is called, and no setter
     * trims, validates or rejects null or empty input.
     */
    private String saveName;//真实姓名
    private String saveIdCard;//身份证号

    private String savePhotopath1;//身份证正面照
    private String savePhotopath2;//身份证反面照
    private String savePhotopath3;//银行卡照片


    /**
     * The bank fields are independent strings, so changing saveOpenBank leaves saveBranch,
     * saveCnapsNo and bankCode as they were; callers that want them to match must update them too.
     */
    private String saveBankCard;//银行卡号
    private String saveOpenBank;//开户银行
    private String saveProvince;//开户省
    private String saveCity;//开户市
    private String saveBranch;//开户银行支行
    private String saveCnapsNo;//开户银行行号

    /**
     * bankCode and areaCode sit beside the display names but are set through their own setters, so
     * a name and its code can disagree if only one of them is updated.
     */
    private String bankCode;//开户银行联行代码
    private String areaCode;//开户地区联行代码
    /**
     * The three indexes default to 0, the first list entry, and their setters accept any int,
     * including negative or out-of-range values, so code that indexes a list with them must check
     * the bounds. They are not tied to saveOpenBank, saveProvince or saveCity, so an index and its
     * name must be updated together; for example, picking the third city means storing 2 here and
     * that city's name in saveCity.
     */
    private int bankCurrentLocation = 0;//当前银行列表的位置
    private int provinceCurrentLocation = 0;//当前省份的位置
    private int cityCurrentLocation = 0;//当前城市的位置


    public String getSaveName() {
        return saveName;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }

    public String getSaveIdCard() {
        return saveIdCard;
    }

    public void setSaveIdCard(String saveIdCard) {
        this.saveIdCard = saveIdCard;
    }

    public String getSavePhotopath1() {
        return savePhotopath1;
    }

    public void setSavePhotopath1(String savePhotopath1) {
        this.savePhotopath1 = savePhotopath1;
    }

    public String getSavePhotopath2() {
        return savePhotopath2;
    }

    public void setSavePhotopath2(String savePhotopath2) {
        this.savePhotopath2 = savePhotopath2;
    }

    public String getSavePhotopath3() {
        return savePhotopath3;
    }

    public void setSavePhotopath3(String savePhotopath3) {
        this.savePhotopath3 = savePhotopath3;
    }

    public String getSaveBankCard() {
        return saveBankCard;
    }

    public void setSaveBankCard(String saveBankCard) {
        this.saveBankCard = saveBankCard;
    }

    public String getSaveOpenBank() {
        return saveOpenBank;
    }

    public void setSaveOpenBank(String saveOpenBank) {
        this.saveOpenBank = saveOpenBank;
    }

    public String getSaveProvince() {
        return saveProvince;
    }

    public void setSaveProvince(String saveProvince) {
        this.saveProvince = saveProvince;
    }

    public String getSaveCity() {
        return saveCity;
    }

    public void setSaveCity(String saveCity) {
        this.saveCity = saveCity;
    }

    public String getSaveBranch() {
        return saveBranch;
    }

    public void setSaveBranch(String saveBranch) {
        this.saveBranch = saveBranch;
    }

    public String getSaveCnapsNo() {
        return saveCnapsNo;
    }

    public void setSaveCnapsNo(String saveCnapsNo) {
        this.saveCnapsNo = saveCnapsNo;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public int getBankCurrentLocation() {
        return bankCurrentLocation;
    }

    public void setBankCurrentLocation(int bankCurrentLocation) {
        this.bankCurrentLocation = bankCurrentLocation;
    }

    public int getProvinceCurrentLocation() {
        return provinceCurrentLocation;
    }

    public void setProvinceCurrentLocation(int provinceCurrentLocation) {
        this.provinceCurrentLocation = provinceCurrentLocation;
    }

    public int getCityCurrentLocation() {
        return cityCurrentLocation;
    }

    public void setCityCurrentLocation(int cityCurrentLocation) {
        this.cityCurrentLocation = cityCurrentLocation;
    }


}
