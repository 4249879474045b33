package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

/**
 * 
 * NFC签名 应答Bean
 * 
 */
public class ResponseNfcSignBean extends ResponseBean {

}
