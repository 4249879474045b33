/*
 * Looks up branch bank names for auto-completion without a login session and returns them in a
 * ResponseSubBankInfoBean. send derives a one-off key from the current time in milliseconds with
 * Md5.getTimeKey. It sends that key and the time string in unlogin MAC mode with the
 * BANK_NAME_AUTO_COMPLETE bitmap, and the search input travels in the field 4 and field5 data from
 * the request bean. The same key goes to parse, which keeps the response code and, on "00",
 * decodes the JSON payload into subBankInfo.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSubBankInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSubBankInfoBean;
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
 * 分行信息业务
 */
public class BusinessSubBankInfoImpl extends BusinessInterface<ResponseSubBankInfoBean, RequestSubBankInfoBean>{

	@Override
	public ResponseSubBankInfoBean send(RequestSubBankInfoBean requestBean) throws Exception {
		// Key and time come from one clock reading, so the time sent in the message always matches
		// the key it was derived from.
		String time = String.valueOf(System.currentTimeMillis());
		String tmk = Md5.getTimeKey(time);
		byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.BANK_NAME_AUTO_COMPLETE, null,
				null, requestBean.generateField4Data(),
				requestBean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, tmk, time, null);
		byte[] response = SocketCore.send(requestPhoneMsg);
		// The derived key is not kept elsewhere, so parse must receive it here to read the reply.
		return parse(tmk,response);
	}

	@Override
	protected ResponseSubBankInfoBean parse(String tmk, byte[] response) throws Exception {
		ResponseSubBankInfoBean responseBean = new ResponseSubBankInfoBean();
		// Any exception from MobileMsgParser or JsonParser.getSubBank is replaced by a
		// ParseException with a fixed message.
		try{
			String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, 
					PhoneBitmap.BANK_NAME_AUTO_COMPLETE, tmk,response);
			// A code other than "00" stores index 1 as errorMsg and leaves subBankInfo unset.
			if(!"00".equals(parseResponse[0])){
				responseBean.responseCode = parseResponse[0];
				responseBean.errorMsg = parseResponse[1];
			}else{
				responseBean.responseCode = parseResponse[0];
				responseBean.subBankInfo = JsonParser.getSubBank(parseResponse[1]);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return responseBean;
	}

}
