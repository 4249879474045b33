/*
 * Model carrying a single string field, data, on top of BaseModel; toString prints it in single
 * quotes.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

public class CommiteCarsRes extends BaseModel {
    public String data;

    @Override
    public String toString() {
        return "CommiteCarsRes{" +
                "data='" + data + '\'' +
                '}';
    }
}
