/*
 * Sends a login-mode PhoneBitmap.TRANS message and returns the result as a ResponseTransBean. The
 * request supplies the operator code, login key, field 4 and 5 data and the MAC key. Unlike the
 * other handlers that use SocketCore, it sends through SocketCore.sendByPreConn. The reply is
 * parsed with the same MAC key, giving either error text or the 8583 message.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
* <p>Title: 交易请求</p>
* <p>Description: 处理交易请求消息</p>
*/
public class BusinessTransImpl extends BusinessInterface<ResponseTransBean, RequestTransBean>{
	
	public BusinessTransImpl(){
		super();
	}

	/**
	 * Uses SocketCore.sendByPreConn rather than SocketCore.send. request.macKey signs the message
	 * and is reused to parse the reply.
	 */
	@Override
	public ResponseTransBean send(RequestTransBean request) throws Exception {
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.TRANS, request.operatorCode, request.loginKey, 
				request.generateField4Data() , request.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.sendByPreConn(data);
		/*解析返回内容， 目前包括域4， 域64 */
		return parse(request.macKey, data);
	}

	
	@Override
	protected ResponseTransBean parse(String macKey,byte[] data) throws Exception {
		ResponseTransBean response = new ResponseTransBean();
		try{
			/**
			 * 解析返回内容， 目前包括域4， 域64 
			 */
			String[] respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.TRANS, macKey, data);
			// A null or non-"00" code, such as "51", is stored as is, and respData[1] goes into
			// errorMsg.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				response.responseCode = respData[0];
				// On success, respData[1] is converted with ISO8583Utile.hexStringToByte. A
				// conversion exception is turned into ParseException below.
				response.msg8583 = ISO8583Utile.hexStringToByte(respData[1]);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}

}
