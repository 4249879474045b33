/*
 * Sends an update-parameters request for a logged-in operator and turns the reply into a response
 * bean. send packs the operator code, login key and the bean's field data into a message in login
 * MAC mode, keyed by the bean's MAC key. It sends that message over a fresh connection and hands
 * the raw reply to parse with the same key. parse reads the reply in the same login MAC mode and
 * fills the bean. printHexString is a standalone helper that shares no state with the other two
 * methods.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.business;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.SocketCore;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.MobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneMacMode;

public class BusinessUpdateParamsImpl extends BusinessInterface<ResponseUpdateParamBean, RequestUpdateParamBean> {
    @Override
    public ResponseUpdateParamBean send(RequestUpdateParamBean bean) throws Exception {
        // bean.macKey is both the MAC key used here and the key given to parse below, so the
        // request and its reply are handled under one key.
        byte[] msg = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_PARAMS, bean.operatorCode,
                bean.loginKey, bean.generateField4Data(), bean.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                bean.macKey, null, null);
        // SocketCore.send opens a new connection for each call instead of reusing the shared one,
        // and reports any network failure as TimeOutException.
        byte[] resMsg = SocketCore.send(msg);
        return parse(bean.macKey, resMsg);
    }

    /***
     * 以十六进制打印报文
     */
    public static void printHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns negative bytes into 0..255, and single digits are then
            // padded to two upper-case characters: byte -1 gives "FF", and byte 10 gives "a",
            // which is padded to "0A".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result = result + hex.toUpperCase();
        }
        System.out.print("连接刷卡器的报文" + result);
    }

    @Override
    protected ResponseUpdateParamBean parse(String macKey, byte[] resMsg) throws Exception {
        ResponseUpdateParamBean responseBean = new ResponseUpdateParamBean();
        try {
            String[] openRet = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_PARAMS, macKey,
                    resMsg);
            // The reply layout depends on the code in the first slot: any code other than "00"
            // carries an error message in the second slot, while "00" carries the terminal code,
            // shop code and master key value in slots two to four.
            if (!"00".equals(openRet[0])) {
                responseBean.responseCode = openRet[0];
                responseBean.errorMsg = openRet[1];
            } else {
                responseBean.responseCode = openRet[0];
                responseBean.terminalCode = openRet[1];
                responseBean.shopCode = openRet[2];
                responseBean.masterKeyValue = openRet[3];
            }
        } catch (Exception e) {
            // Every failure inside the block, including a reply array shorter than the branch
            // expects, is reported as this ParseException with a fixed text.
            throw new ParseException("parse response data error");
        }
        return responseBean;
    }
}
