/*
 * Single record entry with snake_case string fields, not a BaseResponseBean subclass. toString
 * prints all six fields, and amounts and times stay as unparsed strings.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class CashRecordItemBean {
    public String recordnum;
    public String status;
    public String trans_amount;
    public String product_fee;
    public String cn;
    public String trans_time;

    @Override
    public String toString() {
        return "CashRecordItemBean [status=" + status + ", trans_amount="
                + trans_amount + ", product_fee=" + product_fee
                + ", trans_time=" + trans_time + ", cn=" + cn
                + ", recordnum=" + recordnum + "]";
    }
}
