/*
 * Runs one card purchase on this screen: on create it checks the network and the ME30 Bluetooth
 * link, starts a 60-second countdown and sends an ISO 8583 purchase built from AppContext card
 * data on a worker thread. Each outcome reaches the UI as a message to handler, which stops the
 * countdown, clears sending and dispatches. On success, IC cards go through second PBOC
 * authorisation and a rebuilt field 55 before the signing screen, while magnetic cards go straight
 * to signing. On failure, the IC card flow is ended where needed and the result screen opens in
 * its fail state. The encoder and decoder receive this activity as their InteractWithPos, whose
 * generateMacWithPos asks the POS for a MAC and polls for its callback. The sending flag, shared
 * across threads, decides whether back may leave the screen and whether the countdown's finish
 * reports a timeout.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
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

/**
 * 科传的交易处理类
 */
public class NLKcTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Host response code from the decoded 8583 reply; it stays "99" until a reply is decoded, and
     * it is handed to secondPBOC as the host's answer.
     */
    private String responseCode = "99";
    /**
     * True while the request is in flight; every handler message and tradeFailedStatus set it to
     * false. While it is true, back only shows a toast and the countdown's finish does nothing.
     */
    private boolean sending = true;
    /**
     * Message codes for handler: the positive codes continue the flow toward signing, and every
     * negative code ends on the fail screen.
     */
    private static final int START_SIGN = 300;// 开始签名
    private static final int TRADE_SUCCESS = 100;// 交易成功处理
    private static final int TIME_OUT = -200;// 连接超时
    private static final int TRADE_FAILED = -100;// 交易失败处理
    private static final int TRADE_AFTER_FAILED = -101;// 交易成功后的失败处理
    private static final int MAC_ERROR_PHONE = -600;// 手机mac错误
    private static final int MAC_ERROR_MSG8583 = -700;// 8583 mac错误
    /**
     * mac is the value last returned by generateMacWithPos, while oldMac is written by the device
     * callback; a new MAC is recognised only when oldMac is non-null and differs from mac.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Set from the host reply and passed back to the device unchanged for second PBOC.
     */
    private String ICSystemRelated;// IC卡相关数据
    /**
     * Hex text of the device's second PBOC result; makeSignIC55 parses it as TLV.
     */
    private String TCvalue;// 二次授权返回的tc值
    private String dateSettlement;// 交易完需发送用于签名的变量
    private String retrievalReferenceNumber;// 交易完需发送用于签名的变量
    /**
     * Cancelled by every handler message and before leaving for signing.
     */
    private MyCountDown countDownTimer;
    private TextView countDown;
    private TextView second;
    /**
     * Field 55 rebuilt from the TC TLV; it is set and passed to NLSign only for IC cards.
     */
    private String field55ForSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupView looks up the countdown view and before
        // startBusiness, whose failure paths hide that view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
    }

    private void startBusiness() {
        // The network is checked before the reader link; either failure skips sending and opens
        // the fail screen at once, with sending false.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // Runs for 60 seconds and ticks each second; each tick writes the remaining
                // seconds to the countdown view.
                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                sending = true;
                // Network and device calls run off the UI thread, and their results return only
                // through handler messages.
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            sendTradeData();
                        } catch (final Exception e) {
                            // Any exception escaping sendTradeData becomes a generic TRADE_FAILED
                            // whose message is the literal ":D46".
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

    private void sendTradeData() {
        // bean carries the transaction type and mc carries the 8583 field values; values set
        // outside the card-type branches go out for both card types.
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean mc = new UnionPayBean();
        bean.setTransType(TransType.PURCHASE);

        mc.setProcessCode("000000");
        mc.setAmount(AppContext.amount);
        mc.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // Card type picks the POS entry mode: magnetic cards use 021 or 022 and IC cards 051 or
        // 052, depending on whether a PIN block was entered. Any other cardType sets no entry
        // mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁卡

            // When pinBlock equals the sixteen-F literal, no PIN or security control info is set;
            // otherwise the PIN block is sent with security control info "2000000000000000".
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                mc.setPosEntryModeCode("022");
            } else {
                mc.setPosEntryModeCode("021");
                mc.setPin(AppContext.pinBlock);
                mc.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                mc.setPosEntryModeCode("052");
            } else {
                mc.setPosEntryModeCode("051");
                mc.setPosPinCaptureCode("12");
                mc.setPin(AppContext.pinBlock);
                mc.setSecurityControlInfo("2000000000000000");
            }

            // Only the IC branch sets PAN, expiry, card sequence number and field 55; track 2, set
            // below, is sent for both card types.
            mc.setPan(AppContext.debitCardNoField2);
            mc.setDateExpiration(AppContext.validity);
            mc.setCardSequenceNumber(AppContext.panSerial);
            mc.setICSystemRelated(AppContext.field55);

            mc.setNetMngInfoCode("000");
            mc.setTerminalAbility("5");
            mc.setCardConditionCode("0");
        }

        mc.setPosConditionCode("00");

        mc.setTrack2(AppContext.track2Data);
        mc.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        mc.setCardAcceptorId(AppContext.getStoreCode());
        mc.setCurrencyCode("156");
        mc.setMsgTypeCode("22");
        mc.setBatchNo(AppContext.batchNo);

        // 操作员
        mc.setOperator("01 ");

        // 63域：基站定位信息
        mc.setCustomField632(AppContext.getLocateData());

        bean.setUnionPayBean(mc);
        try {
            // The encoder receives this activity as its InteractWithPos. The encoded bytes become
            // the request payload, sent with the device ID, login key, MAC key and operator code.
            byte[] b = PosMessageEncoder.encoding(bean, this);
            RequestTransBean msg = new RequestTransBean();
            msg.field5 = AppContext.getDevUniqueID();
            msg.loginKey = AppContext.getLoginKey();
            msg.macKey = AppContext.getMacKey();
            msg.operatorCode = AppContext.getOperatorCode();
            msg.setData(b);
               BusinessKcAccountImol i = new BusinessKcAccountImol();
               // timeTrace holds the start time before send and the elapsed milliseconds after it;
               // for example, a start of 1000 and an end of 1350 leave 350.
               AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resultMsg = i.send(msg);
               AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // There are two levels of result. resultMsg.responseCode is the transport reply, where
            // 00 means an 8583 message came back, and ret.responseCode is the host's answer inside
            // that message.
            if ("00".equals(resultMsg.responseCode)) {

                UnionPayBean ret = PosMessageDecoder.decoding(resultMsg.msg8583, this);

                responseCode = ret.responseCode;

                ICSystemRelated = ret.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    // 交易成功

                    // 交易完需发送用于签名的变量
                    dateSettlement = ret.getDateSettlement();
                    // A missing settlement date or reference number falls back to a fixed literal,
                    // so the uniqueSrc passed to signing never contains null.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = ret.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Host error codes are turned into display text through the TRANS code table.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(resultMsg.responseCode)
                    || "02".equals(resultMsg.responseCode)
                    ) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e1) {
            MeA.e("Trading-2", e1);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e2) {
            MeA.e("Trading-3", e2);
            if (1 == e2.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e3) {
            MeA.e("Trading-4", e3);
        	UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }

    }

    // 交易成功处理：ic卡要进行二次授权，磁卡直接签名界面
    private void tradeSuccessProcess() {
        // Keeps the device call off the UI thread, since it is reached from handler. An exception
        // becomes TRADE_AFTER_FAILED with the ":D49" suffix, which opens the fail screen without
        // calling endPBOC.
        new Thread() {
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

    /**
     * Marks orders for refresh, stops the countdown and replaces this screen with NLSign.
     * uniqueSrc joins the settlement date and the reference number; for example, "1111" +
     * "203671381757" when both fell back. For magnetic cards it is reached on a worker thread, and
     * for IC cards through START_SIGN.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent signIntent = new Intent(NLKcTrading.this, NLSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {
            signIntent.putExtra("field55ForSign", field55ForSign);
        }

        signIntent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        signIntent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        signIntent.putExtra("activity_flag", "kc");
        startActivity(signIntent);
        finish();
    }

    // 二次授权
    private void startSecondPBOC() {
        // Gives the device the host response code and the returned field 55. Result 0 with data
        // leads to TC capture, then the sign field, then endPBOC, and endPBOC returning 0 sends
        // START_SIGN. Code 4007 is reported as a forced card removal, and any other code is shown
        // through the NL code table. Every failure here is sent as TRADE_AFTER_FAILED, so no
        // second endPBOC follows.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            @Override
            public void result(byte[] bs, int i) {
                if (i == 0) {
                    if (bs == null) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D50") + getString(R.string.error_conform_order));
                    } else {
                        TCvalue = ISO8583Utile.bytesToHexString(bs);
                        MeA.i("PBOC二次授权结果：" + TCvalue);

                        // Built before endPBOC, so it is ready when START_SIGN reaches
                        // beginSignProcess.
                        field55ForSign = makeSignIC55();

                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i2) {
                                if (i2 == 0) {
                                    MeA.i("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    MeA.i("二次授权结束err："
                                            + AppContext.mEMsgCodeMap.getByCode(i2, CodeType.NL));
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,

                                    getString(R.string.error_call_dev, ":D53") + AppContext.mEMsgCodeMap.getByCode(i2, CodeType.NL)
                                            + getString(R.string.error_conform_order));
                                }
                            }
                        });

                    }
                } else if (i == 4007) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D51") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL) + getString(R.string.error_conform_order));
                }
            }
        });
    }

    // 交易失败后结束IC卡流程
    private void tradeFailedProcess() {
        // Only IC cards need endPBOC after a failure. Its result is ignored because handler opens
        // the fail screen right after calling this method.
        new Thread() {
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
     * Parses TCvalue as TLV and writes tags in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
     * 9F37, 50. A missing tag is still written as the tag followed by length 00. Most lengths are
     * fixed literals, while 4F and 50 compute theirs. On any exception the result is an empty
     * string and the raw TC text is logged.
     */
    private String makeSignIC55() {
        String ret = "";
        try {

            StringBuilder data = new StringBuilder();
            Map<String, TlvModel> m = TlvTools.builderTlvMap(TCvalue);
            // 55域
            TlvModel model = m.get("9F26");
            if (model != null) {
                data.append("9F2608").append(model.getValue());
            } else {
                data.append("9F2600");
            }

            model = m.get("95");
            if (model != null) {
                data.append("9505").append(model.getValue());
            } else {
                data.append("9500");
            }

            model = m.get("4F");
            if (model != null) {
                // The 4F value's characters are hex-encoded, and the length written is the
                // character count of that hex text. For example, a 7-character value gives 14 hex
                // characters, so "0E" follows the tag.
                String d = ISO8583Utile.bytesToHexString(model.getValue().getBytes());

                String len = Integer.toHexString(d.length()).toUpperCase();
                len = ISO8583Utile.StringFillLeftZero(len, 2);

                data.append("4F");
                data.append(len);
                data.append(d);
            } else {
                data.append("4F00");
            }
            model = m.get("5F34");
            String temp = model == null ? null : model.getValue();
            if (temp != null) {
                // The value is left-padded to four characters; for example, "1" is written as
                // "0001" after the 02 length.
                data.append("5F3402").append(ISO8583Utile.StringFillLeftZero(temp, 4));
            } else {
                data.append("5F3400");
            }
            model = m.get("9B");
            temp = model == null ? null : model.getValue();
            if (temp != null) {
                data.append("9B02").append(temp);
            } else {
                data.append("9B00");
            }

            model = m.get("9F36");
            if (model != null) {
                data.append("9F3602").append(model.getValue());
            } else {
                data.append("9F3600");
            }
            model = m.get("82");
            if (model != null) {
                data.append("8202").append(model.getValue());
            } else {
                data.append("8200");
            }
            model = m.get("9F37");
            if (model != null) {
                data.append("9F3704").append(model.getValue());
            } else {
                data.append("9F3700");
            }

            model = m.get("50");
            if (model != null) {
                String d = model.getValue();
                int len1 = d.length();
                // The length is the value's hex-character count halved and rounded up. For
                // example, 10 characters give 5, written "05"; 9 characters also give 5.
                String len = Integer.toHexString(len1 % 2 == 0 ? len1 / 2 : len1 / 2 + 1).toUpperCase();
                len = ISO8583Utile.StringFillLeftZero(len, 2);
                data.append("50").append(len).append(d);
            } else {
                data.append("5000");
            }

            ret = data.toString();
        } catch (Exception e) {
            MeA.e("TC value error data:" + TCvalue);
        }

        MeA.i("field55 for sign:" + ret);
        return ret;
    }

    /**
     * 是否需要发送基站信息
     */
    private boolean needSendBaseStationInfo() {
        // The stored value is expected as a date, a space, then an HH:mm:ss time. The date part is
        // compared with today and the time part is parsed.
        String firstTime = AppContext.getLastLocateTime();// 上次发送时间
        MeA.i("field63 sendTime:" + firstTime);
        // An empty stored time means none was saved, so the current time is recorded and the
        // method returns true.
        if ("".equals(firstTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            //判断是否不同天，一天发送一次
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date = simpleDateFormat.format(new Date());
            String lastSentDate = firstTime.split(" ")[0];
            // A different calendar day always returns true and records the time.
            if (!date.equals(lastSentDate)) {
                AppContext.setLastLocateTime(this);
                MeA.i("no current day! sending..");
                return true;
            }

            // These parse clock times with no date, so the comparisons below order times within
            // one day.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date lastSent = null;
            Date now = null;
            Date time18 = null;
            Date time12 = null;
            Date time6 = null;
            try {
                lastSent = sdf2.parse(firstTime.split(" ")[1]);
                now = sdf2.parse(sdf2.format(new Date()));
                time18 = sdf2.parse("18:00:00");
                time12 = sdf2.parse("12:00:00");
                time6 = sdf2.parse("06:00:00");
            } catch (ParseException e) {
                MeA.e("Trading-6", e);
            }

            // Within the same day, the cut points are 06:00, 12:00 and 18:00. A send after 18:00
            // blocks the rest of the day. One in 12:00–18:00 allows another only after 18:00, and
            // one in 06:00–12:00 only after 12:00. For example, a last send at 13:00 with now at
            // 19:00 returns true, and with now at 15:00 returns false. A send at or before 06:00
            // falls through to false.
            if (time18.compareTo(lastSent) == -1) {//lastSent > 18:00
                MeA.i("last send time > 18:00!, no send!");
                return false;
            }
            if (time12.compareTo(lastSent) == -1) {//lastSent > 12:00
                if (time18.compareTo(now) == -1) {//当前>18:00:00
                    AppContext.setLastLocateTime(this);
                    MeA.i("last send time 12:00 - 18:00 and now time > 18:00 sending..");
                    return true;
                } else {
                    MeA.i("last send time 12:00 - 18:00 and now time < 18:00, no send!");
                    return false;
                }

            }
            if (time6.compareTo(lastSent) == -1) {//lastSent > 06:00
                if (time12.compareTo(now) == -1) {//now > 12
                    AppContext.setLastLocateTime(this);
                    MeA.i("last send time 06:00 - 12:00 and now time > 12:00  sending..");
                    return true;
                } else {
                    MeA.i("last send time 06:00 - 12:00 and now time < 12:00, no send!");
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public String generateMacWithPos(String field55) {
        // Asks the device for a MAC over the given data. The callback stores a good result in
        // oldMac and only logs a failure code.
        AppContext.newLandPos.getMAC(field55, new GetMACListener() {
            @Override
            public void result(String s, int i) {
                if (i == 0) {
                    oldMac = s;
                    MeA.i("get mac:" + oldMac);
                } else {
                    MeA.i("计算mac失败:"
                            + AppContext.mEMsgCodeMap.getByCode(i,
                                    CodeType.NL));
                }
            }
        });

        // 等待设备回调返回新的mac
        int i = 0;
        // Polls every 200 ms for up to 101 rounds, about 20 seconds, until oldMac holds a value
        // different from the last MAC returned; that value is stored in mac and returned. If none
        // arrives in time, the previous mac is returned, which is null on the first call. An
        // interrupt retries without counting the round.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac == null) {
                    i++;
                    continue;
                }
                if (oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    private Handler handler = new Handler() {
        // Runs on the UI thread. Each message first clears sending and cancels the countdown, so
        // after any outcome back leads to the order screen and the countdown's finish cannot
        // report a timeout.
        public void handleMessage(android.os.Message msg) {
            sending = false;
            if (countDownTimer != null) {
                countDownTimer.cancel();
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
            case TRADE_AFTER_FAILED:
                // A null message object shows an empty reason.
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            case TRADE_FAILED:
                // Only TRADE_FAILED also calls tradeFailedProcess to end the IC card flow; every
                // other failure code goes straight to the fail screen.
                tradeFailedProcess();
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            case MAC_ERROR_PHONE:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            }
        };
    };

    /**
     * 交易失败
     * 
     * @param failedMsg
     *            失败原因
     */
    private void tradeFailedStatus(String failedMsg) {
        // Flags orders for refresh, hides the countdown and replaces this screen with
        // UIKcSuccessOrFail in its fail state. It touches a view, and its callers here run on the
        // UI thread: startBusiness, handler and onFinish.
        AppContext.updateOrders = true;
        sending = false;
        second.setVisibility(View.GONE);
        Intent i = new Intent(NLKcTrading.this,
                UIKcSuccessOrFail.class);
        i.putExtra("state", "fail");
        i.putExtra("errMsg", failedMsg);
        startActivity(i);
        finish();
    }

    private void setupView() {
        // Only the countdown view is bound here, and it must exist before the countdown ticks or a
        // fail path hides it.
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.swipe_continue://继续
        	// A VIP flag of S or Y opens the VIP consume screen with the stored VIP content, and
        	// any other value opens the plain consume screen; either way this screen closes.
        	if ( TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent vip = new Intent(NLKcTrading.this,ConsumeScreenVip.class);
				vip.putExtra("content", AppContext.getVipContent());
				startActivity(vip);
			} else {
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
			}
			finish();
            break;
        case R.id.contact://联系我们
            new ContactDialog(this, R.style.check_device_dialog).show();
            break;
        }
    }

    /**
     * 拦截音量键和返回键，交易进行中不允许退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending, back only shows a trading toast; once an outcome has arrived, it
            // opens the order screen and closes this one. The key is consumed either way.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                // 跳转到订单界面
                Intent intent = new Intent(this, MeOrderScreen.class);
                startActivity(intent);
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

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so for example 59400 ms left shows 59.
            final long currentTimeSecond = millisUntilFinished / 1000;
            second.setText("" + currentTimeSecond);
        }

        @Override
        public void onFinish() {
            second.setText("0");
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
}
