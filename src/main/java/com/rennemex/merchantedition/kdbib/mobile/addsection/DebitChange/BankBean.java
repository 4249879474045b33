/*
 * Adapts a bank name and bank code to the dialog list entity: getText returns the name and getId
 * returns the code. The overridden setText and setId do nothing, so both values change only
 * through the constructor or the bName and bkCode setters.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;

public class BankBean extends DialogListViewEntity {
    private String bName;
    private String bkCode;

    public BankBean(String bName, String bkCode) {
        this.bName = bName;
        this.bkCode = bkCode;
    }

    public String getbName() {
        return bName;
    }

    public void setbName(String bName) {
        this.bName = bName;
    }

    public String getBkCode() {
        return bkCode;
    }

    public void setBkCode(String bkCode) {
        this.bkCode = bkCode;
    }

    @Override
    public String getText() {
        return bName;
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public void setId(String id) {

    }

    @Override
    public String getId() {
        return bkCode;
    }
}
