package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * One transfer of the history list (filled by LefuTMsgParser.historyResponseYHlstype).
 */
public class HistoryBean {
    /**
     * Every field is kept as the text received; none is parsed here.
     */
    public String amount;
    /** "0000" for a transfer that went through. */
    public String result;
    public String payerBankcardNo;
    public String receiverBankcardNo;
    public String time;
}
