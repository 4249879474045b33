/*
 * Packs a request under the PhoneBitmap.DEVICE_BIND bitmap and logs the packed bytes as hex. It
 * then sends them with SocketCore.send and parses the reply into a ResponseBindDeviceBean. The
 * request and the reply both use the login MAC mode with the caller's macKey. A successful reply
 * yields nothing but the response code. A failed reply also yields an error message.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseBindDeviceBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class BusinessBindDeviceImpl extends BusinessInterface<ResponseBindDeviceBean,RequestBindDeviceBean> {
	/***
	 * 绑定终端
	 */
    public BusinessBindDeviceImpl(){
	
	}
	
	/**
	 * The fields sent are operatorCode, loginKey, generateField4Data() and field5. The remaining
	 * optional slots of makePhoneMsg are null.
	 */
	@Override
	public ResponseBindDeviceBean send(RequestBindDeviceBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEVICE_BIND, 
											params.operatorCode, 
											params.loginKey, 
											params.generateField4Data(), 
											params.field5, 
											null,
											null, 
											PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
											params.macKey, 
											null, null);
		// The log receives every byte that is then handed to SocketCore.send, rendered by
		// ISO8583Utile.bytesToHexString. It is written before the network call, so it appears even
		// when sending fails.
		AppConfig2.logInfo("bytesToHexString===="+ISO8583Utile.bytesToHexString(msg));
		/*
		 * send request data
		 */
		byte[] resMsg=SocketCore.send(msg);
		/*
		 * parse response data
		 */
		return parse(params.macKey, resMsg);
	}

	@Override
	protected ResponseBindDeviceBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * intital response data structure
		 */
		ResponseBindDeviceBean result = new ResponseBindDeviceBean(); 
		
		// Any exception from the parser or from indexing the returned array is rethrown as a
		// ParseException, and the cause is dropped.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.DEVICE_BIND,
														macKey,
														msg);		
			// On a non-"00" code, the second element is read as error text. On "00", no element
			// past the first is read, so a one-element reply is enough for success.
			if(!"00".equals(parsedPack[0])){
				/*
				 * process failed message
				 */
				result.responseCode=parsedPack[0];
				result.errorMsg=parsedPack[1];
			}else{
				/*
				 * process success message
				 */
				result.responseCode = parsedPack[0];
			}
		} catch (Exception e) {
			/*
			 * process system exception 
			 */	
			throw new ParseException("parse response data error");
		}		
		return result;
	}

}
