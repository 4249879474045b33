/*
 * Wraps a list of AutoCompletBean suggestions with a total count, result code and message, all as
 * Strings. The accessors hand the public fields over without copying, so getAutoCompletlist
 * returns the same list instance held here.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 *联网返回自动匹配的收款人list数组
 */
public class AutoCompletList {
    public String totalNum;
    public String resultCode;
    public String resultMsg;
    /**
     * Stays null until assigned, so iterate it only after a null check; an empty ArrayList is a
     * different case from null.
     */
    public ArrayList<AutoCompletBean> autoCompletlist;


    /**
     * Nested beans print through AutoCompletBean.toString, which includes card values.
     */
    @Override
    public String toString() {
        return "AutoCompletList [totalNum=" + totalNum
                + ", resultCode=" + resultCode + ", resultMsg=" + resultMsg
                + ", autoCompletlist=" + autoCompletlist + "]";
    }

    public String getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(String totalNum) {
        this.totalNum = totalNum;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public ArrayList<AutoCompletBean> getAutoCompletlist() {
        return autoCompletlist;
    }

    public void setAutoCompletlist(ArrayList<AutoCompletBean> autoCompletlist) {
        this.autoCompletlist = autoCompletlist;
    }
}
