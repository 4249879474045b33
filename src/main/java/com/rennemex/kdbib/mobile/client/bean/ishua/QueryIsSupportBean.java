package com.rennemex.kdbib.mobile.client.bean.ishua;

/**
 * The same answer as the merchant edition's QueryIsSupportBean, under the name the kdbib callers
 * import, with the limit that a passed check grants.
 */
public class QueryIsSupportBean extends com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean {
    public String currentLimit;

    /**
     * code, msg and resultCode live in the merchant edition's class; these getters expose them
     * under the names the kdbib callers use.
     */
    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getCurrentLimit() {
        return currentLimit;
    }
}
