/*
 * Fetches terminal parameters with login-mode messages: the single-argument send uses
 * PhoneBitmap.UPDATE_PARAMS, and the two-argument send uses PhoneBitmap.UPDATE_PARAMS_TRY. Both
 * sign the request's operator code, login key and field 4 and 5 data with request.macKey, send
 * through SocketCore.send and hand the reply to the same parse. On code "00", parse reads the
 * terminal code, shop code and master key value from reply entries 1 to 3.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**
* <p>Title: 更新参数</p>
* <p>Description: 处理更新参数请求消息</p>
*/
public class BusinessUpdateParamsImpl extends BusinessInterface<ResponseUpdateParamBean, RequestUpdateParamBean>{
	
	public BusinessUpdateParamsImpl(){
		super();
	}
	
	/**
	 * request.macKey signs the outgoing message and is the key parse uses to read the reply.
	 */
	@Override
	public ResponseUpdateParamBean send(RequestUpdateParamBean request) throws Exception {
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_PARAMS, request.operatorCode, request.loginKey, 
				request.generateField4Data(), request.field5, null, null, 
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.send(data);
		/*解析返回内容  */
		return parse(request.macKey, data);
	}
	/* 使用 UPDATE_PARAMS_TRY 请求更新参数 */
	public ResponseUpdateParamBean send(RequestUpdateParamBean request,boolean ishande) throws Exception {
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_PARAMS_TRY, request.operatorCode, request.loginKey, 
				request.generateField4Data(), request.field5, null, null, 
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.send(data);
		/*解析返回内容  */
		return parse(request.macKey, data);
	}
	/**
	 * Both send overloads end here, and this method always passes PhoneBitmap.UPDATE_PARAMS to the
	 * parser, whichever type was sent.
	 */
	@Override
	protected ResponseUpdateParamBean parse(String macKey,byte[] data) throws Exception {
		ResponseUpdateParamBean response = new ResponseUpdateParamBean();
		try{
			/*解析返回内容
			 0： 域4
			 1： 终端编号
			 2： 商户编号
			 3： 主密钥
			*/
			String[] respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_PARAMS, macKey,
					data);
			// A null or non-"00" code keeps the three parameter fields unset and takes respData[1]
			// as errorMsg.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				response.responseCode = respData[0];
				// Success needs at least four reply entries. With only two, reading respData[2]
				// throws inside the try and the caller gets ParseException.
				response.terminalCode = respData[1];
				response.shopCode = respData[2];
				response.masterKeyValue = respData[3];
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}
}
