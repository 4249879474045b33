/*
 * Runs the settlement order list query in logged-in MAC mode. send builds the message from the
 * operator code, login key and MAC key on the request, sends it through SocketCore.send and parses
 * the reply with that same req.macKey. JsonParser.getOrderSettleList fills orderListBean, the same
 * field name the order list response uses.
 */
package com.rennemex.kdbib.mobile.client.business;

import com.rennemex.kdbib.mobile.client.bean.request.RequestOrderSettleListBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.rennemex.kdbib.mobile.client.core1.SocketCore;
import com.rennemex.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.client.message.JsonParser;
import com.rennemex.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.kdbib.mobile.client.message.ParseException;
import com.rennemex.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.client.message.PhoneMacMode;

/**结算订单列表查询
 *
 */
public class BusinessOrderSettleListImpl extends BusinessInterface<ResponseOrderSettleListBean, RequestOrderSettleListBean> {
	@Override
	public ResponseOrderSettleListBean send(RequestOrderSettleListBean req) throws Exception {
			//组装请求消息
			byte[] data = MobileMsgPackager.makePhoneMsg(
                    PhoneBitmap.ORDER_SETTLE_LIST,
                    req.operatorCode,
                    req.loginKey,
                    req.generateField4Data(),
                    req.field5,
                    null,
                    null,
                    PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                    req.macKey,
                    null,
                    null
            );
			//发送请求至服务器
			byte[] response = SocketCore.send(data);
			//socket 返回报文处理
			return parse(req.macKey, response);
	}

	@Override
	protected ResponseOrderSettleListBean parse(String macKey, byte[] data) throws Exception {
		ResponseOrderSettleListBean resp = new ResponseOrderSettleListBean();
		try {
			//解析返回报文
			String[] s = MobileMsgParser.parse(
					PhoneMacMode.MSG_MAC_TYPE_LOGIN,
					PhoneBitmap.ORDER_SETTLE_LIST,
					macKey,
					data
			);
			// Any code other than "00", null included, keeps s[1] as the error message. On "00",
			// s[1] is the JSON handed to JsonParser.
			if(!"00".equals(s[0])){
                resp.responseCode=s[0];
                resp.errorMsg=s[1];
            }else{
                //组装返回业务对象
                resp.responseCode=s[0];
                resp.orderListBean = JsonParser.getOrderSettleList(s[1]);
            }
		} catch (Exception e) {
			// Failures from either parser surface only as this ParseException with a fixed
			// message, and the original exception is dropped.
			throw new ParseException("parse response data error");
		}
		return resp;
	}

}
