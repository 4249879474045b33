/*
 * Packs a request under the PhoneBitmap.GET_SIGN bitmap, sends it with SocketCore.send and parses
 * the reply into a ResponseGetSignBean. Unlike the string-array replies elsewhere, the reply is
 * read with MobileMsgParser.parseExt as a single byte array. The first two bytes hold the response
 * code. On success, the bytes after the third are kept as the signature picture.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestGetSignBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseGetSignBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessGetSignImpl extends BusinessInterface<ResponseGetSignBean,RequestGetSignBean> {
	/***
	 * 获取签名图片
	 */
    public BusinessGetSignImpl(){
	
	}
	
	/**
	 * The request carries operatorCode, loginKey, generateField4Data() and field5, signed in the
	 * login MAC mode with macKey.
	 */
	@Override
	public ResponseGetSignBean send(RequestGetSignBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_SIGN, 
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
		 * parse response data
		 */
		return parse(params.macKey, resMsg);
	}

	@Override
	protected ResponseGetSignBean parse(String macKey, byte[] msg)
			throws Exception {
		
		/*
		 * initialize the response data structure
		 */
		ResponseGetSignBean result = new ResponseGetSignBean(); 
		
		// Every exception here, including a reply too short to slice, becomes a ParseException
		// with a fixed message and no cause.
		try {
			/*
			 * parse the response message
			 */
			byte[] parsedPack=MobileMsgParser.parseExt(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
														PhoneBitmap.GET_SIGN,
														macKey,
														msg);
			// The code is the first two bytes decoded with the platform default charset. A reply
			// shorter than two bytes throws, which ends in ParseException.
			String resCode=new String(parsedPack, 0, 2);
			// On a failure code only responseCode is set; signpic is left unassigned and no error
			// text is extracted.
			if(!"00".equals(resCode)) {
				/*
				 * process failed message
				 */
				result.responseCode = resCode;
			} else {
				/*
				 * process success message
				 */
				result.responseCode = resCode;
				// The byte at index 2 is skipped along with the two code bytes. A 103-byte reply
				// gives a 100-byte picture, and a 3-byte reply gives an empty array. A 2-byte "00"
				// reply makes the length -1, which throws and becomes ParseException.
				byte[] signPic=new byte[parsedPack.length-3];
				System.arraycopy(parsedPack, 3, signPic, 0, parsedPack.length-3);
				result.signpic = signPic;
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
