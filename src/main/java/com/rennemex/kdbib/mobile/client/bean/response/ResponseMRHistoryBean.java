/*
 * Holds a list of MRHistoryBean records, and toString prints that list alone, without the
 * inherited responseCode or errorMsg.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.MRHistoryBean;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseMRHistoryBean extends ResponseBean {
    public List<MRHistoryBean> mrHistoryList;

    @Override
    public String toString() {
        return "ResponseRpHistoryBean [repayHistoryBeanList=" + mrHistoryList + "]";
    }
}
