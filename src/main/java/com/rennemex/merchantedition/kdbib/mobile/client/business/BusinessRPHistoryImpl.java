/*
 * Fetches the repayment history for a logged-in operator and maps the reply into a
 * ResponseRpHistoryBean. send builds the message with the REPAY_HISTORY bitmap and the login MAC
 * mode, signs it with the bean's macKey and sends it through SocketCore. It then hands the reply
 * and the same key to parse. Unlike most siblings here, parse has no try/catch, so exceptions from
 * MobileMsgParser or JsonParser reach the caller unchanged rather than as a ParseException.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestRpHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseRpHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.JsonParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

/**
 * 还款历史业务
 */
public class BusinessRPHistoryImpl extends BusinessInterface<ResponseRpHistoryBean, RequestRpHistoryBean> {
    @Override
    public ResponseRpHistoryBean send(RequestRpHistoryBean requestBean) throws Exception {
        // Operator code and login key identify the session, and field 4 is generated by the bean
        // itself; the remaining optional slots are passed as null.
        byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.REPAY_HISTORY, requestBean.operatorCode,
                requestBean.loginKey, requestBean.generateField4Data(),
                requestBean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null, null);
        byte[] response = SocketCore.send(requestPhoneMsg);
        return parse(requestBean.macKey, response);
    }

    @Override
    protected ResponseRpHistoryBean parse(String macKey, byte[] response) throws Exception {
        ResponseRpHistoryBean responseBean = new ResponseRpHistoryBean();
        String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                PhoneBitmap.REPAY_HISTORY, macKey, response);
        // On a code other than "00", index 1 is kept as errorMsg and repayHistoryBeanList stays
        // unset. On "00", index 1 is read as JSON into the history list.
        if (!"00".equals(parseResponse[0])) {
            responseBean.responseCode = parseResponse[0];
            responseBean.errorMsg = parseResponse[1];
        } else {
            responseBean.responseCode = parseResponse[0];
            responseBean.repayHistoryBeanList = JsonParser.getRepayHistoryList(parseResponse[1]);
        }
        return responseBean;
    }

}
