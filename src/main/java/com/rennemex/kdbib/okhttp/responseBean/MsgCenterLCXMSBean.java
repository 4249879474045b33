/*
 * Message-center response carrying a list of MsgCenterListVO entries; toString prints only that
 * list, not the inherited code and msg.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class MsgCenterLCXMSBean extends MsgCenterBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<MsgCenterListVO> content; // 消息中心列表数据

	@Override
	public String toString() {
		return "MsgCenterLCXMSBean{" +
				"content=" + content +
				'}';
	}
}
