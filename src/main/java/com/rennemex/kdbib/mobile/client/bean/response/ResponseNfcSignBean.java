/*
 * Empty subclass that relies entirely on what it inherits from ResponseBean.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

public class ResponseNfcSignBean extends ResponseBean{

}
