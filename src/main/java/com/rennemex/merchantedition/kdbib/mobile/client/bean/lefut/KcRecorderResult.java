/*
 * Holds a CCPBVO list with a result code, message, value and total count, all Strings apart from
 * the list.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class KcRecorderResult{

    public String resultCode;
    public String resultMsg;
    public String resultValue;
    public String totalNum;
    public ArrayList<CCPBVO> ccpbList;
}
