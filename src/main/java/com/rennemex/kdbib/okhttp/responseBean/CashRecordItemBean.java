/*
 * One record with status code, amount, fee, time, card number and serial number, all public
 * strings; toString prints all six in declaration order.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CashRecordItemBean {
    public String status;// 状态码(已入账（原SS ）、入账中（原WC）、单据生成（原CP）、申请提款（原WP）)
    public String trans_amount;// 交易金额
    public String product_fee;// 手续费
    public String trans_time;// 交易时间
    public String cn;// 卡号
    public String recordnum;// 序列号

    @Override
    public String toString() {
        return "CashRecordItemBean [status=" + status + ", trans_amount="
                + trans_amount + ", product_fee=" + product_fee
                + ", trans_time=" + trans_time + ", cn=" + cn
                + ", recordnum=" + recordnum + "]";
    }


}
