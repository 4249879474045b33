/*
 * Response bean holding CashRecordItemBean entries under recordlist; toString prints only that
 * list.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.util.List;

public class CashRecordBean extends BaseResponseBean {

    public List<CashRecordItemBean> recordlist;

    @Override
    public String toString() {
        return "CashRecordBean [recordlist=" + recordlist + "]";
    }

}
