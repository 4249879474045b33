/*
 * Carries posCati and shopNo with a result code and message; toString prints only posCati and
 * shopNo and leaves both result fields out.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 获取BBPOS初始化数据结果
 */
public class BBPOSInitializationResult {

    public String resultCode;
    public String posCati;
    public String shopNo;
    public String resultMsg;

    @Override
    public String toString() {
        return "BBPOSInitializationResult [posCati=" + posCati
                + ", shopNo=" + shopNo + "]";
    }

}
