/*
 * Wraps the list of announcements, each a NoticeVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class NoticeResult{
	
	/**
	 * 公告列表
	 */
	public List<NoticeVO> bulletinList;
}
