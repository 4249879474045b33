/*
 * Serializable holder for a withdrawal progress query: result flag, status code, message, terminal
 * type and product flag, all as strings.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class T0ProgressData  implements Serializable{
	//结果标志
	public String resultCode;
	
	//提现是否完成，00表示成功，91表示正在处理中，其余表示失败
	public String code;
	
	//结果描述
	public String msg;
	
	//终端类型
	public String posType;
	
	//为空表示符合提现条件
	public String hasProduct;

}
