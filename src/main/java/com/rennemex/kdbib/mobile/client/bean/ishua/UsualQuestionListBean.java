/*
 * Groups usual questions under a service type title. toString includes each question through its
 * own toString.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.util.List;

public class UsualQuestionListBean {

	public String serviceTypeTitle;
	
	public List<UsualQuestion> list;

	@Override
	public String toString() {
		return "UsualQuestionListBean [serviceTypeTitle=" + serviceTypeTitle
				+ ", list=" + list + "]";
	}
	
	
}
