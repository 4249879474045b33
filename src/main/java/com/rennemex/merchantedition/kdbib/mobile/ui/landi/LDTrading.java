/*
 * Runs one card purchase screen: it builds an ISO 8583 purchase message from the card, PIN and
 * merchant data held in AppContext, sends it on a worker thread and shows the outcome. The worker
 * thread never touches views. Every outcome is posted as a message code to the handler, which on
 * the main thread either switches the screen to its failure state or moves on toward the signature
 * screen. For IC cards, a host approval is first passed back to the card reader for online data
 * processing, and the reader's result is rebuilt into a field 55 string for signing. A
 * sixty-second countdown and the sending flag together decide whether a timeout is shown and
 * whether the back key may leave. The activity also serves as the encoder's and decoder's
 * InteractWithPos, computing message MACs on the reader.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Implements InteractWithPos so that PosMessageEncoder and PosMessageDecoder, which both receive
 * this activity, can reach generateMacWithPos. It also handles clicks on its own contact icon and
 * retry button.
 */
public class LDTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Message codes posted to handler; each one selects a single branch in handleMessage.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -200;
    private static final int START_SIGN = 300;

    /**
     * Both codes come from a MacCheckException: errorType 1 posts MAC_ERROR_PHONE and any other
     * type posts MAC_ERROR_MSG8583.
     */
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;

    private RelativeLayout contentRL;
    private ImageView contact;
    private ImageView transactionResult;
    private Button swipeContinue;
    private TextView tradeTitle;
    private TextView failReason;
    private TextView failLabel;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    /**
     * Stays null until startBusiness passes its network and reader checks, which is why every
     * cancel of it is null-guarded.
     */
    private MyCountDown mc;
    /**
     * Host response code from the decoded reply. It stays "99" until a reply with outer code "00"
     * is decoded, and on success it is sent back to the reader as the authorisation response code.
     */
    private String responseCode = "99";
    /**
     * IC data from the host reply, kept as hex text; tradeSuccessProcess converts it to bytes for
     * the reader's online processing.
     */
    private String ICSystemRelated;
    private String ICFlag = "";
    /**
     * Rebuilt by makeSignIC55 from the reader's result. When it is null or empty, beginSignProcess
     * sends AppContext.field55 instead.
     */
    private String field55ForSign;
    /**
     * Hex form of the IC card data that the reader returns after online processing; makeSignIC55
     * parses it.
     */
    private String TCvalue;
    /**
     * dateSettlement and retrievalReferenceNumber are copied from a successful reply and joined as
     * uniqueSrc for the signature screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Read from the intent with a default of 21. The value 92 routes the retry and back paths to
     * UIRzSwipCardOne.
     */
    private int currentBusinessType;
    /**
     * True while a request or the IC completion is under way. It blocks the back key and stops the
     * countdown's onFinish from reporting a timeout; handleMessage clears it for every message
     * except TRADE_SUCCESS.
     */
    private boolean sending = true;

    /**
     * oldMac is written by the reader's MAC callback, and generateMacWithPos copies it into mac
     * once a fresh value arrives.
     */
    private String mac = null;
    private String oldMac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupView looks up views, and the views must exist before
        // startBusiness runs, because it may show a failure at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);

        setupView();
        startBusiness();
    }

    /**
     * 开启交易
     */
    private void startBusiness() {
        // Checks the network first, then the reader link. Either failure shows its error
        // immediately, without starting the timer or the worker thread.
        if (MeTools.isNetAvail(this)) {
            // is the device connected
            boolean isBTLinked = MeTools.checkBtLink(MeDevizeType.M35);
            if (!isBTLinked) {
                tradeFailedStatus(getString(R.string.device_out));
                return;
            }
            // Sixty-second countdown with a one-second tick (60 * 1000 ms). If it finishes while
            // no request is running, onFinish shows a timeout.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // Set before the thread starts so the back key is blocked for the whole request.
            sending = true;
            // Network I/O runs off the main thread; its results come back only through the
            // handler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Catches anything thrown outside sendTradeData's own try block, such as
                        // while filling the beans from AppContext, and reports it with the fixed
                        // text ":E45".
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                ":E45");
                    }
                }
            }.start();
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 开始交易
     */
    private void sendTradeData() {
        // Builds the purchase message from AppContext values filled in by earlier screens, sends
        // it, and maps every outcome to exactly one handler message. It runs on the worker thread
        // and must not touch views.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        String cardFlag = AppContext.cardType;
        // Entry mode and PIN fields depend on the card type and on the PIN block. The sixteen-F
        // PIN block takes the branch that sends no PIN. A card type other than these two sets no
        // entry mode, PAN or IC fields.
        if ("MAGNETIC_CARD".equals(cardFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(cardFlag)) {
            // IC cards also carry the PAN, expiry, card sequence number and the reader's field 55.
            // The magnetic path relies on track 2 alone.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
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

        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // For VIP flag S or Y, the flag letter goes into the cardholder ID check field as a single
        // BER-TLV element: tag DF42 with the flag's one byte as its value, hex-encoded. Any other
        // flag leaves the field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            // VIP 标识上送
            BerTlvObject[] children = new BerTlvObject[1];
            children[0] = new BerTlvObject("DF42", "S".getBytes());
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] encode = tlvEncoder.encode(children);
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(encode));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] children = new BerTlvObject[1];
            children[0] = new BerTlvObject("DF42", "Y".getBytes());
            BerTlvEncoder tlvEncoder = new BerTlvEncoder();
            byte[] encode = tlvEncoder.encode(children);
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(encode));
        }
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // Encoding is given this activity as InteractWithPos. If the encoder asks it for a
            // MAC, generateMacWithPos blocks this worker thread while it polls.
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
            // 定义请求对象
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace holds the start time here and is replaced below by the elapsed
            // milliseconds of the send.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean responseBean = businessTransImpl
                    .send(requestTransBean);
            MeTools.printHexString(responseBean.msg8583);
            // 计算通信耗时
            AppContext.timeTrace = System.currentTimeMillis()
                    - AppContext.timeTrace;
            // This outer code comes from the transport layer, and only "00" means an 8583 reply is
            // present to decode. "01" and "02" are shown as a phone MAC error, and any other code
            // as a general error.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean unionPayBeanRes = PosMessageDecoder.decoding(
                        responseBean.msg8583, this);
                // Kept in fields because tradeSuccessProcess reads them later, on another thread.
                responseCode = unionPayBeanRes.responseCode;
                ICSystemRelated = unionPayBeanRes.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    dateSettlement = unionPayBeanRes.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so uniqueSrc never contains the text "null".
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    retrievalReferenceNumber = unionPayBeanRes
                            .getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A decline is turned into text by looking up the host code in the shared code
                    // table under type TRANS.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(responseBean.responseCode)
                    || "02".equals(responseBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 跳转到签字界面
     */
    private void beginSignProcess() {
        MeA.i("BBPOS-TRANS_SUCC-------");
        // updateOrders is set on the success path here and on every failure path in
        // tradeFailedStatus.
        AppContext.updateOrders = true;
        Intent intent = new Intent(LDTrading.this, LDSign.class);
        String cardFlag = AppContext.cardType;
        if ("IC_CARD".equals(cardFlag)) {
            // field55ForSign is null when reader processing produced no card data, and empty when
            // makeSignIC55 failed; both cases fall back to the request's field 55.
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // The settlement date and reference number are joined with no separator, so a 4-character
        // date and a 12-character reference give a 16-character key.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        // 取消倒计时
        if (null != mc) {
            // Cancelled before leaving so that onFinish cannot fire later and update this finished
            // activity's views.
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 交易成功
     */
    private void tradeSuccessProcess() {
        // Runs on the main thread from the handler. An IC approval goes back to the reader first,
        // on a new thread; any exception while building the online data still proceeds to signing
        // via START_SIGN. Magnetic cards go straight to signing.
        String cardFlag = AppContext.cardType;
        if ("IC_CARD".equals(cardFlag)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData data = new PBOCOnlineData();
                        // The host code becomes the auth response bytes, and the reply's hex IC
                        // data becomes the online data bytes.
                        data.setAuthRespCode(MeTools.getBytes(responseCode));
                        data.setOnlineData(MeTools.toByteArray(ICSystemRelated));
                        MeA.i("responseCode:" + responseCode);
                        onlineProcessSucc(data);
                    } catch (Exception e1) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }

    }

    /**
     * 交易失败
     */
    private void tradeFailedProcess(String errorMsg) {
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * ic 卡
     *
     * @param data
     */
    private void onlineProcessSucc(PBOCOnlineData data) {
        // Every reader outcome ends in START_SIGN, so an approved sale always reaches signing:
        // reader error, missing card data, stop success and stop error alike. Only the path with
        // card data also stores TCvalue and rebuilds field55ForSign before stopping the reader.
        AppContext.landiMPOS.onlineDataProcess(data,
                new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onError(int arg0, String arg1) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                    @Override
                    public void onPBOCOnlineDataProcess(
                            OnlineDataProcessResult arg0) {
                        byte[] icCardData = arg0.getICCardData();
                        if (null == icCardData) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(icCardData);
                            MeA.i("onPBOCOnlineDataProcess");
                            // Built before PBOCStop is called, so the field is already set when
                            // START_SIGN is handled.
                            field55ForSign = makeSignIC55();
                            AppContext.landiMPOS
                                    .PBOCStop(new PBOCStopListener() {
                                        @Override
                                        public void onPBOCStopSuccess() {
                                            MeA.i("emv end..");
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);
                                        }

                                        @Override
                                        public void onError(int errorCode,
                                                            String errorMsg) {
                                            MeA.i("交易失败2："
                                                    + errorCode + errorMsg);
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);
                                        }
                                    });
                        }

                    }
                });
    }

    /**
     * 为签字 IC 卡 55 域重新拼装
     *
     * @return
     */
    private String makeSignIC55() {
        // Rebuilds a TLV string from selected tags of TCvalue in a fixed order: tag, then a
        // one-byte hex length, then the value. A missing tag is still written, with length 00.
        // Most lengths are constants written whatever the value's size.
        StringBuilder builder = new StringBuilder();
        String value = "";
        String signField;
        try {
            Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);

            TlvModel modelFlag9F26 = map.get("9F26");
            if (modelFlag9F26 != null) {
                String value9F26 = modelFlag9F26.getValue();
                builder.append("9F2608").append(value9F26);

            } else {
                // For example, with only 9F26 present the result is 9F2608 plus its value,
                // followed by 9500, 4F00, 5F3400, 9B00, 9F3600, 8200, 9F3700 and 5000.
                builder.append("9F2600");
            }
            TlvModel modelFlag9F95 = map.get("95");
            if (modelFlag9F95 != null) {
                String value95 = modelFlag9F95.getValue();
                builder.append("9505").append(value95);

            } else {
                builder.append("9500");
            }

            TlvModel model4F = map.get("4F");
            if (model4F != null) {
                String value4F = model4F.getValue();
                // The value text's bytes are hex-encoded, and the length written is the number of
                // hex characters, in hex. The value "AB" gives "4142", length 4, so the output is
                // "4F" + "04" + "4142".
                String value4F$ = ISO8583Utile.bytesToHexString(value4F
                        .getBytes());
                String lengthLL = Integer.toHexString(value4F$.length())
                        .toUpperCase();
                lengthLL = ISO8583Utile.StringFillLeftZero(lengthLL, 2);
                builder.append("4F").append(lengthLL).append(value4F$);
            } else {
                builder.append("4F00");
            }

            // The 5F34 value is passed through StringFillLeftZero to four characters behind a
            // fixed length of 02.
            value = map.get("5F34") == null ? null : map.get("5F34").getValue();
            if (value != null) {
                builder.append("5F3402").append(
                        ISO8583Utile.StringFillLeftZero(value, 4));
            } else {
                builder.append("5F3400");
            }

            value = map.get("9B") == null ? null : map.get("9B").getValue();
            if (value != null) {
                builder.append("9B02").append(value);
            } else {
                builder.append("9B00");
            }

            TlvModel model9F36 = map.get("9F36");
            if (model9F36 != null) {
                builder.append("9F3602").append(model9F36.getValue());
            } else {
                builder.append("9F3600");
            }

            TlvModel model82 = map.get("82");
            if (model82 != null) {
                builder.append("8202").append(model82.getValue());
            } else {
                builder.append("8200");
            }

            TlvModel model9F37 = map.get("9F37");
            if (model9F37 != null) {
                builder.append("9F3704").append(model9F37.getValue());
            } else {
                builder.append("9F3700");
            }

            TlvModel model50 = map.get("50");
            if (model50 != null) {
                String value50 = model50.getValue();
                int length50 = value50.length();
                // The length is the byte count of the hex value, with an odd character count
                // rounded up: 15 characters give 8, written as "08".
                int lengthLL = length50 % 2 == 0 ? length50 / 2 : length50 / 2 + 1;
                String strLengthLL = Integer.toHexString(lengthLL)
                        .toUpperCase();
                strLengthLL = ISO8583Utile.StringFillLeftZero(strLengthLL, 2);
                builder.append("50").append(strLengthLL).append(value50);
            } else {
                builder.append("5000");
            }
            signField = builder.toString();
        } catch (Exception e) {
            // Any parse or lookup failure yields an empty string, which beginSignProcess treats as
            // absent.
            signField = "";
            MeA.e("TC value error data");
        }
        MeA.i("field55 for sign length:" + signField.length());
        return signField;
    }

    /**
     * Decides whether location data is due, using the last send time stored as a date, a space,
     * then HH:mm:ss. With no stored time, or a different day, it sends at once. Otherwise it sends
     * once after each of the 12:00 and 18:00 boundaries that follow the last send. Every true
     * result first stores a new send time.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(LDTrading.this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        String nowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        if (!nowDate.equals(sendTime.split(" ")[0])) {
            AppContext.setLastLocateTime(LDTrading.this);
            MeA.i("no current day! sending..");
            return true;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",
                Locale.US);
        Date sendedTime = null, nowTime = null, sixTime = null, twelveTime = null, eightteenTime = null;
        try {
            sendedTime = dateFormat.parse(sendTime.split(" ")[1]);
            nowTime = dateFormat.parse(dateFormat.format(new Date()));
            eightteenTime = dateFormat.parse("18:00:00");
            twelveTime = dateFormat.parse("12:00:00");
            sixTime = dateFormat.parse("06:00:00");
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }

        // Date.compareTo returns -1 when the receiver is earlier, so this reads as "last send
        // after 18:00", and nothing more is sent that day.
        if (-1 == eightteenTime.compareTo(sendedTime)) {
            MeA.i("send time > 18:00!");
            return false;
        }
        // A last send after 12:00 and up to 18:00 triggers a send only once it is past 18:00. For
        // example, sent at 13:00 with the time now 19:00 gives true.
        if (-1 == twelveTime.compareTo(sendedTime)) {
            if (-1 == eightteenTime.compareTo(nowTime)) {
                AppContext.setLastLocateTime(LDTrading.this);
                MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            } else {
                MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                return false;
            }
        }
        // Same rule for the morning: sent at 07:00 with the time now 12:30 gives true, while now
        // 11:00 gives false.
        if (-1 == sixTime.compareTo(sendedTime)) {
            if (-1 == twelveTime.compareTo(nowTime)) {
                AppContext.setLastLocateTime(LDTrading.this);
                MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            } else {
                MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                return false;
            }
        }
        // A last send at or before 06:00 never triggers another send on the same day.
        return false;
    }

    @Override
    public String generateMacWithPos(String field0_99) {
        String data = field0_99 + "0000000000000000";
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(data),
                new BasicReaderListeners.CalcMacListener() {

                    @Override
                    public void onError(int arg0, String arg1) {
                        MeA.i("计算mac失败:" + arg0 + "," + arg1);
                    }

                    @Override
                    public void onCalcMacSucc(byte[] arg0) {
                        try {
                            // The reader's MAC bytes are read as ASCII text. The exception cannot
                            // occur in practice, since every Java platform must support US-ASCII.
                            oldMac = new String(arg0, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {

                        }
                        MeA.i("get mac");
                    }
                });

        // 等待读卡器回调新的 mac，被中断的等待不计次数
        int count = 0;
        // Polls every 200 ms for at most 101 counted waits, about twenty seconds. If no new value
        // appears, mac is returned unchanged: the MAC from a previous call, or null on the first
        // call.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep waiting for mac");
                // Comparing with mac, not just checking for null, keeps a leftover oldMac from an
                // earlier call from being taken as this call's result.
                if (oldMac != null && !oldMac.equals(mac)) {
                    this.mac = this.oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + (mac != null));
        return mac;
    }

    /**
     * 交易失败提示信息
     *
     * @param errorMsg
     */
    private void tradeFailedStatus(String errorMsg) {
        // Switches the screen to its failure state: it hides the countdown and shows the error
        // image, the reason, the contact icon and the retry button. It touches views, so callers
        // must be on the main thread. Clearing sending lets the back key leave.
        AppContext.updateOrders = true;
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
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(errorMsg);
    }

    private void setupView() {
        // Looks up every view that the status methods use; all of them assume this has already
        // run.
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
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);
    }

    @Override
    public void onClick(View arg0) {
        // Retry opens the swipe screen that matches the business type and VIP flag, then finishes
        // this one. The contact icon only opens a dialog and keeps the screen.
        Intent intent = null;
        switch (arg0.getId()) {
            case R.id.contact:
                new ContactDialog(this, R.style.check_device_dialog).show();
                break;
            case R.id.swipe_continue:
                // Business type 92 goes to UIRzSwipCardOne with posType SMALL.
                if (currentBusinessType == 92) {
                    intent = new Intent(LDTrading.this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    // VIP flags S and Y both lead to ConsumeScreenVip, which also receives
                    // AppContext's VIP content.
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        intent = new Intent(LDTrading.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                    }
                }
                finish();
                break;
        }
    }

    /**
     * Volume keys are swallowed. While sending, back is refused with a toast; otherwise it leaves
     * for the same screens as retry, though for type 92 without the posType extra.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果是音量减
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        // 如果是音量加
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // 如果是返回键
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(LDTrading.this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(LDTrading.this, UIRzSwipCardOne.class));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(LDTrading.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                    }
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. sending is
     * cleared first for all codes, and TRADE_SUCCESS sets it back because the IC completion and
     * signing still follow and back must stay blocked.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED:
                    // A null message object becomes an empty reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    sending = true;
                    tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((msg.obj == null ? "" : (String) msg.obj));
                    break;
                case TIME_OUT:
                    // TIME_OUT and the countdown's onFinish build the same network timeout text.
                    String timeOutmsg = getString(R.string.error_operator_timeout,
                            getString(R.string.error_net));
                    tradeFailedStatus(timeOutmsg);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
            }
        }
    };

    /**
     * Updates the seconds label every tick. When the countdown runs out with no request in flight,
     * it ends the screen as a network timeout.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59600 ms left shows 59.
            long time = millisUntilFinished / 1000;
            second.setText("" + time);
        }

        @Override
        public void onFinish() {
            // Set explicitly because the last tick may not show zero.
            second.setText("0");
            if (null != mc) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            String timeOutmsg = getString(R.string.error_operator_timeout,
                    getString(R.string.error_net));
            tradeFailedStatus(timeOutmsg);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference when the screen closes; results the worker thread posts
        // after this are passed to UIHelper with a null handler.
        handler = null;
        super.onDestroy();
    }

    private void printLog(RequestTransBean requestTransBean) {
        // Logs request identifiers and transaction values; the request's loginKey and macKey
        // fields are not included.
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:"
                + requestTransBean.operatorCode)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);
        MeA.i(sb.toString());
    }
}
