/*
 * Runs a card purchase through a QPOS reader and shows its outcome. On creation it checks the
 * network and the Bluetooth link and starts a 60-second countdown. A worker thread then builds an
 * ISO 8583 request from the card data held in AppContext, sends it and decodes the reply. Results
 * are posted to the main-thread handler, which opens the signature screen, shows the failure
 * layout, or, for C1/C2 replies, opens a cardholder-verification screen whose result drives a
 * follow-up verification request. For IC cards, success first returns the host's field 55 to the
 * reader and waits for a reader callback before signing. The `sending` flag is shared by the
 * countdown, the back key and the handler, and marks a request in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.TransCardHolderVerify;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos, and passes itself to PosMessageEncoder.encoding and
 * PosMessageDecoder.decoding, so generateMacWithPos below is reachable from message encoding and
 * decoding.
 */
public class QPTrading extends Activity implements View.OnClickListener,
        InteractWithPos {
    // 交易成功、失败的状态：
    private static final int TIME_OUT = -200;
    /**
     * Message `what` codes posted to handler; each one maps to one case in handleMessage.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * Unlike TRADE_FAILED, this code goes straight to tradeFailedStatus, so it never triggers
     * another reader reset after a reader call has already failed.
     */
    private static final int TRADE_AFTER_FAILED = -101; // 交易IC之后失败
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TRADE_PAUSE = 50;
    /**
     * handleMessage reads an arg1 of 1024 on this code as a request for a new SMS code instead of
     * resending the collected data.
     */
    private static final int TRADE_CONTINUE = 60;// 用于挑战完持卡人以后重新发起交易
    private static final int START_SIGN = 300;// 开始签名
    /**
     * mac holds the last MAC returned by generateMacWithPos, and oldMac holds the value the reader
     * callback delivered. The wait loop ends only when the two differ.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Set to true by startBusiness and continueTrade, and cleared by every handled message, by
     * tradePause and by tradeFailedStatus. While it is true, the back key is refused and the
     * countdown's finish shows no timeout.
     */
    private boolean sending = true; // 正在向服务器发送数据
    /**
     * Filled by remeberData and the verification screen's results during a pause, and read by
     * sendVerifyData. onCreate replaces it with a fresh instance after starting the first request,
     * which never reads it.
     */
    private DataContainer dataContainer = new DataContainer();// 交易中的数据记录
    /**
     * Read from the starting intent in setupView and only forwarded to the signature screen; it is
     * null if the extra is absent.
     */
    private String ICFlag = "";// IC卡的标记
    /**
     * 与pos交互交易的状态: ICSystemRelated：055域
     * retrievalReferenceNumber：37域，系统参考号
     */
    private String ICSystemRelated, field55ForSign;// field55防止为空时覆盖AppContext的55域
    /**
     * responseCode stays "99" until a reply is decoded. startInputData branches on this field, not
     * on the bean it receives. dateSettlement and retrievalReferenceNumber are joined into
     * uniqueSrc for the signature screen.
     */
    private String TCvalue, responseCode = "99", dateSettlement,
            retrievalReferenceNumber;
    /**
     * Read from the intent with a default of 21. A value of 92 routes the continue button and back
     * key to UIRzSwipCardOne instead of the consume screens.
     */
    private int currentBusinessType;
    /**
     * 各种UI变量
     */
    private Button swipeContinue;
    private TextView tradeTitle, failLabel, failReason, second, secondLabel,
            countDownLabel;
    private ImageView transactionResult;
    private RelativeLayout contentRL;
    private MyCountDown mc;
    /**
     * Set only by sendTradeData on a declined reply. tradeFailedStatus shows it when the looked-up
     * message text comes back empty.
     */
    private String transErrCode;

    /**
     * Built with 60 s and 1 s ticks by startBusiness and continueTrade. It is cancelled on
     * success, failure and pause.
     */
    class MyCountDown extends CountDownTimer {
        /**
         * 交易倒计时，结束时提示超时
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms left shows as 59.
            long s = millisUntilFinished / 1000;
            second.setText(String.valueOf(s));
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only when no request is in flight. The failure layout then replaces the
            // countdown with a network-timeout message.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));

        }

    }

    /**
     * Handler：更新UI
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Clearing the flag for every message, including a pause, is what lets the back key
            // leave once any outcome has arrived.
            sending = false;
            switch (msg.what) {
                // IC cards go through the reader before signing, and the other card types go
                // straight to signing.
                case TRADE_SUCCESS://to sign
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    String err2 = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(err2);
                    break;
                // Goes through tradeFailedProcess so that an IC reader is reset before the failure
                // is shown.
                case TRADE_FAILED:
                    String errstr = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(errstr);
                    break;
                case TIME_OUT:// 超时
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                // Posted by the reader callbacks onReturnReversalData and onRequestBatchData once
                // the IC side of a successful trade is done.
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_PAUSE:// 挑战持卡人
                    // The order matters. The countdown is stopped first, then remeberData copies
                    // the reply's key fields into dataContainer, and only then does startInputData
                    // hand that container to the verification screen.
                    tradePause();
                    UnionPayBean unionPay = ((UnionPayBean) msg.obj);
                    remeberData(unionPay);
                    startInputData(unionPay);

                    break;
                case TRADE_CONTINUE:// 由code判断继续发什么数据
                    // 1024 comes from onActivityResult when the verification screen asks for the
                    // code to be sent again.
                    if (msg.arg1 == 1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView must run before startBusiness, because a failed check writes straight into the
        // views and currentBusinessType comes from the intent read there.
        setContentView(R.layout.me_transaction_layout);
        setupView();
        /*
         * 开始执行交易
         */
        startBusiness();
        dataContainer = new DataContainer();
    }

    /**
     * 准备交易pos数据
     */
    private void startBusiness() {
        // Both checks run on the main thread. If either fails, the failure layout is shown at once
        // with no countdown and no request.
        if (MeTools.isNetAvail(this)) {// 交易前先联网：判断网络是否有数据

            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {// 蓝牙通路通
                // The timer starts before the worker thread, so the 60 s cover the whole round
                // trip.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        // 开始发送pos数据
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception escaping sendTradeData is reported with the ":E45"
                            // code text. sendTradeData catches its own send and decode errors, so
                            // this mainly covers bean building.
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
     * 向服务器发送交易指令
     */
    private void sendTradeData() {
        // Runs on the worker thread and touches no views; every outcome leaves through a handler
        // message. The request is a purchase with processing code 000000, and the amount and trace
        // number come from AppContext.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // A magnetic card whose PIN block is all F or empty is sent as entry mode 022 without a
        // PIN. Any other PIN block gives 021 with the PIN and security control info.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {// 免密

                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // For IC cards, only an all-F PIN block counts as no PIN (entry 052); an empty block
            // takes the PIN branch (051, capture code 12). A card type other than these two
            // strings sets no entry mode and no PIN.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 判断是否免密
                // 无需密码
                unionPayBean.setPosEntryModeCode("052");

            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC requests carry the PAN, expiry, sequence number and the reader's field 55
            // from AppContext.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // These fields are set for every card type, magnetic or IC.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // A VIP flag of "S" or "Y" is encoded as one BER-TLV with tag DF42 whose value is that
        // flag's byte, hex-encoded into the cardholder ID check field. Any other flag leaves the
        // field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject obj = new BerTlvObject("DF42", "S".getBytes());
            BerTlvObject[] objs = {obj};
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder().encode(objs)));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject obj = new BerTlvObject("DF42", "Y".getBytes());
            BerTlvObject[] objs = {obj};
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder().encode(objs)));
        }
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Encoding gets this activity as InteractWithPos, so it can reach generateMacWithPos.
            byte[] tdata = PosMessageEncoder
                    .encoding(extendPayBean, this);// 根据交易pos上传的交易组合8583数据流
            RequestTransBean rtb = new RequestTransBean();
            rtb.field5 = AppContext.getDevUniqueID();
            rtb.loginKey = AppContext.getLoginKey();
            rtb.macKey = AppContext.getMacKey();
            rtb.operatorCode = AppContext.getOperatorCode();
            rtb.setData(tdata);
            BusinessTransImpl transImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and then the elapsed milliseconds; a start of
            // 1,000 and an end of 1,350 leave 350. If send throws, it keeps the start time.
            AppContext.timeTrace=System.currentTimeMillis();//获取系统时间;
            ResponseTransBean rtb_ret = transImpl.send(rtb);
            AppContext.timeTrace=System.currentTimeMillis()-AppContext.timeTrace;
            // The outer code is the transport result. Only "00" carries an 8583 reply to decode,
            // "01" and "02" are shown as a phone MAC error, and anything else gets a generic
            // message.
            if ("00".equals(rtb_ret.responseCode)) {
                UnionPayBean op = PosMessageDecoder.decoding(
                        rtb_ret.msg8583, this);
                // Stored in fields before branching, because startInputData and
                // tradeSuccessProcess read them later on the main thread.
                responseCode = op.responseCode;
                ICSystemRelated = op.ICSystemRelated;
                if ("00".equals(op.responseCode) ) {// 交易成功
                    AppContext.TXisNeedrf=true;
                    dateSettlement = op.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed
                    // fallback, so the uniqueSrc built in beginSignProcess never contains "null".
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    retrievalReferenceNumber = op
                            .getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                } else if ("C1".equals(op.responseCode) || "C2".equals(op.responseCode)) {// 交易暂停，需要输入发送验证码等业务的处理
                    // 发送暂停
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, op);
                } else {
                    // With no errMsg, the text comes from the code map keyed by the response code.
                    // Otherwise errMsg is converted from hex and used as a key into
                    // transErrMsgMap, falling back to the code map when that lookup is empty.
                    if (TextUtils.isEmpty(op.errMsg)) {
                        transErrCode = op.responseCode;
                        String em = AppContext.mEMsgCodeMap.getByCode(op.responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, em);
                    } else {
                        transErrCode = MeTools.convertHexToString(op.errMsg);//errMsg为错误code
                        String em = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(em)) {
                            em = AppContext.mEMsgCodeMap.getByCode(op.responseCode, CodeType.TRANS);
                        }
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, em);
                    }
                }
            } else if ("01".equals(rtb_ret.responseCode)
                    || "02".equals(rtb_ret.responseCode)) {
                // mac校验错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                // other error
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {// 超时
            // A MacCheckException with errorType 1 is reported as a phone-side MAC failure, and
            // any other errorType as an 8583 MAC failure.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                // 手机端mac校验失败
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                // 8583 MAC 校验失败
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e1) {
            // Any other exception during encoding, sending or decoding is shown with the generic
            // error text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    private void beginSignProcess() {
        MeA.i("BBPOS-TRANS_SUCC-------");
        // Setting this flag on every exit path (success, failure and pause) lets other screens see
        // that order data may have changed.
        AppContext.updateOrders = true;
        Intent signIntent = new Intent(QPTrading.this, QPSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 防止新的field55为空，覆盖旧的field55
            if (TextUtils.isEmpty(field55ForSign)) {
                signIntent.putExtra("field55ForSign", AppContext.field55);
            } else {
                signIntent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // With a settlement date of "0612" and a reference number of "123456789012", uniqueSrc is
        // "0612123456789012".
        signIntent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        signIntent.putExtra("retrievalReferenceNumber",
                retrievalReferenceNumber);
        signIntent.putExtra("ICFlag", ICFlag);
        signIntent.putExtra("currentBusinessType", currentBusinessType);
        if (mc != null) {
            // The timer is cancelled before leaving, so its finish cannot write to this screen's
            // views after the switch. finish() keeps the back key from returning here.
            mc.cancel();
        }
        startActivity(signIntent);
        this.finish();

    }

    private void tradeSuccessProcess() {

        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        // Runs off the main thread because the reader call may block. The reader's
                        // answer comes back through onRequestBatchData or onReturnReversalData,
                        // which post START_SIGN, so an IC signature screen opens only after one of
                        // those callbacks.
                        AppContext.qpos
                                .sendOnlineProcessResult("8A023030" + ICSystemRelated);
                    } catch (Exception e) {
                        // A reader failure here is shown directly with ":E48" and the
                        // order-confirmation hint, skipping the reset path.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48")
                                        + getString(R.string.error_conform_order));

                    }
                }
            }.start();

        } else {
            beginSignProcess();
        }

    }

    private void tradeFailedProcess(final String errstr) {
        // The reset runs on its own thread while the failure layout is shown at once. If the reset
        // throws, a TRADE_AFTER_FAILED message later replaces the failure text.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        AppContext.qpos.resetPosStatus();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E51")
                                        + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        sending = false;
        tradeFailedStatus(errstr);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Builds the field 55 sent to the signature screen from the TLV hex in TCvalue. Six tags are
     * written in a fixed order, each with a constant length byte and the value as parsed. A tag
     * that is absent is written with length 00. Any exception returns "", which beginSignProcess
     * treats as absent.
     */
    private String makeSignIC55() {
        String field55 = "";
        try {
            StringBuilder sbit = new StringBuilder();
            Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv = null;

            tlv = map.get("9F26");
            if (tlv != null) {
                sbit.append("9F2608");
                sbit.append(tlv.getValue());
            } else {
                sbit.append("9F2600");
            }
            tlv = map.get("95");
            if (tlv != null) {
                sbit.append("9505");
                sbit.append(tlv.getValue());
            } else {
                sbit.append("9500");
            }
            tlv = map.get("5F34");
            String value = tlv == null ? null : tlv.getValue();
            if (value != null) {
                sbit.append("5F3402");
                // The 5F34 value is left-padded with zeros to four hex digits, so "1" becomes
                // "0001".
                sbit.append(ISO8583Utile.StringFillLeftZero(value, 4));
            } else {
                sbit.append("5F3400");
            }
            tlv = map.get("9F36");
            if (tlv != null) {
                sbit.append("9F3602");
                sbit.append(tlv.getValue());
            } else {
                sbit.append("9F3600");
            }
            tlv = map.get("82");
            if (tlv != null) {
                sbit.append("8202");
                sbit.append(tlv.getValue());
            } else {
                sbit.append("8200");
            }
            tlv = map.get("9F37");
            if (tlv != null) {
                sbit.append("9F3704");
                sbit.append(tlv.getValue());
            } else {
                sbit.append("9F3700");
            }
            field55 = sbit.toString();
        } catch (Exception e) {

        }

        return field55;
    }

    /**
     * 检测是否需要发送基站信息
     *
     * @return 是否需要发送
     */
    private boolean needSendBaseStationInfo() {
        // Decides whether location data is due by comparing the stored "date time" string with
        // now. An empty value or a different day records the current time and returns true. On the
        // same day the cut-offs are 06:00, 12:00 and 18:00. For example, last 13:00 and now 18:30
        // returns true, and last 19:00 returns false for the rest of the day.
        String lastTime = AppContext.getLastLocateTime();
        String format = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        if ("".equals(lastTime)) {
            AppContext.setLastLocateTime(this);
            return true;
        } else {
            String curDate = df.format(new Date());
            if (!curDate.equals(lastTime.split(" ")[0])) {
                AppContext.setLastLocateTime(this);
                return true;
            } else {
                Date lastTimeDate = null, curTimeDate = null, eveningDate = null, middayDate = null, morningDate = null;
                format = "HH:mm:ss";
                // Parsing only HH:mm:ss puts every value on the same default day, so the
                // comparisons below use time of day alone.
                df = new SimpleDateFormat(format, Locale.US);

                try {
                    lastTimeDate = df.parse(lastTime.split(" ")[1]);
                    curTimeDate = df.parse(df.format(new Date()));
                    eveningDate = df.parse("18:00:00");
                    middayDate = df.parse("12:00:00");
                    morningDate = df.parse("06:00:00");
                } catch (ParseException e) {

                }
                // Date.compareTo returns -1, 0 or 1, so -1 here means the cut-off is strictly
                // earlier than the last time. A time exactly at a cut-off falls into the slot
                // before it.
                if (eveningDate.compareTo(lastTimeDate) == -1) {// 上次是今天晚18点以后的
                    return false;
                } else if (middayDate.compareTo(lastTimeDate) == -1) {// 上次是晚18点之前，中午12点之后的
                    if (eveningDate.compareTo(curTimeDate) == -1) {// 当前已过晚18点
                        AppContext.setLastLocateTime(this);
                        return true;
                    } else {
                        return false;
                    }
                } else if (morningDate.compareTo(lastTimeDate) == -1) {// 同上，只是换成12点
                    if (middayDate.compareTo(curTimeDate) == -1) {
                        // 当前已过中午12点
                        AppContext.setLastLocateTime(this);
                        return true;
                    } else {
                        return false;
                    }
                } else {// 6点之前
                    return false;
                }
            }
        }
    }

    /*
     * QPOS设备回调监听
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onReturnReversalData(String tlv) {
            // Both branches post START_SIGN. Only convertible data triggers building the sign
            // field, and that field is built from AppContext.field55, not from the callback's own
            // tlv.
            if (QPOSUtil.HexStringToByteArray(tlv) == null) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            } else {
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onRequestTime() {
            Date d = Calendar.getInstance().getTime();
            // Sends local time as 14 digits, year down to second, for example 20240102030405.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = df.format(d);
            AppContext.qpos.sendTime(time);

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
            // Always selects the first offered application, index 0, without asking the user.
            AppContext.qpos.selectEmvApp(0);

        }

        @Override
        public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");

        }

        @Override
        public void onRequestSetAmount() {
            // Strips leading zeros, so "000000001000" becomes "1000", while an all-zero amount
            // becomes "".
            String amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(amount, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestIsServerConnected() {
            // The screen always reports to the reader that the server is connected.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onError(QPOSService.Error arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms automatically, since the amount was fixed before this screen.
            AppContext.qpos.finalConfirm(true);

        }

        @Override
        public void onRequestOnlineProcess(String arg0) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onRequestCalculateMac(String arg0) {
            MeA.e("calMac: " + arg0 + ", temp3: " + QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(arg0))));
            // Keeps the first 8 characters as the MAC. generateMacWithPos polls oldMac until it
            // differs from the previous result.
            oldMac = arg0.substring(0, 8);

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onCbcMacResult(String arg0) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2,
                                             int arg3) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2,
                                             int arg3) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestBatchData(String arg0) {
            // Unlike the reversal callback, this one parses the batch data it receives, so the
            // signature field reflects the reader's final data.
            if (QPOSUtil.HexStringToByteArray(arg0) == null) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            } else {
                TCvalue = arg0;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

    }

    /**
     * A single listener instance, so registering it again on each resume replaces nothing but
     * itself.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    @Override
    protected void onResume() {
        super.onResume();
        // AppContext.qpos is shared across screens, so registering on every resume keeps reader
        // callbacks pointed at this screen while it is in front.
        AppContext.qpos.initListener(initlistener);
    }

    /**
     * Touches views, so it must run on the main thread; callers are the handler, the countdown and
     * the start checks. An empty message becomes "交易失败 ：" followed by transErrCode, or "server
     * err" when no code was kept.
     */
    private void tradeFailedStatus(String str) {
        if (TextUtils.isEmpty(str)) {
            if (TextUtils.isEmpty(transErrCode)) {
                str = "交易失败 ：server err";
            } else {
                str = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        // Clearing the flag and cancelling the timer re-enables the back key and stops a later
        // timeout from overwriting this message.
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        this.tradeTitle.setText(getString(R.string.transaction_error));
        this.swipeContinue.setText(R.string.btn_continue_swipe);
        this.failLabel.setVisibility(View.VISIBLE);
        this.failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        failReason.setText(str);
    }

    /**
     * 暂停交易，停止倒计时
     */
    private void tradePause() {
        // The timer is stopped and the flag cleared, because the trade now waits on the
        // verification screen without a time limit.
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null) {
            mc.cancel();
        }
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);

        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        // The activity itself handles the continue button, in onClick.
        swipeContinue.setOnClickListener(this);

        ICFlag = getIntent().getStringExtra("ICFlag");
        // 21 is used when the caller passed no business type.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                Intent intent;
                // Type 92 returns to UIRzSwipCardOne with posType SMALL. A VIP flag of S or Y
                // opens ConsumeScreenVip with the VIP content, and anything else opens
                // ConsumeScreen. This screen always finishes.
                if (currentBusinessType == 92) {
                    intent = new Intent(QPTrading.this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    intent = new Intent(QPTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(QPTrading.this, ConsumeScreen.class));
                }
                this.finish();
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed so they cannot act during a trade.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a toast while a request is in flight. Otherwise it routes like
            // the continue button, except that type 92 gets no posType extra.
            if (sending) {
                MeTools.showToast(QPTrading.this, this.getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(QPTrading.this,
                            UIRzSwipCardOne.class));

                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(QPTrading.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(QPTrading.this, ConsumeScreen.class));
                    }
                }

                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 144 is handled; it is the one startInputData uses to open
        // TransCardHolderVerify. Result codes other than the three below leave the screen as it
        // is.
        if (144 == requestCode) {

            if (256 == resultCode) {// 返回验证信息成功, 发送请求
                // Page 2 of the verification screen returns only the check code. The first page
                // returns the CVV2, expiry, ID number and phone, which are stored for
                // sendVerifyData.
                if (dataContainer.pageNo == 2) {// 验证码
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {// 第一次调起界面
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {// 验证失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {// 重新发起
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 准备数据请求验证码
     */
    private void remeberData(UnionPayBean op) {
        // Copies the paused reply's amount, batch, reference and trace numbers, so the
        // verification request refers to the same trade. The processing code starts as 000909 and
        // startInputData may change it.
        dataContainer.amount = op.amount;
        // 关键域
        dataContainer.batchNo = op.batchNo;
        dataContainer.retrievalReferenceNumber = op.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = op.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        // 判断信息是否存在
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * 根据返回码 开启持卡人验证界面
     */
    private void startInputData(UnionPayBean op) {
        // Branches on the responseCode field set by the worker before posting the pause. C1 only
        // resets the TLV data and opens the screen.
        if ("C1".equals(responseCode)) {
            // 重置校验码
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) {// 挑战持卡人信息 000809
            String tlm = op.getCardholderIDCheck();
            // When the container rejects the cardholder-check data, the trade fails with ":E67"
            // and no screen opens.
            if (!dataContainer.pushInResetKey(tlm)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            // A C2 challenge switches to processing code 000809 and clears any earlier check code.
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");

        } else if ("C3".equals(responseCode)) {
            String tlm = op.getCardholderIDCheck();
            if (!dataContainer.pushInResetKey(tlm)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.setCheckCode("");
        }
        Intent intent = new Intent(QPTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * 请求短信验证<br>
     * 170809 短信发送
     */
    private void reReqVerifyCode() {
        // sendVerifyData treats a "00" reply to this code as another pause rather than success,
        // which brings the user back to the code entry.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * 继续交易
     */
    private void continueTrade() {
        // Mirrors startBusiness, with the same checks and timer, but sends the verification
        // request instead. Escaped exceptions are shown with ":E68".
        if (MeTools.isNetAvail(this)) {// 交易前先联网：判断网络是否有数据

            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {// 蓝牙通路通
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        // 开始发送pos数据
                        try {
                            sendVerifyData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E68");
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
     * 向服务器发送验证指令
     */
    private void sendVerifyData() {
        // Builds an ID_RECOGNIZE request whose key fields come from dataContainer, so it matches
        // the paused trade. Only the PAN and expiry come from AppContext, and no track 2 or PIN is
        // sent. The container's TLV data fills the cardholder ID check field.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode);
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            byte[] tdata = PosMessageEncoder
                    .encoding(extendPayBean, this);// 根据交易pos上传的交易组合8583数据流

            RequestTransBean rtb = new RequestTransBean();
            rtb.field5 = AppContext.getDevUniqueID();
            rtb.loginKey = AppContext.getLoginKey();
            rtb.macKey = AppContext.getMacKey();
            rtb.operatorCode = AppContext.getOperatorCode();
            rtb.setData(tdata);

            BusinessTransImpl transImpl = new BusinessTransImpl();
            AppContext.timeTrace=System.currentTimeMillis();//获取系统时间;
            ResponseTransBean rtb_ret = transImpl.send(rtb);
            AppContext.timeTrace=System.currentTimeMillis()-AppContext.timeTrace;
            if ("00".equals(rtb_ret.responseCode)) {
                UnionPayBean op = PosMessageDecoder.decoding(
                        rtb_ret.msg8583, this);
                responseCode = op.responseCode;
                ICSystemRelated = op.ICSystemRelated;
                if ("00".equals(op.responseCode)) {// 交易成功
                    // A "00" reply to an SMS request pauses again for code entry. A "00" reply to
                    // any other processing code completes the trade and goes on to signing.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, op);
                    } else {
                        dateSettlement = op.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111"
                                : dateSettlement;
                        retrievalReferenceNumber = op
                                .getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                    }
                } else if ("C2".equals(op.responseCode) || "C3".equals(op.responseCode)) {// 交易暂停，需要输入发送验证码等业务的处理
                    // 发送暂停
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, op);
                } else {
                    // Looks up only the code map and does not set transErrCode, so an empty lookup
                    // shows "server err".
                    String em = AppContext.mEMsgCodeMap.getByCode(op.responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, em);
                }
            } else if ("01".equals(rtb_ret.responseCode)
                    || "02".equals(rtb_ret.responseCode)) {
                // mac校验错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                // other error
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {// 超时
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                // 手机端mac校验失败
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                // 8583 MAC 校验失败
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e1) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public String generateMacWithPos(String genMacDate) {
        byte[] dataArray = QPOSUtil.ecb(MeTools
                .hexString2ByteArray(genMacDate));
        String calcMacData = QPOSUtil.byteArray2Hex(dataArray);
        AppContext.qpos.calcMacSingleAll(calcMacData, 5);
        // 轮询等待设备回调的mac，被中断的轮次不计数
        int i = 0;
        // i runs from 0 to 100, so counted rounds total 101 × 200 ms, about 20 s. If no new value
        // arrives, the previous MAC (or null) is returned. A new MAC equal to the previous one
        // also waits the full time.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }

        }
        return mac;
    }
}
