/*
 * Extends BaseResponseBean with public string flags and a list of MySettleCardBean entries; only
 * the list has accessors, and toString prints only the list, so the flags never appear in that
 * output.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

public class MySettleCardBackBean extends BaseResponseBean {

    public String taskFlag;
    public String idNo;
    public String typeFlag;
    public String CanShowModify;
    public String isCanModify;
    public String updateCount;
    public String updateFlag;

    public ArrayList<MySettleCardBean> cardList;

    public ArrayList<MySettleCardBean> getCardList() {
        return cardList;
    }

    public void setCardList(ArrayList<MySettleCardBean> cardList) {
        this.cardList = cardList;
    }

    @Override
    public String toString() {
        return "MySettleCardBackBean{" +
                "cardList=" + cardList +
                '}';
    }

}
