/*
 * Requests an order number and amount with the GET_RECHARGEAMOUNT bitmap and maps the reply into a
 * ResponseGetRecAmountBean. send packs the bean's fields under the login MAC type, transmits with
 * SocketCore.send and passes the reply and macKey to parse. parse checks two codes in turn: the
 * message response code and then a return code inside the payload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestGetRecAmountBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseGetRecAmountBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * @category 获取充值报文号
 * 
 */
public class BusinessGetRecAmountImpl extends BusinessInterface<ResponseGetRecAmountBean, RequestGetRecAmountBean>{

	/**
	 * There is no try block, so errors from MobileMsgParser or from indexing propagate unwrapped.
	 */
	@Override
	protected ResponseGetRecAmountBean parse(String macKey, byte[] msg)
			throws Exception {
		
		ResponseGetRecAmountBean entity = new ResponseGetRecAmountBean();
		String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				PhoneBitmap.GET_RECHARGEAMOUNT, macKey, msg);
		// When the outer code is not "00", index 1 is error text rather than a return code.
		if (!"00".equals(retStr[0])) {
        	entity.responseCode = retStr[0];
        	entity.errorMsg = retStr[1];
        } else {
        	entity.responseCode = retStr[0];
        	// The second code is recorded even when it is not "00", so callers must check
        	// returnCode as well as responseCode.
        	entity.returnCode = retStr[1];
            // For example, ["00","00","A1","100"] yields orderID "A1" and amount "100".
            // ["00","05"] yields returnCode "05", and orderID and amount are left unset by this
            // method. The first case needs at least four entries.
            if ("00".equals(retStr[1])) {
            	entity.orderID = retStr[2];
            	// The order id is logged as soon as it is read, before the amount is stored.
            	AppConfig2.logInfo("orderid:"+entity.orderID);
            	entity.amount = retStr[3];
            }
        }		
		return entity;
	}

	@Override
	public ResponseGetRecAmountBean send(RequestGetRecAmountBean entity) throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_RECHARGEAMOUNT, 
				entity.operatorCode, entity.loginKey,entity.generateField4Data(), 
				entity.field5, null, null,PhoneMacMode.MSG_MAC_TYPE_LOGIN,entity.macKey, null, null);
		
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

}
