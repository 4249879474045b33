/*
 * Runs one card purchase screen from request to signing or failure. It checks the network and the
 * reader link, then starts a 60-second countdown and sends an ISO 8583 purchase on a worker
 * thread. Every outcome is posted to a Handler so that screen changes happen on the main thread.
 * On success, IC cards first go through the reader's online data processing, which builds a TLV
 * string for the ICSign screen; other cards open ICSign directly. Host codes C1, C2 and C3 pause
 * for cardholder checks in TransCardHolderVerify, then resend as an ID_RECOGNIZE message built
 * from DataContainer. The `sending` flag is shared by the worker threads, the countdown and the
 * back key.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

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

import com.dralero.mpos.util.Log;
import com.elvotro.android.lib.Logger;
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
 * Implementing InteractWithPos lets this activity be handed to PosMessageEncoder.encoding;
 * generateMacWithPos is the interface method implemented here, backed by the card reader.
 */
public class ICTrading extends Activity implements View.OnClickListener, InteractWithPos{

    /**
     * Message.what values understood by handler. The worker threads post one of these instead of
     * touching views themselves.
     */
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_FAILED = -100;
    private final static int TRADE_AFTER_FAILED = -101;
    private final static int TRADE_PAUSE = 50;
    private final static int TRADE_CONTINUE = 60;
    private final static int TIME_OUT = -200;
    private final static int MAC_ERROR_PHONE = -600;
    private final static int MAC_ERROR_MSG8583 = -700;

    /**
     * Posted by every branch of the IC online-processing path, so signing starts whether or not
     * the reader finished cleanly.
     */
    private final static int START_SIGN = 300;

    private TextView tradeTitle;
    private RelativeLayout contentRL;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    private TextView countDownLabel;
    private ImageView transactionResult;
    /**
     * Holds "99" until a decoded 8583 reply overwrites it. startInputData and the transport-error
     * branches read this field, so it can still hold an earlier reply's code.
     */
    private String responseCode = "99";
    /**
     * True while a request is in flight. It blocks the back key and stops the countdown from
     * showing a timeout. handleMessage clears it on every message.
     */
    private boolean sending = true;
    /**
     * Last MAC returned by generateMacWithPos. The polling loop waits until the reader's result
     * differs from this value.
     */
    private String mac = null;

    /**
     * Settlement date and retrieval reference from a successful reply. beginSignProcess joins them
     * into the uniqueSrc extra.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;

    /**
     * Read from the intent with 21 as the default; the value 92 sends "continue swipe" to
     * UIRzSwipCardOne instead of the consume screens.
     */
    private int currentBusinessType;
    /**
     * Host error code or converted errMsg text. tradeFailedStatus shows it when no message text
     * was found.
     */
    private String transErrCode;

    /**
     * Countdown for the current attempt. startBusiness and continueTrade each replace it, and
     * success, failure and pause cancel it.
     */
    private MyCountDown mc;
    /**
     * Verification state carried between pause replies, TransCardHolderVerify results and
     * sendVerifyData: amount, batch, trace number, reference, process code and the entered checks.
     */
    private DataContainer dataContainer = new DataContainer();
    /**
     * IC field from the host reply, passed with responseCode into PBOCOnlineData after a
     * successful IC purchase.
     */
    private String ICSystemRelated;

    /**
     * Hex form of the card data the reader returns from online processing. makeSignIC55 parses it
     * as TLV.
     */
    private String TCvalue;
    /**
     * TLV string for ICSign. It stays null if online processing ends before the reader returns
     * data.
     */
    private String field55ForSign;
    /**
     * Passed in by the caller and forwarded unchanged to ICSign.
     */
    private String ICFlag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        Logger.getInstance(ICTrading.class).setDebug(true);
        ICFlag = getIntent().getStringExtra("ICFlag");
        // Without a "currentBusinessType" extra the value is 21, which takes the normal
        // consume-screen path in onClick.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // Views must be bound before startBusiness, because its failure branches call
        // tradeFailedStatus straight away.
        setupView();
        startBusiness();
        // Replaces the field-initialised container after the purchase thread has started. Only the
        // verification steps read dataContainer, so the purchase request does not use it.
        dataContainer = new DataContainer();
    }

    /**
     * Starts the purchase only when both the network and the IC reader link are available;
     * otherwise it shows the failure screen with no timer or thread.
     */
    private void startBusiness(){
        MeA.e("startBusiness------------");
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                // The 60-second countdown runs separately from the request. If it reaches zero
                // while the network thread is still running, the timeout is left to the network.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                // Set before the thread starts, so the back key and the countdown see an in-flight
                // request from the first tick.
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            MeA.e("startBusiness\u5f02\u5e38" + e);
                            // sendTradeData catches its own errors, so ":E45" covers only failures
                            // that escape those handlers, such as one thrown while building the
                            // request fields.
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
     * Builds the purchase message from AppContext and sends it synchronously. The transport code
     * and then the 8583 response code are mapped to one Handler message; some codes instead jump
     * to InitializationIC.
     */
    private void sendTradeData() {
        ExtendPayBean extendPay = new ExtendPayBean();
        UnionPayBean upb = new UnionPayBean();
        extendPay.setTransType(TransType.PURCHASE);
        upb.setProcessCode("000000");
        upb.setAmount(AppContext.amount);
        upb.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // A PIN block of sixteen F characters takes the branch that attaches no PIN or
            // security-control field and uses the other entry-mode code.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                upb.setPosEntryModeCode("022");
            } else {
                upb.setPosEntryModeCode("021");
                upb.setPin(AppContext.pinBlock);
                upb.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                upb.setPosEntryModeCode("052");
            } else {
                upb.setPosEntryModeCode("051");
                upb.setPosPinCaptureCode("12");
                upb.setPin(AppContext.pinBlock);
                upb.setSecurityControlInfo("2000000000000000");
            }
            upb.setPan(AppContext.debitCardNoField2);
            upb.setDateExpiration(AppContext.validity);
            upb.setCardSequenceNumber(AppContext.panSerial);
            upb.setICSystemRelated(AppContext.field55);
            upb.setNetMngInfoCode("000");
            upb.setTerminalAbility("5");
            upb.setCardConditionCode("0");
        }
        upb.setPosConditionCode("00");
        upb.setTrack2(AppContext.track2Data);

        upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        upb.setCardAcceptorId(AppContext.getStoreCode());
        upb.setCurrencyCode("156");

        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // VIP flag "S" or "Y" is encoded as a DF42 TLV holding that single letter, converted to
        // hex for the cardholder ID check field. Any other flag leaves that field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject berTlvObject = new BerTlvObject("DF42", "S".getBytes());
            BerTlvObject[] object = new BerTlvObject[]{berTlvObject};
            BerTlvEncoder encoder = new BerTlvEncoder();
            byte[] data = encoder.encode(object);
            upb.setCardholderIDCheck(ISO8583Utile.bytesToHexString(data));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject berTlvObject = new BerTlvObject("DF42", "Y".getBytes());
            BerTlvObject[] object = new BerTlvObject[]{berTlvObject};
            BerTlvEncoder encoder = new BerTlvEncoder();
            byte[] data = encoder.encode(object);
            upb.setCardholderIDCheck(ISO8583Utile.bytesToHexString(data));
        }

        upb.setMsgTypeCode("22");
        upb.setBatchNo(AppContext.batchNo);
        upb.setOperator("01 ");
        upb.setCustomField632(AppContext.getLocateData());
        extendPay.setUnionPayBean(upb);
        try {
            // Passing this activity as InteractWithPos gives the encoder access to
            // generateMacWithPos, which blocks while the reader computes a MAC. That is why the
            // call runs off the main thread.
            byte[] data = PosMessageEncoder.encoding(extendPay, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data);
            BusinessTransImpl transImpl = new BusinessTransImpl();

            // timeTrace first holds the start time; after the call it is replaced by the elapsed
            // milliseconds.
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            ResponseTransBean resBean = transImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // A transport-level "00" only means a reply arrived. The business result is the
            // decoded 8583 responseCode checked below.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean resUpb = PosMessageDecoder.decoding(resBean.msg8583, this);
                responseCode = resUpb.responseCode;
                ICSystemRelated = resUpb.ICSystemRelated;
                if ("00".equals(responseCode)) {// 交易成功
                    AppContext.TXisNeedrf = true;
                    dateSettlement = resUpb.getDateSettlement();
                    // Fallbacks keep uniqueSrc and the extras for ICSign non-null when the reply
                    // omits these fields.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resUpb.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode)
                        || "C2".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resUpb);
                } else if ("A0".equals(responseCode)) {
                    startActivity(new Intent(this, InitializationIC.class));
                    finish();
                } else {
                    // goInit receives the 8583 responseCode here and returns true only for the
                    // six-digit codes it lists.
                    if (goInit(responseCode)) {
                        startActivity(new Intent(this, InitializationIC.class));
                        finish();
                    } else {
                        // With an errMsg, its hex is converted to text and used as the key into
                        // transErrMsgMap. If that finds nothing, the text comes from mEMsgCodeMap
                        // by responseCode.
                        if (TextUtils.isEmpty(resUpb.errMsg)) {
                            this.transErrCode = responseCode;
                            MeA.i("resBean.errMsg---NULL--" + responseCode);
                            String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                            MeA.i("errorMsg--" + errorMsg);
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                        } else {
                            this.transErrCode = MeTools.convertHexToString(resUpb.errMsg);
                            String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                            if (TextUtils.isEmpty(errorMsg))
                                errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                            MeA.e("transErrCode---" + transErrCode);
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                        }
                    }
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("08".equals(resBean.responseCode)) {
                startActivity(new Intent(this, InitializationIC.class));
                finish();
            } else {
                // An empty transport code is treated like 08 and restarts initialization.
                if (TextUtils.isEmpty(resBean.responseCode)) {
                    startActivity(new Intent(this, InitializationIC.class));
                    finish();
                } else {
                    // No 8583 reply was decoded on this path, so responseCode is the field's
                    // earlier value: "99" on a first attempt.
                    if (TextUtils.isEmpty(resBean.errorMsg)) {
                        this.transErrCode = responseCode;
                        MeA.i("resBean.errMsg---NULL--" + responseCode);
                        String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        MeA.i("errorMsg--" + errorMsg);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    } else {
                        this.transErrCode = MeTools.convertHexToString(resBean.errorMsg);
                        String errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errorMsg))
                            errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        MeA.e("transErrCode---" + transErrCode);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }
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
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功后，IC卡先做联机数据处理再进入签名，其他卡直接进入签名
     */
    private void tradeSuccessProcess() {
        // The IC branch runs on a new thread, and any exception while building PBOCOnlineData or
        // calling the reader falls back to START_SIGN. The success still goes to signing, just
        // without field55ForSign.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                }
            }.start();
        } else {
            beginSignProcess();
        }
    }

    private void beginSignProcess() {
        // AppContext.updateOrders is set on success, failure and pause alike.
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, ICSign.class);
        // Settlement "1111" with reference "000000000001" gives uniqueSrc "1111000000000001".
        String src = dateSettlement + "" + retrievalReferenceNumber;
        if ("IC_CARD".equals(AppContext.cardType)) {
            intent.putExtra("field55ForSign", field55ForSign);
        }
        intent.putExtra("uniqueSrc", src);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        // The countdown is cancelled before leaving; otherwise its onFinish could still run on
        // this finished activity.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 交易失败处理
     */
    private void tradeFailedProcess(String status) {
        // Clearing sending here keeps a later countdown finish from being skipped, and the cancel
        // stops it from ticking over the failure screen.
        sending = false;
        tradeFailedStatus(status);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * 当交易成功后，IC卡处理
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {

        // All four callback outcomes end in START_SIGN. They differ only in whether TCvalue and
        // field55ForSign are filled first.
        AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(int code, String msg) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] bytes = result.getiCCardData();
                if (bytes == null) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                } else {
                    TCvalue = ISO8583Utile.bytesToHexString(bytes);
                    MeA.i("onPBOCOnlineDataProcess,TCvalue：" + TCvalue);
                    // Built before acI21bPBOCStop is called, so field55ForSign is set before
                    // START_SIGN can open ICSign.
                    field55ForSign = makeSignIC55();
                    AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {

                        @Override
                        public void onError(int code, String msg) {
                            MeA.i("交易失败2：" + code + msg);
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
        });
    }

    /**
     * Rebuilds a hex TLV string from TCvalue in the fixed tag order 9F26, 95, 4F, 5F34, 9B, 9F36,
     * 82, 9F37, 50. A missing tag is still written with length "00" and no value. Any parsing
     * exception returns "".
     */
    private String makeSignIC55() {
        String field55 = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            // 9f26
            TlvModel tlv9f26 = tlvmap.get("9F26");
            if (tlv9f26 != null) {
                String tlv9f26Value = tlv9f26.getValue();
                // The length byte is fixed per tag: 08 here, 05 for 95, 02 for 9B, 9F36 and 82, 04
                // for 9F37. The map value is appended whatever its real length.
                sb.append("9F2608");
                sb.append(tlv9f26Value);
            } else {
                sb.append("9F2600");
            }

            // 95
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                String field95 = tlv95.getValue();
                sb.append("9505");
                sb.append(field95);
            } else {
                sb.append("9500");
            }

            // 4F
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                String tlv4fValue = tlv4f.getValue();
                // 4F is written as the hex of the value's characters, with the length taken from
                // that hex string. A value "AB12" becomes "41423132", and its length is 8
                // characters, written "08".
                String tlv4fHexValue = ISO8583Utile.bytesToHexString(tlv4fValue.getBytes());
                String hexLength = Integer.toHexString(tlv4fHexValue.length()).toUpperCase();
                String lengthStr = ISO8583Utile.StringFillLeftZero(hexLength, 2);
                sb.append("4F");
                sb.append(lengthStr);
                sb.append(tlv4fHexValue);
            } else {
                sb.append("4F00");
            }

            // 5F34
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String field5F34 = tlv5F34 == null ? null : tlv5F34.getValue();
            if (field5F34 != null) {
                sb.append("5F3402");
                // The 5F34 value goes through StringFillLeftZero with width 4 to fill the four hex
                // characters that its length byte "02" declares.
                String field5F34Str = ISO8583Utile.StringFillLeftZero(field5F34, 4);
                sb.append(field5F34Str);
            } else {
                sb.append("5F3400");
            }

            // 9B
            TlvModel tlv9b = tlvmap.get("9B");
            String field9b = tlv9b == null ? null : tlv9b.getValue();
            if (field9b != null) {
                sb.append("9B02");
                sb.append(field9b);
            } else {
                sb.append("9B00");
            }

            // 9F36
            TlvModel tlv9f36 = tlvmap.get("9F36");
            if (tlv9f36 != null) {
                String field9f36 = tlv9f36.getValue();
                sb.append("9F3602");
                sb.append(field9f36);
            } else {
                sb.append("9F3600");
            }

            // 82
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                String field82 = tlv82.getValue();
                sb.append("8202");
                sb.append(field82);
            } else {
                sb.append("8200");
            }

            // 9f37
            TlvModel tlv9f37 = tlvmap.get("9F37");
            if (tlv9f37 != null) {
                sb.append("9F3704");
                String field9f37 = tlv9f37.getValue();
                sb.append(field9f37);
            } else {
                sb.append("9F3700");
            }

            // 50
            TlvModel tlv50 = tlvmap.get("50");
            if (tlv50 != null) {
                String field50 = tlv50.getValue();
                int field50Length = field50.length();
                String hexLength = "";
                // Tag 50 length is the value's character count halved and rounded up. Nine
                // characters give 4 + 1 = 5, written "05"; ten give 5 too. The value itself is
                // appended unchanged.
                if (field50Length % 2 == 0){
                    hexLength = Integer.toHexString(field50Length/2).toUpperCase();
                }else {
                    hexLength = Integer.toHexString(field50Length/2+1).toUpperCase();
                }
                String lengthStr = ISO8583Utile.StringFillLeftZero(hexLength, 2);
                sb.append("50");
                sb.append(lengthStr);
                sb.append(field50);
            } else {
                sb.append("5000");
            }

            field55 = sb.toString();
        } catch (Exception e) {
            // On any failure the sign screen receives an empty string, not a partial TLV.
            field55 = "";
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + field55);
        return field55;
    }

    /**
     * 是否需要上传基站位置信息 1. 12:00-18:00发送一次 2. 06:00-12:00发送一次
     */
    private boolean needSendBaseStationInfo() {
        Date afternoonStartDate = null;
        Date afternoonEndDate = null;
        Date morningStartDate = null;
        Date morningEndDate = null;

        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        //判断上次发送是否在当天
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String curDate = dateSdf.format(new Date());
        // The saved text is expected to hold the date and the time of day separated by one space.
        String savedDate = sendTime.split(" ")[0];
        if (!curDate.equals(savedDate)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }
        String localSendTime = sendTime.split(" ")[1];

        // Parsing only HH:mm:ss puts every Date on the same base day, so the compareTo calls below
        // compare time of day alone.
        SimpleDateFormat localSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date localDate = null;
        Date currDate = null;
        try {
            localDate = localSdf.parse(localSendTime);
            currDate = localSdf.parse(localSdf.format(new Date()));
            afternoonStartDate = localSdf.parse("12:00:00");
            afternoonEndDate = localSdf.parse("18:00:00");
            morningStartDate = localSdf.parse("06:00:00");
            morningEndDate = localSdf.parse("12:00:00");
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }
        // compareTo returning -1 means the argument is strictly later. A send saved at exactly
        // 18:00:00 therefore falls through to the afternoon branch.
        boolean afternoonTimelessSave = (afternoonEndDate.compareTo(localDate) == -1);
        if (afternoonTimelessSave) {
            MeA.i("send time > 18:00!");
            return false;
        } else {
            // Example: last sent 13:10:00 and now 18:30:00 gives inAfternoon and goAfternoon true,
            // so the time is saved and true is returned. At 17:00 the result is false.
            boolean inAfernoon = (afternoonStartDate.compareTo(localDate) == -1);
            if (inAfernoon) {
                boolean goAfternoon = (afternoonEndDate.compareTo(currDate) == -1);
                if (goAfternoon) {
                    AppContext.setLastLocateTime(this);
                    MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    return true;
                } else {
                    MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                    return false;
                }
            } else {
                // A send at exactly 12:00:00 counts as morning. Last sent 09:30:00 and now
                // 13:00:00 returns true and saves the time.
                boolean inMorning = (morningStartDate.compareTo(localDate) == -1);
                if (inMorning) {
                    boolean goMorning = (morningEndDate.compareTo(currDate) == -1);
                    if (goMorning) {
                        AppContext.setLastLocateTime(this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        return false;
                    }
                } else {
                    // A last send at or before 06:00:00 returns false without saving.
                    return false;
                }
            }
        }
    }

    /**
     * Written by the reader's MAC callback and read by the polling loop in generateMacWithPos.
     */
    private String oldMac = null;

    @Override
    public String generateMacWithPos(String data) {

        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int code, String msg) {
                MeA.i("计算mac失败:" + code + "," + msg);
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    // The reader's MAC bytes are read as US-ASCII text, so the value returned is
                    // that text.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    //ignore
                }
                MeA.i("get mac:" + oldMac);
            }


        });

        // 轮询等待设备回调新的mac，被中断的等待不计入次数
        int i = 0;
        // i runs from 0 to 100, allowing 101 completed sleeps of 200 ms, about 20.2 seconds,
        // before giving up.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A result equal to the previously returned mac is not accepted as new, so the
                // loop keeps waiting.
                if ((oldMac != null) && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                //ignore
            }
        }

        MeA.i("generate mac: " + mac);
        // If no new MAC arrived, this returns the previous call's mac, or null when none has been
        // returned yet.
        return mac;
    }

    private void tradeFailedStatus(String err) {

        // An empty message is replaced by fixed failure text, with transErrCode appended when one
        // is known.
        if (TextUtils.isEmpty(err)) {
            if (TextUtils.isEmpty(this.transErrCode)) {
                err = "交易失败 ：server err";
            } else {
                err = "交易失败 ：" + this.transErrCode;
            }
        }

        AppContext.updateOrders = true;
        // Clearing sending lets the back key leave the screen. The countdown views are hidden and
        // the continue-swipe button is shown.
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
        failReason.setText(err);
    }

    /**
     * Cancels the countdown so it does not show a timeout while the cardholder is on the
     * verification screen.
     */
    private void tradePause() {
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
        // onClick only acts on swipe_continue, and that button is made visible only by
        // tradeFailedStatus.
        swipeContinue.setOnClickListener(this);
    }

    /**
     * Shows the remaining seconds in the second view. onFinish runs on the main thread through
     * CountDownTimer.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * On timeout the failure screen is shown unless a request is still in flight. The network
         * thread is not stopped; a later result from it can still replace this screen.
         */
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
            String err = getString(R.string.error_operator_timeout, getString(R.string.error_net));
            tradeFailedStatus(err);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms remaining shows "59".
            long l = millisUntilFinished / 1000;
            second.setText("" + l);
        }

    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * update views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message ends the in-flight state, including START_SIGN and pause.
            sending = false;
            switch (msg.what) {
                case TRADE_CONTINUE:
                    // onActivityResult posts TRADE_CONTINUE with 1024 when TransCardHolderVerify
                    // asks for a new verify code; any other TRADE_CONTINUE resends the entered
                    // data.
                    if (msg.arg1 == 1024)
                        reReqVerifyCode();
                    else
                        continueTrade();
                    break;
                case TRADE_SUCCESS:
                    // undoCount is raised once per successful host reply, before IC online
                    // processing or signing.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    String err = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(err);
                    break;
                // tradePause runs first so the timer stops before the verification screen opens.
                // remeberData must fill dataContainer before startInputData reads it.
                case TRADE_PAUSE:
                    tradePause();
                    UnionPayBean resUpb = (UnionPayBean) msg.obj;
                    remeberData(resUpb);
                    startInputData(resUpb);
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // A network timeout shows the same message that the countdown's onFinish shows.
                case TIME_OUT:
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
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.swipe_continue) {

            if (currentBusinessType == 92) {
                Intent intentShua = new Intent(ICTrading.this, UIRzSwipCardOne.class);
                intentShua.putExtra("posType", "SMALL");
                startActivity(intentShua);
            } else if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                Intent intent = new Intent(ICTrading.this, ConsumeScreenVip.class);
                intent.putExtra("content", AppContext.getVipContent());
                startActivity(intent);
            } else {
                Intent intent = new Intent(ICTrading.this, ConsumeScreen.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 25 and 24 are Android's volume down and volume up key codes; they are consumed so
            // they do nothing on this screen.
            case 25:
                return true;
            case 24:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // While a request is in flight, back only shows a toast. Afterwards it returns to
                // the consume screen that matches the VIP flag.
                if (sending) {
                    MeTools.showToast(ICTrading.this, getString(R.string.trading));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(ICTrading.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ICTrading.this, ConsumeScreen.class);
                        startActivity(intent);
                    }
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 144 is the request code startInputData uses for TransCardHolderVerify; results for other
        // request codes are not handled here.
        if (144 == requestCode) {
            if (256 == resultCode) {
                // pageNo 2 returns only the check code; other pages return CVV2, validity, ID
                // number and phone number.
                if (dataContainer.pageNo == 2) {
                    dataContainer.setCheckCode(resultIntent.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(resultIntent.getStringExtra("cvv2"));
                    dataContainer.setValidDate(resultIntent.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(resultIntent.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(resultIntent.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                // Result 1280 fails the trade with the cv_input_t6 text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                // Result 1024 sends TRADE_CONTINUE carrying 1024, which leads to reReqVerifyCode.
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private void remeberData(UnionPayBean resUpb) {
        // Copies amount, batch, reference and trace number from the pause reply so sendVerifyData
        // resends the same transaction.
        dataContainer.amount = resUpb.amount;
        dataContainer.batchNo = resUpb.batchNo;
        dataContainer.retrievalReferenceNumber = resUpb.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resUpb.systemsTraceAuditNumber;

        // Reset to "000909" on every pause. After a verify-code re-request (170809) succeeds, the
        // next submission goes back to 000909.
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    // 转向下一个输入界面
    private void startInputData(UnionPayBean resUpb) {

        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
        }

        if ("C2".equals(responseCode)) {
            String field51 = resUpb.getCardholderIDCheck();
            boolean can = dataContainer.pushInResetKey(field51);
            if (!can) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            // Only C2 switches the process code to 000809 and clears the check code. C3 keeps the
            // 000909 set by remeberData.
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String field51 = resUpb.getCardholderIDCheck();
            boolean can = dataContainer.pushInResetKey(field51);
            if (!can) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.setCheckCode("");
        }

        Intent intent = new Intent(ICTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    private void reReqVerifyCode() {
        // Marks the resend as a code re-request. When sendVerifyData gets "00" with this process
        // code, it posts TRADE_PAUSE instead of success, returning to the input screen.
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Same checks, timer and sending flag as startBusiness, but the thread runs sendVerifyData and
     * escaped exceptions report ":E68".
     */
    private void continueTrade() {
        MeA.e("continueTrade------------");
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendVerifyData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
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
     * Sends the ID_RECOGNIZE message built from dataContainer. "00" pauses again for a 170809
     * re-request and otherwise counts as the purchase success. C2 and C3 pause again; every other
     * code fails with text from mEMsgCodeMap.
     */
    private void sendVerifyData() {
        ExtendPayBean extendPay = new ExtendPayBean();
        UnionPayBean upb = new UnionPayBean();
        extendPay.setTransType(TransType.ID_RECOGNIZE);
        upb.setPan(AppContext.debitCardNoField2);
        upb.setProcessCode(dataContainer.processCode);
        upb.setAmount(dataContainer.amount);

        upb.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        upb.setDateExpiration(AppContext.validity);
        upb.setPosConditionCode("00");
        upb.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);

        upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        upb.setCardAcceptorId(AppContext.getStoreCode());
        // getTLV51Array carries the entered verification data in the cardholder ID check field.
        upb.setCardholderIDCheck(dataContainer.getTLV51Array());
        upb.setMsgTypeCode("22");
        upb.setBatchNo(dataContainer.batchNo);

        upb.setTerminalAbility("6");
        upb.setCardConditionCode("0");

        upb.setOperator("01 ");
        upb.setCustomField632(AppContext.getLocateData());

        extendPay.setUnionPayBean(upb);
        try {
            byte[] data = PosMessageEncoder.encoding(extendPay, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data);
            BusinessTransImpl transImpl = new BusinessTransImpl();

            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resBean = transImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean resUpb = PosMessageDecoder.decoding(resBean.msg8583, this);
                responseCode = resUpb.responseCode;
                ICSystemRelated = resUpb.ICSystemRelated;
                if ("00".equals(responseCode)) {// 交易成功
                    // 重新获取验证码成功后回到输入界面
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resUpb);
                    } else {
                        // Same fallbacks as the purchase path, so beginSignProcess gets non-null
                        // values.
                        dateSettlement = resUpb.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resUpb.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode)
                        || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resUpb);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("debug-98 errorMsg:" + errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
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
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Writes one log line of AppContext purchase values with the PIN block and track 2 replaced by
     * "***". The field51 entry is the hex of encoding a one-slot BerTlvObject array.
     */
    private void printExtendPayBean(ExtendPayBean extendPayBean) {
        BerTlvObject[] object = new BerTlvObject[1];
        BerTlvEncoder encoder = new BerTlvEncoder();
        byte[] fieldByte = encoder.encode(object);
        String field51 = ISO8583Utile.bytesToHexString(fieldByte);

        StringBuffer sb = new StringBuffer();
        sb.append("AppContext.amount : " + AppContext.amount)
                .append("  AppContext.systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" pinBlock :  " + "***")
                .append(" debitCardNoField2 :  " + AppContext.debitCardNoField2)
                .append(" validity :  " + AppContext.validity)
                .append(" panSerial :  " + AppContext.panSerial)
                .append(" field55 :  " + AppContext.field55)
                .append(" track2Data :  " + "***")
                .append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
                .append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode())
                .append(" field51 :  " + field51)
                .append("AppContext.getLocateData():" + AppContext.getLocateData())
                .append("batchNo:" + AppContext.batchNo);

        Log.i("printExtendPayBean ============ ", "============  " + sb.toString());

    }

    private void printLog(RequestTransBean requestTransBean) {
        // 密钥、PIN和磁道数据不写入日志
        StringBuffer sb = new StringBuffer();
        // Only operatorCode and field5 come from the request bean; the remaining values are read
        // from AppContext.
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNoForCCPB)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + AppContext.creditCardNoField48)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + AppContext.field55)
                .append(" .panSerial " + AppContext.panSerial)
                .append(" .validity " + AppContext.validity)
                .append(" .pinBlock " + "***");

        Log.i("printLog ============ ", "============  " + sb.toString());
    }

    /**
     * Returns true only for the six listed codes; empty or any other code gives false.
     */
    private boolean goInit(String transErrCode) {
        if (TextUtils.isEmpty(transErrCode)) return false;
        if (TextUtils.equals("000035", transErrCode) || TextUtils.equals("000038", transErrCode)
                || TextUtils.equals("000015", transErrCode) || TextUtils.equals("000016", transErrCode)
                || TextUtils.equals("000037", transErrCode) || TextUtils.equals("000105", transErrCode)) {
            return true;
        } else return false;
    }

    @Override
    protected void onDestroy() {
        // Worker threads or reader callbacks that finish after this point read this null field
        // when they post their result.
        handler = null;
        super.onDestroy();
    }

}
