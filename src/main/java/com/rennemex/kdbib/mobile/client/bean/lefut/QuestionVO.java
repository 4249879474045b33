package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * 密码保护问题
 * 
 * 
 *
 */
public class QuestionVO {

	/**
	 * 问题ID
	 */
	public String qId;
	
	/**
	 * 问题
	 */
	public String question;
	
	/**
	 * 答案
	 */
	public String answer;
	
}
