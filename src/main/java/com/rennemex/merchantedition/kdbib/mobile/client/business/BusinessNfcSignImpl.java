/*
 * Sends an NFC signing request for a logged-in session. send packs it under the NFC_SIGN bitmap in
 * login MAC mode and sends it with SocketCore.send. parse verifies the reply with the same MAC key
 * and keeps only the response code, plus the error text on failure.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestNfcSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseNfcSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * The class is typed on the general ResponseBean, yet send and parse declare ResponseNfcSignBean
 * as their return type. Java accepts this as a narrower override, so direct callers get the
 * specific bean.
 */
public class BusinessNfcSignImpl extends BusinessInterface<ResponseBean, RequestNfcSignBean> {
	
	@Override
	public ResponseNfcSignBean send(RequestNfcSignBean req)
			throws Exception {
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.NFC_SIGN,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] dst = SocketCore.send(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseNfcSignBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseNfcSignBean rep = new ResponseNfcSignBean();
		try{
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.NFC_SIGN, macKey, src);
			// Any code other than "00" is handled as a failure, with element 1 taken as the error
			// message. Success carries no payload that is read.
			if(!"00".equals(rspData[0]))
			{
				rep.responseCode=rspData[0];
				rep.errorMsg=rspData[1];
			}
			else
			{
				rep.responseCode = rspData[0];
				AppConfig2.logInfo("json:"+rspData[0]);
			}
			// The return sits inside the try, so the bean is returned only when parsing succeeds.
			// Any exception leaves through the catch as a ParseException with a fixed message.
			return rep;
		}catch(Exception ex){
			throw new ParseException("parse response data error");
		}
	}

}
