package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

/**
 * 机具绑定商户返回包
 *
 */
public class ResponseDevMerchantBean extends ResponseBean {

}
