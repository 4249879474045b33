/*
 * Response model that carries bank branch records in a list under data, which starts out empty.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;
import java.util.List;


public class SubbranchRes extends BaseModel {
    public List<Subbranch> data = new ArrayList<>();
}
