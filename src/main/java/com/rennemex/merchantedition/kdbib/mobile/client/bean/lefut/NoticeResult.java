/*
 * Wraps a list of NoticeVO entries; the list is null until assigned.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

/**
 *公告结果返回
 */
public class NoticeResult {

	public List<NoticeVO> noticeList;
	
}
