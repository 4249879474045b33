/*
 * Runs one card purchase: on creation it checks the network and the reader link, starts a
 * 60-second countdown, and sends an ISO 8583 purchase built from card data held in AppContext on a
 * background thread. The worker posts outcome codes to a main-thread Handler, which routes to the
 * failure screen, the reader's online-data step for IC cards, or the signature screen. For IC
 * cards, the host's response code and field 55 go back to the reader before signing, and a field
 * 55 for the receipt is rebuilt from the reader's returned data. The sending flag is shared by the
 * worker, handler, timer and back key, and marks a request still in flight. The activity also
 * serves as the MAC source passed to the message encoder, driving the reader's MAC calculation and
 * polling for its asynchronous result.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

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
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so it can be handed to PosMessageEncoder and PosMessageDecoder, whose
 * MAC requests land in generateMacWithPos; the click listener handles the contact and continue
 * buttons.
 */
public class LDKcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Countdown started in startBusiness; it is cancelled in beginSignProcess,
     * tradeSuccessProcess, tradeFailedProcess and tradeFailedStatus, and those checks allow for
     * null because tradeFailedStatus can run before the timer exists when the network or reader
     * check fails.
     */
    private MyCountDown mc;
    /**
     * Set only when both the outer and the decoded host response codes are "00"; passed to the
     * signature screen alone and joined with dateSettlement into its uniqueSrc extra.
     */
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * Starts as "99" and is overwritten only by a decoded host reply, so an IC failure that
     * happens before decoding reports "99" to the reader in tradeFailedProcess.
     */
    private String responseCode = "99";
    /**
     * Field 55 of the decoded host reply as a hex string; tradeSuccessProcess converts it to bytes
     * as the reader's online data.
     */
    private String ICSystemRelated;
    /**
     * Hex form of the IC card data the reader returns after online processing; makeSignIC55 parses
     * it as TLV.
     */
    private String TCvalue;
    /**
     * Receipt field 55 rebuilt by makeSignIC55; when it is empty, beginSignProcess falls back to
     * the field 55 that was sent in the request.
     */
    private String field55ForSign;
    /**
     * True from startBusiness until the handler receives any message or a failure status is shown;
     * while true, the back key only shows a toast and the timer's onFinish returns early.
     */
    private boolean sending = true;
    private TextView countDown;
    private TextView second;

    /**
     * Message codes the worker threads and reader callbacks post to the handler; negative values
     * are failure paths, and the failures after the host step (TRADE_AFTER_FAILED, MAC and
     * timeout) go straight to the failure screen.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_SUCCESS = 100;
    private static final int TIME_OUT = -200;
    private static final int START_SIGN = 300;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TRADE_AFTER_FAILED = -101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // Binds the countdown TextView, which MyCountDown.onTick writes to, before the timer is
        // started.
        setupView();
        startBusiness();
    }

    /**
     * Fails at once with a message when there is no network or no M35 reader link; otherwise
     * starts the timer and runs sendTradeData off the main thread, because the send blocks until
     * the host answers or times out.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                // The timer runs for 60 s with a 1 s tick. If it finishes while the request
                // thread is still running, the request's own result decides the outcome.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // sendTradeData catches Exception inside its own send block, so this
                            // mainly covers failures while the request bean is being built.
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
     * Builds a purchase from AppContext, encodes it, sends it, and posts exactly one outcome code
     * to the handler; every branch and catch ends in a sendMsgToHandler call.
     */
    private void sendTradeData() {
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        bean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // When the pin block equals the all-F string, the "022" or "052" entry mode is used and no
        // PIN or security control info is set; any other value is sent as the PIN with "021" or
        // "051".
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
            // Only IC cards add PAN, expiry, card sequence number, the card's field 55 and the
            // fixed terminal and condition codes; magnetic cards rely on track 2 alone.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        // Fields below are set for both card types, including track 2 and the terminal, store,
        // batch and location data from AppContext.
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        bean.setUnionPayBean(unionPayBean);
        try {
            // Passes this activity as the InteractWithPos argument of the encoder.
            byte[] data8583 = PosMessageEncoder.encoding(bean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data8583);
            BusinessKcAccountImol businessKcAccountImol = new BusinessKcAccountImol();
            // AppContext.timeTrace first holds the start time and then, after the send returns,
            // the round trip in milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessKcAccountImol.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // The outer responseCode belongs to the transport layer; only when it is "00" is
            // msg8583 decoded, and the decoded responseCode then decides success.
            if("00".equals(responseTransBean.responseCode)){
                UnionPayBean unionPay8583 = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = unionPay8583.responseCode;
                ICSystemRelated = unionPay8583.ICSystemRelated;
                // Settlement date and reference number are read only on success; the signature
                // step that uses them is reached only from here.
                if("00".equals(responseCode)){
                    dateSettlement = unionPay8583.getDateSettlement();
                    // Both values fall back to fixed strings when absent, so uniqueSrc and the
                    // reference number are never built from null.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = unionPay8583.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                }else {
                    // The host code is mapped to display text through the message-code table for
                    // transactions.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            }else if (!"01".equals(responseTransBean.responseCode) && !"02".equals(responseTransBean.responseCode)) {
                // An outer code other than "00", "01" or "02" gives the generic error text; "01"
                // and "02" both give the phone MAC error text.
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            } else {
                MeA.e("Trading-0");

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            // A timeout goes to the handler without text; the handler supplies the network timeout
            // message.
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 maps to the phone-side MAC message; any other errorType maps to the 8583
            // MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // Any other exception, decoding errors included, is reported with the generic error
            // text.
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Runs on the main thread, where every screen change happens; worker threads and reader
     * callbacks reach the UI only through messages posted here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before any branch, so once a result arrives the back key and timer no longer
            // treat the request as in flight.
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED:
                    // TRADE_FAILED still passes through tradeFailedProcess so IC cards can report
                    // the decline to the reader; the message text may be null, and null is shown
                    // as an empty string.
                    tradeFailedProcess((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                // TRADE_AFTER_FAILED comes from the reader step after the host answered and goes
                // straight to the failure screen.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * Final step of every success: marks orders for refresh, stops the timer and replaces this
     * screen with the signature screen, passing "kc" as activity_flag.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, LDSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // IC cards get the rebuilt receipt field 55 when onlineProcessSucc produced one;
            // otherwise they get the field 55 that was sent to the host.
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // uniqueSrc is the settlement date followed by the reference number, for example "1111"
        // plus a twelve-digit reference gives sixteen characters.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        intent.putExtra("activity_flag", "kc");
        startActivity(intent);
        finish();
    }

    /**
     * Magnetic cards go straight to signing; IC cards first hand the host answer to the reader on
     * a new thread, and that path reaches signing through START_SIGN.
     */
    private void tradeSuccessProcess() {
        if (mc != null) {
            mc.cancel();
        }
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        // ICSystemRelated is the host's field 55 hex string, converted to bytes as
                        // the reader's online data.
                        pbocOnlineData.setOnlineData(MeTools.toByteArray(ICSystemRelated));
                        MeA.i("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
                        onlineProcessSucc(pbocOnlineData);
                    } catch (Exception e) {
                        // A failure before the reader call is shown with the E48 code and the text
                        // asking to confirm the order.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    /**
     * For IC cards, a background thread tells the reader the host's response code, while the main
     * thread shows the failure screen at once without waiting for the reader.
     */
    private void tradeFailedProcess(final String errMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:" + responseCode);
                        // Only the auth response code is set here; no online data is sent on a
                        // decline.
                        pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                        AppContext.landiMPOS.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onError(int i, String s) {
                                // A reader error here posts TRADE_AFTER_FAILED with the E50 code
                                // and the reader's error number appended.
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E50#") + i
                                        + getString(R.string.error_conform_order));
                            }

                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {

                            }
                        });
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:", e);
                        // An exception while calling the reader is reported as E51.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51")
                                + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }
        // Shows the failure screen and cancels the timer even while the IC thread above may still
        // be talking to the reader.
        sending = false;
        tradeFailedStatus(errMsg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Each callback path below ends in START_SIGN, so a reader error after a host approval still
     * leads to signing, not to a failure.
     */
    private void onlineProcessSucc(PBOCOnlineData pbocOnlineData) {
        AppContext.landiMPOS.onlineDataProcess(pbocOnlineData,
                new PBOCOnlineDataProcessListener() {
                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                        byte[] data = onlineDataProcessResult.getICCardData();
                        // No IC card data from the reader means no receipt field 55 is rebuilt,
                        // and beginSignProcess will fall back to AppContext.field55.
                        if (data == null) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(data);
                            MeA.i("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                            // Must run after TCvalue is set, because makeSignIC55 parses TCvalue.
                            field55ForSign = makeSignIC55();//自己计算field55，用于签购单打印
                            // The EMV session is stopped before signing; both the success and the
                            // error callback continue to START_SIGN.
                            AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                                @Override
                                public void onError(int i, String s) {
                                    MeA.i("交易失败2：" + i + s);
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }

                                @Override
                                public void onPBOCStopSuccess() {
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        // A reader error in online processing also continues to signing.
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                });
    }


    /**
     * Rebuilds a TLV hex string from TCvalue with the tags 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37
     * and 50 in that order. A tag that is present is written with a fixed length byte, and a
     * missing tag is written as the tag plus "00". Any exception returns an empty string, which
     * beginSignProcess treats as absent.
     */
    private String makeSignIC55() {
        String field55 = "";
        try {
            StringBuilder builder = new StringBuilder();
            Map<String, TlvModel> tlvValue = TlvTools.builderTlvMap(TCvalue);
            TlvModel m9F26 = tlvValue.get("9F26");
            if (m9F26 != null) {
                builder.append("9F2608");
                builder.append(m9F26.getValue());
            } else {
                builder.append("9F2600");
            }
            TlvModel m95 = tlvValue.get("95");
            if (m95 != null) {
                builder.append("9505");
                builder.append(m95.getValue());
            } else {
                builder.append("9500");
            }
            TlvModel m4F = tlvValue.get("4F");
            if (m4F != null) {
                // The 4F value is re-encoded as hex of its string bytes, and the length written is
                // that hex string's character count in hex; for example, a 16-character value
                // becomes 32 hex characters with length "20".
                String value = ISO8583Utile.bytesToHexString(m4F.getValue().getBytes());
                String TAG_4F_LEN = ISO8583Utile.StringFillLeftZero(Integer.toHexString(value.length()).toUpperCase(),2);
                builder.append("4F");
                builder.append(TAG_4F_LEN);
                builder.append(value);
            } else {
                builder.append("4F00");
            }
            // 5F34 is left-padded with zeros to four characters under the fixed length "02", so a
            // value of "1" is written as "5F34020001".
            String m5F34 = tlvValue.get("5F34") == null ? null : tlvValue.get("5F34").getValue();
            if (m5F34 != null) {
                builder.append("5F3402");
                builder.append(ISO8583Utile.StringFillLeftZero(m5F34,4));
            } else {
                builder.append("5F3400");
            }
            String m9B = tlvValue.get("9B") == null ? null : tlvValue.get("9B").getValue();
            if (m9B != null) {
                builder.append("9B02");
                builder.append(m9B);
            } else {
                builder.append("9B00");
            }
            TlvModel m9F36 = tlvValue.get("9F36");
            if (m9F36 != null) {
                builder.append("9F3602");
                builder.append(m9F36.getValue());
            } else {
                builder.append("9F3600");
            }
            TlvModel m82 = tlvValue.get("82");
            if (m82 != null) {
                builder.append("8202");
                builder.append(m82.getValue());
            } else {
                builder.append("8200");
            }
            TlvModel m9F37 = tlvValue.get("9F37");
            if (m9F37 != null) {
                builder.append("9F3704");
                builder.append(m9F37.getValue());
            } else {
                builder.append("9F3700");
            }
            TlvModel m50 = tlvValue.get("50");
            if (m50 != null) {
                String value = m50.getValue();
                int size = value.length();
                // The length is the value's character count halved and rounded up, written as two
                // hex digits; for example, 15 characters give 8, written "08", and 20 characters
                // give 10, written "0A".
                String TAG_50_LEN = ISO8583Utile.StringFillLeftZero(Integer.toHexString(size % 2 == 0 ? size / 2 : size/2 + 1).toUpperCase(), 2);
                builder.append("50");
                builder.append(TAG_50_LEN);
                builder.append(value);
            } else {
                builder.append("5000");
            }
            field55 = builder.toString();
        } catch (Exception e) {
            // On any failure the partial builder contents are dropped and the raw TCvalue is
            // logged.
            field55 = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + field55);
        return field55;
    }

    /**
     * 是否需要给服务器发送基站定位信息
     */
    private boolean needSendBaseStationInfo() {
        // Expects the saved time as "date time", split on a space into "yyyy-MM-dd" and
        // "HH:mm:ss". Each path that returns true first records the current time through
        // setLastLocateTime.
        String last_send_tm = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + last_send_tm);
        // An empty saved time means nothing was recorded yet, so it sends.
        if ("".equals(last_send_tm)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            // A saved date other than today's always sends.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String saved_date = last_send_tm.split(" ")[0];
            if (!currentDate.equals(saved_date)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            } else {
                Date lastTime = null, nowTime = null, time18 = null, time12 = null, time6 = null;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                try {
                    lastTime = sdf.parse(last_send_tm.split(" ")[1]);
                    nowTime = sdf.parse(sdf.format(new Date()));
                    time18 = sdf.parse("18:00:00");
                    time12 = sdf.parse("12:00:00");
                    time6 = sdf.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                    time12 = null;
                    time6 = null;
                }
                // Date.compareTo returns -1 only when 18:00 is strictly before the last send, so a
                // last send after 18:00 suppresses sending for the rest of the day.
                if (time18.compareTo(lastTime) == -1) {//上次点在18点后
                    MeA.i("send time > 18:00!");
                    return false;
                }
                // For a last send after 12:00 and up to 18:00, it sends only once the current time
                // is past 18:00; for example, a last send at 13:30 sends at 18:05 but not at
                // 17:00.
                if (time12.compareTo(lastTime) == -1) {//上次点在12点到18点
                    if (time18.compareTo(nowTime) == -1) {//当前点是否已经是18点后
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                } else if (time6.compareTo(lastTime) == -1) {//上次点在6点到12点
                    // For a last send after 06:00 and up to 12:00, it sends only once the current
                    // time is past 12:00.
                    if (time12.compareTo(nowTime) == -1) {//当前点是否已经是12点后
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        return false;

                    }
                } else {
                    // A last send at or before 06:00 on the same day never sends.
                    return false;
                }
            }
        }
    }

    /**
     * oldMac receives each result from the reader callback, while mac holds the last value
     * returned; a new result counts only when it differs from mac.
     */
    private String mac = null, oldMac = null;

    /**
     * Called synchronously with the message hex, and blocks the calling thread while the reader
     * computes the MAC asynchronously; it must not run on the main thread.
     */
    @Override
    public String generateMacWithPos(String msg8583) {
        // Sixteen hex zeros, eight bytes, are appended to the message before it is converted to
        // bytes for the reader.
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(msg8583 + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int error, String message) {
                MeA.i("计算mac失败:" + error + "," + message);
            }

            @Override
            public void onCalcMacSucc(byte[] _mac) {
                try {
                    // The MAC bytes are read as US-ASCII text; on a reader error oldMac is left
                    // unchanged.
                    oldMac = new String(_mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);
            }
        });
        // 轮询等待设备回调返回新的MAC
        int count = 0;
        // Polls up to 101 times at 200 ms, about 20 seconds; if no new value appears, it returns
        // whatever mac already held, which is null on the first call.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A reader result equal to the previously returned MAC is not detected as new, so
                // polling continues until the limit.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Every failure path ends here: marks orders for refresh, clears sending, stops the timer, and
     * replaces this screen with the result screen in the "fail" state.
     */
    private void tradeFailedStatus(String result) {
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        Intent it = new Intent(this, UIKcSuccessOrFail.class);
        it.putExtra("state", "fail");
        it.putExtra("errMsg", result);
        startActivity(it);
        finish();
    }

    /**
     * Only the seconds TextView is bound; the countDown field is not assigned.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // Both buttons leave this screen: the contact button opens a dialog, and the continue
        // button returns to the consume screen.
        switch (v.getId()) {
            case R.id.contact:
                ContactDialog dialog = new ContactDialog(this, R.style.check_device_dialog);
                dialog.show();
                break;
            case R.id.swipe_continue:
                // Vip flag "S" or "Y" selects the VIP consume screen with the VIP content passed
                // along.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(LDKcTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LDKcTrading.this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed and ignored on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back shows a toast; afterwards it returns to the
            // consume screen the same way the continue button does.
            if (sending) {
                MeTools.showToast(LDKcTrading.this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(LDKcTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LDKcTrading.this, ConsumeScreen.class);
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
        // The handler field is set to null when the activity is destroyed.
        handler = null;
        super.onDestroy();
    }

    /**
     * Inner class so that onTick and onFinish can reach the seconds view, the sending flag and
     * tradeFailedStatus.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down; 59,500 ms shows as 59.
            long time = millisUntilFinished / 1000;
            second.setText("" + time);
        }

        /**
         * Reaching zero with no request in flight counts as a network timeout and closes this screen.
         */
        @Override
        public void onFinish() {
            second.setText("0");
            // The timer has already finished, so this cancel has no further ticks to stop.
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

}
