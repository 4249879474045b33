/*
 * Runs one card purchase from start to finish and then opens either the signature screen or the
 * failure screen. onCreate checks the network and the reader link, starts a 60-second countdown
 * and builds an ISO 8583 purchase on a worker thread from the card data held in AppContext. It
 * sends the message to the backend and posts the result to the main-thread handler. For IC cards
 * the handler passes the host reply back to the card reader, which feeds the signature data. The
 * sending flag, the timer and the handler share the in-flight state, and any handler message ends
 * it.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvObject;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The activity passes itself as the InteractWithPos argument to PosMessageEncoder.encoding and
 * PosMessageDecoder.decoding, and generateMacWithPos is its implementation of that interface.
 */
public class DLKcTrading extends BasicActivity implements View.OnClickListener,
        InteractWithPos {
    // handler message
    private static final int TRADE_SUCCESS = 100;
    /**
     * These message codes are handled in handleMessage. For IC cards, TRADE_FAILED first reports
     * the response code to the reader. TRADE_AFTER_FAILED and the remaining codes go straight to
     * the failure screen.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600; // 报文mac验证错误，手机端
    private static final int MAC_ERROR_MSG8583 = -700; // 8583报文mac验证失败
    /**
     * Posted when the IC reader step has finished or failed, so that signing goes ahead either
     * way.
     */
    private static final int START_SIGN = 300;

    /**
     * Created only once the network and reader checks pass, so it stays null when startBusiness
     * fails early. Each path that leaves the screen cancels it.
     */
    private MyCountDown mc;
    private TextView second, countDown;

    /**
     * Holds the TLV hex that the reader returns after online processing of the host reply. It is
     * the only input to makeSignIC55.
     */
    private String TCvalue;
    /**
     * Filled from the host reply only on a "00" response, and concatenated with
     * retrievalReferenceNumber into the uniqueSrc extra.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Stays null unless the reader returns IC data. beginSignProcess then falls back to
     * AppContext.field55.
     */
    private String field55ForSign;

    /**
     * Holds field 55 from the host reply, which tradeSuccessProcess hands to the reader as online
     * data.
     */
    private String ICSystemRelated;
    /**
     * Stays "99" until a reply is decoded, and is sent to the reader as authRespCode on both the
     * success and the failure path.
     */
    private String responseCode = "99";
    /**
     * Stays true while the request is in flight. During that time the back key shows a toast and
     * the countdown's onFinish leaves the screen open. The first handler message, and each failure
     * path, set it to false.
     */
    private boolean sending = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must run before startBusiness, because the timer's ticks write into the label
        // it binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        startBusiness();
    }

    /**
     * If either check fails, the failure screen opens at once, with no timer and no worker thread.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.DL)) {
                // With a 60000 ms length and 1000 ms ticks, the label counts down from about 59 to
                // 0.
                mc = new MyCountDown(60000L, 1000L); // 剩余时间，间隔一秒
                mc.start();
                sending = true;
                // The network call blocks, so it runs off the main thread. Every outcome comes
                // back as a message to the handler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception that escapes sendTradeData is reported as
                            // TRADE_FAILED, with ":E45" as the message text.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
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
     * 发起交易请求：8583组包，发送请求
     */
    private void sendTradeData() {
        // 消费的输入包
        ExtendPayBean extendPayBean = new ExtendPayBean();
        // bean 消费的输入包内层域
        UnionPayBean bean = new UnionPayBean();
        // Fills the request fields from AppContext card data, encodes the 8583 message, sends it
        // and maps each outcome to one handler message.
        extendPayBean.setTransType(TransType.PURCHASE);

        bean.setProcessCode("000000");
        bean.setAmount(AppContext.amount);
        bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // The entry mode depends on card type and PIN presence. For example, an IC card with a
        // real PIN block gets "051" plus PIN capture code "12", the PIN block and the security
        // control info, while a magnetic card without a PIN gets only "022".
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) { // 磁卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无pin
                bean.setPosEntryModeCode("022");
            } else {
                bean.setPosEntryModeCode("021");
                bean.setPin(AppContext.pinBlock);
                bean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) { // IC卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无pin:052
                bean.setPosEntryModeCode("052");
            } else { // 有pin：051
                bean.setPosEntryModeCode("051");// IC卡的输入方式
                bean.setPosPinCaptureCode("12");
                bean.setPin(AppContext.pinBlock);
                bean.setSecurityControlInfo("2000000000000000");
            }

            // PAN, expiry, sequence number and field 55 are set only for IC cards. A magnetic card
            // relies on track 2 below.
            bean.setPan(AppContext.debitCardNoField2);
            bean.setDateExpiration(AppContext.validity); // 卡有效期
            bean.setCardSequenceNumber(AppContext.panSerial); // pan序列号
            bean.setICSystemRelated(AppContext.field55); // field55
            bean.setNetMngInfoCode("000");
            bean.setTerminalAbility("5");
            bean.setCardConditionCode("0"); // 卡状态
        }

        // These fields are set for every card type, including a cardType that matches neither
        // branch.
        bean.setPosConditionCode("00"); // 交易模式
        bean.setTrack2(AppContext.track2Data);
        bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        bean.setCardAcceptorId(AppContext.getStoreCode());
        bean.setCurrencyCode("156");
        // A VIP flag of "S" or "Y" is encoded as a one-element TLV with tag DF42 whose value is
        // that letter, and the hex string goes into the cardholder ID check field. Any other flag
        // leaves the field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject[] berTlvObjects = new BerTlvObject[]{
                    new BerTlvObject("DF42", "S".getBytes())
            };
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] cardCheck = tlvEncoder.encode(berTlvObjects);
            bean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(cardCheck));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] berTlvObjects = new BerTlvObject[]{
                    new BerTlvObject("DF42", "Y".getBytes())
            };
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] cardCheck = tlvEncoder.encode(berTlvObjects);
            bean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(cardCheck));
        }

        bean.setMsgTypeCode("22");
        bean.setBatchNo(AppContext.batchNo);
        // The operator value is "01" followed by a single space.
        bean.setOperator("01" + " ");
        bean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(bean);

        // Encoding, sending and decoding all sit in this try, so MAC and timeout exceptions from
        // any of them reach the catches below.
        try {
            // 8583组包
            byte[] sendData8583 = PosMessageEncoder.encoding(extendPayBean,
                    this);

            // 上送后台包
            RequestTransBean reqPack = new RequestTransBean();
            // The backend envelope carries the device ID and the session keys next to the encoded
            // 8583 bytes.
            reqPack.field5 = AppContext.getDevUniqueID();
            reqPack.loginKey = AppContext.getLoginKey();
            reqPack.macKey = AppContext.getMacKey();
            reqPack.operatorCode = AppContext.getOperatorCode();
            reqPack.setData(sendData8583);

            // 向后台发送
            BusinessKcAccountImol impl = new BusinessKcAccountImol();

            // timeTrace first holds the start time and is then overwritten with the elapsed round
            // trip. For example, a start at 1000 and a return at 1850 leaves 850 ms.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseBean = impl.send(reqPack);
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;

            // 处理返回结果
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean unionPayBean = PosMessageDecoder.decoding(
                        responseBean.msg8583, this);
                responseCode = unionPayBean.responseCode;
                ICSystemRelated = unionPayBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = unionPayBean.getDateSettlement();
                    // When the host omits these fields, fixed values take their place so that the
                    // uniqueSrc extra is always built from non-null parts.
                    if (dateSettlement == null) {
                        dateSettlement = "1111";
                    }
                    retrievalReferenceNumber = unionPayBean
                            .getRetrievalReferenceNumber();
                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // 8583后台返回的失败信息
                    String errorMsg = AppContext.msgCodeMap.getByCode(
                            responseCode, CodeType.TRANS);
                    AppConfig2.logInfo("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseBean.responseCode)
                    || "02".equals(responseBean.responseCode)) {
                AppConfig2.logError("Trading-0");
                // mac错误，上送失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                AppConfig2.logError("Trading-1");
                // 其他错误，上送失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppConfig2.logError("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e2) {
            // 8583报文mac错误，
            AppConfig2.logError("Trading-3", e2);
            // errorType 1 means the MAC failed on the phone side. Any other type is reported as a
            // MAC failure on the 8583 message.
            if (1 == e2.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppConfig2.logError("Trading-4", e);
            // 上送失败
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    // 刷卡成功流程
    private void tradeSuccessProcess() {
        // Runs on the main thread from TRADE_SUCCESS. A magnetic card goes straight to signing,
        // while an IC card first hands the host reply to the reader. If building or sending that
        // hand-off throws, START_SIGN is posted so that signing still happens.
        if ("IC_CARD".equals(AppContext.cardType)) { // 插卡流程
            try {
                PBOCOnlineData pc = new PBOCOnlineData();
                pc.authRespCode = responseCode;
                pc.onlineData = ICSystemRelated;
                onlineProcessSucc(pc);
            } catch (Exception e) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        } else {
            beginSignProcess();
        }
    }

    // onlineDataProcess:插卡执行结果回调
    private void onlineProcessSucc(PBOCOnlineData pbocOnlineData) {
        // The reader answers asynchronously. Both callbacks post to the handler instead of acting
        // directly, so the screen change happens on the main thread. A reader error and a
        // successful result both end in signing; only null IC data leads to the failure screen.
        AppContext.dlController.onlineDataProcess(pbocOnlineData,
                new PBOCOnlineDataProcessListener() {

                    // 交易失败,直接进入签名
                    @Override
                    public void onError(int code, String msg) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                    // 执行交易:返回55域
                    @Override
                    public void onPBOCOnlineDataProcess(
                            OnlineDataProcessResult result) {
                        // 获取55域
                        String pcDataFormat = result.getICCardData();
                        if (pcDataFormat == null) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev,":E531")
                                            + getString(R.string.error_conform_order));
                        } else {
                            // The TC data is stored first because makeSignIC55 reads it from the
                            // field.
                            TCvalue = pcDataFormat;
                            field55ForSign = makeSignIC55();
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    }
                });
    }

    /**
     * 开始进入签名
     */
    private void beginSignProcess() {
        // Marks the order list for refresh. For IC cards, the reader-derived field 55 is used when
        // present and the field 55 captured at card read otherwise. uniqueSrc is the settlement
        // date followed by the reference number, so "0315" and "123456789012" give
        // "0315123456789012".
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, DLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign",
                        AppContext.field55);
            } else {
                intent.putExtra("field55ForSign",
                        field55ForSign);
            }
        }
        intent.putExtra("uniqueSrc", dateSettlement
                + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        intent.putExtra("activity_flag","kc");
        startActivity(intent);
        finish();
    }

    /**
     * For IC cards the reader is told the host response code without online data, and the listener
     * ignores its answers. An exception from that call is logged and posted as TRADE_AFTER_FAILED.
     * The failure screen below opens in every case.
     */
    private void tradeFailedProcess(String msg) {
        if ("IC_CARD".equals(AppContext.cardType)) { // 插卡流程
            try {
                PBOCOnlineData pc = new PBOCOnlineData();
                AppConfig2.logError("-=-=-=-=-=-=error+++:" + responseCode);
                pc.authRespCode = responseCode;
                AppContext.dlController.onlineDataProcess(pc,
                        new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onError(int code, String message) {

                            }

                            @Override
                            public void onPBOCOnlineDataProcess(
                                    OnlineDataProcessResult result) {

                            }
                        });
            } catch (Exception e) {
                AppConfig2.logError("onlineDataProcess error:", e);
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                        getString(R.string.transaction_error));
            }
        }
        sending = false;
        tradeFailedStatus(msg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Builds a hex TLV string from TCvalue with tags in the fixed order 9F26, 95, 4F, 5F34, 9B,
     * 9F36, 82, 9F37, 50. A tag missing from the map is written with length "00" and no value. It
     * returns "" when TCvalue is null or when parsing throws, because field55Buffer is only set
     * after every tag has been appended.
     */
    private String makeSignIC55() {
        String field55Buffer = "";
        try {
            StringBuilder sb = new StringBuilder();
            if (TCvalue == null) {
                return "";
            }
            Map<String, TlvModel> tlvMaps = TlvTools
                    .builderTlvMap(TCvalue);

            // 9F26 appcryptgram
            TlvModel timeModel = tlvMaps.get("9F26");
            if (timeModel != null) {
                // Most tags use a fixed length byte written as literal hex ahead of the value, and
                // the value is appended unchanged.
                sb.append("9F2608");
                sb.append(timeModel.getValue());
            } else {
                sb.append("9F2600");
            }
            // tvr
            timeModel = tlvMaps.get("95");
            if (timeModel != null) {
                sb.append("9505");
                sb.append(timeModel.getValue());
            } else {
                sb.append("9500");
            }

            // aid
            TlvModel aid = tlvMaps.get("4F");
            if (aid != null) {
                // The AID value is converted to the hex of its string bytes, and the length byte
                // is that hex string's character count as two uppercase hex digits. For example,
                // 10 characters give "0A".
                String aidHexStr = ISO8583Utile.bytesToHexString(aid.getValue().getBytes());
                String aidA = ISO8583Utile.StringFillLeftZero(Integer
                        .toHexString(aidHexStr.length()).toUpperCase(), 2);
                sb.append("4F" + aidA + aidHexStr);
            } else {
                sb.append("4F00");
            }

            // "5F34"
            timeModel = tlvMaps.get("5F34");
            String value5F34 = timeModel == null ? null : timeModel.getValue();
            if (value5F34 != null) {
                sb.append("5F3402");
                // The 5F34 value is left-padded with zeros to four characters, to match its fixed
                // "02" length.
                sb.append(ISO8583Utile.StringFillLeftZero(value5F34, 4));
            } else {
                sb.append("5F3400");
            }

            // 9B Transaction Conditions
            timeModel = tlvMaps.get("9B");
            String value9B = timeModel == null ? null : timeModel.getValue();
            if (value9B != null) {
                sb.append("9B02");
                sb.append(value9B);
            } else {
                sb.append("9B00");
            }

            // 9F36 ATC
            timeModel = tlvMaps.get("9F36");
            if (timeModel != null) {
                sb.append("9F3602");
                sb.append(timeModel.getValue());
            } else {
                sb.append("9F3600");
            }

            // 82 AIP
            timeModel = tlvMaps.get("82");
            if (timeModel != null) {
                sb.append("8202");
                sb.append(timeModel.getValue());
            } else {
                sb.append("8200");
            }

            // 9f37 UnpredictableNumber
            timeModel = tlvMaps.get("9F37");
            if (timeModel != null) {
                sb.append("9F3704");
                sb.append(timeModel.getValue());
            } else {
                sb.append("9F3700");
            }

            // 50
            timeModel = tlvMaps.get("50");
            if (timeModel != null) {
                String value50 = timeModel.getValue();
                // The length byte for tag 50 is half the value's character count, rounded up. For
                // example, 7 characters give 4, written as "04", and 12 characters give "06".
                int valueLength5031 = value50.length();
                int rem50 = valueLength5031 % 2;
                if (rem50 != 0) {
                    rem50 = valueLength5031 / 2 + 1;
                } else {
                    rem50 = valueLength5031 / 2;
                }
                String value5031 = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(rem50).toUpperCase(), 2);
                sb.append("50");
                sb.append(value5031 + value50);
            } else {
                sb.append("5000");
            }
            field55Buffer = sb.toString();
        } catch (Exception e) {
            AppConfig2.logError("TC value error data:" + TCvalue);
        }
        AppConfig2.logInfo("field55 for sign:" + field55Buffer);
        return field55Buffer;
    }


    /**
     * Decides whether location data is due, based on the saved last-send time. The date part comes
     * before the first space and the time part after it. The method returns true, and saves the
     * current time, when nothing is saved or the saved day differs from today. On the same day, a
     * send after 18:00 returns false. A send between 12:00 and 18:00 returns true only after 18:00
     * now, and a send between 06:00 and 12:00 returns true only after 12:00 now. For example, a
     * send at 10:30 checked at 13:05 returns true.
     */
    private boolean needSendBaseStationInfo() {

        String sendTime = AppContext.getLastLocateTime();
        AppConfig2.logInfo("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            AppConfig2.logInfo("no send time saved! sending..");
            return true;
        } else {
            Date sendDate = null;
            Date toDayH = null;
            Date toDayHMaxn = null;
            Date toDayHMin = null;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.US);

            Date nowDate = new Date();
            String nowDateStr = simpleDateFormat.format(nowDate);
            // When the saved date is today, the empty branch falls through to the time-of-day
            // checks below.
            if (nowDateStr.equals(sendTime.split(" ")[0])) {

            } else {
                AppContext.setLastLocateTime(this);

                AppConfig2.logInfo("no current day! sending..");

                return true;
            }
            // Both timestamps and the limits are parsed with a time-only pattern, so they share
            // one day and compare by time of day alone. Date.compareTo gives -1 when the limit is
            // earlier, so a send at exactly 18:00:00 falls into the 12:00–18:00 branch.
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            try {
                sendDate = simpleDateFormat
                        .parse(sendTime.split(" ")[1]);

                nowDate = simpleDateFormat.parse(simpleDateFormat
                        .format(new Date()));

                toDayH = simpleDateFormat.parse("18:00:00");
                toDayHMaxn = simpleDateFormat.parse("12:00:00");
                toDayHMin = simpleDateFormat.parse("06:00:00");
            } catch (ParseException e) {
                AppConfig2.logError("Trading-6",e);
            }

            if (toDayH.compareTo(sendDate) == -1) {
                AppConfig2.logInfo("send time > 18:00!");
                return false;
            } else if (toDayHMaxn.compareTo(sendDate) == -1) {
                if (toDayH.compareTo(nowDate) == -1) {
                    AppContext.setLastLocateTime(this);
                    AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    return true;
                } else {
                    AppConfig2
                            .logInfo("send time 12:00 - 18:00 and now time < 18:00");
                    return false;
                }
            } else if (toDayHMin.compareTo(sendDate) == -1) {

                if (toDayHMaxn.compareTo(nowDate) == -1) {
                    AppContext.setLastLocateTime(this);
                    AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    return true;
                } else {
                    AppConfig2
                            .logInfo("send time 06:00 - 12:00 and now time < 12:00");
                    return false;
                }
            }
        }
        return false;
    }

    // mac
    private String mac = null, oldMac = null;

    @Override
    public String generateMacWithPos(String shortStrMessage) {
        // Sixteen hex zeros, which are eight zero bytes, are appended to the message hex before it
        // is converted to bytes for the reader.
        String macXORSource = shortStrMessage + "0000000000000000";
        byte[] macSrc = Tools.hexString2ByteArray(macXORSource);
        // calculateMac answers through the callback. An error only logs, which leaves oldMac as it
        // was.
        AppContext.dlController.calculateMac(macSrc, new CalcMacListener() {

            @Override
            public void onError(int errorCode, String msg) {
                AppConfig2.logInfo("计算mac失败:" + errorCode + "," + msg);
            }

            @Override
            public void onCalcMacSucc(byte[] data) {
                oldMac = DCCharUtils.showResult16Str(data);
                AppConfig2.logInfo("get mac:" + oldMac);
            }
        });
        AppConfig2.logInfo("++++++++++++++++++ macXORSource MFTrading ------->  "
                + macXORSource + "  oldMac -----> " + oldMac);
        // 轮询等待刷卡器返回新的mac
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        return mac;
    }

    /**
     * 交易失败状态
     *
     * @param errMsg
     */
    private void tradeFailedStatus(String errMsg) {
        // Sets the order-refresh flag, clears sending and replaces this screen with the failure
        // result page, passing errMsg through.
        AppContext.updateOrders = true;
        sending = false;
        Intent intent = new Intent(DLKcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }

    private void setupView() {
        // Binds the label that MyCountDown updates on each tick.
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        // The contact button shows the contact dialog, and swipe_continue replaces this screen
        // with ConsumeScreen.
        switch (v.getId()) {
            case R.id.contact: {
                ContactDialog dlg = new ContactDialog(this,
                        R.style.check_device_dialog);
                dlg.show();
                break;
            }
            case R.id.swipe_continue: {
                startActivity(new Intent(DLKcTrading.this, ConsumeScreen.class));
                finish();
                break;
            }

        }

    }

    /**
     * This inner class reads the activity's second, mc and sending fields.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms shows as 59.
            long time = millisUntilFinished / 1000;
            second.setText("" + time);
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
            // Reached only after sending has been cleared, which happens once a handler message or
            // a failure path has run.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed and do nothing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
            return true;
        }else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight, back only shows a toast. Afterwards it returns to
            // ConsumeScreen.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(DLKcTrading.this, ConsumeScreen.class));
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Nulls the field before the superclass teardown, so later posts from the worker thread or
        // reader callbacks pass null to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }

    /**
     * The handler is created during construction on the main thread, so the no-argument Handler
     * binds to the main looper. Every message first clears sending and cancels the timer, so the
     * first result that arrives ends the countdown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (mc != null) { // 取消计时
                mc.cancel();
            }
            switch (msg.what) {
                // 交易成功:上送成功
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case START_SIGN: // 直接签名
                    beginSignProcess();
                    break;
                // 失败
                case TRADE_FAILED:
                    // 交易失败,通知刷卡器,显示错误消息
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    // 交易失败,显示错误消息
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT: // 上送超时，弹出异常通知页面
                    tradeFailedStatus(getString(
                                    R.string.error_operator_timeout,
                                    getString(R.string.error_net)
                            )
                    );
                    break;
                case MAC_ERROR_PHONE: // mac错误，上送失败
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583: // mac错误，上送失败
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };
}
