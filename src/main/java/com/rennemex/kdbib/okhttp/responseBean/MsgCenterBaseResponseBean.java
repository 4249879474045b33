/*
 * Base for message-center responses, giving subclasses the code and msg fields.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class MsgCenterBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;

	@Override
	public String toString() {
		// Subclasses that override toString print only their own content, not code and msg.
		return "MsgCenterBaseResponseBean{" +
				"code='" + code + '\'' +
				", msg='" + msg + '\'' +
				'}';
	}
}
