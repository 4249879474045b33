package com.rennemex.kdbib.okhttp.responseBean;

/**
 * desc   : 进件的返回数据
 */

public class ResponseMerchantBean extends BaseResponseBean {
}
