/*
 * Maps each request kind to a bitmap byte, which marks the fields MobileMsgPackager must write,
 * and to the message type string sent after that byte. exist passes bit testing to
 * ByteUtil.getBitMap, and getMsgType reads a static table filled once when the class loads.
 */
package com.rennemex.kdbib.mobile.client.message;

import java.util.HashMap;
import java.util.Map;

/**
 * 终端运营协议报文
 */

public enum PhoneBitmap {

	/**
	 * Each constant's byte comes from Bit, and many constants share a bitmap, differing only in
	 * message type.
	 */
	ISUHA_API_PARAM_INIT(Bit.byte_1458),
	
	ISUHA_API_TRANS(Bit.byte_14568),
	
	ISUHA_API_SIGN(Bit.byte_14568),
	
	TRANS(Bit.byte_123458), 
	
	UPDATE_PARAMS(Bit.byte_123458),
	
	UPDATE_PARAMS_TRY(Bit.byte_123458),
	
	ORDER_LIST(Bit.byte_123458), 
	
	GET_SIGN(Bit.byte_123458),
	
	ORDER_SETTLE_LIST(Bit.byte_123458), 
	
	NOTIFICATION_LIST(Bit.byte_12358), 
	
	UPDATE_APP(Bit.byte_123458),
	
	ORDER_MORE_LIST(Bit.byte_123458),
	
	SIGN_PIC(Bit.byte_1234568),
	
	USUAL_QUESTION(Bit.byte_1458),
	
	CHECK_LOGIN_PWD(Bit.byte_123458),
	
	SEND_REVERSAL_DATA(Bit.byte_1458),
	
	CHANGE_PWD(Bit.byte_123458),
	
	SETTLE_CARD_LIST(Bit.byte_12358), 
	
	FIND_STATE_LIST(Bit.byte_1458), 
	
	BANK_NAME_AUTO_COMPLETE(Bit.byte_1458),
	
	VERIFY_CODE(Bit.byte_1458),
	
	USER_REGIST(Bit.byte_1458),
	
	DEVICE_BIND(Bit.byte_123458),
	
	CREDIT_CARD_PAY_BACK(Bit.byte_123458),
	
	BIND_CC(Bit.byte_123458),
	
	REPAY_HISTORY(Bit.byte_123458),
	
	DELETE_CC(Bit.byte_123458),
	
	MOBILE_RECHARGE(Bit.byte_123458),
	
	BALANCE_SEARCH(Bit.byte_123458),
	
	GET_CARDINFO(Bit.byte_123458),
	
	GET_RECHARGEAMOUNT(Bit.byte_123458),
	
	GET_MR_HISTORY(Bit.byte_123458),
	
	CUSTOMER_STISTIC(Bit.byte_123458),
	
	LEFU_TONG_LOGIN(Bit.byte_1458),
	
	LEFU_TONG_LOGOUT(Bit.byte_123458),
	
	DEV_MERCHANT_BIND(Bit.byte_123458),
	
	KC_ACCOUNT(Bit.byte_123458),
	
	KC_SJCZ_SING(Bit.byte_1234568),
	
	NFC_SIGN(Bit.byte_123458),
	
	NFC_TRANS(Bit.byte_1234568);


	/**
	 * This byte holds the field flags, and MobileMsgPackager writes it unchanged as the first byte
	 * of the packet.
	 */
	private final byte bitmap;

	PhoneBitmap(byte b) {
		this.bitmap = b;
	}

	public byte getValue() {
		return bitmap;
	}


	/**
	 * The result depends only on the argument, not on the constant it is called on; every constant
	 * has an entry, so null comes back only for a null argument.
	 */
	public String getMsgType(PhoneBitmap bitmap) {
		return TO_MSG_TYPE.get(bitmap);
	}
      
	/**
	 * Takes a field number, 1 to 8 in MobileMsgPackager's calls, and tests that bit of the byte
	 * through ByteUtil.getBitMap.
	 */
	public boolean exist(int filedLength) {
		return ByteUtil.getBitMap(this.bitmap).get(filedLength);
	}
	
	/**
	 * Entries are written only in the static block below, which runs after all constants exist.
	 */
	private static final Map<PhoneBitmap, String> TO_MSG_TYPE = new HashMap<PhoneBitmap, String>();

	static {
		TO_MSG_TYPE.put(ISUHA_API_PARAM_INIT, "0035"); // 应用参数初始化
		TO_MSG_TYPE.put(ISUHA_API_TRANS, "0043"); // 提交交易
		TO_MSG_TYPE.put(ISUHA_API_SIGN, "0037"); // 提交交易签名
		TO_MSG_TYPE.put(TRANS, "0003"); // 银行卡交易
		TO_MSG_TYPE.put(UPDATE_PARAMS, "0004"); // 参数更新
		TO_MSG_TYPE.put(ORDER_LIST, "0005"); // 交易流水列表
		TO_MSG_TYPE.put(ORDER_SETTLE_LIST, "0006"); // 交易结算列表
		TO_MSG_TYPE.put(NOTIFICATION_LIST, "0007"); // 消息列表
		TO_MSG_TYPE.put(ORDER_MORE_LIST, "0009"); // 交易流水列表
		TO_MSG_TYPE.put(SIGN_PIC, "0010"); // 提交签名图片
		TO_MSG_TYPE.put(USUAL_QUESTION, "0011"); // 常见问题
		TO_MSG_TYPE.put(CHECK_LOGIN_PWD, "0012"); // 登录验证
		TO_MSG_TYPE.put(SEND_REVERSAL_DATA, "0013"); // 冲正
		TO_MSG_TYPE.put(CHANGE_PWD, "0014"); // 修改密码
		TO_MSG_TYPE.put(SETTLE_CARD_LIST, "0015"); // 收款银行卡列表
		TO_MSG_TYPE.put(FIND_STATE_LIST, "0016"); // 查找银行卡网点地址对应的状态列表
		TO_MSG_TYPE.put(BANK_NAME_AUTO_COMPLETE, "0017"); // 银行名称（模糊）自动补全
		TO_MSG_TYPE.put(VERIFY_CODE, "0018"); // 获取验证码
		TO_MSG_TYPE.put(USER_REGIST, "0019"); // 用户注册
		TO_MSG_TYPE.put(DEVICE_BIND, "0020"); // 终端绑定
		TO_MSG_TYPE.put(CREDIT_CARD_PAY_BACK, "0021"); // 信用卡还款
		TO_MSG_TYPE.put(GET_SIGN, "0022");
		TO_MSG_TYPE.put(BIND_CC, "0023"); // 绑定信用卡
		TO_MSG_TYPE.put(REPAY_HISTORY, "0024"); // 查询信用卡还款历史记录
		TO_MSG_TYPE.put(DELETE_CC, "0025"); // 删除信用卡
		
		TO_MSG_TYPE.put(KC_ACCOUNT, "0045");
		TO_MSG_TYPE.put(KC_SJCZ_SING, "0046"); // 手机充值签字
		
		TO_MSG_TYPE.put(NFC_TRANS, "0050"); // nfc 交易
		TO_MSG_TYPE.put(NFC_SIGN, "0051"); // nfc 签字
		
		TO_MSG_TYPE.put(BALANCE_SEARCH, "0027"); // 查询余额
		TO_MSG_TYPE.put(GET_CARDINFO, "0028");//查询卡信息
		TO_MSG_TYPE.put(GET_RECHARGEAMOUNT, "0031");//获取充值金额列表
		TO_MSG_TYPE.put(MOBILE_RECHARGE, "0032");//话费充值
		TO_MSG_TYPE.put(GET_MR_HISTORY, "0033");//获取话费充值历史记录
		TO_MSG_TYPE.put(CUSTOMER_STISTIC, "0038");//用户统计记录
		TO_MSG_TYPE.put(LEFU_TONG_LOGIN, "0039");//账号登录
		TO_MSG_TYPE.put(LEFU_TONG_LOGOUT, "0040");//账号登出
		// UPDATE_APP and ISUHA_API_TRANS both map to "0043", so a message type alone does not
		// identify the constant.
		TO_MSG_TYPE.put(UPDATE_APP, "0043");// 应用程序更新（更新应用程序）
		TO_MSG_TYPE.put(DEV_MERCHANT_BIND, "0044");// 商户设备绑定
		TO_MSG_TYPE.put(UPDATE_PARAMS_TRY, "0059");
		
	}
	
	

	/**
	 * Counting the most significant bit as field 1, each value sets the fields in its name: 0x99
	 * is 10011001, fields 1, 4, 5 and 8, and 0xF9 is 11111001, fields 1 to 5 and 8. Read this way,
	 * every value sets fields 1, 5 and 8, which MobileMsgPackager requires.
	 */
	private final static class Bit {
		private static final byte byte_1458 = (byte) 0x99;
		private static final byte byte_14568 = (byte) 0x9D;
		private static final byte byte_12358 = (byte) 0xE9;
		private static final byte byte_123458 = (byte) 0xF9;
		private static final byte byte_1234568 = (byte) 0xFD;
	}

	
	

}
