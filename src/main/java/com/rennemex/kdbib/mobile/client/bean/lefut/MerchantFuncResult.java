/*
 * Wraps the list of home screen function blocks, each a MerchantFuncVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class MerchantFuncResult{
	
	/**
	 * 功能列表
	 */
	public List<MerchantFuncVO> funcList;
	
	
}
