/*
 * Response model that carries the unfreeze cases in a list under data, which starts out empty.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ThawData extends BaseModel {

    public List<ThawBean> data = new ArrayList<>();

}
