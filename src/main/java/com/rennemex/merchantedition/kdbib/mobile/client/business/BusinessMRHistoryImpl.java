/*
 * Fetches a history list for a logged-in session. send packs the request under GET_MR_HISTORY in
 * login MAC mode and sends it with SocketCore.send. parse then verifies the reply with the same
 * MAC key before reading the code and payload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestMRHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseMRHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessMRHistoryImpl extends BusinessInterface<ResponseMRHistoryBean, RequestMRHistoryBean> {
	
	@Override
	public ResponseMRHistoryBean send(RequestMRHistoryBean req)
			throws Exception {
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_MR_HISTORY,
				req.operatorCode, req.loginKey, req.generateField4Data(),req.field5,
				null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null,null);
		byte[] dst = SocketCore.send(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseMRHistoryBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseMRHistoryBean rep = new ResponseMRHistoryBean();
		// This parse has no try block. Parser and JSON errors therefore reach the caller with
		// their own exception types instead of being wrapped in ParseException as the other
		// handlers here do.
		String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_MR_HISTORY, macKey, src);
		if(!"00".equals(rspData[0]))
		{
			rep.responseCode=rspData[0];
			rep.errorMsg=rspData[1];
		}else{
			rep.responseCode = rspData[0];
			// On code "00" element 1 is a JSON payload that JsonParser turns into mrHistoryList.
			// For any other code element 1 is stored as the error text.
			rep.mrHistoryList = JsonParser.getMRHistoryList(rspData[1]);
		}
		return rep;
	}

}
