/*
 * Adds a cashAvailable string to the shared status; toString shows only that value.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CheckCustomerBean extends BaseResponseBean {
    public String cashAvailable;

    @Override
    public String toString() {
        return "CheckCustomerBean{" +
                "cashAvailable='" + cashAvailable + '\'' +
                '}';
    }
}
