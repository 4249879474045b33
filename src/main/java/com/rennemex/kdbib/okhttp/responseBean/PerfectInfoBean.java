/*
 * Keeps a name, an ID card value, three photo paths plus a full variant of the third, a bank code
 * and an area code in one shared instance reached through getInstance. Any callers that set and
 * read fields through that instance see each other's values, because nothing resets or replaces it
 * once it exists. The three int position fields start at 0 and have no accessors, so they show up
 * only in toString.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class PerfectInfoBean implements Serializable{
    private String saveName;
    private String saveIdCard;
    private String savePhotopath1;
    private String savePhotopath2;
    private String savePhotopath3;
    private String savePhotopath3_Full;
    private String bankCode;
    private String areaCode;
    /**
     * Created lazily by getInstance and never set back to null by this class, so its field values
     * last as long as the class stays loaded.
     */
    private static PerfectInfoBean INSTANCE;

    /**
     * These start at 0, and no getter or setter exists for the three position fields.
     */
    private int bankCurrentLocation = 0;
    private int provinceCurrentLocation = 0;
    private int cityCurrentLocation = 0;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * values set through one caller are seen by all.
     */
    public static PerfectInfoBean getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PerfectInfoBean();
        }
        return INSTANCE;
    }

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

    public String getSavePhotopath3_Full() {
        return savePhotopath3_Full;
    }

    public void setSavePhotopath3_Full(String savePhotopath3_Full) {
        this.savePhotopath3_Full = savePhotopath3_Full;
    }

    @Override
    public String toString() {
        // savePhotopath3_Full is printed without quotes, unlike the other string fields, so a null
        // there shows as a bare null.
        return "PerfectInfoBean{" +
                "saveName='" + saveName + '\'' +
                ", saveIdCard='" + saveIdCard + '\'' +
                ", savePhotopath1='" + savePhotopath1 + '\'' +
                ", savePhotopath2='" + savePhotopath2 + '\'' +
                ", savePhotopath3='" + savePhotopath3 + '\'' +
                ", savePhotopath3_Full=" + savePhotopath3_Full +
                ", bankCode='" + bankCode + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", bankCurrentLocation=" + bankCurrentLocation +
                ", provinceCurrentLocation=" + provinceCurrentLocation +
                ", cityCurrentLocation=" + cityCurrentLocation +
                '}';
    }

}
