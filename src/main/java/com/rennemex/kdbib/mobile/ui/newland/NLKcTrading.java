/*
 * Runs a card purchase through a paired card reader. Once the network and the reader link are
 * checked, a background thread builds an ISO 8583 purchase message from values held in AppContext,
 * sends it to the host and decodes the reply. Every outcome returns to the main thread as a
 * message code on handler, which stops the 60-second countdown and clears sending. On approval, IC
 * cards go through the reader's second authorisation and end step, whose result feeds a rebuilt
 * field 55, before the signature screen opens; other cards go straight to signing. Failures end
 * the reader's IC session where needed and open the result screen in its fail state.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.A;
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * IC卡/磁条卡刷卡交易
 */
public class NLKcTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {


    /**
     * Message codes sent to handler from worker threads and reader callbacks. Each code picks one
     * case in handleMessage; a code with no case there only stops the countdown and clears
     * sending.
     */
    private static final int TRADE_SUCCESS = 100;
    /**
     * 交易失败
     */
    private static final int TRADE_FAILED = -100;
    /**
     * Used for errors after the host has approved, such as reader failures in the second
     * authorisation. Unlike TRADE_FAILED, it shows the message without calling tradeFailedProcess
     * to end the IC session.
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int START_SIGN = 300;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int TIME_OUT = -200;
    /**
     * Created in startBusiness and cancelled by handler and by beginSignProcess. It stays null
     * when startBusiness fails its checks, hence the null tests before cancel.
     */
    private MyCountDown mc;
    /**
     * Set only on approval. beginSignProcess joins it with retrievalReferenceNumber to form the
     * uniqueSrc extra.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Field 55 data from the decoded host reply, handed back to the reader in startSecondPBOC.
     */
    private String ICSystemRelated;
    /**
     * Host response code from the decoded reply. It keeps its initial value until a reply is
     * decoded and is passed to the reader's second authorisation.
     */
    private String responseCode = "99";
    private TextView second;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        startBusiness();
    }

    /**
     * True while a request may be in flight. It makes the back key show a toast instead of
     * leaving, and makes the countdown's onFinish keep the screen open; handler and
     * tradeFailedStatus clear it.
     */
    private boolean sending = true;

    /**
     * Checks the network first, then the reader link. Only when both pass does it start the
     * countdown (60 seconds, 1-second ticks) and send on a background thread, since sendTradeData
     * blocks on the network. Any exception escaping sendTradeData becomes TRADE_FAILED with a
     * short code as its text.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            boolean devState = Tools.checkBtLink(DevizeType.ME30);
            if (devState) {
                mc = new MyCountDown(60 * 1000, 1 * 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,
                                    TRADE_FAILED, ":D46");
                        }
                    }
                }.start();
            } else {
                // Cleared before showing the failure so the back key is not blocked; no countdown
                // exists on these paths.
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds the purchase request from AppContext, sends it synchronously and reports the outcome
     * to handler, so it must run off the main thread. A PIN block of all F digits marks a
     * transaction without a PIN; it selects the other entry mode and leaves out the PIN and
     * security control fields.
     */
    private void sendTradeData() {
        ExtendPayBean extPayBean = new ExtendPayBean();

        UnionPayBean unionPayBean = new UnionPayBean();
        extPayBean.setTransType(TransType.PURCHASE);// 消费

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // Card type chooses the entry mode. For a card type other than these two, no entry mode,
        // PIN or card fields are set, and only the shared fields below are filled.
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
            // Only IC cards carry PAN, expiry, card sequence number and the chip data read earlier
            // as field 55.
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

        extPayBean.setUnionPayBean(unionPayBean);


        // 编码8583
        UnionPayBean sendBean;
        try {
            // The activity is passed as the InteractWithPos implementation. generateMacWithPos,
            // its method in this class, can block for about 20 seconds while it polls the reader.
            byte[] msg8583 = PosMessageEncoder.encoding(extPayBean, this);

            // Wraps the 8583 bytes with the device ID, login and MAC keys, and operator code taken
            // from AppContext.
            RequestTransBean reqBean = new RequestTransBean();
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();

            reqBean.setData(msg8583);
            BusinessKcAccountImol busi = new BusinessKcAccountImol();
            // timeTrace first holds the start time, then the elapsed milliseconds of the send: a
            // start of 1000 and an end of 1850 leave 850.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean msg = busi.send(reqBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // Two response codes are checked. msg.responseCode is the transport result; only when
            // it is 00 is the 8583 reply decoded and its own response code tested for approval.
            if ("00".equals(msg.responseCode)) {// 应答正确
                // 解码8583
                sendBean = PosMessageDecoder.decoding(msg.msg8583, this);// 解码8583
                responseCode = sendBean.responseCode;
                ICSystemRelated = sendBean.ICSystemRelated;// 返回的55域数据
                if ("00".equals(responseCode)) {// 交易成功
                    dateSettlement = sendBean.getDateSettlement();
                    dateSettlement = (null == dateSettlement) ? "1111" : dateSettlement;
                    retrievalReferenceNumber = sendBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = (null == retrievalReferenceNumber) ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {// 交易失败
                    // A host code other than 00 is mapped to readable text through the transaction
                    // code table before it reaches the failure screen.
                    String errmsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    A.i("debug-98 errorMsg:" + errmsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errmsg);
                }
            } else {
                // Transport codes 01 and 02 show the phone MAC message; any other code that is not
                // 00 shows the generic error.
                if ("01".equals(msg.responseCode) || "02".equals(msg.responseCode)) {
                    A.e("Trading-0");
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                } else {
                    A.e("Trading-1");
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
                }
            }
        } catch (TimeOutException e) {
            // A timeout goes to TIME_OUT, shown as a network timeout, not to TRADE_FAILED, so
            // tradeFailedProcess does not run for it. These specific catches must stay ahead of
            // the generic Exception catch.
            A.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            A.e("Trading-3", e);
            // errorType 1 selects the phone-side MAC message; any other value selects the 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            A.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // 此处需要判断是否需要第二次授权，则根据判断并获取55域的值给第三次签名用
    private String TCvalue;
    /**
     * Built in startSecondPBOC before START_SIGN is sent, so beginSignProcess finds it filled. It
     * stays null for magnetic cards, which never pass it on.
     */
    private String field55ForSign;

    /**
     * Runs on a new thread after approval because the reader calls may block. IC cards go to the
     * second authorisation, other cards straight to signing; an exception while starting either
     * becomes TRADE_AFTER_FAILED.
     */
    private void tradeSuccessProcess() {
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        startSecondPBOC();
                    } else {
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D49"));
                }
            }
        }.start();
    }

    private void startSecondPBOC() {
        // Gives the reader the host response code and the returned field 55. On status 0 with
        // data, the result is kept as hex in TCvalue and field55ForSign is built from it. The EMV
        // session is then ended, and START_SIGN is sent only after that end step succeeds. Status
        // 0 without data, a failed end step, status 4007 and any other status each end in
        // TRADE_AFTER_FAILED, with the reader code mapped through the device code table where one
        // is given.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated,
                new SecondPBOCListener() {// 第二次IC处理

                    @Override
                    public void result(byte[] arg0, int arg1) {
                        if (arg1 == 0) {
                            if (arg0 == null) {
                                UIHelper.sendMsgToHandler(handler,
                                        TRADE_AFTER_FAILED,
                                        getString(R.string.error_call_dev, ":D50")
                                                + getString(R.string.error_conform_order));
                            } else {
                                TCvalue = ISO8583Utile.bytesToHexString(arg0);
                                A.i("PBOC二次授权结果：" + TCvalue);
                                // This must come before endPBOC so the field is ready by the time
                                // START_SIGN reaches beginSignProcess.
                                field55ForSign = makeSignIC55();// 准备第3次签名用的域55
                                AppContext.newLandPos.endPBOC(new EndPBOCListener() {// 结束二次授权

                                    @Override
                                    public void result(int arg0) {
                                        if (arg0 == 0) {
                                            A.i("emv end..");
                                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                                        } else {
                                            A.i("二次授权结束err："
                                                    + AppContext.msgCodeMap.getByCode(arg0, CodeType.NL));
                                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                                    getString(R.string.error_call_dev, ":D53")
                                                            + AppContext.msgCodeMap.getByCode(arg0, CodeType.NL)
                                                            + getString(R.string.error_conform_order));
                                        }
                                    }
                                });
                            }
                        } else if (arg1 == 4007) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_forced_out_card));
                        } else {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":D51")
                                            + AppContext.msgCodeMap.getByCode(arg1, CodeType.NL)
                                            + getString(R.string.error_conform_order));
                        }
                    }
                });
    }

    /**
     * Runs on the main thread. Every message first clears sending and cancels the countdown, so
     * approval, START_SIGN and every failure keep the timer from reaching onFinish.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            if (null != mc) mc.cancel();
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_FAILED:
                    // Only failures before or during the host exchange end the reader's IC session
                    // here. tradeFailedProcess reports its own errors as TRADE_AFTER_FAILED, which
                    // does not call it again.
                    tradeFailedProcess();
                    tradeFailedStatus((msg.obj == null ? "" : (String) msg.obj));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(
                            getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(
                            getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((msg.obj == null ? "" : (String) msg.obj));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
            }
        }
    };

    // 发送mpos数据结果error
    private void tradeFailedStatus(String errMsg) {
        AppContext.updateOrders = true;
        sending = false;
        second.setVisibility(View.GONE);
        Intent intent = new Intent(NLKcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        NLKcTrading.this.finish();
    }

    /**
     * Marks orders for refresh and passes the reference data to the signature screen. IC cards
     * also pass field55ForSign. uniqueSrc joins the settlement date and the reference: 1234 and
     * 000000000001 give 1234000000000001. The countdown is cancelled again so it cannot tick on a
     * finished screen.
     */
    private void beginSignProcess() {
        // 开始签名
        AppContext.updateOrders = true;
        Intent intent = new Intent(NLKcTrading.this, NLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            intent.putExtra("field55ForSign", field55ForSign);
        }
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        intent.putExtra("activity_flag", "kc");
        NLKcTrading.this.startActivity(intent);
        NLKcTrading.this.finish();
    }

    /**
     * Ends the reader's IC session on a background thread after a failed trade; magnetic cards
     * need no reader call. The end result is ignored, and only an exception thrown by the call is
     * reported, as TRADE_AFTER_FAILED.
     */
    private void tradeFailedProcess() {
        // 调用硬件接口
        new Thread() {
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int arg0) {
                            }
                        });
                    }
                } catch (Exception e) {
                    A.e("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D54")
                                    + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * 生成第三次签名需要传入的域55
     */
    private String makeSignIC55() {
        // Parses TCvalue into tags and writes a fixed sequence of tag, two-digit hex length and
        // value. A tag missing from the reader data is written with length 00 and no value. Any
        // exception leaves the result empty, so field55ForSign becomes an empty string.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);


            // 密文
            TlvModel value = map.get("9F26");
            if (null != value) {
                // Fixed-length tags use a constant length, here 08, ahead of the parsed value.
                sb.append("9F2608").append(value.getValue());
            } else {
                sb.append("9F2600");
            }

            // TVR
            value = map.get("95");
            if (null != value) {
                sb.append("9505").append(value.getValue());
                value = null;
            } else {
                sb.append("9500");
            }

            // AID
            String length, tmpValue;
            value = map.get("4F");
            if (null != value) {
                // The AID value is re-encoded as the hex of its characters, and the length is that
                // hex string's character count, written in hex. A value A0 becomes 4130: four
                // characters, so the length is 04.
                tmpValue = ISO8583Utile.bytesToHexString(value.getValue().getBytes());
                length = ISO8583Utile.StringFillLeftZero(Integer.toHexString(
                        tmpValue.length()).toUpperCase(), 2);
                sb.append("4F").append(length).append(tmpValue);
                value = null;
                tmpValue = null;
            } else {
                sb.append("4F00");
            }

            // PAN Sequence Number
            value = map.get("5F34");
            tmpValue = value == null ? null : value.getValue();
            if (null != tmpValue) {
                // The PAN sequence number is left-padded with zeros to four digits under length
                // 02; for example 1 becomes 0001.
                sb.append("5F3402").append(
                        ISO8583Utile.StringFillLeftZero(tmpValue, 4));
            } else {
                sb.append("5F3400");
            }

            // TSI
            value = map.get("9B");
            tmpValue = value == null ? null : value.getValue();
            if (null != tmpValue) {
                sb.append("9B02").append(tmpValue);
            } else {
                sb.append("9B00");
            }

            // ATC
            value = map.get("9F36");
            if (null != value) {
                sb.append("9F3602").append(value.getValue());
            } else {
                sb.append("9F3600");
            }

            // AIP
            value = map.get("82");
            if (null != value) {
                sb.append("8202").append(value.getValue());
            } else {
                sb.append("8200");
            }

            // UN
            value = map.get("9F37");
            if (null != value) {
                sb.append("9F3704").append(value.getValue());
            } else {
                sb.append("9F3700");
            }

            // APP_LABLE
            value = map.get("50");
            if (null != value) {
                tmpValue = value.getValue();
                int appLabelLength = tmpValue.length();
                // The label length is the value's character count halved and rounded up, then
                // written in hex: 11 characters give 6, written 06; 20 characters give 10, written
                // 0A.
                length = ISO8583Utile.StringFillLeftZero(Integer.toHexString(appLabelLength % 2 == 0 ? (appLabelLength / 2) : (appLabelLength / 2 + 1)).toUpperCase(), 2);
                sb.append("50").append(length).append(tmpValue);
                value = null;
                tmpValue = null;
            } else {
                sb.append("5000");
            }

            result = sb.toString();
        } catch (Exception e) {
            A.e("TC value error data:" + TCvalue);
        }

        A.i("field55 for sign:" + result);
        return result;
    }

    /**
     * 检查是否需要发送基站信息
     *
     * @return true发送数据， false不发送.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        A.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            A.i("no send time saved! sending..");
            return true;
        } else {
            // 判断当前日期与记录的时间是否相同
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDatetime = sdf.format(new Date());
            String sendDatetime = sendTime.split(" ")[0];
            if (!currentDatetime.equals(sendDatetime)) {
                AppContext.setLastLocateTime(this);
                A.i("no current day! sending..");
                return true;
            } else {
                // 区分时间段判断
                Date lastSent = null, time18 = null, time12 = null, time6 = null, currentTime = null;
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                try {
                    lastSent = sdf1.parse(sendTime.split(" ")[1]);
                    currentTime = sdf1.parse(sdf1.format(new Date()));
                    time18 = sdf1.parse("18:00:00");
                    time12 = sdf1.parse("12:00:00");
                    time6 = sdf1.parse("06:00:00");
                } catch (ParseException e) {
                    A.e("Trading-6", e);
                }

                if (time18.compareTo(lastSent) == -1) {// 上次发送时间大于18:00
                    A.i("last send time > 18:00!, no send!");
                    return false;
                } else if (time18.compareTo(lastSent) != -1
                        && time12.compareTo(lastSent) == -1) {// 上次发送时间在12:00-18:00之间
                    if (time18.compareTo(currentTime) == -1) {
                        AppContext.setLastLocateTime(this);
                        A.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        A.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                        return false;
                    }
                } else if (time6.compareTo(lastSent) == -1) {// 上次发送时间在06:00-12:00之间
                    if (time12.compareTo(currentTime) == -1) {
                        AppContext.setLastLocateTime(this);
                        A.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        A.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * mac is the value last returned and oldMac the latest one from the reader; comparing them
     * tells a fresh result from the one left by an earlier call.
     */
    private String mac = null;
    private String oldMac = null;

    @Override
    public String generateMacWithPos(String pinValue) {
        AppContext.newLandPos.getMAC(pinValue, new GetMACListener() {
            @Override
            public void result(String arg0, int arg1) {
                if (arg1 == 0) {
                    oldMac = arg0;
                    A.i("get mac:" + oldMac);
                } else {
                    A.i("计算mac失败:"
                            + AppContext.msgCodeMap.getByCode(arg1, CodeType.NL));
                }
            }
        });
        int times = 0;
        while (times <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                times++;
            } catch (InterruptedException e) {
                // an interrupted wait is retried without counting
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    private void setupView() {
        second = (TextView) this.findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // contact opens the contact dialog. swipe_continue returns to the consume screen and
        // closes this one, passing the VIP content only when the VIP flag is S or Y.
        switch (v.getId()) {
            case R.id.contact:// 电话联系
                ContactDialog dialog = new ContactDialog(this, R.style.check_device_dialog);
                dialog.show();
                break;
            case R.id.swipe_continue: // 继续交易
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(NLKcTrading.this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(NLKcTrading.this, ConsumeScreen.class));
                }
                finish();
                break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed. Back is refused with a toast while sending is true; otherwise
        // it returns to the consume screen the same way swipe_continue does. Back is consumed in
        // both cases.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(NLKcTrading.this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(NLKcTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives the on-screen countdown; onTick shows whole seconds left, so 45500 ms shows 45.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            final long min = millisUntilFinished / 1000;
            second.setText(min + "");
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (null != mc) mc.cancel();
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;// 释放
        super.onDestroy();
    }
}
