/*
 * Sends a logged-in request built from a RequestTransBean and returns the reply as a
 * ResponseTransBean. send packs the request under the KC_ACCOUNT bitmap in login MAC mode and
 * sends it with SocketCore.sendByPreConn. It then passes the reply and the request's MAC key to
 * parse.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class BusinessKcAccountImol extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		// The arguments follow the packager's order: bitmap, operator code, login key, field 4
		// data, field 5, two unused slots, MAC mode, MAC key and two trailing slots that only the
		// unlogged login fills.
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.KC_ACCOUNT,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] dst = SocketCore.sendByPreConn(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseTransBean rep = new ResponseTransBean();
		try{
			// The reply is checked with the same MAC key used to build the request. Element 0 is
			// the response code, and element 1 is either the error text or, on code "00", a hex
			// string.
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.MOBILE_RECHARGE, macKey, src);
			if(!"00".equals(rspData[0]))
			{
				rep.responseCode=rspData[0];
				rep.errorMsg=rspData[1];
			} else {
				rep.responseCode = rspData[0];
				// On success the hex text in element 1 is converted to bytes and kept as msg8583
				// for the caller to decode further.
				rep.msg8583= ISO8583Utile.hexStringToByte(rspData[1]);
			}
		}catch(Exception ex){
			throw new ParseException("parse response data error");
		}
		return rep;
	}
}
