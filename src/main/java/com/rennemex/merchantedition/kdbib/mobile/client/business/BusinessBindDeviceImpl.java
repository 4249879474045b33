/*
 * Packs a device-bind request from a RequestBindDeviceBean, logs the packed bytes as hex, sends
 * them with SocketCore.send and reads back only a response code. The request uses the DEVICE_BIND
 * bitmap and the login MAC type. The reply is decoded with the same bitmap and the request's
 * macKey. On success the ResponseBindDeviceBean holds just the code; on failure it also holds the
 * error text.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseBindDeviceBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
 * @category 设备绑定
 * 
 */
public class BusinessBindDeviceImpl extends BusinessInterface<ResponseBindDeviceBean, RequestBindDeviceBean>{

	@Override
	public ResponseBindDeviceBean send(RequestBindDeviceBean entity) throws Exception {
		
		// The trailing nulls leave the optional slots of makePhoneMsg empty, matching the other
		// request classes in this package.
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEVICE_BIND, 
				entity.operatorCode, entity.loginKey,
				entity.generateField4Data(), entity.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,entity.macKey, null, null);
		
		// The whole packed message is written to the log as hex before the network call. It
		// therefore appears even when the send later fails.
		AppConfig2.logInfo("bytesToHexString===="+ISO8583Utile.bytesToHexString(msg));
		
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

	@Override
	protected ResponseBindDeviceBean parse(String macKey, byte[] msg) throws Exception {
		ResponseBindDeviceBean entity = new ResponseBindDeviceBean();
		try {
			String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.DEVICE_BIND, macKey, msg);
			// A non-"00" or null code takes this branch, and retStr[1] is read as error text. An
			// array of length one would throw here and be reported as ParseException.
			if (!"00".equals(retStr[0])) {
				entity.responseCode = retStr[0];
				entity.errorMsg = retStr[1];
			} else {
				// Success carries no payload for this request, so only the code is stored.
				entity.responseCode = retStr[0];
			}
		} catch (Exception e) {
			// Every failure in the block, including a MAC or format error raised by
			// MobileMsgParser, becomes this fixed-message ParseException.
			throw new ParseException("parse response data error");
		}
		return entity;
	}

}
