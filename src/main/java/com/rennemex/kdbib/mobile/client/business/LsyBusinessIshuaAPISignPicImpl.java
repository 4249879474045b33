/*
 * Uploads a signature picture as a PhoneBitmap.ISUHA_API_SIGN message through the Lsy message
 * classes instead of MobileMsgPackager and SocketCore. send derives a MAC key from the current
 * millisecond timestamp with Md5.getTimeKey instead of using request.macKey. It adds
 * request.getExtData() to the field 4 and 5 data, packs everything with LsyMobileMsgPackager and
 * sends it through LsySocket.sendByPreConn. LsyMobileMsgParser then reads the reply with the same
 * key. A "00" code yields the 8583 message, and other codes yield error text.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.kdbib.mobile.client.core1.LsySocket;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.LsyMobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.Md5;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
* <p>Title: 签名图片上送</p>
* <p>Description: 处理签名图片上送请求消息</p>
*/
public class LsyBusinessIshuaAPISignPicImpl extends BusinessInterface<ResponseSignPicBean, RequestSignPicBean>{
	
	public LsyBusinessIshuaAPISignPicImpl(){
		super();
	}
	
	@Override
	public ResponseSignPicBean send(RequestSignPicBean request) throws Exception {

	    /* 生成此次会话时间随机数 */
		long time = System.currentTimeMillis();
		String timeStamp = String.valueOf(time);
		// The key comes only from the timestamp, so request.macKey plays no part here. The same
		// key signs the request and is passed to parse.
		String macKey = Md5.getTimeKey(timeStamp);
		/* 制作消息内容，请求数据 */
		byte[] data = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_SIGN, null, null, request.generateField4Data(), request.field5
				, request.getExtData(), null, macKey, timeStamp);
		// Stays null only if sending or parsing throws, and in that case the method exits by
		// exception, not by returning null.
		ResponseSignPicBean responseBean = null;
		/* 发送数据，并获取返回内容  */
		data = LsySocket.sendByPreConn(data);
		/*解析返回内容  */
		responseBean = parse(macKey, data);
		return responseBean;
	}

	@Override
	protected ResponseSignPicBean parse(String macKey,byte[] data) throws Exception {
		ResponseSignPicBean response = new ResponseSignPicBean();
		try{
			/*解析返回内容
			 0： 域4
			 1： 8583数据报文
			*/
			String[] respData = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_SIGN, macKey, data);
			// LsyMobileMsgParser takes no MAC mode argument. A null or non-"00" code puts
			// respData[1] into errorMsg.
			if(!"00".equals(respData[0])){
				response.responseCode = respData[0];
				response.errorMsg = respData[1];
			}else{
				response.responseCode = respData[0];
				// Filled only for "00". A conversion failure becomes ParseException below.
				response.msg8583 = ISO8583Utile.hexStringToByte(respData[1]);
			}
		}catch(Exception e){
			throw new ParseException("parse response data error");
		}
		return response;
	}
}
