/*
 * Sends a card-information request built from a RequestCardInfoBean with the GET_CARDINFO bitmap
 * and maps the reply into a ResponseCardInfoBean. send packs and transmits with SocketCore.send
 * and hands the reply and macKey to parse. On success parse reads three further fields from the
 * parsed array.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestCardInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseCardInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * @category 验证卡信息
 * 
 */
public class BusinessCardInfoImpl extends BusinessInterface<ResponseCardInfoBean, RequestCardInfoBean>{

	/**
	 * parse has no try block, so any exception from MobileMsgParser or from indexing the array
	 * reaches the caller as is, not as ParseException.
	 */
	@Override
	protected ResponseCardInfoBean parse(String macKey, byte[] msg)
			throws Exception {
		ResponseCardInfoBean entity = new ResponseCardInfoBean();
		String[] retStr = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				PhoneBitmap.GET_CARDINFO, macKey, msg);
		// A failed reply needs only two entries: the code and the error text.
		if (!"00".equals(retStr[0])) {
        	entity.responseCode = retStr[0];
        	entity.errorMsg = retStr[1];
        } else {
        	entity.responseCode = retStr[0];
        	// A successful reply must have at least five entries. Index 1 is skipped, and indexes
        	// 2, 3 and 4 fill result, bankNo and bankName. Fewer entries throw
        	// ArrayIndexOutOfBoundsException.
        	entity.result = retStr[2];
        	entity.bankNo = retStr[3];
        	entity.bankName = retStr[4];
        }		
		return entity;
	}

	@Override
	public ResponseCardInfoBean send(RequestCardInfoBean entity) throws Exception {
		byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_CARDINFO, 
				entity.operatorCode, entity.loginKey,
				entity.generateField4Data(), entity.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN,entity.macKey, null, null);
		
		// Socket errors propagate unchanged, just as parse errors do in this class.
		byte[] retMsg = SocketCore.send(msg);
		return parse(entity.macKey,retMsg);
	}

}
