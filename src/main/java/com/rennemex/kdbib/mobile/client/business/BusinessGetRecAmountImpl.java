/*
 * Packs a request under the PhoneBitmap.GET_RECHARGEAMOUNT bitmap, sends it with SocketCore.send
 * and parses the reply into a ResponseGetRecAmountBean. Success is judged on two levels: the
 * response code in the first element, then a return code in the second. Order ID and amount are
 * read only when both are "00". parse has no try block, so parser and indexing errors reach the
 * caller unwrapped.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.client.bean.request.RequestGetRecAmountBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseGetRecAmountBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessGetRecAmountImpl extends BusinessInterface<ResponseGetRecAmountBean,RequestGetRecAmountBean> {
	/***
	 * 获取充值金额
	 */
    public BusinessGetRecAmountImpl(){
	
	}
	
	/**
	 * The bean's operatorCode, loginKey, field 4 from generateField4Data, and field5 are packed
	 * with the login MAC mode; the optional slots are null.
	 */
	@Override
	public ResponseGetRecAmountBean send(RequestGetRecAmountBean params) throws Exception {
		/*
		 *step 1 
		 *build the packaged request data 
		 */	
		byte[] msg=MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_RECHARGEAMOUNT, 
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
	 * Exceptions from MobileMsgParser.parse or a short array are not converted into ParseException
	 * here.
	 */
	@Override
	protected ResponseGetRecAmountBean parse(String macKey, byte[] msg)
			throws Exception {
		/*
		 * initialize the response data structure
		 */
		ResponseGetRecAmountBean result = new ResponseGetRecAmountBean(); 
		
		/*
		 * parse the message
		 */
		String[] parsedPack=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
													PhoneBitmap.GET_RECHARGEAMOUNT, 
													macKey, 
													msg);		
		// For a response code other than "00", the second element is the error message.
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
			// When the response code is "00", the second element is a return code, not an error
			// message.
			result.returnCode = parsedPack[1];
			// Only when the return code is also "00" are elements 2 and 3 read. For example, a
			// reply of "00","01" sets returnCode to "01" and does not assign orderID or amount.
			if("00".equals(parsedPack[1])){
				result.orderID = parsedPack[2];
				// The order ID is logged through AppConfig2.logInfo as soon as it is read, before
				// amount is taken.
				AppConfig2.logInfo("orderid:"+result.orderID);
				result.amount = parsedPack[3];
			}			
		}
		
		return result;
	}

}
