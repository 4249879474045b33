/*
 * Wraps one CashDetailBean, reached through its getter and setter, next to the shared status.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CashBean extends BaseResponseBean {
    private CashDetailBean object;

    public CashDetailBean getObject() {
        return object;
    }

    public void setObject(CashDetailBean object) {
        this.object = object;
    }

    @Override
    public String toString() {
        // object is printed through its own toString, or as "null" when unset.
        return "CashBean{" +
                "object=" + object +
                '}';
    }
}
