/*
 * Sends a request built from a RequestBindCCBean with the BIND_CC bitmap and turns the reply into
 * a ResponseBindCCBean carrying a list of credit card beans. send packs the bean's operator code,
 * login key, field 4 and field5 under the login MAC type. It blocks on SocketCore.send and hands
 * the reply and the same macKey to parse. parse selects the branch from the response code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestBindCCBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseBindCCBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * @category 查询绑定信用卡
 * 
 */
public class BusinessBindCCImpl extends BusinessInterface<ResponseBindCCBean, RequestBindCCBean>{

	/**
	 * The success payload at index 1 is text that JsonParser converts, not hex bytes as in the
	 * balance query.
	 */
	@Override
	protected ResponseBindCCBean parse(String macKey, byte[] msg)
			throws Exception {
		ResponseBindCCBean entity = new ResponseBindCCBean();
        try {
            String[] retStr;
			retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.BIND_CC, macKey, msg);
            // For any code other than "00", including null, only the code and the error text are
            // kept, and creditCardBeanList is left unset here.
            if (!"00".equals(retStr[0])) {
            	entity.errorMsg = retStr[1];
            	entity.responseCode = retStr[0];
            } else {
            	entity.responseCode = retStr[0];
            	// Errors thrown by JsonParser for malformed text fall into the catch below and
            	// surface as ParseException.
            	entity.creditCardBeanList = JsonParser.getCreditCardBeanList(retStr[1]);
            }
        } catch (Exception e) {
            // The cause is not chained, so the caller sees only this fixed message, whether
            // parsing, indexing or JSON conversion failed.
            throw new ParseException("parse response data error");
        }
		return entity;
	}

	@Override
	public ResponseBindCCBean send(RequestBindCCBean entity) throws Exception {
		
		byte[] msg = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.BIND_CC, 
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
		
		// The network call sits outside any try block, so socket errors propagate from send
		// unchanged.
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

}
