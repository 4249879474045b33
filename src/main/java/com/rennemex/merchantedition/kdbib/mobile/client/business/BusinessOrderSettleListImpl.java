/*
 * Asks the server for the order settlement list and turns its reply into a
 * ResponseOrderSettleListBean. send packs the request bean into a phone message with the
 * ORDER_SETTLE_LIST bitmap and the login MAC mode, sends it through SocketCore, and passes the raw
 * reply to parse. parse gets the same macKey that signed the request, so both directions use one
 * key. It keeps the server's response code and decodes the payload as JSON only when that code is
 * "00".
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestOrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 订单结算列表业务
 */
public class BusinessOrderSettleListImpl extends BusinessInterface<ResponseOrderSettleListBean, RequestOrderSettleListBean> {

    @Override
    public ResponseOrderSettleListBean send(RequestOrderSettleListBean requestBean) throws Exception {
        // The operator code, login key and macKey come from the logged-in request bean; the
        // purchase-time slot and the trailing slots are passed as null.
        byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.ORDER_SETTLE_LIST, requestBean.operatorCode,
                requestBean.loginKey, requestBean.generateField4Data(),
                requestBean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
        byte[] response = SocketCore.send(requestPhoneMsg);
        return parse(requestBean.macKey, response);
    }

    @Override
    protected ResponseOrderSettleListBean parse(String macKey, byte[] response) throws Exception {
        ResponseOrderSettleListBean responseBean = new ResponseOrderSettleListBean();
        try {
            String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                    PhoneBitmap.ORDER_SETTLE_LIST, macKey, response);
            // Index 0 of the parsed array is the response code and index 1 the payload; a code
            // other than "00" leaves orderListBean unset and stores index 1 as the error text
            // instead.
            if (!"00".equals(parseResponse[0])) {
                responseBean.responseCode = parseResponse[0];
                responseBean.errorMsg = parseResponse[1];
            } else {
                responseBean.responseCode = parseResponse[0];
                responseBean.orderListBean = JsonParser.getOrderSettleList(parseResponse[1]);
            }
        } catch (Exception e) {
            throw new ParseException("parse response data error");
        }
        return responseBean;
    }

}
