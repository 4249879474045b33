/*
 * Sends a login-password check from a RequestCheckLoginPwdBean with the CHECK_LOGIN_PWD bitmap and
 * reports the outcome as a ResponseCheckLoginPwdBean. send packs the bean's operator code, login
 * key, field 4 and field5 under the login MAC type. It transmits with SocketCore.send and passes
 * the reply and the same macKey to parse. The result carries only a response code and, on failure,
 * error text.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * @category 验证登录密码
 * 
 */
public class BusinessCheckLoginPwdImpl extends BusinessInterface<ResponseCheckLoginPwdBean,RequestCheckLoginPwdBean>{

	/**
	 * The parsed array's index 0 is the response code. Index 1 is read only when that code is not
	 * "00".
	 */
	@Override
	protected ResponseCheckLoginPwdBean parse(String macKey, byte[] msg)
			throws Exception {
		ResponseCheckLoginPwdBean entity = new ResponseCheckLoginPwdBean();
		try {
			String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.CHECK_LOGIN_PWD, macKey, msg);
			// A null code also lands here, because the literal is compared against it rather than
			// the other way round.
			if (!"00".equals(retStr[0])) {
				entity.responseCode = retStr[0];
				entity.errorMsg = retStr[1];
			} else {
				// Success has no payload, so a one-entry array is enough on this path.
				entity.responseCode = retStr[0];
			}
		} catch (Exception e) {
			// Parser and indexing errors come back as this fixed-message ParseException with no
			// cause attached.
			throw new ParseException("parse response data error");
		}
		return entity;
	}

	@Override
	public ResponseCheckLoginPwdBean send(RequestCheckLoginPwdBean entity)
			throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.CHECK_LOGIN_PWD, 
				entity.operatorCode, entity.loginKey,
				entity.generateField4Data(), entity.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,entity.macKey, null, null);
		
		// The network call is outside any try block, so socket exceptions reach the caller of send
		// directly.
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

}
