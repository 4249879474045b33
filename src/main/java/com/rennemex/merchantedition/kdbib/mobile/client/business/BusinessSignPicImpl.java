/*
 * Requests a sales slip image after login and returns the server's bytes in a ResponseSignPicBean.
 * send packs the request with the SIGN_PIC bitmap, the login MAC mode and the bean's macKey, and
 * adds the purchase time. It sends the message through SocketCore and passes the reply and the
 * same key to parse. parse uses SIGN_PIC again, keeps the response code and, on "00" only, turns
 * the payload string into the msg8583 byte array.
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
public class BusinessSignPicImpl extends BusinessInterface<ResponseSignPicBean,RequestSignPicBean> {
	@Override
	public ResponseSignPicBean send(RequestSignPicBean requestBean) throws Exception {
		// getPurchaseTime fills the slot that most other businesses leave null; operator code and
		// login key bind the request to the session.
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.SIGN_PIC, requestBean.operatorCode,
				requestBean.loginKey, requestBean.generateField4Data(), requestBean.field5, requestBean.getPurchaseTime(),
				null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
		byte[] response = SocketCore.send(requestPhoneMsg);
		return parse(requestBean.macKey, response);
	}

	@Override
	protected ResponseSignPicBean parse(String macKey, byte[] response) throws Exception {
		ResponseSignPicBean responseBean = new ResponseSignPicBean();
		try{
		// Any exception here, including a payload that hexStringToByte cannot convert, is turned
		// into a ParseException with a fixed message.
		String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
				PhoneBitmap.SIGN_PIC, macKey, response);
		// A code other than "00" keeps index 1 as errorMsg and leaves msg8583 null.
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
