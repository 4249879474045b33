package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The payload of posSale and weixinPayCheck; the screens read only the envelope.
 */
public class LeFuPayReq implements Serializable {
}
