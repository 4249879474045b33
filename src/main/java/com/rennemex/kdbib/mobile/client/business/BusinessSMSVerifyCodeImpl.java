/*
 * Asks for an SMS verification code without a login session and returns it in a
 * ResponseSMSVerifyCodeBean. send reads the clock once, derives a MAC key from that timestamp with
 * Md5.getTimeKey, and builds an unlogin-mode VERIFY_CODE message carrying the key, the timestamp
 * and the request's field 4 and 5 data. The message goes out through SocketCore.send, and the
 * reply is parsed with the same key. On result code "00" the second reply entry is the
 * verification code.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
* <p>Title: 短信验证码</p>
* <p>Description: 处理获取短信验证码请求消息</p>
*/
public class BusinessSMSVerifyCodeImpl extends BusinessInterface<ResponseSMSVerifyCodeBean, RequestSMSVerifyCodeBean> {
	
	public BusinessSMSVerifyCodeImpl(){
		super();
	}

	@Override
	public ResponseSMSVerifyCodeBean send(RequestSMSVerifyCodeBean request) throws Exception {
		ResponseSMSVerifyCodeBean response;
		/* 生成此次会话时间随机数 */
		String timeStamp = String.valueOf(System.currentTimeMillis());
		// The key and the timestamp come from one clock reading and travel together into the
		// message, and the same timeKey is handed to parse. The reply is therefore checked with
		// the key of this exact request.
		String timeKey = Md5.getTimeKey(timeStamp);
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.VERIFY_CODE, null,
				null, request.generateField4Data(), request.field5, null, null, 
				PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, timeKey, timeStamp,null);
		// Logs the whole outgoing message as hex before it is sent.
		AppConfig2.logInfo("---sms-----"+ISO8583Utile.bytesToHexString(data));
		/* 发送数据，并获取返回内容  */
		byte[] respBytes = SocketCore.send(data);
		AppConfig2.logInfo("sms---response---"+data.toString());
		/*解析返回内容， 目前包括验证码   */
		response = parse(timeKey, respBytes);
		return response;
	}

	@Override
	protected ResponseSMSVerifyCodeBean parse(String macKey, byte[] data) throws Exception {
		ResponseSMSVerifyCodeBean response = new ResponseSMSVerifyCodeBean();
		try{
			String[] respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.VERIFY_CODE, macKey, data);
			// On a failure code, respData[1] is error text for errorMsg. On "00", the same
			// position holds smsVerifyCode.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				response.responseCode = respData[0];
				response.smsVerifyCode = respData[1];
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}

}
