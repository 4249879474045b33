/*
 * Requests application update information with a login-mode PhoneBitmap.UPDATE_APP message. send
 * signs the request's operator code, login key and field 4 and 5 data with request.macKey, sends
 * them through SocketCore.send and parses the reply with the same key. On code "00", the response
 * bean decodes the second reply entry itself through its own parse method.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateAppBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateAppBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**
* <p>Title: 更新应用信息</p>
* <p>Description: 处理更新应用信息请求消息</p>
*/
public class BusinessUpdateAppImpl extends BusinessInterface<ResponseUpdateAppBean, RequestUpdateAppBean>{
	
    public BusinessUpdateAppImpl(){
		super();
	}
	
	/**
	 * request.macKey must be set, because it signs the request and verifies the reply.
	 */
	@Override
	public ResponseUpdateAppBean send(RequestUpdateAppBean request) throws Exception {
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_APP, request.operatorCode, request.loginKey, 
				request.generateField4Data(), request.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.send(data);
		/*解析返回内容  */
		return parse(request.macKey, data);
	}

	@Override
	protected ResponseUpdateAppBean parse(String macKey,byte[] data) throws Exception {
		ResponseUpdateAppBean response = new ResponseUpdateAppBean();
		try{
			/*解析返回内容
			 0： 域4
			 1： 应用信息，交由响应对象解析
			*/
			String[] respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_APP, macKey,
					data);
			// On a failure code, only responseCode is set here; respData[1] is not read, so
			// errorMsg keeps the bean's default.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
			}else{
				response.responseCode = respData[0];
				String reDate = respData[1];
				// The raw text from respData[1] goes to ResponseUpdateAppBean.parse. Anything it
				// throws is caught below.
				response.parse(reDate);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}
}
