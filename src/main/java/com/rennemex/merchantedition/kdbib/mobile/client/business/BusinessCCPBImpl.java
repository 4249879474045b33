/*
 * Sends a request built from a RequestTransBean with the CREDIT_CARD_PAY_BACK bitmap and returns a
 * ResponseTransBean. On success that bean holds the decoded 8583 message bytes. It packs like the
 * balance query but transmits through SocketCore.sendByPreConn rather than SocketCore.send. The
 * reply is decoded with the same bitmap, the login MAC type and the request's macKey.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
 * 信用卡还款
 * 
 *
 */
public class BusinessCCPBImpl extends BusinessInterface<ResponseTransBean, RequestTransBean>{

	/**
	 * Index 0 of the parsed array is the response code. Index 1 is error text on failure or a
	 * hex-encoded 8583 message on success.
	 */
	@Override
	protected ResponseTransBean parse(String macKey, byte[] msg) throws Exception {
		ResponseTransBean entity = new ResponseTransBean();
        try {
			String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.CREDIT_CARD_PAY_BACK, macKey, msg);		
			// Any code other than the exact string "00", including null, is treated as a failure.
			if (!"00".equals(retStr[0])) {
            	entity.responseCode = retStr[0];
            	entity.errorMsg = retStr[1];
            } else {
            	entity.responseCode = retStr[0];
                // hexStringToByte runs inside the try, so bad hex text is reported as
                // ParseException instead of its own exception type.
                entity.msg8583 = ISO8583Utile.hexStringToByte(retStr[1]);
            }		
        } catch (Exception e) {
            // The original exception is not attached, so every parsing failure looks the same to
            // the caller.
            throw new ParseException("parse response data error");
        }
		return entity;
	}

	@Override
	public ResponseTransBean send(RequestTransBean entity) throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.CREDIT_CARD_PAY_BACK, 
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
		
		// This is the only send in the package that goes through sendByPreConn. Exceptions from it
		// propagate out of send unwrapped.
		byte[] retMsg = SocketCore.sendByPreConn(msg);
		return parse(entity.macKey,retMsg);
	}
	
}
