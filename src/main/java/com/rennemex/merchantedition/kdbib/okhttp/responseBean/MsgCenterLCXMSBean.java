/*
 * Message-centre response whose content is a list of MsgCenterListVO messages, alongside the
 * inherited code and msg.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class MsgCenterLCXMSBean extends MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<MsgCenterListVO> content;

}
