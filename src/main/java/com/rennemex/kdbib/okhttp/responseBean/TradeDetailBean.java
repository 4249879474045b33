/*
 * Describes one trade's amounts, fee, status and date as strings, plus a progress list of probean
 * steps whose first, second and third strings hold each step's texts. Plain getters and setters
 * read and write each field. setProgress stores the given list reference itself, so later changes
 * the caller makes to that list show through here.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so it can be passed between screens; the progress list holds probean, an inner
 * class that also implements Serializable.
 */
public class TradeDetailBean implements Serializable {
    private String totalAmount;//交易总金额
    private String cardFee;//手续费
    private String settledFee;//到账金额
    private String settledAmount;//分润
    private String status;//交易详情
    private String tradeDate;//日期
    private String orderType;//订单标志
    private String consume;
    /**
     * A string flag rather than a boolean, so callers compare its text; this class fixes no set of
     * values.
     */
    private String showSettleMethodAndProgress;//是否展示结算方式以及进度
    /**
     * Null until it is set or filled from input, so callers check it before iterating.
     */
    private ArrayList<probean> progress;

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCardFee() {
        return cardFee;
    }

    public void setCardFee(String cardFee) {
        this.cardFee = cardFee;
    }

    public String getSettledFee() {
        return settledFee;
    }

    public void setSettledFee(String settledFee) {
        this.settledFee = settledFee;
    }

    public String getSettledAmount() {
        return settledAmount;
    }

    public void setSettledAmount(String settledAmount) {
        this.settledAmount = settledAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getConsume() {
        return consume;
    }

    public void setConsume(String consume) {
        this.consume = consume;
    }

    public String getShowSettleMethodAndProgress() {
        return showSettleMethodAndProgress;
    }

    public void setShowSettleMethodAndProgress(String showSettleMethodAndProgress) {
        this.showSettleMethodAndProgress = showSettleMethodAndProgress;
    }

    /**
     * Returns the live list, not a copy; edits to it change this bean.
     */
    public ArrayList<probean> getProgress() {
        return progress;
    }

    public void setProgress(ArrayList<probean> progress) {
        this.progress = progress;
    }

    /**
     * Appends progress through ArrayList's toString, which calls probean.toString for each step
     * and prints null when the list is unset.
     */
    @Override
    public String toString() {
        return "TradeDetailBean{" +
                "totalAmount='" + totalAmount + '\'' +
                ", cardFee='" + cardFee + '\'' +
                ", settledFee='" + settledFee + '\'' +
                ", settledAmount='" + settledAmount + '\'' +
                ", status='" + status + '\'' +
                ", tradeDate='" + tradeDate + '\'' +
                ", orderType='" + orderType + '\'' +
                ", consume='" + consume + '\'' +
                ", showSettleMethodAndProgress='" + showSettleMethodAndProgress + '\'' +
                ", progress=" + progress +
                '}';
    }

    /**
     * Inner and not static: each probean keeps a reference to its enclosing TradeDetailBean, and
     * Java serialization writes that enclosing bean out as well.
     */
    public class probean implements Serializable {

        /**
         * first : 交易详情
         * second : 12930528113462:02
         */

        public String first;
        public String second;
        /**
         * No sample value is shown for third; it stays null when the input lacks it.
         */
        public String third;

        @Override
        public String toString() {
            return "probean{" +
                    "first='" + first + '\'' +
                    ", second='" + second + '\'' +
                    ", third='" + third + '\'' +
                    '}';
        }
    }
}
