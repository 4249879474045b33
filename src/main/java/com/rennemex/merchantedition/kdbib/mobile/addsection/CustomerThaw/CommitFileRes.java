package com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw;

import com.rennemex.merchantedition.kdbib.mobile.newwebframe.model.BaseModel;

/**
 * Answer to the thaw application (accountThaw/applyAccountThaw): code "00" when the pictures are
 * taken, else the host's reason in msg.
 */
public class CommitFileRes extends BaseModel {
    /**
     * msg is shown as the failure text when code is not "00".
     */
    public String msg;
    public String data;
}
