/*
 * Runs a card purchase from the trading screen: it checks network and the card reader link, starts
 * a 60-second on-screen countdown, and on a worker thread builds an ISO 8583 purchase message from
 * values held in AppContext, sends it to the host and decodes the answer. The worker never touches
 * the UI; it reports each outcome as a code to the main-thread handler, which stops the countdown
 * and either opens the signature screen or the failure screen. For IC cards a success first runs a
 * second authorisation on the reader, whose result is packed into a field 55 string for signing.
 * The shared flag sending tells the timer and the back key whether the request is still in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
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
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 刷卡交易中(连接服务器，发送交易数据)
 */
public class STKcTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Message codes the worker thread and the reader callbacks post to handler; each value selects
     * one branch of handleMessage's switch.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_SUCCESS = 100;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int START_SIGN = 300;

    /**
     * Starts at "99" and is overwritten by the decoded host answer, so startSecondPBOC passes the
     * host's own code to the reader.
     */
    private String responseCode = "99";
    private TextView second;
    private MyCountDown myCountDown;
    private boolean sending = true; // 交易进行中

    /**
     * Filled by the worker thread and the reader callbacks and read later on the main thread when
     * the signature screen is opened.
     */
    private String TCvalue, dateSettlement, retrievalReferenceNumber, ICSystemRelated, field55ForSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        setupView();
        startBusiness();
    }

    /**
     * Network is checked before the reader link, so with both missing the user sees only the
     * network message; in either failure case no timer or thread is started.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                // Counts down 60 seconds in 1-second ticks, so onTick shows 59, 58, ... and
                // onFinish fires once at the end.
                myCountDown = new MyCountDown(60000L, 1000);
                myCountDown.start();

                sending = true;
                // The host call blocks, so it runs off the main thread; any exception that escapes
                // sendTradeData still reaches the handler as a failure tagged ":E45".
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds the request, sends it and turns every outcome into exactly one handler message:
     * success, a failure text, a timeout or one of two MAC error codes.
     */
    private void sendTradeData() {
        final ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // The card type and whether pinBlock equals the all-F value choose the entry mode code;
        // only when it differs are the PIN, security info (and for IC cards the PIN capture code)
        // added.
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
            // Only IC cards carry PAN, expiry, card sequence number and the chip data from
            // AppContext.field55; magnetic cards rely on track 2 alone.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        // These fields are set for every card type, including an unknown one, which gets neither
        // an entry mode nor a PIN.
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
            // The activity is passed as the InteractWithPos implementation, so any MAC needed
            // while encoding is produced by generateMacWithPos on this object.
            byte[] bytes = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(bytes);
            BusinessKcAccountImol accountImol = new BusinessKcAccountImol();
            // After the call timeTrace holds the elapsed round trip in milliseconds rather than a
            // start time.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = accountImol.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // Two levels of result: the transport code of ResponseTransBean must be "00" before
            // the 8583 answer is decoded, and the decoded field 39 code must also be "00" for a
            // successful sale.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean response = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = response.responseCode;
                ICSystemRelated = response.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    dateSettlement = response.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value
                    // so the later uniqueSrc and extras are never built from null.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;

                    retrievalReferenceNumber = response.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Host rejections are turned into text through the shared message code map
                    // using the TRANS code type.
                    final String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)) {
                // Transport codes "01" and "02" both mean a phone-side MAC problem; any other
                // non-"00" code falls through to the generic message.
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException toe) {
            // TimeOutException and MacCheckException are caught before the general Exception so
            // they keep their own message codes.
            MeA.e("Trading-2", toe);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException me) {
            MeA.e("Trading-3", me);
            // An errorType of 1 marks a phone-side MAC failure; every other errorType is reported
            // as a MAC failure of the 8583 message.
            if (1 == me.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs on the
     * main looper and may change views and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message ends the in-flight phase: sending goes false and the countdown is
            // cancelled before the case is handled.
            sending = false;
            if (myCountDown != null) {
                myCountDown.cancel();
            }

            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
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
                // A host-side failure first releases the IC session on the reader in the
                // background, then shows the failure screen with the text carried in msg.obj, or
                // an empty string if none.
                case TRADE_FAILED:
                    tradeFailedProcess();
                    tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
                    break;
                // Posted only from tradeFailedProcess when closing the reader session fails; it
                // shows the failure screen without starting another session release.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);

                    break;
            }
        }
    };

    /**
     * IC cards must finish the second authorisation on the reader before signing; magnetic cards
     * go straight to the signature screen.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            startSecondPBOC();
        } else {
            beginSignProcess();
        }
    }

    /**
     * 二次授权
     */
    private void startSecondPBOC() {
        // The host response code and its returned chip data are passed to the reader as raw bytes
        // for the second authorisation.
        byte[] onlineResultByes = MeTools.getBytes(responseCode);
        byte[] ICSystemRelatedByes = MeTools.toByteArray(ICSystemRelated);

        // Every path through these callbacks ends by posting START_SIGN, so the sale goes on to
        // signing whether the reader succeeds, returns null or reports an error.
        AppContext.controller.secondPBOC(onlineResultByes,
                ICSystemRelatedByes, new MPOSControllerCallback() {

                    @Override
                    public void onSecondPbocSuc(byte[] bytes) {
                        // With no result bytes TCvalue and field55ForSign stay null, and
                        // beginSignProcess then falls back to AppContext.field55.
                        if (bytes == null) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(bytes);
                            MeA.i("PBOC二次授权结果：" + TCvalue);

                            // field55ForSign is built before endPBOC so it is ready when
                            // START_SIGN arrives from either endPBOC callback.
                            field55ForSign = makeSignIC55();

                            AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                                @Override
                                public void onEndPBOCSuc() {
                                    MeA.i("emv end..");

                                    MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);

                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    MeA.i("二次授权结束err：" + errorCode + errorMsg);

                                    MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // A failed second authorisation still posts START_SIGN; the signature
                        // screen then uses the original field 55.
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                });
    }

    /**
     * Opens the signature screen with the data it needs and closes this one; updateOrders is set
     * on this path as on the failure path.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, STSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {
            // Prefers the field 55 rebuilt from the second authorisation and uses the chip data
            // read at card time when that is empty or null.
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }

        // uniqueSrc joins settlement date and reference number, e.g. "0312" and "123456789012"
        // give "0312123456789012".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        // The countdown is cancelled again here because START_SIGN can also come through
        // tradeSuccessProcess after handleMessage already cancelled it.
        if (myCountDown != null) {
            myCountDown.cancel();
        }

        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        finish();
    }

    /**
     * Releases the reader's IC session after a host-side failure; nothing is done for magnetic
     * cards.
     */
    private void tradeFailedProcess() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                            @Override
                            public void onError(int code, String msg) {
                                // The device error code is appended to the text, e.g. code 5
                                // yields the error_call_dev message for ":F521" followed by "5".
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F521") + code);
                            }

                            @Override
                            public void onEndPBOCSuc() {
                                MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A throw from endPBOC itself is reported with ":F51", distinct from ":F521"
                    // for an error returned through the callback.
                    MeA.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F51"));
                }
            }
        }.start();
    }

    /**
     * 由二次授权结果生成签名用的55域
     * 顺序：9F26，95，4F，5F34，9B，9F36，82，9F37，50
     */
    private String makeSignIC55() {
        // Tags are appended in the fixed order given above, each as tag, one-byte hex length,
        // value; a missing tag is written as the tag with length "00", e.g. "9F2600".
        String result;
        try {
            StringBuilder field55Builder = new StringBuilder();

            // Without a second-authorisation result there is nothing to parse, so the caller
            // receives an empty string and uses the original field 55.
            if (null == TCvalue) {
                return "";
            }

            // The hex TC result is parsed into a map keyed by tag string, so tags are looked up by
            // name rather than position.
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);

            // The lengths for 9F26, 95, 5F34, 9B, 9F36, 82 and 9F37 are written as fixed values;
            // only 4F and 50 compute theirs from the data.
            final TlvModel tagC = tlvMap.get("9F26");
            if (null != tagC) {
                field55Builder.append("9F26");
                field55Builder.append("08");
                field55Builder.append(tagC.getValue());
            } else {
                field55Builder.append("9F2600");
            }

            final TlvModel tag9F10 = tlvMap.get("95");
            if (null != tag9F10) {
                field55Builder.append("9505");
                field55Builder.append(tag9F10.getValue());
            }else{
                field55Builder.append("9500");
            }


            final TlvModel tagD = tlvMap.get("4F");
            if (null != tagD) {
                // The 4F value is re-encoded as hex of its string bytes and the length is that hex
                // string's character count, e.g. value "A0" becomes "4130", length 4, written
                // "04".
                String appId = ISO8583Utile.bytesToHexString(tagD.getValue().getBytes());
                String appIdLen = Integer.toHexString(appId.length()).toUpperCase(); // appId长度
                appIdLen = ISO8583Utile.StringFillLeftZero(appIdLen, 2); // 左补零至两位
                field55Builder.append("4F");
                field55Builder.append(appIdLen);
                field55Builder.append(appId);
            }else{
                field55Builder.append("4F00");
            }

            TlvModel tag5f34Model = tlvMap.get("5F34");
            String tag5f34 = tag5f34Model == null ? null : tag5f34Model.getValue();
            if (null != tag5f34) {
                // The 5F34 value is left-padded with zeros to four characters, e.g. "1" becomes
                // "0001", to fill the two bytes its length declares.
                field55Builder.append("5F3402");
                field55Builder.append(ISO8583Utile.StringFillLeftZero(tag5f34, 4));

            }else{
                field55Builder.append("5F3400");
            }

            TlvModel tag9BModel = tlvMap.get("9B");
            String value104 = tag9BModel == null ? null : tag9BModel.getValue();
            if (null != value104) {
                field55Builder.append("9B02");
                field55Builder.append(value104);
            }else{
                field55Builder.append("9B00");
            }

            TlvModel tag9F02 = tlvMap.get("9F36");
            if (null != tag9F02) {
                field55Builder.append("9F3602");
                field55Builder.append(tag9F02.getValue());
            }else{
                field55Builder.append("9F3600");
            }

            TlvModel tag5F2A = tlvMap.get("82");
            if (null != tag5F2A) {
                field55Builder.append("8202");
                field55Builder.append(tag5F2A.getValue());
            }else{
                field55Builder.append("8200");
            }

            TlvModel tag9F37 = tlvMap.get("9F37"); // 不可预知数
            if (null != tag9F37) {
                field55Builder.append("9F3704");
                field55Builder.append(tag9F37.getValue());
            } else {
                field55Builder.append("9F3700");
            }

            TlvModel tag50 = tlvMap.get("50"); // 应用标签
            if (null != tag50) {
                String tagHValue = tag50.getValue();
                // The byte length rounds half of the hex character count up, e.g. 7 characters
                // give 4, written "04"; 16 characters give 8, written "08".
                int tagHValueLen = tagHValue.length() % 2 == 0 ? tagHValue.length() / 2 : tagHValue.length() / 2 + 1;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(tagHValueLen).toUpperCase(), 2);
                field55Builder.append("50");
                field55Builder.append(lenStr);
                field55Builder.append(tagHValue);
            } else {
                field55Builder.append("5000");
            }

            result = field55Builder.toString();
        } catch (Exception e) {
            // Any parse or format error yields an empty string, which beginSignProcess treats the
            // same as no result.
            result = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + result);
        return result;
    }

    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = simpleDateFormat.format(new Date());
        if (!currentDate.equals(sendTime.split(" ")[0])) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date sendTimeDate = null;
        Date nowTime = null;
        Date sixOClockPM = null;
        Date twelveOClockPM = null;
        Date sixOClockAM = null;
        try {
            sendTimeDate = timeFormat.parse(sendTime.split(" ")[1]);
            nowTime = timeFormat.parse(timeFormat.format(new Date()));
            sixOClockPM = timeFormat.parse("18:00:00");
            twelveOClockPM = timeFormat.parse("12:00:00");
            sixOClockAM = timeFormat.parse("06:00:00");
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }

        if (sixOClockPM.compareTo(sendTimeDate) == -1) {
            MeA.i("send time > 18:00!");
            return false;
        }

        if (twelveOClockPM.compareTo(sendTimeDate) == -1) {
            if (sixOClockPM.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        }

        if (sixOClockAM.compareTo(sendTimeDate) == -1) {
            if (twelveOClockPM.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                return false;
            }
        }

        return false;
    }

    /**
     * mac keeps the last value returned, so the polling loop can tell a fresh device answer apart
     * from the previous one.
     */
    private String oldMac = null;
    private String mac = null;

    @Override
    public String generateMacWithPos(String macData) {
        // Hands the MAC input to the reader and waits on the calling thread for the asynchronous
        // result, so it must not run on the main thread.
        byte[] datas = StringUtil.hexStr2Bytes(macData);

        AppContext.controller.calMac(0, datas, new MPOSControllerCallback() {

            @Override
            public void onCalMACSuc(byte[] data) {
                try {
                    // The reader's MAC bytes are read as ASCII text, and that text is what
                    // generateMacWithPos returns.
                    oldMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }

                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
            }
        });

        // 轮询等待设备回调给出新的mac
        int time = 0;
        // Polls every 200 ms for up to 101 rounds, about 20 seconds; if no new value comes the
        // previous mac, or null on the first call, is returned.
        while (time <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A result counts as new only when it differs from the last returned mac.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                } else {
                    time++;
                }
            } catch (InterruptedException e) {
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Drives the seconds display and ends the screen with a timeout only if no result has arrived.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds remaining, rounded down, e.g. 58500 ms shows "58".
            long temp = millisUntilFinished / 1000;
            second.setText("" + temp);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (myCountDown != null) {
                myCountDown.cancel();
            }

            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only after a result message cleared sending; that message normally cancels
            // this timer first.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Common end for every failure: flags orders for refresh, clears sending so the back key and
     * timer stop waiting, shows the failure screen and closes this one.
     */
    private void tradeFailedStatus(String errMsg) {
        AppContext.updateOrders = true;
        sending = false;

        Intent intent = new Intent(this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }

    /**
     * Only the countdown text view is looked up; the rest of the layout is static.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact: {
                ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
                contactDialog.show();
                break;
            }

            // Flags "S" and "Y" both lead to the VIP consume screen with its content; any other
            // flag, including null, leads to the ordinary one.
            case R.id.swipe_continue: {
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    String content = AppContext.getVipContent();
                    intent.putExtra("content", content);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight, back only shows a toast; after a result it returns
            // to the consume screen chosen by the VIP flag as in onClick.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    String content = AppContext.getVipContent();
                    intent.putExtra("content", content);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
