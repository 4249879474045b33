/*
 * Serializable record for one message-center entry, with a local _id, a server id, content and
 * display text, group and timing fields, a url, a read marker and redirect parameters.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * 消息中心列表数据
 *
 */
public class MsgCenterListVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive int, so it reads 0 when unset, while id, announceId and userRead are Integer and
	 * stay null; toString prints those as id=null.
	 */
	public int _id; // 数据库中生成的Id
	public Integer id;
	public String userNo;       // 用户号
	public String contentTxt;   // 消息详情-消息内容
	public String title;    // 消息中心列表显示-消息标题
	public String summary;  // 消息中心列表显示-消息摘要
	public String sendTime; // 消息发送的时间
	public String msgGroup; // 消息所属分组
	public Integer announceId;  // 消息所属公告表
	public String createTime;   // 消息创建时间
	public String url;
	public Integer userRead;   // 是否已读
	public String redirectParams;

	@Override
	public String toString() {
		return "MsgCenterListVO{" +
				"_id=" + _id +
				", id=" + id +
				", userNo='" + userNo + '\'' +
				", contentTxt='" + contentTxt + '\'' +
				", title='" + title + '\'' +
				", summary='" + summary + '\'' +
				", sendTime='" + sendTime + '\'' +
				", msgGroup='" + msgGroup + '\'' +
				", announceId=" + announceId +
				", createTime='" + createTime + '\'' +
				", url='" + url + '\'' +
				", userRead=" + userRead +
				", redirectParams='" + redirectParams + '\'' +
				'}';
	}
}
