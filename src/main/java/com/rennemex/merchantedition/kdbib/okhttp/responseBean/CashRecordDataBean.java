/*
 * Holds CashRecordItemBean entries under data rather than recordlist; toString prints only that
 * list.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.util.List;

public class CashRecordDataBean extends BaseResponseBean {

    public List<CashRecordItemBean> data;

    @Override
    public String toString() {
        return "CashRecordBean [data=" + data + "]";
    }

}
