/*
 * Serializable holder for a show flag, a city code and a list of ScrollerEntity items, each behind
 * a plain getter and setter.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class ConsumeCategoryBean implements Serializable {
    /**
     * A string rather than a boolean, so callers compare its text.
     */
    private String isShow;
    private String cityCode;
    /**
     * Not initialized, so getList returns null until setList is called.
     */
    private ArrayList<ScrollerEntity> list;

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public ArrayList<ScrollerEntity> getList() {
        return list;
    }

    public void setList(ArrayList<ScrollerEntity> list) {
        this.list = list;
    }
}
