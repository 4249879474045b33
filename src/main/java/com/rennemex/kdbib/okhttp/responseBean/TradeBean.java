/*
 * Wraps a single TradeDetailBean under object, reached through the getter and setter; toString
 * shows only that payload.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class TradeBean extends BaseResponseBean {
    private TradeDetailBean object;

    public TradeDetailBean getObject() {
        return object;
    }

    public void setObject(TradeDetailBean object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "TradeBean{" +
                "object=" + object +
                '}';
    }
}
