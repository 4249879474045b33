/*
 * Sends an NFC payment transaction and reads back the reference data returned for it. send packs
 * it in logged-in MAC mode from the session fields on the request. It adds req.errRes as the sixth
 * message argument, which the other business classes here leave null. parse reads the reply with
 * the same req.macKey.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestNfcBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseNfcTransBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessNfcPayImpl extends BusinessInterface<ResponseNfcTransBean, RequestNfcBean> {
	@Override
	public ResponseNfcTransBean send(RequestNfcBean req) throws Exception {

			//组装请求消息
			byte[] data = MobileMsgPackager.makePhoneMsg(
                    PhoneBitmap.NFC_TRANS,
                    req.operatorCode,
                    req.loginKey,
                    req.generateField4Data(),
                    req.field5,
                    req.errRes,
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
	protected ResponseNfcTransBean parse(String macKey, byte[] data) throws Exception {
		ResponseNfcTransBean resp = new ResponseNfcTransBean();
		try {
			// This log call is inside the try, so a null reply throws here and is reported as
			// ParseException. The bytes are decoded with the platform default charset for logging
			// only.
			AppConfig2.logInfo("nfc byte data" + new String(data));
			//解析返回报文
			String[] s = MobileMsgParser.parse(
					PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.NFC_TRANS,
					macKey,
					data
			);
			// The success branch reads s[1] to s[3], so a "00" reply parsed into fewer than four
			// elements fails with an index error. The catch turns that error into ParseException.
			if(!"00".equals(s[0])){
				resp.responseCode=s[0];
				resp.errorMsg=s[1];
			}else{
				AppConfig2.logInfo("-------------"+s.length);
				//组装返回业务对象
				resp.responseCode=s[0];
				resp.retrievalReferenceNumber=s[1];
				resp.dateSettlement=s[2];
				resp.field55ForSign=s[3];
				AppConfig2.logInfo("json:"+s[0]+"---"+s[1]+"-----"+s[2]+"--------"+resp.toString());
			}

		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		return resp;
	}


}
