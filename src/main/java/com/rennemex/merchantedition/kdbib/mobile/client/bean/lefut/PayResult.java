/*
 * Wraps a list of PaymentVO settlement entries; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 活期宝
 */
public class PayResult{

    public ArrayList<PaymentVO> orderList;

}
