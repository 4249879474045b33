/*
 * Sends the LefuTong logout request and reads back only its response code. Unlike login, it signs
 * in the logged-in MAC mode using the operator code, login key and MAC key carried on the request.
 * It passes no timestamp or customer number, and parse uses that same req.macKey.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLogoutBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLogoutBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 乐付通退出登录业务
 *
 */
public class BusinessLefuTongLogoutImpl extends BusinessInterface<ResponseLefuTongLogoutBean, RequestLefuTongLogoutBean> {
	@Override
	public ResponseLefuTongLogoutBean send(RequestLefuTongLogoutBean req) throws Exception {

		//组装请求消息
		byte[] data = MobileMsgPackager.makePhoneMsg(
			PhoneBitmap.LEFU_TONG_LOGOUT,
            req.operatorCode,
            req.loginKey,
			req.generateField4Data(),
			req.field5,
			null,
			null,
			PhoneMacMode.MSG_MAC_TYPE_LOGIN,
            req.macKey,
			null,
                null
        );
        //发送请求至服务器
		byte[] response = SocketCore.send(data);
		//返回报文处理
		return parse(req.macKey, response);
	}


	@Override
	protected ResponseLefuTongLogoutBean parse(String macKey, byte[] data) throws Exception {

		ResponseLefuTongLogoutBean resp = new ResponseLefuTongLogoutBean();
		// Only responseCode is filled, whatever its value, so a non-"00" code gets no errorMsg.
		// Any parse failure becomes a ParseException without its cause.
		try {
			//解析返回报文
			String[] s = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.LEFU_TONG_LOGOUT, macKey, data);
			//组装返回业务对象
			resp.responseCode=s[0];

		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		return resp;
	}
}
