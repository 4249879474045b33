/*
 * Wraps a HistoryBean list with a result code, a message and a total count kept as a String.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class HistorylistResult{

    public String resultCode;
    public String totalNum;
    public String resultMsg;
    public List<HistoryBean> historylist;

}
