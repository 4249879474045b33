/*
 * Response for parameter initialisation. BusinessIshuaAPIParamInitImpl.parse fills its four fields
 * only when the response code is "00".
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

public class ResponseIshuaAPIParamInitBean extends ResponseBean{

    //终端号
    public String terminalCode;

    //商户号
    public String shopCode;

    //商户名
    public String customerName;

    //主密钥值
    public String masterKeyValue;

    @Override
    public String toString() {
        // Lists only the four fields declared here; responseCode and errorMsg from ResponseBean
        // are not printed.
        return "ResponseIshuaAPIParamInitBean [terminalCode=" + terminalCode
                + ", shopCode=" + shopCode
                + ", customerName=" + customerName
                + ", masterKeyValue=" + masterKeyValue + "]";
    }

}
