/*
 * Runs one card purchase from request to result screen. After checking the network and the ME30
 * reader link, a worker thread builds an ISO 8583 purchase message from values held in AppContext,
 * sends it and decodes the reply, while a 60-second countdown runs on screen. Every outcome is
 * posted to a Handler created with the activity, which stops the countdown, clears the sending
 * flag and either moves on or shows the failure layout. On approval, IC cards first finish the
 * chip transaction through AppContext.newLandPos (second authorization, then end) before the
 * activity hands settlement data and a rebuilt field 55 to LsyNLSign; the activity also answers
 * MAC requests by asking the reader and polling for its asynchronous reply.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LsyNLTrading extends Activity implements View.OnClickListener, InteractWithPos {

    private static final int START_SIGN = 300;

    /**
     * Result codes posted from worker threads and reader callbacks to handler; each negative code
     * is a failure shown through tradeFailedStatus with its own message.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;


    /*UI*/
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    /*UI*/

    private MyCountDown mc;
    /**
     * Host response code from the decoded reply; it stays "99" until a reply is decoded and is the
     * value passed to the second chip authorization.
     */
    private String responseCode = "99";

    /**
     * True while a request or the work after it is in progress; it blocks the back key and stops
     * the countdown's own timeout message, and is cleared by the first message the handler
     * receives or by any failure display.
     */
    private boolean sending = true;
    /**
     * Last MAC handed back by generateMacWithPos; oldMac is written by the reader callback, and a
     * new MAC counts as arrived only when the two differ.
     */
    private String mac = null;
    private String oldMac = null;

    private String dateSettlement; //extra only for next page
    private String retrievalReferenceNumber; //extra only for next page
    /**
     * Chip data from the host reply, passed back to the card in the second authorization.
     */
    private String ICSystemRelated;
    /**
     * Hex string of the data returned by the second authorization; makeSignIC55 parses it as TLV.
     */
    private String TCvalue;

    /**
     * Field 55 rebuilt for the sign screen; stays null unless the second authorization returns
     * data.
     */
    private String field55ForSign;

    /**
     * Created as a field, so it runs on the thread that builds the activity, where the view
     * updates of tradeFailedStatus are allowed. Every message first clears sending and cancels the
     * countdown, so the timer stops once any result arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;

            if (mc != null) {
                mc.cancel();
            }

            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // No break here: a plain failure starts ending the chip session and then falls
                    // through to show the reason like TRADE_AFTER_FAILED.
                    tradeFailedProcess();
                case TRADE_AFTER_FAILED:
                    // A message without an object shows an empty reason.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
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
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_transaction_layout);

        setupView();

        startBusiness();
    }

    /**
     * Network is checked before the reader link; either check failing shows its message at once,
     * without starting the countdown or the worker thread.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {//如果网络连接着的
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // Counts down 60 seconds in one-second ticks; if it runs out while no request is
                // in flight, onFinish shows the timeout error.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                // Set before the worker starts so the back key is already blocked while the
                // request is being built.
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception escaping sendTradeData still ends the screen with a
                            // failure, using a short code as the reason.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
                        }
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread and blocks during the network send; each path, including each
     * caught exception, ends by posting exactly one message to handler.
     */
    private void sendTradeData() {

        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        /** init for extendPayBean */
        extendPayBean.setTransType(TransType.PURCHASE);

        /** init for unionPayBean */
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // The entry mode depends on card type and on whether a PIN was entered: a pin block of all
        // F characters counts as no PIN, so PIN and security info stay unset. Card types other
        // than these two get no entry mode.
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
                unionPayBean.setPosPinCaptureCode("12"); //pos pin code length
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

            // Only IC cards carry PAN, expiry, card sequence number and chip data; magnetic cards
            // rely on track 2 set below.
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
        unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");

        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] srcData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean reqBean = new RequestTransBean();
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();

            BusinessInterface<ResponseTransBean, RequestTransBean> payObj = new LsyBusinessIshuaAPITransImpl();
            reqBean.setData(srcData, AppContext.extOrderNo, "B02|LSY");

            // timeTrace ends up holding the round-trip time of the send in milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resBean = payObj.send(reqBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // Two levels of code: resBean.responseCode is the outcome of the exchange itself, and
            // only when it is "00" is the ISO 8583 reply decoded and its host code checked.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean upb = PosMessageDecoder.decoding(resBean.msg8583, this);
                responseCode = upb.responseCode;
                ICSystemRelated = upb.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    // Approval is the only path that clears the stored amounts; every failure path
                    // leaves them set.
                    AppContext.amount = "";
                    AppContext.amountForShow = "";

                    //extra only for next page
                    dateSettlement = upb.getDateSettlement();
                    // A missing settlement date or reference number is replaced with a fixed
                    // fallback, so the uniqueSrc extra never contains the text "null" from string
                    // concatenation.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;

                    AppContext.externalId = upb.getRetrievalReferenceNumber();
                    AppContext.externalId = AppContext.externalId == null ? "203671381757" : AppContext.externalId;
                    retrievalReferenceNumber = AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // The host code is mapped to readable text through the TRANS code table and
                    // becomes the failure reason.
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if (!"01".equals(resBean.responseCode) && !"02".equals(resBean.responseCode)) {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            } else {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 reports a MAC failure on the phone side; any other value reports a MAC
            // failure in the 8583 reply.
            if (1 == e.errorType) {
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
     * Moves the follow-up reader work off the main thread; for magnetic cards beginSignProcess
     * then runs on this worker thread instead of through START_SIGN.
     */
    private void tradeSuccessProcess() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        startSecondPBOC();
                    } else {
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();
    }

    private void startSecondPBOC() {
        // Passes the host code and chip data from the reply back to the card; the listener's code
        // decides what follows.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            @Override
            public void result(byte[] data, int i) {
                if (i == 0) {
                    // No data back means signing starts without TCvalue or a rebuilt field 55.
                    if (data == null) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    } else {
                        TCvalue = ISO8583Utile.bytesToHexString(data);
                        MeA.i("PBOC二次授权结果：" + TCvalue);
                        // Field 55 is built before endPBOC, so it is ready whichever way the end
                        // call finishes.
                        field55ForSign = makeSignIC55();
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {
                                if (i == 0) {
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    // A failed end call still moves on to signing.
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                    return;
                                }
                            }
                        });
                    }
                } else if (i == 4007) {
                    // Reader code 4007 maps to the forced-card-removal message; other codes are
                    // looked up in the NL table and followed by the confirm-order note.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D51") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL) + getString(R.string.error_conform_order));
                }
            }
        });
    }

    /**
     * Reached on approval only, so dateSettlement and retrievalReferenceNumber are already set. IC
     * cards also pass a field 55, falling back to the card's original one when no TC value was
     * received or building it failed.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent it = new Intent(LsyNLTrading.this, LsyNLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // When field55ForSign is empty, the card's original field55 is sent instead.
            if (TextUtils.isEmpty(field55ForSign)) {
                it.putExtra("field55ForSign", AppContext.field55);
            } else {
                it.putExtra("field55ForSign", field55ForSign);
            }
        }

        // The key joins settlement date and reference number; for example "0315" and
        // "000000123456" give "0315000000123456".
        it.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        it.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null)
            mc.cancel();
        startActivity(it);
        finish();
    }

    /**
     * Only ends the chip session for IC cards, with a callback that ignores the result; showing
     * the reason is left to the handler's fall-through.
     */
    private void tradeFailedProcess() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {
                            }
                        });
                    }
                } catch (Exception e) {
                    MeA.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D54") + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * 生成签购单使用到的field55
     */
    private String makeSignIC55() {
        // The result lists nine tags in fixed order (9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50);
        // a tag missing from TCvalue is still written with length 00, and any exception returns
        // "", which beginSignProcess replaces with AppContext.field55.
        String field55 = "";
        try {
            StringBuilder field55Builder = new StringBuilder();
            Map<String, TlvModel> TCvalueMap = TlvTools.builderTlvMap(TCvalue);

            //卡片应用密文
            TlvModel m9F26 = TCvalueMap.get("9F26");
            if (m9F26 != null) {
                // The two hex digits after each tag are the length byte; 9F26 uses a fixed 08 and
                // the value is appended as the TLV map returns it.
                field55Builder.append("9F2608").append(m9F26.getValue());
            } else {
                field55Builder.append("9F2600");
            }

            //终端验证结果
            TlvModel m95 = TCvalueMap.get("95");
            if (m95 != null) {
                field55Builder.append("9505").append(m95.getValue());
            } else {
                field55Builder.append("9500");
            }
            //aid
            TlvModel m4F = TCvalueMap.get("4F");
            if (m4F != null) {
                String aidStr = ISO8583Utile.bytesToHexString(m4F.getValue().getBytes());
                // aidStr is the hex encoding of the value's characters, and the length is the hex
                // of aidStr's character count padded to two digits; a 4-character value gives 8
                // hex characters and length "08".
                String aidLength = ISO8583Utile.StringFillLeftZero(Integer.toHexString(aidStr.length()).toUpperCase(), 2);
                field55Builder.append("4F").append(aidLength).append(aidStr);
            } else {
                field55Builder.append("4F00");
            }
            //卡片序列号
            String m5F34 = TCvalueMap.get("5F34") == null ? null : TCvalueMap.get("5F34").getValue();
            if (m5F34 != null) {
                // The card sequence number is left-padded to four hex characters; for example "1"
                // becomes "0001".
                field55Builder.append("5F3402").append(ISO8583Utile.StringFillLeftZero(m5F34, 4));
            } else {
                field55Builder.append("5F3400");
            }
            //交易状态
            String m9B = TCvalueMap.get("9B") == null ? null : TCvalueMap.get("9B").getValue();
            if (m9B != null) {
                field55Builder.append("9B02").append(m9B);
            } else {
                field55Builder.append("9B00");
            }
            //应用交易计数器
            TlvModel m9F36 = TCvalueMap.get("9F36");
            if (m9F36 != null) {
                field55Builder.append("9F3602").append(m9F36.getValue());
            } else {
                field55Builder.append("9F3600");
            }
            //应用交互特征
            TlvModel m82 = TCvalueMap.get("82");
            if (m82 != null) {
                field55Builder.append("8202").append(m82.getValue());
            } else {
                field55Builder.append("8200");
            }
            //终端不可预知数
            TlvModel m9F37 = TCvalueMap.get("9F37");
            if (m9F37 != null) {
                field55Builder.append("9F3704").append(m9F37.getValue());
            } else {
                field55Builder.append("9F3700");
            }
            //应用标签
            TlvModel m50 = TCvalueMap.get("50");
            if (m50 != null) {
                String appMarkStr = m50.getValue();
                int appMarkLength = appMarkStr.length();
                // The length is half the character count rounded up, in hex: 16 characters give
                // "08", 11 give "06".
                String len50 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(appMarkLength % 2 == 0 ? appMarkLength / 2 : (appMarkLength / 2 + 1)).toUpperCase(), 2);
                field55Builder.append("50").append(len50).append(appMarkStr);
            } else {
                field55Builder.append("5000");
            }
            field55 = field55Builder.toString();
        } catch (Exception e) {
            field55 = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + field55);
        return field55;
    }
    /**
     * 是否需要发送地址信息
     * 没有保存过发送时间,或者上次发送日期不是今天,需要发送;
     * 同一天内按上次发送时间所在的时段(06:00-12:00, 12:00-18:00)决定是否再次发送
     */
    private boolean needSendBaseStationInfo() {
        // The saved value is read as a date and a time separated by one space, matching the
        // yyyy-MM-dd and HH:mm:ss formats used below. Every true return first saves the current
        // time as the new last-send time.
        String lastsendtime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + lastsendtime);
        if ("".equals(lastsendtime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowDateStr = sdff.format(new Date()); //当前日期
            String lastSendDate = lastsendtime.split(" ")[0];//上次发送日期
            if (!nowDateStr.equals(lastSendDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            } else {
                SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date lastSendTime = null, time12 = null, nowTime = null, time18 = null, time6 = null;
                try {
                    lastSendTime = sdftime.parse(lastsendtime.split(" ")[1]); //上次发送时间
                    // The current time is formatted and parsed back as time of day only, so all
                    // five values share one date and compare by clock time.
                    nowTime = sdftime.parse(sdftime.format(new Date()));// 当前时间
                    time18 = sdftime.parse("18:00:00");
                    time12 = sdftime.parse("12:00:00");
                    time6 = sdftime.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }

                // Date.compareTo returns -1 when time18 is earlier, so this means the last send
                // was after 18:00; no further send happens until the date changes.
                if (time18.compareTo(lastSendTime) == -1) {
                    // 上次发送时间在18点00分以后
                    MeA.i("last send time > 18:00!, no send!");
                    return false;
                } else {
                    // For example, a last send at 13:30 gives true at 18:05 and false at 17:00; a
                    // last send of exactly 12:00 falls to the morning branch.
                    if (time12.compareTo(lastSendTime) == -1) {
                        //上次发送时间在12点-18点之间
                        if (time18.compareTo(nowTime) == -1) {
                            //现在时间在18点以后
                            AppContext.setLastLocateTime(this);
                            MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                            return true;
                        } else {
                            //现在时间在18点以前
                            MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                            return false;
                        }
                    } else {
                        //lastSendTime <= 12:00
                        if (time6.compareTo(lastSendTime) == -1) {
                            //06:00 < lastSendTime <= 12:00
                            if (time12.compareTo(nowTime) == -1) {
                                //nowTime > 12:00
                                AppContext.setLastLocateTime(this);
                                MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                                return true;
                            } else {
                                MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                                return false;
                            }
                        } else {
                            //lastSendTime <= 06:00
                            return false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String generateMacWithPos(String msg) {
        //向刷卡器说计算mac
        AppContext.newLandPos.getMAC(msg, new GetMACListener() {
            @Override
            public void result(String s, int i) {
                if (i == 0) {
                    oldMac = s;
                    MeA.i("get mac:" + oldMac);
                } else {
                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                }
            }
        });
        //循环等待获取mac，每次检查间隔200毫秒，取到新的mac后跳出，最多检查101次
        int count = 0;
        // At 200 ms per check this waits about 20 seconds at most. The loop ends early only when
        // oldMac holds a value different from the last returned mac; otherwise mac comes back
        // unchanged, which is null on the first call.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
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
     * Touches views, so it runs on the main thread: from the handler, from startBusiness during
     * onCreate, or from the countdown's finish. It swaps the screen to the failure layout with a
     * continue button and the given reason, and sets updateOrders.
     */
    private void tradeFailedStatus(String errorMsg) {
        AppContext.updateOrders = true;
        sending = false;
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(errorMsg);
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        //为ImageView添加点击事件
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                new ContactDialog(LsyNLTrading.this, R.style.check_device_dialog).show();
                break;
            // Continuing goes back to UILeShouYin and closes this screen.
            case R.id.swipe_continue:
                startActivity(new Intent(LsyNLTrading.this, UILeShouYin.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back is refused with a toast while sending is true; otherwise it returns to UILeShouYin
        // like the continue button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(LsyNLTrading.this, UILeShouYin.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Inner class, so it reads the activity's views and flags directly; its callbacks run on the
     * thread that started it, the main thread in startBusiness.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left; for example 59400 ms shows 59.
            long seconds = millisUntilFinished / 1000;
            second.setText(seconds + "");
        }

        @Override
        public void onFinish() {
            second.setText(0 + "");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
