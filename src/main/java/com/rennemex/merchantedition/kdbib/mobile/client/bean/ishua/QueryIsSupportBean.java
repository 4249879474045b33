/*
 * Plain holder for a success flag, a message and a result code, all as strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

public class QueryIsSupportBean {
    //成功标志
    public String code;
    //结果
    public String msg;
    //结果码
    public String resultCode;
}
