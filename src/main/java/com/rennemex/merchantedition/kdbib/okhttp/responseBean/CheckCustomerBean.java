/*
 * Response bean adding one string, cashAvailable, to the common result fields.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class CheckCustomerBean extends BaseResponseBean {


    public String cashAvailable;
}
