/*
 * Builds a delete request from a terminal code and a credit card number, joined as
 * terminalCode|creditNo in field 4.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 删除征信卡请求实体
 *
 */
public class RequestDeleCCBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;// 终端号
    private String creditNo;// 征信卡卡号

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // A missing creditNo still produces a payload that ends in null, for example T01|null.
        bf.append(terminalCode).append("|").append(creditNo);
        return bf.toString().getBytes();
    }

    public void setData(String terminalCode, String creditNo) {
        this.terminalCode = terminalCode;
        this.creditNo = creditNo;

    }

    @Override
    public String toString() {
        // Prints only the two fields of this class and leaves out the inherited session fields.
        return "RequestRpHistoryBean [terminalCode=" + terminalCode
                + ", creditNo=" + creditNo + "]";
    }
}
