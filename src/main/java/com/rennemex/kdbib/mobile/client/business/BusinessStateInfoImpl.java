/*
 * Fetches a state list without a login session. send takes one clock reading, derives a MAC key
 * from it with Md5.getTimeKey, and builds an unlogin-mode FIND_STATE_LIST message with the key,
 * the timestamp and the request's field 4 and 5 data. It sends the message through SocketCore.send
 * and parses the reply with that key. On code "00", JsonParser.getStateList turns the second reply
 * entry into response.stateInfo.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestStateInfoBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseStateInfoBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.JsonParser;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**
* <p>Title: 状态信息</p>
* <p>Description: 处理获取状态信息请求</p>
*/
public class BusinessStateInfoImpl extends BusinessInterface<ResponseStateInfoBean, RequestStateInfoBean>{
	
	public BusinessStateInfoImpl(){
		super();
	}
	
	@Override
	public ResponseStateInfoBean send(RequestStateInfoBean request) throws Exception {
		ResponseStateInfoBean response;
		/* 生成此次会话时间随机数 */
		String timeStamp = String.valueOf(System.currentTimeMillis());
		// The key from this single timestamp signs the request and is also the key parse uses, so
		// request and reply are matched to the same reading.
		String timeKey = Md5.getTimeKey(timeStamp);
		/* 制作消息内容，请求数据 */
		byte[] data = MobileMsgPackager.makePhoneMsg(PhoneBitmap.FIND_STATE_LIST, null, null, request.generateField4Data(), 
				request.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, timeKey, timeStamp, null);
		/* 发送数据，并获取返回内容  */
		data = SocketCore.send(data);
		/*解析返回内容 */
		response = parse(timeKey, data);
		return response;
	}

	@Override
	protected ResponseStateInfoBean parse(String macKey,byte[] data) throws Exception {
		ResponseStateInfoBean response = new ResponseStateInfoBean();
		try{
			/* 解析返回内容 */
			String []respData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.FIND_STATE_LIST,
					macKey, data);
			// A failure code leaves stateInfo unset and puts respData[1] into errorMsg.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				response.responseCode = respData[0];
				String stateList = respData[1];
				// Any exception from getStateList is caught below and turned into a
				// ParseException, the same as parser errors.
				response.stateInfo = JsonParser.getStateList(stateList);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}

}
