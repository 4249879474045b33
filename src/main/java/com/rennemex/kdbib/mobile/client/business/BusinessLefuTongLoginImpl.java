/*
 * Performs the LefuTong login round trip without an operator code or login key. send derives a MAC
 * key from the current millisecond timestamp and packs the request in the unlogin MAC mode, adding
 * the timestamp and customer number. It sends the message through SocketCore and hands the reply
 * to parse. The key exists only as a local of send, so send passes that same key straight into
 * parse.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.JsonParser;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLoginImpl extends BusinessInterface<ResponseLefuTongLoginBean, RequestLefuTongLoginBean> {

	@Override
	public ResponseLefuTongLoginBean send(RequestLefuTongLoginBean req) throws Exception {
		// This one value feeds both the key derivation and the message itself, so both must come
		// from it.
		String timeStamp=String.valueOf(System.currentTimeMillis());
		AppConfig2.logInfo(timeStamp+"time");
		//由当前时间生成mac或加密的秘钥
		String macKey = Md5.getTimeKey(timeStamp);
        //组装请求消息
		byte[] data = MobileMsgPackager.makePhoneMsg(
            PhoneBitmap.LEFU_TONG_LOGIN,
            null,//operatorCode,
            null,//loginKey,
            req.generateField4Data(),
            req.field5,
            null,
            null,
            PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
            macKey,
            timeStamp,
            req.getCustomer_num()
            );

		AppConfig2.logInfo(new String(data, "UTF-8")+"--什么鬼");
		//发送请求至服务器
		byte[] response = SocketCore.send(data);
		AppConfig2.logInfo(response+"--response---");
		//返回报文处理
		ResponseLefuTongLoginBean resp = parse(macKey, response);
		AppConfig2.logInfo(resp.toString()+"--登录返回--");
		return resp;
	}


	@Override
	protected ResponseLefuTongLoginBean parse(String macKey, byte[] data) throws Exception {
		ResponseLefuTongLoginBean resp = new ResponseLefuTongLoginBean();
		try {
			//解析返回报文
			String[] s = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.LEFU_TONG_LOGIN, macKey, data);
			// With code "00" the bean created above is discarded: JsonParser builds a new one from
			// s[1], and responseCode is then copied onto it. Any other code, including a null
			// s[0], keeps the empty bean and stores s[1] as the error text.
			if (!"00".equals(s[0])) {
                resp.responseCode=s[0];
                resp.errorMsg=s[1];
            }else {
                resp = JsonParser.getLefuTongLogin(s[1]);//登录返回信息解析
                resp.responseCode=s[0];
            }


		} catch (Exception e) {
			// Any failure in the block, including one from JsonParser, surfaces as this
			// ParseException with a fixed message, and the original exception is not attached.
			throw new ParseException("parse response data error");
		}
		return resp;
	}
}
