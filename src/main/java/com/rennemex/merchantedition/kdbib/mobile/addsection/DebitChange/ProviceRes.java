/*
 * Response model that carries Province entries in a list under data, which starts out empty.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;
import java.util.List;


public class ProviceRes  extends BaseModel {
    public List<Province> data = new ArrayList<>();
}
