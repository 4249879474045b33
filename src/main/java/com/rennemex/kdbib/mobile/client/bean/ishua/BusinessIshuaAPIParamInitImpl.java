/*
 * Sends the API parameter-init request and turns the reply into a response bean. send stamps the
 * call with the current time in milliseconds and derives a MAC key from it with Md5.getTimeKey. It
 * then packs the request's field4 data and field5 into a phone message, sends it through LsySocket
 * and passes the same key to parse. parse reads the reply's fields by position. A code other than
 * "00" fills only the code and error message; "00" fills the terminal, shop, customer and master
 * key values.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import com.rennemex.kdbib.mobile.client.core1.LsySocket;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;

public class BusinessIshuaAPIParamInitImpl extends BusinessInterface<ResponseIshuaAPIParamInitBean, RequestIshuaAPIParamInitBean>{

	@Override
	public ResponseIshuaAPIParamInitBean send(RequestIshuaAPIParamInitBean request) throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		byte[] phoneMsg = LsyMobileMsgPackager.makePhoneMsg(
				PhoneBitmap.ISUHA_API_PARAM_INIT, 
				null, 
				null, 
				request.generateField4Data(), //设置请求的包数据域(field4字段的数据)
				request.field5, //field5字段
				null, //操作员编号 
				null, //登录密匙
				macKey,//由上面的时间戳决定
				time // 系统时间13位 
		);
		byte[] response = LsySocket.send(phoneMsg);
		// The key derived from this call's timestamp goes to the parser along with the raw reply
		// bytes, so both ends of the exchange use one key.
		return parse(macKey, response);
	} 
	
	@Override
	protected ResponseIshuaAPIParamInitBean parse(String macKey, byte[] response) throws Exception {
		ResponseIshuaAPIParamInitBean result = new ResponseIshuaAPIParamInitBean();
		try {
			String[] contents = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_PARAM_INIT, macKey, response);
			// contents[0] is the response code, and every later index depends on it: on error only
			// index 1 is read, on success indexes 1 to 4.
			if(!"00".equals(contents[0])){
				result.responseCode = contents[0];
				result.errorMsg = contents[1];
			}else{
				result.responseCode = contents[0];
				result.terminalCode=contents[1];
				result.shopCode = contents[2];
				result.customerName = contents[3];
				result.masterKeyValue = contents[4];
			}
		} catch (Exception e) {
			// Any exception inside the try is rethrown as a ParseException with a fixed message.
			// This includes a reply with fewer fields than are read here.
			throw new ParseException("parse response data error");
		}
		return result;
	}
}
