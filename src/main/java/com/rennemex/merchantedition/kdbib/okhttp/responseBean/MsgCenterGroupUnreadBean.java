/*
 * Message-centre response whose content lists one MsgGroupUnread entry per message group, each
 * holding the group, a count and a time as strings.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class MsgCenterGroupUnreadBean extends MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<MsgGroupUnread> content;

    public static class MsgGroupUnread {
        public String msgGroup;
        public String num;
        public String dateTime;
    }


}
