/*
 * Runs the mobile recharge transaction. send packs the request in logged-in MAC mode with the
 * session fields on the request and sends it through SocketCore.sendByPreConn, unlike the other
 * business classes here, which use SocketCore.send. It parses the reply with the same req.macKey.
 * On success the reply's second field holds an ISO 8583 message as a hex string, which parse turns
 * back into bytes.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class BusinessMRImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {
	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		//组装请求消息
		byte[] data = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.MOBILE_RECHARGE,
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
		//不在日志中输出登录密钥本身
		AppConfig2.logInfo(" req.loginKey-----"+ (req.loginKey == null ? "null" : "******"));
		//发送请求至服务器
		byte[] response = SocketCore.sendByPreConn(data);
		//socket 返回报文处理
		return parse(req.macKey, response);
	}

	
	@Override
	protected ResponseTransBean parse(String macKey, byte[] data) throws Exception {
		ResponseTransBean resp = new ResponseTransBean();
		try {
			//解析返回报文
			String[] s = MobileMsgParser.parse(
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				PhoneBitmap.MOBILE_RECHARGE,
				macKey,
				data
				);
		        // A non-"00" or null code keeps s[1] as error text. With "00", s[1] is decoded
		        // into msg8583 by ISO8583Utile.hexStringToByte, and a failure there becomes a
		        // ParseException without its cause.
		        if (!"00".equals(s[0])) {
                resp.responseCode=s[0];
                resp.errorMsg=s[1];
            }else {
                //组装返回业务对象
                resp.responseCode = s[0];
                resp.msg8583 = ISO8583Utile.hexStringToByte(s[1]);
            }

		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
        return resp;
	}
}
