/*
 * Loads the province list without a login session and maps it into a ResponseStateInfoBean. send
 * turns the current time in milliseconds into a string and derives a key from it with
 * Md5.getTimeKey. It sends both the key and the time string in unlogin MAC mode with the
 * FIND_STATE_LIST bitmap. It passes that same key to parse. parse keeps the response code and, on
 * "00", decodes the payload as JSON into stateInfo.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestStateInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseStateInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 省份信息业务
 */
public class BusinessStateInfoImpl extends BusinessInterface<ResponseStateInfoBean, RequestStateInfoBean> {

	@Override
	public ResponseStateInfoBean send(RequestStateInfoBean requestBean) throws Exception {
		// The time string is built once so that the key and the time sent in the message match; no
		// operator code or login key is sent.
		String time = String.valueOf(System.currentTimeMillis());
		String tmk = Md5.getTimeKey(time);
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.FIND_STATE_LIST, null,
				null, requestBean.generateField4Data(),
				requestBean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, tmk, time, null);
		byte[] response = SocketCore.send(requestPhoneMsg);
		// The derived key exists only in this call, so parse must receive it here to read the
		// reply.
		return parse(tmk,response);
	}
	
	@Override
	protected ResponseStateInfoBean parse(String tmk,byte[] response) throws Exception {
		ResponseStateInfoBean responseBean = new ResponseStateInfoBean();
		// Failures from MobileMsgParser or JsonParser.getStateList are all replaced by a
		// ParseException with a fixed message.
		try{
			String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, 
					PhoneBitmap.FIND_STATE_LIST, tmk,response);
			// A code other than "00" stores index 1 as errorMsg and leaves stateInfo unset.
			if(!"00".equals(parseResponse[0])){
				responseBean.responseCode = parseResponse[0];
				responseBean.errorMsg = parseResponse[1];
			}else{
				responseBean.responseCode = parseResponse[0];
				responseBean.stateInfo = JsonParser.getStateList(parseResponse[1]);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return responseBean;
	}

}
