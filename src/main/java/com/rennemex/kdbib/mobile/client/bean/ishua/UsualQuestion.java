/*
 * Holds one question and its answer; toString prints both.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

public class UsualQuestion {

	public String question;
	
	public String answer;

	@Override
	public String toString() {
		return "UsualQuestion [question=" + question + ", answer=" + answer
				+ "]";
	}
	
	
}
