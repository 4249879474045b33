/*
 * Runs the parameter-initialisation exchange in two steps. send stamps the request with the
 * current time, derives a MAC key from that stamp, packs field 4 and field 5 into a phone message
 * and sends it over LsySocket. It then hands the reply bytes to parse together with the same key.
 * parse splits the reply through LsyMobileMsgParser and fills a ResponseIshuaAPIParamInitBean.
 * When the response code is not "00", it returns early with only the code and the error message.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import com.rennemex.merchantedition.kdbib.mobile.client.core.LsySocket;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LsyMobileMsgPackager;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LsyMobileMsgParser;
import com.rennemex.merchantedition.kdbib.mobile.client.message.Md5;
import com.rennemex.merchantedition.kdbib.mobile.client.message.ParseException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.PhoneBitmap;

public class BusinessIshuaAPIParamInitImpl extends
        BusinessInterface<ResponseIshuaAPIParamInitBean, RequestIshuaAPIParamInitBean> {

    @Override
    public ResponseIshuaAPIParamInitBean send(RequestIshuaAPIParamInitBean request)
            throws Exception {
        // The millisecond timestamp string feeds both the key derivation and the packed message,
        // so both must come from this single value.
        String dates = String.valueOf(System.currentTimeMillis());
        //由时间戳得到MAC KEY
        String macKey = Md5.getTimeKey(dates);
        // 打包消息
        byte[] table = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_PARAM_INIT, null, null,
                request.generateField4Data(), request.field5, null, null,macKey,dates);
        // 发送消息
        byte[] byteres = LsySocket.send(table);
        // The reply is parsed with the key made for this request, so the key must not be
        // regenerated between sending and parsing.
        return parse(macKey,byteres);
    }

    @Override
    protected ResponseIshuaAPIParamInitBean parse(String macKey,byte[] data) throws Exception {
        ResponseIshuaAPIParamInitBean bean = new ResponseIshuaAPIParamInitBean();
        try {
            // 解析
            String[] table = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_PARAM_INIT, macKey,data);
            // Any code other than "00" counts as failure, and only the first two entries are read,
            // as code and error text.
            if(!"00".equals(table[0])){
                bean.responseCode = table[0];
                bean.errorMsg = table[1];
                return bean;
            }
            // On success the parsed table must hold at least five entries: code, terminal, shop,
            // customer name and master key, in that order.
            bean.responseCode = table[0];
            bean.terminalCode = table[1];
            bean.shopCode = table[2];
            bean.customerName = table[3];
            bean.masterKeyValue = table[4];
        } catch (Exception e) {
            // Any failure while parsing, including a table shorter than expected, is rethrown as
            // ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return bean;
    }

}
