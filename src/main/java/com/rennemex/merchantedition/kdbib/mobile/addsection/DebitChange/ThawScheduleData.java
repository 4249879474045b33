/*
 * Response model that carries a case's progress steps in a list under data, which starts out
 * empty.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ThawScheduleData extends BaseModel {
    public List<ThawScheduleBean> data = new ArrayList<>();

}
