/*
 * Wraps a list of CCPBVO records; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class CCPBResult{

    public ArrayList<CCPBVO> ccpbList;

}
