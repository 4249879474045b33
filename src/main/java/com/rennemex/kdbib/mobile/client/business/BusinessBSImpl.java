/*
 * Builds a request under the PhoneBitmap.BALANCE_SEARCH bitmap, sends it and turns the reply into
 * a ResponseTransBean. send packs the caller's operator code, login key, generated field 4 data
 * and field 5 with the login MAC mode and the caller's MAC key. It passes the bytes to
 * SocketCore.send and hands the reply, with that same MAC key, to parse. parse reads a response
 * code from the first parsed element, then either an error message or a hex string from the
 * second.
 */
package com.rennemex.kdbib.mobile.client.business;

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

public class BusinessBSImpl extends BusinessInterface<ResponseTransBean,RequestTransBean> {
	/***
	 * 余额查询
	 */
    public BusinessBSImpl(){
	
	}
	
	/**
	 * The same macKey signs the outgoing message and is reused to parse the reply. An exception
	 * thrown by makePhoneMsg or SocketCore.send reaches the caller unwrapped, because only parse
	 * converts failures into ParseException.
	 */
	@Override
	public ResponseTransBean send(RequestTransBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.BALANCE_SEARCH, 
								params.operatorCode, 
								params.loginKey, 
								params.generateField4Data(), 
								params.field5, 
								null, 
								null, 
								PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
								params.macKey, 
								null, null);
		/*
		 * step 2
		 * send request data
		 */
		byte[] resMsg=SocketCore.send(msg);
		/*
		 * step 3
		 * parse response data
		 */
		return parse(params.macKey, resMsg);
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial response data structure
		 */
		ResponseTransBean result = new ResponseTransBean(); 
		
		// Any exception in this block is replaced by a ParseException with a fixed message that
		// does not carry the original cause. This includes a reply with fewer than two elements or
		// a second element that hexStringToByte rejects.
		try {
			/*
			 * parse the response message
			 */
			String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.BALANCE_SEARCH,
														macKey,
														msg);		
			// Only the exact string "00" counts as success. A null code also takes the failure
			// branch, because the literal is the receiver of equals.
			if(!"00".equals(parsedPack[0])) {
				/*
				 * process failed message
				 */
				result.responseCode = parsedPack[0];
				result.errorMsg = parsedPack[1];
			} else {
				/*
				 * process success message
				 */
				result.responseCode = parsedPack[0];
				// On success the second element is run through ISO8583Utile.hexStringToByte and
				// kept as msg8583; errorMsg is not assigned on this path.
				result.msg8583 = ISO8583Utile.hexStringToByte(parsedPack[1]);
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
