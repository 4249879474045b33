package com.rennemex.kdbib.mobile.client.bean.ishua;

/**
 * code is "00" or "01"; the other codes are strings listed per field.
 */
public class T0ProgressData {
	/**
	 * 成功为00，失败为01
	 */
	public String code;

	/**
	 * 失败原因
	 */
	public String msg;

	/**
	 * 01为传统POS，02为蓝牙POS
	 */
	public String posType;

	/**
	 * 01-借记卡鉴权和银联在线支付中；02-提交申请中；03-摇一摇
	 */
	public String resultCode;

	/**
	 * 01 可以开通T+0；02 不能开通T+0 03-不能开通借贷通，租车付
	 */
	public String hasProduct;
}
