package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * Answer of bill/perfectBillQuestion: whether the perfect-bill page is to be shown after a trade,
 * and where it is.
 */
public class PerfectBillBean implements Serializable {
    /**
     * isShow is a flag kept as text; url is only of use when the page is to be shown.
     */
    private String isShow;
    private String url;

    public String getIsShow() {
        return isShow;
    }

    public String getUrl() {
        return url;
    }
}
