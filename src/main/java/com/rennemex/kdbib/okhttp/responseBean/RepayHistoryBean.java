/*
 * Response listing RepayItemBean records under object; the constructor starts that list empty so
 * toString prints object=[] rather than null.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class RepayHistoryBean extends BaseResponseBean implements
		Serializable {

	public ArrayList<RepayItemBean> object;

	public RepayHistoryBean() {
		this.object = new ArrayList<>();
	}

	@Override
	public String toString() {
		return "RepayHistoryBean{" +
				"object=" + object +
				'}';
	}
}
