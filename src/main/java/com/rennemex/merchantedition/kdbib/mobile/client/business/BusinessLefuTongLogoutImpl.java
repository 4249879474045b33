/*
 * Ends a logged-in session. send packs the operator code, login key and field data under the
 * LEFU_TONG_LOGOUT bitmap in login MAC mode and sends them with SocketCore.send. It then hands the
 * reply and the request's MAC key to parse.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestLefuTongLogoutBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseLefuTongLogoutBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLogoutImpl extends BusinessInterface<ResponseLefuTongLogoutBean, RequestLefuTongLogoutBean> {
	
	@Override
	public ResponseLefuTongLogoutBean send(RequestLefuTongLogoutBean req)
			throws Exception {
		byte[] src = MobileMsgPackager.makePhoneMsg(PhoneBitmap.LEFU_TONG_LOGOUT,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] dst = SocketCore.send(src);
		return parse(req.macKey, dst);
	}

	@Override
	protected ResponseLefuTongLogoutBean parse(String macKey, byte[] src)
			throws Exception {
		ResponseLefuTongLogoutBean rep = new ResponseLefuTongLogoutBean();
		try{
			String[] rspData = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.LEFU_TONG_LOGOUT, macKey, src);
			// Only the response code is kept, with no branch on "00". errorMsg therefore stays
			// unset even when the code signals failure, and callers must test responseCode
			// themselves.
			rep.responseCode = rspData[0];
		}catch(Exception ex){
			throw new ParseException("parse response data error");
		}
		return rep;
	}

}
