/*
 * Sends a payment transaction for a logged-in operator and returns the server's raw reply bytes in
 * a ResponseTransBean. send packs the request with the TRANS bitmap, the login MAC mode and the
 * bean's macKey. It sends the message through SocketCore.sendByPreConn instead of SocketCore.send,
 * then passes the reply and the same key to parse. parse keeps the response code and, on "00",
 * converts the payload string into msg8583 for the caller to decode further.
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
 * 交易业务
 */
public class BusinessTransImpl extends BusinessInterface<ResponseTransBean,RequestTransBean> {
	@Override
	public ResponseTransBean send(RequestTransBean requestBean) throws Exception {
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.TRANS, requestBean.operatorCode, 
				requestBean.loginKey,requestBean.generateField4Data(), requestBean.field5, null, 
				null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
		// This is the only business in this group that sends through sendByPreConn; the rest use
		// SocketCore.send.
		byte[] response = SocketCore.sendByPreConn(requestPhoneMsg);
		return parse(requestBean.macKey, response);
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] response) throws Exception {
		ResponseTransBean responseBean = new ResponseTransBean();
		// Every failure here, including a payload that hexStringToByte cannot convert, becomes a
		// ParseException with a fixed message.
		try{
		String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
				PhoneBitmap.TRANS, macKey, response);
		// A code other than "00" stores index 1 as errorMsg and leaves msg8583 null.
		if(!"00".equals(parseResponse[0])){
			responseBean.responseCode = parseResponse[0];
			responseBean.errorMsg = parseResponse[1];
		}else{
			responseBean.responseCode = parseResponse[0];
			responseBean.msg8583 = ISO8583Utile.hexStringToByte(parseResponse[1]);
		}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return responseBean;
	}
	
}
