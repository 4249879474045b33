package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * 收款设置 应答bean
 * 
 */
public class ResponseDevMerchantBean extends ResponseBean{
}
