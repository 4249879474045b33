/*
 * Requests credit card records for a terminal, joining the terminal code and the card number as
 * terminalCode|creditNo in field 4.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 获取征信卡
 *
 */
public class RequestRpHistoryBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;// 终端号
    private String creditNo;// 征信卡卡号

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // An unset card number is appended as null, for example T01|null.
        bf.append(terminalCode).append("|").append(creditNo);

        return bf.toString().getBytes();
    }

    public void setData(String terminalCode, String creditNo) {
        this.terminalCode = terminalCode;
        this.creditNo = creditNo;
    }

    @Override
    public String toString() {
        // Prints only the two fields of this class.
        return "RequestRpHistoryBean [terminalCode=" + terminalCode
                + ", creditNo=" + creditNo + "]";
    }
}
