/*
 * Base response holding a returnCode and returnMsg pair.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Desc:基础返回数据结构
 */

public class NewBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String returnCode;
	public String returnMsg;

	/**
	 * 打印显示记录信息
	 */
	@Override
	public String toString() {
		// Appends the code and then the message with no separator, skipping each one when it is
		// null or empty. For example, 00 and ok give 00ok, and both empty give an empty string.
		StringBuffer buffer = new StringBuffer();

		if(!TextUtils.isEmpty(this.returnCode)){
			buffer.append(returnCode);
		}

		if(!TextUtils.isEmpty(this.returnMsg)){
			buffer.append(returnMsg);
		}

		return buffer.toString();
	}
}
