/*
 * Sends a signature-picture request through LsyMobileMsgPackager and LsySocket, and returns the
 * server's embedded message as bytes. send builds a key from the current time in milliseconds and
 * packs the bean's field data and extra data with that key and the timestamp. It sends the message
 * over LsySocket's shared connection and parses the reply with the same key. On a "00" reply,
 * parse converts the hex text in the second slot into raw bytes held in msg8583; otherwise that
 * slot holds the error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.LsySocket;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LsyMobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LsyMobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

public class LsyBusinessIshuaAPISignPicImpl extends BusinessInterface<ResponseSignPicBean, RequestSignPicBean> {

    @Override
    public ResponseSignPicBean send(RequestSignPicBean bean) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String timeKey = Md5.getTimeKey(timestamp);

        // bean.getExtData() fills the slot that the transaction request fills with its field 6
        // data; the other arguments are laid out the same way.
        byte[] msg = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_SIGN, null, null,
                bean.generateField4Data(), bean.field5, bean.getExtData(), null, timeKey, timestamp);

        // sendByPreConn reuses LsySocket's shared socket if it is still open and otherwise
        // connects anew; failures arrive as TimeOutException.
        byte[] resMsg = LsySocket.sendByPreConn(msg);
        return parse(timeKey, resMsg);
    }

    @Override
    protected ResponseSignPicBean parse(String macKey, byte[] resMsg) throws Exception {
        ResponseSignPicBean responseBean = new ResponseSignPicBean();
        try {
            String[] openRet = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_SIGN, macKey, resMsg);
            if (!"00".equals(openRet[0])) {
                responseBean.responseCode = openRet[0];
                responseBean.errorMsg = openRet[1];
            } else {
                responseBean.responseCode = openRet[0];
                // The second slot holds hex text that is converted to bytes before it is stored,
                // so callers get raw message bytes rather than a string.
                byte[] ts = ISO8583Utile.hexStringToByte(openRet[1]);
                responseBean.msg8583 = ts;
            }
        } catch (Exception e) {
            // Any failure here, including a missing slot or an unconvertible hex string, is
            // reported as this fixed-text ParseException.
            throw new ParseException("parse response data error");
        }
        return responseBean;
    }
}
