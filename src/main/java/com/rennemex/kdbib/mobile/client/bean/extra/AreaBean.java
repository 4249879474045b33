package com.rennemex.kdbib.mobile.client.bean.extra;

import java.io.Serializable;

/**
 * A province or city of the area pickers: its name and its code.
 */
public class AreaBean implements Serializable {
    private String text;
    private String code;

    public String getText() {
        return text;
    }

    public String getCode() {
        return code;
    }

    public AreaBean(String text, String code) {
        this.text = text;
        this.code = code;
    }
}
