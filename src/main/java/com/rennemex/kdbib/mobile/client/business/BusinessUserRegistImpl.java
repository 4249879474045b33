/*
 * Registers a user without a login session. send derives a MAC key from one millisecond timestamp
 * with Md5.getTimeKey and builds an unlogin-mode PhoneBitmap.USER_REGIST message with the key, the
 * timestamp and the request's field 4 and 5 data. It sends the message through SocketCore.send,
 * and parse reads the reply with the same key. The result is only a response code, plus error text
 * when the code is not "00".
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUserRegistBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**
* <p>Title: 用户注册</p>
* <p>Description: 处理用户注册请求消息</p>
*/
public class BusinessUserRegistImpl extends BusinessInterface<ResponseUserRegistBean, RequestUserRegistBean>{
	
	public BusinessUserRegistImpl(){
		super();
	}
	
	@Override
	public ResponseUserRegistBean send(RequestUserRegistBean request) throws Exception {
		ResponseUserRegistBean response;
		/* 生成此次会话时间随机数 */
		String timeStamp = String.valueOf(System.currentTimeMillis());
		// The key from this timestamp signs the request and is handed to parse, so the reply is
		// verified against this exact request.
		String timeKey = Md5.getTimeKey(timeStamp);
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.USER_REGIST, null, null, request.generateField4Data(), 
				request.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, timeKey, timeStamp,null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.send(data);
		/*解析返回内容 */
		response = parse(timeKey, data);
		return response;
	}

	@Override
	protected ResponseUserRegistBean parse(String macKey,byte[] data) throws Exception {
		ResponseUserRegistBean response = new ResponseUserRegistBean();
		try{
			/*解析返回内容
			 0： 域4
			*/
			String[] respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.USER_REGIST, macKey,
					data);
			// A null or non-"00" code, such as "12", is stored, and respData[1] becomes errorMsg.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				// On success only the code is returned; the reply carries no further entries to
				// read.
				response.responseCode = respData[0];
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}

}
