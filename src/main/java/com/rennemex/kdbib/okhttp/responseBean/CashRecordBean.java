/*
 * Holds a recordlist of top-level CashRecordItemBean entries, null until assigned, after the
 * shared status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.List;

public class CashRecordBean extends BaseResponseBean {
    public List<CashRecordItemBean> recordlist;

    @Override
    public String toString() {
        return "CashRecordBean [recordlist=" + recordlist + "]";
    }


}
