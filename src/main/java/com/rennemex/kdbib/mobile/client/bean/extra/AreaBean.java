package com.rennemex.kdbib.mobile.client.bean.extra;

/**
 * A province or city of the area pickers: its name (text) and its code (the id the pickers hand
 * back).
 */
public class AreaBean extends DialogListViewEntity {
    private String text;
    private String code;

    public AreaBean(String text, String code) {
        this.text = text;
        this.code = code;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    /**
     * The code doubles as the picker id: setId replaces it, so getCode and getId always agree.
     */
    @Override
    public String getId() {
        return code;
    }

    @Override
    public void setId(String id) {
        this.code = id;
    }
}
