/*
 * Performs a login before any session exists, so the MAC key comes from the current time and not
 * from a stored key. send takes the millisecond timestamp, derives phoneKey from it and packs the
 * request under LEFU_TONG_LOGIN in unlogged MAC mode, together with the timestamp and the customer
 * number. It sends the message with SocketCore.send, and parse must verify the reply with that
 * same phoneKey.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLoginImpl  extends BusinessInterface<ResponseLefuTongLoginBean, RequestLefuTongLoginBean> {

	@Override
	public ResponseLefuTongLoginBean send(RequestLefuTongLoginBean req)
			throws Exception {
		String num =   String.valueOf(System.currentTimeMillis());
		AppConfig2.logInfo(num + "time");
		// the MAC key of the unlogged message is derived from the current timestamp
		String phoneKey = Md5.getTimeKey(num);
		// Operator code and login key are null because the unlogged mode has no session. The
		// timestamp used for the key also travels in the message, in the trailing slot beside the
		// customer number.
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.LEFU_TONG_LOGIN,
				null,null, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
				phoneKey,  num,req.getCustomer_num());

		AppConfig2.logInfo(new String(src, "UTF-8") + "--什么鬼");
		byte[] dst = SocketCore.send(src);
		AppConfig2.logInfo(dst + "--response---");

		// phoneKey is passed instead of a request field, so the reply is verified with the key
		// derived from this call's own timestamp.
		ResponseLefuTongLoginBean result = parse(phoneKey, dst);
		AppConfig2.logInfo(result.toString() + "--登录返回--");
		return result;
	}

	@Override
	protected ResponseLefuTongLoginBean parse(String phoneKey, byte[] src)
			throws Exception {
		ResponseLefuTongLoginBean rep = new ResponseLefuTongLoginBean();
		try{
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.LEFU_TONG_LOGIN, phoneKey, src);
			if(!"00".equals(rspData[0]))
			{
				rep.responseCode=rspData[0];
				rep.errorMsg=rspData[1];
			} else {
				// On code "00" JsonParser builds a new bean from the payload and replaces rep. For
				// that reason the response code is set afterwards; setting it earlier would be
				// lost with the old bean.
				rep = JsonParser.getLefuTongLogin(rspData[1]);
				rep.responseCode = rspData[0];
			}
		}catch(Exception ex){
			throw new ParseException("parse response data error");
		}
		return rep;
	}

}
