/*
 * Wraps the list of password protection questions, each a QuestionVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class DroiderResult{
	
	/**
	 * 密码保护问题列表
	 */
	public ArrayList<QuestionVO> qstnList;
	
}
