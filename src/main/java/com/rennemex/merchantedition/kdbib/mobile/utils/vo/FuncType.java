/*
 * Holds int codes for app functions in ranges: 1–9 for account and setting items, 16–19 for record
 * lists, 20–25 for message center entries, and 113–115 for limit and gesture settings.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

public class FuncType {
	
	public final static int MY_RIGHTS = 8;//我的权限
	public final static int APP_UPDATE = 7;//应用升级
	public final static int FINANCE_PRODUCT = 6;//理财产品
	public final static int ONLINE_SERVICE = 5;//在线服务
	public final static int DROID_SERVICE = 4;//安卓微服务
	public final static int OWNED_DEVICE = 3;//拥有设备
	public final static int SETTLE_CARD = 2;//结算卡
	public final static int CHANGE_PWD = 1;//修改密码
	/**
	 * Has the same value 8 as MY_RIGHTS, so a code of 8 alone can't tell them apart, and a switch
	 * can't have a case for both.
	 */
	public final static int TRANS_SUM=8;//转账汇总,充值
	public final static int TRANS_LIST=9;//转账记录、
	
	
	public final static int MY_T0LIMIT = 113;//T0限额
	public final static int GESTURE = 114;//设置手势密码
	public final static int CHANGE_GESTURE = 115;//修改手势密码
	
	
	public final static int PAY_LIST = 16;//支付记录 
	public final static int CCPB_LIST = 17;//信用卡记录 
	public final static int SJCZ_LIST = 18;//手机充值记录 
	public final static int FINANCE_LIST = 19;//理财记录 

	
	
	public final static int MSG_CENTER_LICAI=20;//消息中心理财记录--信用卡试用购
	public final static int MSG_CENTER_LESHOU=21;//消息中心--融资试用购
	public final static int MSG_CENTER_CREDIT_CARD=22;//消息中心--还款记录
	public final static int MSG_CENTER_GONGGAO=23;//消息中心--公告
	public final static int MSG_CENTER_OLD_GONGGAO=24;//旧版本的消息中心公告
	public final static int MSG_CENTER_SETTLEMENT_QUOTA=25;//消息中心--结算额度


	/**
	 * Hex literal equal to 39321, far outside every other range here.
	 */
	public final static int OTHER_FUNC = 0x9999;//其它功能
	
}
