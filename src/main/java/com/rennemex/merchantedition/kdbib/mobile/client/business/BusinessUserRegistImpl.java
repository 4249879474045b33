/*
 * Registers a user who is not yet logged in, so no operator code or login key is sent. send
 * derives a one-off key from the current time through Md5.getTimeKey and uses it as the MAC key in
 * unlogin mode, together with the timestamp. It sends the message over a fresh connection and
 * passes the same key to parse. parse reports only the response code, plus an error message when
 * the code is not "00".
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseUserRegistBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessUserRegistImpl extends BusinessInterface<ResponseUserRegistBean, RequestUserRegistBean> {

    @Override
    public ResponseUserRegistBean send(RequestUserRegistBean bean) throws Exception {
        // The same timestamp string is both passed to the packager and used to derive timeKey, so
        // the two stay paired for this one call.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String timeKey = Md5.getTimeKey(timestamp);

        byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.USER_REGIST, null, null, bean.generateField4Data(),
                bean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, timeKey, timestamp, null);
        byte[] resMsg = SocketCore.send(msg);
        // The key built for this request is the one handed to parse, so the reply is read under
        // the same key.
        return parse(timeKey, resMsg);
    }

    @Override
    protected ResponseUserRegistBean parse(String macKey, byte[] resMsg) throws Exception {
        ResponseUserRegistBean responseBean = new ResponseUserRegistBean();
        try {
            String[] openRet = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.USER_REGIST,
                    macKey, resMsg);
            // On success the reply carries nothing beyond the code; a code other than "00" brings
            // an error message in the second slot.
            if (!"00".equals(openRet[0])) {
                responseBean.responseCode = openRet[0];
                responseBean.errorMsg = openRet[1];
            } else {
                responseBean.responseCode = openRet[0];
            }
        } catch (Exception e) {
            // Any failure while reading the reply, including a missing slot, becomes this
            // fixed-text ParseException.
            throw new ParseException("parse response data error");
        }
        return responseBean;
    }
}
