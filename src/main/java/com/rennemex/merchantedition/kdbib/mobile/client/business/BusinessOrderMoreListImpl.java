/*
 * Requests the ORDER_MORE_LIST data for a logged-in session. send packs the request in login MAC
 * mode with the operator code, login key and field data, and sends it with SocketCore.send. parse
 * verifies the reply with the same MAC key and fills either the error fields or orderMoreList.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestOrderMoreListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseOrderMoreListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessOrderMoreListImpl extends BusinessInterface<ResponseOrderMoreListBean, RequestOrderMoreListBean> {

	@Override
	public ResponseOrderMoreListBean send(RequestOrderMoreListBean req)
			throws Exception {
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.ORDER_MORE_LIST,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] dst = SocketCore.send(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseOrderMoreListBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseOrderMoreListBean rep = new ResponseOrderMoreListBean();
		try{
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.ORDER_MORE_LIST, macKey, src);
			// Element 0 decides the branch: any code other than "00" keeps element 1 as error
			// text, while "00" treats element 1 as a JSON payload.
			if(!"00".equals(rspData[0]))
			{
				rep.responseCode=rspData[0];
				rep.errorMsg=rspData[1];
			}
			else
			{
				rep.responseCode = rspData[0];
				// JsonParser builds the list from the payload. A malformed payload throws, and the
				// catch reports it as a ParseException.
				rep.orderMoreList = JsonParser.getOrderMoreList(rspData[1]);
			}
		}catch(Exception ex){
			// The parser's own exception is not attached, so every failure reaches the caller with
			// the same fixed message.
			throw new ParseException("parse response data error");
		}
		return rep;
	}
}
