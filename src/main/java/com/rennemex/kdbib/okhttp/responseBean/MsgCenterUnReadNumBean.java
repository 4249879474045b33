/*
 * Message-center response whose toString joins its three string fields.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 消息中心未读消息的返回的数据
 *
 */
public class MsgCenterUnReadNumBean extends MsgCenterBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String  content; // 消息的数字
	public String  isSend;  // 是否发送了推送
	public String  url;     // 跳转的url

	@Override
	public String toString() {

		// Appends each field that is neither null nor empty, with no separators: content "3",
		// isSend "1" and url null give "31", and all three empty give "".
		StringBuffer buffer = new StringBuffer();
		if (!TextUtils.isEmpty(content)) {
			buffer.append(content);
		}
		if (!TextUtils.isEmpty(isSend)) {
			buffer.append(isSend);
		}
		if (!TextUtils.isEmpty(url)) {
			buffer.append(url);
		}
		return buffer.toString();
	}
}
