/*
 * One message-centre message made of server fields plus a local _id, with toString writing every
 * field on one line.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class MsgCenterListVO implements Serializable {
    private static final long serialVersionUID = 1L;
    public int _id;//数据库中的id
    /**
     * id, announceId and userRead are boxed Integers, so they may be null, and toString then
     * prints null; _id is a primitive that defaults to 0.
     */
    public Integer id;//消息的id号
    public String userNo;//用户号
    public String contentTxt;
    public String title;
    public String summary;
    public String sendTime;
    public String msgGroup;//301 系统通知  210 安全提醒  302 营销提醒
    public Integer announceId;//用于查看消息详情时，服务端判断是否需要标记此消息为已读
    public String createTime;
    public String url;
    public Integer userRead;//0表示未读；1表示已读

    @Override
    public String toString() {
        // The label for userRead is printed as user_read.
        return "MsgCenterListVO [_id=" + _id + ", id=" + id + ", userNo="
                + userNo + ", contentTxt=" + contentTxt + ", title=" + title
                + ", summary=" + summary + ", sendTime=" + sendTime
                + ", msgGroup=" + msgGroup + ", announceId=" + announceId
                + ", createTime=" + createTime + ", url=" + url + ", user_read="
                + userRead + "]";
    }

}
