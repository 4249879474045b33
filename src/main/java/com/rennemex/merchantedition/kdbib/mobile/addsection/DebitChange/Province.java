/*
 * Province entry shown in a list dialog. The DialogListViewEntity id and text accessors read and
 * write code and name directly, so setId changes code and setText changes name.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;

public class Province extends DialogListViewEntity{
    public String code;
    public String name;
    public String parent_code;
    public String is_leaf;
    public String optimistic;

    /**
     * Takes name first and code second, the reverse of the field order. parent_code, is_leaf and
     * optimistic stay null.
     */
    public Province(String name, String code) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Province{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", parent_code='" + parent_code + '\'' +
                ", is_leaf='" + is_leaf + '\'' +
                ", optimistic='" + optimistic + '\'' +
                '}';
    }

    @Override
    public void setId(String id) {
        this.code = id;
    }

    @Override
    public String getId() {
        return code;
    }

    @Override
    public void setText(String text) {
        this.name = text;
    }

    @Override
    public String getText() {
        return name;
    }
}
