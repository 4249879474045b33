/*
 * Sends the NFC sign request and keeps only the response code. send and parse return
 * ResponseNfcSignBean, a narrower type than the ResponseBean in the class's generic parameter. A
 * caller holding this class directly therefore gets the subtype, while one holding it as
 * BusinessInterface sees ResponseBean. The request is packed in logged-in MAC mode, and the reply
 * is parsed with the same req.macKey.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestNfcSignBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseNfcSignBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.frame.ResponseBean;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessNfcSignImpl extends BusinessInterface<ResponseBean, RequestNfcSignBean> {
	@Override
	public ResponseNfcSignBean send(RequestNfcSignBean req) throws Exception {
			//组装请求消息
			byte[] data = MobileMsgPackager.makePhoneMsg(
                    PhoneBitmap.NFC_SIGN,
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
			//socket 返回报文处理
			return parse(req.macKey, response);
	}

	
	@Override
	protected ResponseNfcSignBean parse(String macKey, byte[] data) throws Exception {
		ResponseNfcSignBean resp = new ResponseNfcSignBean();
		try {
			//解析返回报文
			String[] s = MobileMsgParser.parse(
					PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.NFC_SIGN,
					macKey,
					data
			);
			// On "00" only the code is stored and s[1] is never read; otherwise s[1] becomes
			// errorMsg. Any exception, including an out-of-range index, becomes a ParseException
			// without its cause.
			if(!"00".equals(s[0])){
                resp.responseCode=s[0];
                resp.errorMsg=s[1];
            }else{
                //组装返回业务对象
                resp.responseCode=s[0];
                AppConfig2.logInfo("json:"+s[0]);
            }
		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		return resp;
	}

}
