/*
 * Requests a sales slip image for the KC_SJCZ_SING business and returns the server's bytes in a
 * ResponseSignPicBean. send signs the message with the login MAC mode and the bean's macKey and
 * includes the purchase time from the request bean. It sends the message through SocketCore and
 * passes the reply, with the same key, to parse. parse keeps the response code and, only on "00",
 * converts the payload string into the raw msg8583 byte array.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
 * 客户端向服务器请求签购单图片
 */
public class BusinessSJCzSignPicImpl extends BusinessInterface<ResponseSignPicBean,RequestSignPicBean> {
	@Override
	public ResponseSignPicBean send(RequestSignPicBean requestBean) throws Exception {
		// Unlike the list requests, this one fills the purchase-time slot from getPurchaseTime.
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.KC_SJCZ_SING, requestBean.operatorCode, 
				requestBean.loginKey, requestBean.generateField4Data(), requestBean.field5, requestBean.getPurchaseTime(),
				null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
		byte[] response = SocketCore.send(requestPhoneMsg);
		return parse(requestBean.macKey, response);
	}

	@Override
	protected ResponseSignPicBean parse(String macKey, byte[] response) throws Exception {
		ResponseSignPicBean responseBean = new ResponseSignPicBean();
		// Any exception raised here becomes a ParseException with a fixed message, which also
		// covers a payload that ISO8583Utile.hexStringToByte cannot convert.
		try{
		String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
				PhoneBitmap.SIGN_PIC, macKey, response);
		// A code other than "00" stores index 1 as errorMsg and leaves msg8583 null, so callers
		// must check responseCode before using the bytes.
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
