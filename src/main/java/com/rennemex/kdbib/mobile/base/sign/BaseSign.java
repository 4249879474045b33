/*
 * Builds an ISO 8583 signature upload for a finished transaction, sends it and reports the outcome
 * through the subclass callbacks signSuccess and signFailed. Card, amount, batch and terminal
 * fields come from static AppContext state, not from the arguments. The signature image and field
 * 55 are saved under keys built from the retrieval reference number, so a later call with signType
 * 0 can resend them without a new signature. Failures, including exceptions, become signFailed
 * messages instead of being thrown.
 */
package com.rennemex.kdbib.mobile.base.sign;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.kdbib.mobile.client.business.BusinessSJCzSignPicImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessSignPicImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;

/**
 * 签名界面 电签
 *
 */
public abstract class BaseSign extends BasicActivity {

    /**
     * signType 2 sends the signature and, for IC cards, field 55; signType 1 sends the signature
     * only; signType 0 resends both from storage; any other value sends neither. The network send
     * returns its response directly, so this method does not return until the reply or an
     * exception arrives.
     */
    public  void buildData(String retrievalReferenceNumber, int signType, String field55, InteractWithPos interactWithPos, String kc, byte[] signPic) {
        try {

            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);

            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            // Field 55 is stored and sent only when AppContext.cardType is "IC_CARD"; a swiped
            // card in this branch carries only the signature.
            if (2 == signType) {
                if ("IC_CARD".equals(AppContext.cardType)) {
                    AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber,
                            field55);

                    unionPayBean.setICSystemRelated(field55);
                }

                // The length check runs before saving, so oversized data is neither persisted nor
                // sent, and the early return skips the encoding and network steps below.
                String hexStringData = ISO8583Utile.bytesToHexString(signPic);
                if (hexStringData.length() > 3000) {
                    signFailed(getString(R.string.sign_tips_data_too_long));
                    return;
                }
                // The key "sign_pic_" + reference number is the one read back by the signType 0
                // branch; both must stay in step.
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,
                        hexStringData);
                unionPayBean.setSwitchingData(hexStringData);
            } else if (1 == signType) {
                // 签名
                String hexStringData = ISO8583Utile.bytesToHexString(signPic);
                if (hexStringData.length() > 3000) {
                    signFailed(getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,
                        hexStringData);
                unionPayBean.setSwitchingData(hexStringData);

            } else if (0 == signType) {
                // 重新上送已保存的签名数据
                unionPayBean.setICSystemRelated(AppContext.commonReadData(this,
                        "sign_f55_" + retrievalReferenceNumber));

                unionPayBean.setSwitchingData(AppContext.commonReadData(this,
                        "sign_pic_" + retrievalReferenceNumber));
            }
            // The message type code is set the same way for every signType.
            unionPayBean.setMsgTypeCode("22");


            extendPayBean.setUnionPayBean(unionPayBean);

            // The same interactWithPos instance is later passed to the decoder for the reply.
            byte[] requestData = PosMessageEncoder.encoding(extendPayBean, interactWithPos);
            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();
            // signType 0 and 1 pass the literal "3000" as the second setData argument; signType 2
            // and any other value pass AppContext.timeTrace.
            if (0 == signType || 1 == signType) {
                requestSignPicBean.setData(requestData, "3000");
            } else {
                requestSignPicBean.setData(requestData, String.valueOf(AppContext.timeTrace));
            }
            printLog(requestSignPicBean);

            ResponseSignPicBean responseSignPicBean
                    = null;
            // Only the exact string "kc" selects the SJCz sender; null or any other value uses the
            // default sender.
            if ("kc".equals(kc)) {
                responseSignPicBean = new BusinessSJCzSignPicImpl().send(requestSignPicBean);
            } else {
                responseSignPicBean = new BusinessSignPicImpl().send(requestSignPicBean);
            }
            printLog(requestSignPicBean);
            // Two response codes are checked: the transport code first, then the code inside the
            // decoded 8583 reply. Example: transport "00" with inner "55" gives "E68#55";
            // transport "01" or "02" gives the phone MAC message; transport "30" gives "E69#30".
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean decodingBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583,
                        interactWithPos);

                if ("00".equals(decodingBean.getResponseCode())) {
                    signSuccess();
                } else {
                    signFailed("E68#" + decodingBean.getResponseCode());

                }
            } else if ("01".equals(responseSignPicBean.responseCode)
                    || "02".equals(responseSignPicBean.responseCode)) {
                signFailed(getString(R.string.error_phone_mac));
            } else {
                signFailed("E69#" + responseSignPicBean.responseCode);
            }
        } catch (MacCheckException e) {
            // errorType 1 maps to the phone MAC message; every other errorType maps to the 8583
            // MAC message.
            if (1 == e.errorType) {
                signFailed(getString(R.string.error_phone_mac));
            } else {
                signFailed(getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            signFailed(getString(R.string.error_net));
        } catch (Exception e) {
            // No separator is added, so a message "x" becomes "E70x", and a null message becomes
            // "E70null".
            String error = "E70" + e.getMessage();
            signFailed(error);
        }
    }


    /**
     * Called once the decoded reply carries "00"; the subclass decides what happens next.
     */
    public abstract void signSuccess();


    /**
     * Receives either a resource string or a prefixed code such as "E68#..." or "E69#...".
     */
    public abstract void signFailed(String desc);


    /**
     * Keys, track 2 data, PIN block, ID number, card number, field 55 and expiry are masked; the
     * other fields are logged as they are.
     */
    public static void printLog(RequestSignPicBean requestTransBean) {

        // Only operatorCode and field5 are read from the request bean; batch, store, terminal,
        // trace number, amount and PAN serial are read from AppContext at logging time.
        StringBuffer buffer = new StringBuffer();
        buffer.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode);
        buffer.append("  requestTransBean.macKey : ***");
        buffer.append(" requestTransBean.loginKey ***");
        buffer.append(" requestTransBean.field5 " + requestTransBean.field5);

        //原值
        buffer.append(" .idNoForCCPB ***");
        buffer.append(" .batchNo " + AppContext.batchNo);
        buffer.append(" .creditCardNoField48 ***");
        buffer.append(" .getStoreCode " + AppContext.getStoreCode());
        buffer.append(" .getTerminalCode " + AppContext.getTerminalCode());
        buffer.append(" .track2Data ***");
        buffer.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber);
        buffer.append(" .amount " + AppContext.amount);
        buffer.append(" .field55 ***");
        buffer.append(" .panSerial " + AppContext.panSerial);
        buffer.append(" .validity ***");
        buffer.append(" .pinBlock ***");

        AppConfig2.logInfo(buffer.toString());
    }

}
