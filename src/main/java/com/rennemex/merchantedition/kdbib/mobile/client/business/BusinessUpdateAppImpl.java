/*
 * Asks the server, for a logged-in operator, for app update data and fills a ResponseUpdateAppBean
 * from the reply. send packs the request with the UPDATE_APP bitmap, the login MAC mode and the
 * bean's macKey. It sends the message through SocketCore and passes the reply and the same key to
 * parse. When the code is "00", parse hands the payload string to the response bean's own parse
 * method instead of decoding it here.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestUpdateAppBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseUpdateAppBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * The type parameters give the response bean first and the request bean second, the same order as
 * the other businesses.
 */
public class BusinessUpdateAppImpl extends BusinessInterface<ResponseUpdateAppBean, RequestUpdateAppBean>{
	
	@Override
	public ResponseUpdateAppBean send(RequestUpdateAppBean requestBean) throws Exception {
		// The purchase-time slot and the trailing optional slots are passed as null.
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_APP, requestBean.operatorCode, 
				requestBean.loginKey, requestBean.generateField4Data(), requestBean.field5, null, null, 
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
		byte[] response = SocketCore.send(requestPhoneMsg);
		return parse(requestBean.macKey, response);
	}

	@Override
	protected ResponseUpdateAppBean parse(String macKey, byte[] response) throws Exception {
		ResponseUpdateAppBean responseBean = new ResponseUpdateAppBean();
		// Exceptions from MobileMsgParser or from responseBean.parse are all replaced by a
		// ParseException with a fixed message.
		try{
		String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
				PhoneBitmap.UPDATE_APP, macKey, response);
		// On a code other than "00" only responseCode is set; index 1 is not read, so errorMsg
		// stays unset.
		if(!"00".equals(parseResponse[0])){
			responseBean.responseCode = parseResponse[0];
		}else{
			responseBean.responseCode = parseResponse[0];
			responseBean.parse(parseResponse[1]);
		}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return responseBean;
	}


}
