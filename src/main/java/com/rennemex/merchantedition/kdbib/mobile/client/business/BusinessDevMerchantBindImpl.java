/*
 * Sends a DEV_MERCHANT_BIND request built from a RequestDevMerchantBean and returns a
 * ResponseDevMerchantBean holding only the reply's response code. send packs under the login MAC
 * type, transmits with SocketCore.send and hands the reply and macKey to parse. Unlike most
 * classes in the package, parse does not branch on the code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestDevMerchantBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseDevMerchantBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 设备绑定业务请求类
 * 
 *
 */
public class BusinessDevMerchantBindImpl extends BusinessInterface<ResponseDevMerchantBean, RequestDevMerchantBean> {

	@Override
	public ResponseDevMerchantBean send(RequestDevMerchantBean entity) throws Exception {
		// The trailing nulls leave those optional message slots empty, matching the other request
		// classes.
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEV_MERCHANT_BIND, 
				entity.operatorCode, entity.loginKey,
				entity.generateField4Data(), entity.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,entity.macKey, null, null);
		
		// Socket errors are not caught here and propagate out of send unchanged.
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

	/**
	 * parse stores retStr[0] whatever its value and never sets errorMsg. Callers must therefore
	 * test responseCode themselves, and failure text from the server is not kept.
	 */
	@Override
	protected ResponseDevMerchantBean parse(String macKey, byte[] msg) throws Exception {
		ResponseDevMerchantBean entity = new ResponseDevMerchantBean();
		try {
			String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.DEV_MERCHANT_BIND, macKey, msg);
			// Only index 0 is read, so a one-entry array always parses.
			entity.responseCode = retStr[0];
		} catch (Exception e) {
			// A parser error or an empty array becomes this fixed-message ParseException without
			// its cause.
			throw new ParseException("parse response data error");
		}
		return entity;
	}

}
