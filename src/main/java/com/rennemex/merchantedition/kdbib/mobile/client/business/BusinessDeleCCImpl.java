/*
 * Sends a DELETE_CC request built from a RequestDeleCCBean and reports the result as a
 * ResponseDeleCCBean holding a response code and, on failure, error text. send packs under the
 * login MAC type, transmits with SocketCore.send and passes the reply and macKey to parse. Nothing
 * else is read from a successful reply.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestDeleCCBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseDeleCCBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 
 * 解绑卡
 * 
 */
public class BusinessDeleCCImpl extends BusinessInterface<ResponseDeleCCBean, RequestDeleCCBean>{

	/**
	 * The trailing nulls leave the optional slots of makePhoneMsg empty, and the request's own
	 * macKey is reused to decode the reply.
	 */
	@Override
	public ResponseDeleCCBean send(RequestDeleCCBean entity) throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.DELETE_CC,
				entity.operatorCode,
				entity.loginKey, 
				entity.generateField4Data(),
				entity.field5, 
				null, 
				null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				entity.macKey,
				null,
				null);
		
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

	/**
	 * Without a try block, exceptions from MobileMsgParser or from a too-short array reach the
	 * caller unwrapped instead of as ParseException.
	 */
	@Override
	protected ResponseDeleCCBean parse(String macKey, byte[] msg)
			throws Exception {
		ResponseDeleCCBean entity = new ResponseDeleCCBean();
		String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				PhoneBitmap.DELETE_CC, macKey, msg);
		// A non-"00" or null code reads retStr[1] as error text, so a failed reply needs two
		// entries.
		if (!"00".equals(retStr[0])) {
        	entity.responseCode = retStr[0];
        	entity.errorMsg = retStr[1];
        } else {
        	// Success only needs index 0, so a single-entry array is accepted.
        	entity.responseCode = retStr[0];
        }		
		return entity;
	}

}
