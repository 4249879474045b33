/*
 * Message-center response listing unread counts per message group, each entry a time, a group and
 * a count, all as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息中心各消息Group的消息未读数
 *
 */
public class MsgCenterGroupUnreadBean extends MsgCenterBaseResponseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; toString then prints content=null and omits the inherited code and msg.
     */
    public List<MsgGroupUnread> content;

    @Override
    public String toString() {
        return "MsgCenterGroupUnreadBean{" +
                "content=" + content +
                '}';
    }

    /**
     * 消息不同消息分组的未读消息数
     */
    public static class MsgGroupUnread {
        /**
         * MsgGroupUnread is static, so entries exist without an outer bean; num is text, so "2"
         * plus "3" concatenates to "23" unless parsed first.
         */
        public String dateTime; // 系统时间
        public String msgGroup; // 消息分组
        public String num;      // 未读消息数

        @Override
        public String toString() {
            return "MsgGroupUnread{" +
                    "dateTime='" + dateTime + '\'' +
                    ", msgGroup='" + msgGroup + '\'' +
                    ", num='" + num + '\'' +
                    '}';
        }
    }

}
