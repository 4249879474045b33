/*
 * Runs a card purchase screen. After checking the network and the IC reader link, it builds an ISO
 * 8583 purchase message from the card, PIN and terminal data held in AppContext, sends it to the
 * host on a worker thread, and shows a one-minute countdown. Worker threads and device callbacks
 * report back only through handler messages, which stop the countdown and choose the next screen.
 * On approval, chip cards go through a second device-side authorisation whose reply is repacked
 * into a short field 55 for ICSign; other cards go straight to ICSign. Failures end the chip
 * session where needed and open the failure screen.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易推送界面
 */
public class ICKcTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {
    /**
     * Result codes posted to handler by worker threads and device callbacks; each one picks the
     * step or screen that follows. TRADE_FAILED both ends the chip session and shows the failure
     * screen, while TRADE_AFTER_FAILED only shows the failure screen.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int START_SIGN = 300;
    /**
     * Settlement date and reference number from an approved host reply; beginSignProcess joins
     * them into the uniqueSrc extra.
     */
    private String dateSettlement;             //结算日期(MMDD)
    private String retrievalReferenceNumber;  //POS受理交易时的标识号
    /**
     * Host 8583 response code; it stays "99" until a decoded reply sets it, and is later handed to
     * the card as the authorisation response code.
     */
    private String responseCode = "99";
    /**
     * Field 55 data from the host reply, given back to the card in the second authorisation.
     */
    private String ICSystemRelated;
    private TextView second, countDown;
    /**
     * True while the host request is outstanding; it blocks the back key and stops the countdown's
     * finish from closing the screen. Every handler message clears it.
     */
    private boolean sending = true;
    private MyCountDown countDownTimer;
    /**
     * mac holds the last MAC returned by generateMacWithPos, and oldMac is written by the device
     * callback. A MAC counts as new only when oldMac differs from mac, so a result equal to the
     * previous one is not picked up.
     */
    private String mac = null;
    private String oldMac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化视图
        setContentView(R.layout.transaction_layout);
        setupView();
        startBusiness();

    }

    /**
     * Created with no looper argument while the activity is constructed on the UI thread, so
     * messages run there. Clearing sending and cancelling the timer first means no later tick or
     * finish can open a second timeout screen once a result has arrived.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            switch (msg.what) {
                case TRADE_FAILED:
                    tradeFailedProcess();
                    // A failure posted without text shows an empty message instead of null.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 将交易信息等发送到服务器
     */
    private void startBusiness() {
        // Both checks fail fast to the failure screen before the timer starts, so no request is
        // sent without network or a linked IC reader.
        if (!Tools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        if (!Tools.checkBtLink(DevizeType.IC)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }

        // One minute in total with one-second ticks; for example, 59500 ms remaining shows 59.
        countDownTimer = new MyCountDown(1 * 60 * 1000, 1000);
        countDownTimer.start();
        sending = true;
        // The send blocks on network I/O, so it runs off the UI thread and reports only through
        // handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendTradeData();
                } catch (Exception e) {
                    // Only exceptions escaping sendTradeData land here, because it catches its
                    // own; the failure text is the fixed code ":E45".
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                }
            }
        }.start();


    }

    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");  //消费
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // Entry mode and PIN fields depend on the card type and on whether a PIN was entered. A
        // pin block of sixteen F digits is taken as no PIN, so no PIN or security control info is
        // set and the entry mode ends in 2 instead of 1. Card types other than these two get
        // neither an entry mode nor a PIN.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only chip cards carry the PAN, expiry, card sequence number and chip data; magnetic
            // cards rely on the track 2 data set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);

        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder receives this activity as its InteractWithPos, so a MAC needed during
            // encoding can go through generateMacWithPos and hold this worker thread for several
            // seconds.
            byte[] data = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean baseBean = new RequestTransBean();
            baseBean.field5 = AppContext.getDevUniqueID();
            baseBean.loginKey = AppContext.getLoginKey();
            baseBean.macKey = AppContext.getMacKey();
            baseBean.operatorCode = AppContext.getOperatorCode();
            baseBean.setData(data);
            //发送数据并获取返回
            BusinessKcAccountImol businessKcAccountImol = new BusinessKcAccountImol();
            // timeTrace first holds the start time and is then replaced with the round trip in
            // milliseconds; for example, a start of 1000 and an end of 1850 leave 850.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resp = businessKcAccountImol.send(baseBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked. resp.responseCode is the platform's answer to the
            // request, and only when it is "00" is the embedded 8583 reply decoded and its own
            // code checked.
            if ("00".equals(resp.responseCode)) {
                UnionPayBean reqSuccUnionPayBean = PosMessageDecoder.decoding(resp.msg8583, this);
                // Kept in fields because tradeSuccessProcess reads them later on the handler's
                // thread.
                responseCode = reqSuccUnionPayBean.responseCode;
                ICSystemRelated = reqSuccUnionPayBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = reqSuccUnionPayBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so the uniqueSrc extra never contains the text "null".
                    dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
                    retrievalReferenceNumber = reqSuccUnionPayBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A declined code is mapped to readable text through the shared code table,
                    // and that text becomes the failure message.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    AppConfig2.logInfo("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(resp.responseCode)
                    || "02".equals(resp.responseCode)) {
                AppConfig2.logError("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                AppConfig2.logError("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException exce) {
            AppConfig2.logError("Trading-2", exce);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException mace) {
            AppConfig2.logError("Trading-3", mace);
            if (1 == mace.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception exce) {
            AppConfig2.logError("Trading-4", exce);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功以后的处理步骤
     */
    private void tradeSuccessProcess() {
        // Only chip cards need the second authorisation. It runs on a worker thread because the
        // device call may block, and any exception while starting it skips straight to the
        // signature step.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {

                    try {
                        // The host's field 55 data is passed in both constructor arguments and
                        // again as the online data.
                        PBOCOnlineData pBOCOnlineData = new PBOCOnlineData(ICSystemRelated, ICSystemRelated);
                        pBOCOnlineData.setAuthRespCode(responseCode);
                        pBOCOnlineData.setOnlineData(ICSystemRelated);
                        AppConfig2.logInfo("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        //联机交易成功
                        onlineProcessSucc(pBOCOnlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                }
            }.start();

        } else {
            beginSignProcess();
        }
    }


    private String TCvalue;

    /**
     * Every outcome here ends in START_SIGN, so a device failure never blocks the move to the
     * signature screen. Only a non-null card reply fills field55ForSign; otherwise
     * beginSignProcess falls back to the original AppContext.field55.
     */
    private void onlineProcessSucc(PBOCOnlineData pBOCOnlineData) {
        //交易成功返回55域，进行二次授权
        AppContext.AcApi.acI21bOnlineDataProcess(pBOCOnlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] value = result.getiCCardData();
                if (value == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {

                    // The card's reply bytes become a hex string, and field55ForSign is built from
                    // it before the chip session is stopped.
                    TCvalue = ISO8583Utile.bytesToHexString(value);
                    AppConfig2.logInfo("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                    field55ForSign = makeSignIC55();
                    // The stop result does not change the flow: success and error both post
                    // START_SIGN.
                    AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {

                        @Override
                        public void onPBOCStopSuccess() {
                            AppConfig2.logInfo("emv end..");
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            AppConfig2.logInfo("交易失败2：" + errorCode + message);
                            //停止pboc失败
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }

    /**
     * Reached on the UI thread from the handler, or directly for magnetic cards. It sets the
     * orders refresh flag and passes chip data only for chip cards. It also finishes this screen,
     * so back does not return to a completed sale.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, ICSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // For example, settlement date "0315" and reference "123456789012" give
        // "0315123456789012".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        finish();
    }

    /**
     * Runs on a worker thread because endPBOC talks to the device, and it does nothing for
     * magnetic cards. A device error posts TRADE_AFTER_FAILED, which only shows the failure
     * screen, so the end of the chip session is not retried.
     */
    private void tradeFailedProcess() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        //结束IC卡处理流程
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                            @Override
                            public void onError(int eCode, final String log) {
                                // The device error code is appended after the formatted message.
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F521") + eCode);
                            }

                            @Override
                            public void onEndPBOCSuc() {
                                Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        });
                    }
                } catch (Exception e) {
                    AppConfig2.logError("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();
    }

    private String field55ForSign;

    /**
     * Rebuilds a short TLV string from the card reply in TCvalue, always writing the tags in the
     * same order. Returns "" when TCvalue is null or parsing throws, which makes beginSignProcess
     * use AppContext.field55 instead.
     */
    private String makeSignIC55(){
        String field55=null;
        try {
            StringBuilder builder = new StringBuilder();
            if(TCvalue==null){
                return "";
            }
            Map<String,TlvModel> map=TlvTools.builderTlvMap(TCvalue);

            //9F26 - Application Cryptogram application密文
            TlvModel model=map.get("9F26");
            // Each tag is written as the tag, a two-hex-digit byte length and the value. Most
            // lengths are fixed; for example, 9F26 with 08 expects 16 hex digits. A missing tag is
            // still written, with length 00 and no value, so the tag list stays complete.
            if(model!=null){
                builder.append("9F2608");
                builder.append(model.getValue());
            }else{
                builder.append("9F2600");
            }

            //95 - Terminal Verification Results 终端验证结果
            model=map.get("95");
            if(model!=null){
                builder.append("9505");
                builder.append(model.getValue());
            }else{
                builder.append("9500");
            }

            //4F - Application Identifier (AID) 应用标识符
            model=map.get("4F");
            if(model!=null){
                String value=model.getValue();
                // The AID value is re-encoded as hex of its characters, and its length byte is the
                // hex count of the resulting characters, padded to two digits.
                value=ISO8583Utile.bytesToHexString(value.getBytes());
                String length=Integer.toHexString(value.length()).toUpperCase();
                length= ISO8583Utile.StringFillLeftZero(length,2);
                builder.append("4F");
                builder.append(length);
                builder.append(value);
            }else{
                builder.append("4F00");
            }

            //5F34 - Application PAN Sequence Number 应用卡号标识
            model=map.get("5F34");
            String value=model==null?null:model.getValue();
            if(value!=null){
                // The sequence number is left-padded to four digits to fit its fixed length 02;
                // for example, "1" becomes "0001".
                value=ISO8583Utile.StringFillLeftZero(value,4);
                builder.append("5F3402");
                builder.append(value);
            }else{
                builder.append("5F3400");
            }

            //9B - Transaction Status Information 交易状态信息
            model=map.get("9B");
            value=model==null?null:model.getValue();
            if(value!=null){
                builder.append("9B02");
                builder.append(value);
            }else{
                builder.append("9B00");
            }

            //9F36 - Application Transaction Counter 应用交易计数器
            model=map.get("9F36");
            if(model!=null){
                builder.append("9F3602");
                builder.append(model.getValue());
            }else{
                builder.append("9F3600");
            }

            //82 - Application Interchange Profile 应用交换参数
            model=map.get("82");
            if(model!=null){
                builder.append("8202");
                builder.append(model.getValue());
            }else{
                builder.append("8200");
            }

            //9F37 - Unpredictable Number 不可预测数
            model=map.get("9F37");
            if(model!=null){
                builder.append("9F3704");
                builder.append(model.getValue());
            }else{
                builder.append("9F3700");
            }

            //50 - Application Label 应用标签
            model=map.get("50");
            if(model!=null){
                String str=model.getValue();
                // The length is the value's hex digit count halved and rounded up. For example, 15
                // digits give 8, written as "08", and 32 digits give 16, written as "10".
                int length=str.length();
                if(length%2==0){
                    length/= 2;
                }else{
                    length=(length/2)+1;
                }
                String hexlength=ISO8583Utile.StringFillLeftZero(Integer.toHexString(length).toUpperCase(),2);
                builder.append("50");
                builder.append(hexlength);
                builder.append(str);
            }else{
                builder.append("5000");
            }

            field55=builder.toString();
        } catch (Exception e) {
            field55="";
            AppConfig2.logError("TC value error data:"+TCvalue);
        }

        AppConfig2.logInfo("field55 for sign:"+field55);
        return field55;
    }

    /**
     * Shared end of every failure path: it marks orders for refresh, clears sending, opens the
     * result screen with state "fail" and the message, and closes this screen.
     */
    private void tradeFailedStatus(String errmsg) {
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errmsg);
        startActivity(intent);
        finish();
    }

    /**
     * Updates the seconds display on each tick. At zero it closes the screen with the timeout
     * message, but only if no request is outstanding.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture,
                           long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated; for example, 30999 ms shows 30.
            long il = millisUntilFinished / 1000;
            second.setText(il + "");
        }

        @Override
        public void onFinish() {
            second.setText(0 + "");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }

    /**
     * Decides whether location data should be sent again, using the stored last send time: a date
     * part in yyyy-MM-dd and a time part in HH:mm:ss, separated by a space. With no stored time,
     * or a send on another day, it records a new time and returns true. Within the same day, a
     * send after 18:00 blocks further sends that day. A send after 12:00 allows one after 18:00,
     * and a send after 06:00 allows one after 12:00. For example, a send at 09:30 with the time
     * now 13:00 returns true. A send at or before 06:00 returns false.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime(); //获取上次定位数据的发送时间值
        AppConfig2.logInfo("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {         //没有发送过时间
            AppContext.setLastLocateTime(this);
            AppConfig2.logInfo("no send time saved! sending..");
            return true;
        } else {
            SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDay = date_sdf.format(new java.util.Date());
            String sendDay = (sendTime.split(" "))[0];
            if (!currentDay.equals(sendDay)) {
                AppContext.setLastLocateTime(this);
                AppConfig2.logInfo("no current day! sending..");
                return true;
            } else {
                SimpleDateFormat hour_sec_sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date sendTime_hour_sec = null;
                Date currentTime_hour_sec = null;
                Date noon = null;
                Date dusk = null;
                Date morning = null;
                try {
                    sendTime_hour_sec = hour_sec_sdf.parse((sendTime.split(" "))[1]);
                    currentTime_hour_sec = hour_sec_sdf.parse(hour_sec_sdf.format(new java.util.Date()));
                    dusk = hour_sec_sdf.parse("18:00:00");
                    noon = hour_sec_sdf.parse("12:00:00");
                    morning = hour_sec_sdf.parse("06:00:00");
                } catch (ParseException e) {
                    AppConfig2.logError("Trading-6",e);
                }
                if (dusk.compareTo(sendTime_hour_sec) == -1) {
                    AppConfig2.logInfo("send time > 18:00!");
                    return false;
                } else if (noon.compareTo(sendTime_hour_sec) == -1) {
                    if (dusk.compareTo(currentTime_hour_sec) == -1) {
                        AppContext.setLastLocateTime(this);
                        AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        AppConfig2.logInfo("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                } else if (morning.compareTo(sendTime_hour_sec) == -1) {
                    if (noon.compareTo(currentTime_hour_sec) == -1) {
                        AppContext.setLastLocateTime(this);
                        AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        AppConfig2.logInfo("send time 06:00 - 12:00 and now time < 12:00");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String generateMacWithPos(String preData) {
        AppContext.AcApi.acI21bCalculateMac(
                Tools.hexString2ByteArray(preData + "0000000000000000"),
                new CalcMacListener() {

                    @Override
                    public void onCalcMacSucc (byte[] macBytes)
                    {
                        try {
                            // The device returns the MAC as ASCII characters, which are kept as a
                            // string rather than hex-encoded.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        AppConfig2.logInfo("get mac:" + oldMac);
                    }

                    @Override
                    public void onError (int errorCode, String message)
                    {
                        AppConfig2.logInfo("计算mac失败:" + errorCode+","+ message);
                    }
                });


        // 轮询等待设备回调返回新的mac
        int count = 0;
        while (count <= 100) {
            try {
                Thread.sleep(200);
                AppConfig2.logInfo("sleep oldMac"+oldMac+",mac:"+mac);
                if (oldMac == null || oldMac.equals(mac)) {
                    count++;
                    continue;
                } else {

                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        AppConfig2.logInfo("generate mac: " + mac);
        return mac;
    }

    /**
     * Must run before startBusiness starts the countdown, because onTick and onFinish write to
     * second.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    /**
     * swipe_continue returns to the consume screen and closes this one, passing the VIP content
     * when the VIP flag is "S" or "Y". contact opens the contact dialog.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    intent = new Intent(ICKcTrading.this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    intent = new Intent(ICKcTrading.this, ConsumeScreen.class);
                    startActivity(intent);
                }

                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
            default:
                break;
        }


    }

    /**
     * Volume keys are consumed, so they do nothing here. Back shows a toast while a request is
     * outstanding; otherwise it returns to the consume screen as swipe_continue does. Back is
     * always consumed, so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //音量调小
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                //音量调大
                return true;
            case KeyEvent.KEYCODE_BACK:
                //返回
                if (sending) {
                    Tools.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = null;
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        intent = new Intent(ICKcTrading.this, ConsumeScreen.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        intent = new Intent(ICKcTrading.this, ConsumeScreen.class);
                        startActivity(intent);
                    }
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clearing handler means the handler no longer refers to this activity after destruction.
        // Later posts from still-running worker threads and callbacks read this field and pass
        // null to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }
}
