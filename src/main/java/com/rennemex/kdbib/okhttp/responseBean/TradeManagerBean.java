/*
 * Holds the list of TradeItemBean entries that a trade query returns under object.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class TradeManagerBean extends BaseResponseBean implements Serializable{
    /**
     * A new instance starts with an empty list, so reads before any data arrives do not see null;
     * setObject can still store null.
     */
    private ArrayList<TradeItemBean> object = new ArrayList<TradeItemBean>();

    public ArrayList<TradeItemBean> getObject() {
        return object;
    }

    public void setObject(ArrayList<TradeItemBean> object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "TradeManagerBean{" +
                "object=" + object +
                '}';
    }
}
