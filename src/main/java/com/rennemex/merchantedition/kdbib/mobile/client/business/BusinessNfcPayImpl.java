/*
 * Submits an NFC payment for a logged-in session. send packs the request under the NFC_TRANS
 * bitmap in login MAC mode and sends it with SocketCore.send. parse verifies the reply with the
 * same MAC key and, on code "00", copies three reply fields into the response bean.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestNfcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseNfcTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessNfcPayImpl  extends BusinessInterface<ResponseNfcTransBean, RequestNfcBean> {

	@Override
	public ResponseNfcTransBean send(RequestNfcBean req) throws Exception {
		// Unlike the other logged-in requests shown, this one fills the sixth argument slot, with
		// req.errRes.
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.NFC_TRANS,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, req.errRes,null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] dst = SocketCore.send(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseNfcTransBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseNfcTransBean rep = new ResponseNfcTransBean();
		try{
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.NFC_TRANS, macKey, src);
			if(!"00".equals(rspData[0]))
			{
				rep.responseCode=rspData[0];
				rep.errorMsg=rspData[1];
			}
			else
			{
				// On success the parser must return at least four elements: code, retrieval
				// reference number, settlement date and field 55 data for signing. A shorter array
				// throws, and the catch reports it as a ParseException.
				AppConfig2.logInfo("-------------"+rspData.length);
				rep.responseCode = rspData[0];
				rep.retrievalReferenceNumber=rspData[1];
				rep.dateSettlement=rspData[2];
				rep.field55ForSign=rspData[3];
				AppConfig2.logInfo("json:"+rspData[0]+"---"+rspData[1]+"-----"+rspData[2]+"--------"+rep.toString());
			}
		}catch(Exception ex){
			throw new ParseException("parse response data error");
		}
		return rep;
	}
}
