/*
 * Requests an SMS verification code before login, so no operator code, login key or session MAC
 * key is used. send takes the current time in milliseconds as a string and derives a one-off key
 * from it with Md5.getTimeKey. It puts both the key and the time string into the message in
 * unlogin MAC mode. The same derived key is handed to parse, so the reply is checked against the
 * key built for this one request. The code comes back as plain text at index 1.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSMSVerifyCodeBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
 * 短信验证码业务
 */
public class BusinessSMSVerifyCodeImpl extends BusinessInterface<ResponseSMSVerifyCodeBean, RequestSMSVerifyCodeBean> {
    @Override
    public ResponseSMSVerifyCodeBean send(RequestSMSVerifyCodeBean requestBean) throws Exception {
        // The time string is computed once and reused, so the key and the time sent in the message
        // always come from the same instant.
        String time = String.valueOf(System.currentTimeMillis());
        String tmk = Md5.getTimeKey(time);
        byte[] requestPhoneMsg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.VERIFY_CODE, null,
                null, requestBean.generateField4Data(),
                requestBean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, tmk, time, null);
        // Logs the whole outgoing message as hex through AppConfig2.
        AppConfig2.i("---sms-----" + ISO8583Utile.bytesToHexString(requestPhoneMsg));
        byte[] response = SocketCore.send(requestPhoneMsg);
        AppConfig2.i("sms---response---" + requestPhoneMsg.toString());
        // tmk is not stored anywhere else, so parse must receive it here for the unlogin check of
        // this reply.
        return parse(tmk, response);
    }

    @Override
    protected ResponseSMSVerifyCodeBean parse(String tmk, byte[] response) throws Exception {
        ResponseSMSVerifyCodeBean responseBean = new ResponseSMSVerifyCodeBean();
        try {
            String[] parseResponse = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
                    PhoneBitmap.VERIFY_CODE, tmk, response);
            // On "00" the payload is taken as the verification code string with no further
            // decoding; on any other code it becomes errorMsg.
            if (!"00".equals(parseResponse[0])) {
                responseBean.responseCode = parseResponse[0];
                responseBean.errorMsg = parseResponse[1];
            } else {
                responseBean.responseCode = parseResponse[0];
                responseBean.smsVerifyCode = parseResponse[1];
            }
        } catch (Exception e) {
            throw new ParseException("parse response data error");
        }
        return responseBean;
    }

}
