/*
 * Holds the card list returned for a customer; data starts as an empty list.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;

public class MyDebitCardRes extends BaseModel {
    public ArrayList<DebCars> data = new ArrayList<>();

}
