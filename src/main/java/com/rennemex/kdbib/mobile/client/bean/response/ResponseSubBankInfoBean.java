/*
 * Wraps one SubBankInfo object set from outside, and toString joins it with the inherited
 * responseCode and errorMsg, printing "null" for any unset value.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.bean.ishua.SubBankInfo;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseSubBankInfoBean extends ResponseBean {
    public SubBankInfo subBankInfo;

    @Override
    public String toString() {
        return "ResponseSubBankInfoBean [subBankInfo=" + subBankInfo + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }
}
