/*
 * Carries card transaction limits as Strings, plus code and msg. The limits come in three groups
 * of nine: an unsuffixed group, one suffixed SettleW and one suffixed SettleQ. Each group gives
 * Once and Day values for creditCardIC, creditCardCT, debitCardIC and debitCardCT, plus a sumDay
 * total.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class TransLimitRzData implements Serializable {
    /**
     * code and msg sit beside the limits but toString leaves them out.
     */
    public String code;
    public String msg;
    /**
     * Day limits of the unsuffixed group, with sumDay closing it; the Once fields of the same
     * group follow below.
     */
    public String creditCardICDay;
    public String creditCardCTDay;
    public String debitCardICDay;
    public String debitCardCTDay;
    public String sumDay;

    /**
     * Per-transaction Once limits are kept as Strings, so a null means the value was never set and
     * any comparison needs parsing first.
     */
    public String creditCardICOnce;
    public String creditCardCTOnce;
    public String debitCardICOnce;
    public String debitCardCTOnce;

    /**
     * SettleW group: the same eight card limits plus sumDaySettleW, each named so it pairs with
     * its unsuffixed counterpart.
     */
    public String creditCardICOnceSettleW;
    public String creditCardCTOnceSettleW;
    public String debitCardICOnceSettleW;
    public String debitCardCTOnceSettleW;
    public String creditCardICDaySettleW;
    public String creditCardCTDaySettleW;
    public String debitCardICDaySettleW;
    public String debitCardCTDaySettleW;
    public String sumDaySettleW;

    /**
     * SettleQ mirrors SettleW field for field; keep the three groups parallel when adding a limit
     * type, since toString lists every field by hand.
     */
    public String creditCardICOnceSettleQ;
    public String creditCardCTOnceSettleQ;
    public String debitCardICOnceSettleQ;
    public String debitCardCTOnceSettleQ;
    public String creditCardICDaySettleQ;
    public String creditCardCTDaySettleQ;
    public String debitCardICDaySettleQ;
    public String debitCardCTDaySettleQ;
    public String sumDaySettleQ;

    /**
     * Prints all 27 limits group by group, with Once before Day inside each group, and omits code
     * and msg; an unset field is printed as the text null.
     */
    @Override
    public String toString() {
        return "TransLimitRzData{" +
                "creditCardICOnce='" + creditCardICOnce + '\'' +
                ", creditCardCTOnce='" + creditCardCTOnce + '\'' +
                ", debitCardICOnce='" + debitCardICOnce + '\'' +
                ", debitCardCTOnce='" + debitCardCTOnce + '\'' +
                ", creditCardICDay='" + creditCardICDay + '\'' +
                ", creditCardCTDay='" + creditCardCTDay + '\'' +
                ", debitCardICDay='" + debitCardICDay + '\'' +
                ", debitCardCTDay='" + debitCardCTDay + '\'' +
                ", sumDay='" + sumDay + '\'' +
                ", creditCardICOnceSettleW='" + creditCardICOnceSettleW + '\'' +
                ", creditCardCTOnceSettleW='" + creditCardCTOnceSettleW + '\'' +
                ", debitCardICOnceSettleW='" + debitCardICOnceSettleW + '\'' +
                ", debitCardCTOnceSettleW='" + debitCardCTOnceSettleW + '\'' +
                ", creditCardICDaySettleW='" + creditCardICDaySettleW + '\'' +
                ", creditCardCTDaySettleW='" + creditCardCTDaySettleW + '\'' +
                ", debitCardICDaySettleW='" + debitCardICDaySettleW + '\'' +
                ", debitCardCTDaySettleW='" + debitCardCTDaySettleW + '\'' +
                ", sumDaySettleW='" + sumDaySettleW + '\'' +
                ", creditCardICOnceSettleQ='" + creditCardICOnceSettleQ + '\'' +
                ", creditCardCTOnceSettleQ='" + creditCardCTOnceSettleQ + '\'' +
                ", debitCardICOnceSettleQ='" + debitCardICOnceSettleQ + '\'' +
                ", debitCardCTOnceSettleQ='" + debitCardCTOnceSettleQ + '\'' +
                ", creditCardICDaySettleQ='" + creditCardICDaySettleQ + '\'' +
                ", creditCardCTDaySettleQ='" + creditCardCTDaySettleQ + '\'' +
                ", debitCardICDaySettleQ='" + debitCardICDaySettleQ + '\'' +
                ", debitCardCTDaySettleQ='" + debitCardCTDaySettleQ + '\'' +
                ", sumDaySettleQ='" + sumDaySettleQ + '\'' +
                '}';
    }
}
