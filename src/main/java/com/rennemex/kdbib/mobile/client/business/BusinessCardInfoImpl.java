/*
 * Packs a request under the PhoneBitmap.GET_CARDINFO bitmap, sends it with SocketCore.send and
 * parses the reply into a ResponseCardInfoBean. Both steps use the login MAC mode with the
 * caller's macKey. parse has no try block, so parser exceptions reach the caller as they are, not
 * as ParseException. A successful reply supplies result, bank number and bank name from fixed
 * positions.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestCardInfoBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseCardInfoBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessCardInfoImpl extends BusinessInterface<ResponseCardInfoBean,RequestCardInfoBean> {
	/***
	 * 获取卡信息
	 */
    public BusinessCardInfoImpl(){
	
	}
	
	/**
	 * The request carries operatorCode, loginKey, generateField4Data() and field5, with the
	 * optional makePhoneMsg slots left null.
	 */
	@Override
	public ResponseCardInfoBean send(RequestCardInfoBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_CARDINFO, 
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

	/**
	 * Without a try block, an exception from MobileMsgParser.parse propagates unchanged. An
	 * ArrayIndexOutOfBoundsException from a short reply also propagates unchanged.
	 */
	@Override
	protected ResponseCardInfoBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initial the response data structure
		 */
		ResponseCardInfoBean result = new ResponseCardInfoBean(); 
		
		/*
		 * parse the response message
		 */
		String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
													PhoneBitmap.GET_CARDINFO, 
													macKey, 
													msg);		
		// A failure reply must hold at least two elements: the code, then the error text.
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
			// A success reply needs at least five elements. Index 0 is the code, and result,
			// bankNo and bankName sit at 2, 3 and 4. Index 1 is not read on this path.
			result.result = parsedPack[2];
			result.bankNo = parsedPack[3];
			result.bankName = parsedPack[4];
		}
		
		return result;
	}

}
