/*
 * Sends one transaction request over the shared connection and turns the reply into a
 * ResponseTransBean. send stamps the call with the current time in milliseconds and a key derived
 * from it by Md5.getTimeKey. It packs the request fields together with that key and time, sends
 * the bytes through LsySocket.sendByPreConn, and hands the same key to parse along with the reply.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.core1.LsySocket;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class LsyBusinessIshuaAPITransImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	@Override
	public ResponseTransBean  send(RequestTransBean req) throws Exception {
		
		String time = String.valueOf(System.currentTimeMillis());
		String timeKey = Md5.getTimeKey(time);
		
		/**
		 * 发送消息
		 */
		byte[] sendDatas = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_TRANS, null, null, req.generateField4Data(), req.field5, req.getField6Data(), null,timeKey,time);
		byte[] recvDatas = LsySocket.sendByPreConn(sendDatas);

		return this.parse(timeKey,recvDatas);
	}

	@Override
	protected ResponseTransBean parse(String timeKey,byte[] recvDatas) throws Exception {
		
		ResponseTransBean  r = new ResponseTransBean();
		
		try {
			/**
			 * 解析返回消息
			 */
			String[] msg = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_TRANS, timeKey,recvDatas);
			
			/**
			 * 解包
			 */
			if (!"00".equals(msg[0])) {
				// Any code other than "00" counts as a failure, and the second field then carries
				// the error text.
				r.responseCode = msg[0];
				r.errorMsg = msg[1];
			} else {
				r.responseCode = msg[0];
				// On "00" the second field is a hex string, converted here into the raw ISO 8583
				// message bytes.
				r.msg8583 = ISO8583Utile.hexStringToByte(msg[1]);
			}
		} catch (Exception e) {
			
			// Any parse or conversion error, including a reply with fewer than two fields, becomes
			// a ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}

		return r;
	}

}
