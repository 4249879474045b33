/*
 * Fetches a signature picture with the GET_SIGN bitmap and returns it as raw bytes in a
 * ResponseGetSignBean. send packs and transmits with SocketCore.send and hands the reply and
 * macKey to parse. parse uses parseExt, which yields a byte array rather than the string array
 * used elsewhere. The response code and the picture are then cut out of that array by position.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestGetSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseGetSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * @category 获取电子签名
 * 
 */
public class BusinessGetSignImpl extends BusinessInterface<ResponseGetSignBean, RequestGetSignBean>{

	@Override
	protected ResponseGetSignBean parse(String macKey, byte[] msg)
			throws Exception {
		ResponseGetSignBean entity = new ResponseGetSignBean();
        try {
        	byte[] msgSign = MobileMsgParser.parseExt(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
        			PhoneBitmap.GET_SIGN, macKey, msg);
        	// first two bytes hold the response code, the picture starts after one separator byte
        	String temp = new String(msgSign,0,2);
        	// Both branches set responseCode the same way, and String.valueOf of a String returns
        	// that string. The code is decoded with the platform default charset.
        	if(!"00".equals(temp)){

        		// On failure no error text is extracted and signpic is left unset.
        		entity.responseCode = String.valueOf(temp);
        	}else{
        		entity.responseCode = String.valueOf(temp);
        		
        		// The picture is everything after the three leading bytes. For example, a 10-byte
        		// array gives a 7-byte picture. Exactly 3 bytes give an empty picture, and fewer
        		// make the array size negative.
        		byte[] signpic = new byte[msgSign.length-3];
        		System.arraycopy(msgSign, 3, signpic, 0, msgSign.length-3);
        		entity.signpic = signpic;

        	}
        } catch (Exception e) {
            // The errors above, such as an array shorter than two bytes for the code, land here as
            // this fixed-message ParseException without the cause.
            throw new ParseException("parse response data error");
        }         
		return entity;
	}

	@Override
	public ResponseGetSignBean send(RequestGetSignBean entity) throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_SIGN, 
				entity.operatorCode, entity.loginKey, 
				entity.generateField4Data(), entity.field5, null, null, 
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, entity.macKey, null, null);
		
		// Socket exceptions are not caught, so they leave send unchanged.
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

}
