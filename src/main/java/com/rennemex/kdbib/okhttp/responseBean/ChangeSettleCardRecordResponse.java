/*
 * Holds the list of settlement card change records after the shared status, starting empty.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class ChangeSettleCardRecordResponse extends BaseResponseBean implements Serializable {
    public ArrayList<ChangeSettleCardRecordBean> object = new ArrayList<>();

    /**
     * getData and setData read and write the field named object.
     */
    public ArrayList<ChangeSettleCardRecordBean> getData() {
        return object;
    }

    public void setData(ArrayList<ChangeSettleCardRecordBean> data) {
        this.object = data;
    }
}
