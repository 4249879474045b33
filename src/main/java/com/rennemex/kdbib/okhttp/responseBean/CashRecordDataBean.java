/*
 * Holds a data list of record items after the shared response status; its element type is the
 * nested class below, not the top-level class of the same name.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.List;

public class CashRecordDataBean extends BaseResponseBean {
    public List<CashRecordItemBean> data;

    @Override
    public String toString() {
        return "CashRecordBean [data=" + data + "]";
    }


    /**
     * Inside this class this member class shadows the package's CashRecordItemBean; it is
     * package-private and non-static, so it needs an enclosing instance.
     */
    class CashRecordItemBean {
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

}
