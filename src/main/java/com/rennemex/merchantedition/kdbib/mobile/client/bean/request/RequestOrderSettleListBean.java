/*
 * Builds a request for past orders of one terminal and batch, sent in field 4 as
 * terminalCode|batchNo.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * [历史订单数据]
 *
 */
public class RequestOrderSettleListBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String terminalCode;
    private String batchNo;// 批次号

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // The terminal code comes first here, the reverse of RequestOrderMoreListBean, so terminal
        // T01 with batch 000123 gives T01|000123.
        bf.append(terminalCode).append("|").append(batchNo);

        return bf.toString().getBytes();
    }

    public void setData(String terminalCode, String batchNo) {
        this.terminalCode = terminalCode;
        this.batchNo = batchNo;
    }

    @Override
    public String toString() {
        return "RequestOrderSettleListBean [terminalCode=" + terminalCode
                + ", batchNo=" + batchNo + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
