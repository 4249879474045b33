package com.rennemex.kdbib.mobile.client.bean.ishua;

/**
 * The same answer as the merchant edition's QueryIsSupportBean, under the name the kdbib callers
 * import.
 */
public class QueryIsSupportBean extends com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean {
}
