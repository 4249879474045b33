/*
 * Integer identifiers for app functions, list screens and message-center categories, held as plain
 * constants. The values are not unique keys: MY_RIGHTS and TRANS_SUM both equal 8, so a check
 * against either also matches the other.
 */
package com.rennemex.kdbib.mobile.utils.vo;

/**
 * 功能类型列表
 */
public class FuncType {

	/**
	 * 修改密码
	 */
	public static final int CHANGE_PWD = 1;

	/**
	 * 结算卡
	 */
	public static final int SETTLE_CARD = 2;
	/**
	 * 已拥有的设备
	 */
	public static final int OWNED_DEVICE = 3;
	/**
	 * Has no doc comment; its meaning comes only from where callers use it.
	 */
	public static final int DROID_SERVICE = 4;
	/**
	 * 网上客服
	 */
	public static final int ONLINE_SERVICE = 5;

	/**
	 * 理财产品
	 */
	public static final int FINANCE_PRODUCT = 6;

	/**
	 * APP升级
	 */
	public static final int APP_UPDATE = 7;

	/**
	 * 我的权益
	 */
	public static final int MY_RIGHTS = 8;

	/**
	 * 交易汇总
	 */
	public static final int TRANS_SUM = 8;

	/**
	 * 刷卡交易流水
	 */
	public static final int TRANS_LIST = 9;

	/**
	 * 消息中心 
	 */

	public static final int MSG_CENTER_CREDIT_CARD = 22;
	// 公告
	public static final int MSG_CENTER_GONGGAO = 23;
	// 旧的公告
	public static final int MSG_CENTER_OLD_GONGGAO = 24;
	// 结算额度
	public static final int MSG_CENTER_SETTLEMENT_QUOTA = 25;
	// 理财
	public static final int MSG_CENTER_LICAI = 20;

	// 活动提醒
	public static final int MSG_CENTER_ACTIVITY_REMIND = 32;

	/**
	 * List-screen identifiers take the run 16 to 19, just below MSG_CENTER_LICAI at 20.
	 */
	public static final int PAY_LIST = 16;
	public static final int CCPB_LIST = 17;
	public static final int SJCZ_LIST = 18;
	public static final int FINANCE_LIST = 19;

	/**
	 * 我的T0额度
	 */
	public static final int MY_T0LIMIT = 113;

	/**
	 * 手势
	 */
	public static final int GESTURE = 114;

	/*
	 * 变更手势密码
	 */
	public static final int CHANGE_GESTURE = 115;

	// 其他功能集合
	public static final int OTHER_FUNC = 39321;

}
