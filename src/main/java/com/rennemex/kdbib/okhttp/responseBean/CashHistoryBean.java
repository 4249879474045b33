/*
 * Holds a list of CashItemBean records after the shared response status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CashHistoryBean extends BaseResponseBean implements Serializable {
    /**
     * Starts empty, but the setter can replace it with any list, null included.
     */
    private ArrayList<CashItemBean> data = new ArrayList<>();

    public ArrayList<CashItemBean> getData() {
        return data;
    }

    public void setData(ArrayList<CashItemBean> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "CashHistoryBean{" +
                "data=" + data +
                '}';
    }
}
