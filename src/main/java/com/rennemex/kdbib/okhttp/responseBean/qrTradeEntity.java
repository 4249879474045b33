package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * The result of a QR-code trade query.
 */
public class qrTradeEntity implements Serializable {
    /**
     * Only responseCode is kept from the query answer.
     */
    private String responseCode;

    public String getResponseCode() {
        return responseCode;
    }
}
