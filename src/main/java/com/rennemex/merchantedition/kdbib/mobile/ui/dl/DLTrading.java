/*
 * Runs a card purchase against the host through the device held in AppContext.dlController, and
 * shows its progress and result on one screen. onCreate starts a worker thread that encodes an ISO
 * 8583 purchase message from AppContext values, sends it and posts the outcome to the handler,
 * which does all screen work on the main thread. An approved purchase goes through IC online
 * processing on the device and then to DLSign. Responses C1 or C2 pause for cardholder
 * verification in TransCardHolderVerify, whose result comes back through onActivityResult and is
 * sent as an identity-check message built from dataContainer. A 60-second countdown and the
 * sending flag decide when a timeout is shown and whether the back key may leave.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStopListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DLTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes for handler.what. The worker threads and device callbacks post these values
     * through UIHelper.sendMsgToHandler, and handleMessage switches on them. Negative values are
     * failure paths and positive values are progress or success paths.
     */
    private static final int TRADE_FAILED = -100;

    private static final int MAC_ERROR_PHONE = -600;

    private static final int MAC_ERROR_MSG8583 = -700;

    private static final int TRADE_SUCCESS = 100;

    private static final int START_SIGN = 300;

    private static final int CHECK_START_SIGN = 400;

    private static final int TRADE_PAUSE = 50;

    private static final int TIME_OUT = -200;

    private static final int TRADE_AFTER_FAILED = -101;

    private static final int TRADE_CONTINUE = 60;

    private RelativeLayout contentRL;

    private TextView tradeTitle;

    private ImageView transactionResult;

    private TextView countDownLabel;

    private TextView second;

    private TextView secondLabel;

    private Button swipeContinue;

    private TextView failLabel, failReason;

    private MyCountDown countDown;

    /**
     * Field 55 data for the signature screen, built by makeSignIC55 from the device's TC data. It
     * is set only on the IC success path and passed on only for IC cards.
     */
    private String field55ForSign;

    /**
     * Response code from the last decoded 8583 answer. It holds "99" until a host reply is
     * decoded. tradeSuccessProcess, tradeFailedProcess and startInputData read it later on the
     * main thread to decide what to do.
     */
    private String responseCode = "99";

    private String retrievalReferenceNumber;

    private String dateSettlement;

    /**
     * True while a request is in flight. When it is true, the countdown's onFinish shows nothing
     * and the back key only shows a toast. Every handled message, tradePause and tradeFailedStatus
     * set it back to false.
     */
    private boolean sending = true;

    private String TCvalue;

    /**
     * mac is the last MAC handed to the encoder, and oldMac is the latest value written by the
     * device callback. macFailed is volatile because the device's error callback sets it while
     * generateMacWithPos polls it on the worker thread.
     */
    private String mac = null;
    private String oldMac = null;
    private volatile boolean macFailed = false;

    private String ICSystemRelated;

    /**
     * Data for the cardholder-verification round trip. It is filled from the paused response by
     * remeberData and startInputData, and from the activity result in onActivityResult. It is then
     * read by sendVerifyData.
     */
    private DataContainer dataContainer = new DataContainer();

    /**
     * Error code shown by tradeFailedStatus when it gets no message text. It is either the raw
     * response code or the hex-decoded host error string.
     */
    private String transErrCode;

    /**
     * Countdown shown in the "second" view while a request runs. startBusiness and continueTrade
     * create it with 60000 ms and 1000 ms ticks. beginSignProcess, tradePause and
     * tradeFailedProcess cancel it.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated. For example, 59500 ms becomes 59 and 999 ms
            // becomes 0.
            long rest = millisUntilFinished / 1000;
            second.setText(rest + "");
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (countDown != null) {
                countDown.cancel();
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

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
                    break;
                case CHECK_START_SIGN:
                    checkStartSign();
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_PAUSE:
                    tradePause();
                    // The paused response is stored in dataContainer before the verification
                    // screen opens, because startInputData sends dataContainer to that screen.
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    remeberData(resBean);
                    startInputData(resBean);
                    break;
                case TRADE_FAILED:
                    // A null message object becomes an empty string. tradeFailedStatus then
                    // replaces the empty string with a text built from transErrCode.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_CONTINUE:
                    // arg1为1024时重新请求验证码
                    if (msg.arg1 == 1024) {
                        reReqVerifyCode();
                    } else {
                        continueTrade();
                    }
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The layout must be set and the views bound before startBusiness, because startBusiness may
     * call tradeFailedStatus at once, and that method writes to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
        dataContainer = new DataContainer();
    }

    private void startBusiness() {
        // Checks the network and then the device link before any thread is started. If either
        // check fails, the failure screen appears straight away and no countdown runs.
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                // Starts a 60-second countdown with one-second ticks. When it finishes, a timeout
                // failure is shown unless the network call is still running.
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
                sending = true;

                // The send runs off the main thread because businessTransImpl.send blocks until
                // the host answers or times out. Any exception that escapes sendTradeData is
                // reported as a failure with the text ":E45".
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            MeA.e("异常------------" + e);
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        }
    }

    /**
     * Logs the amounts, trace number, terminal and store codes, location data and batch number.
     * Card data, PIN and field 55 are written as *** instead of their values.
     */
    private void printExtendPayBean(ExtendPayBean bean) {
        String log = new StringBuffer()
         .append("AppContext.amount : " + AppContext.amount)
                .append("  AppContext.systemTrackingNumber :  "
                + AppContext.systemTrackingNumber)
                .append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" pinBlock :  " + "***")
                .append(" debitCardNoField2 :  " + "***")
                .append(" validity :  " + "***")
                .append(" panSerial :  " + "***")
                .append(" field55 :  " + "***")
                .append(" track2Data :  " + "***")
                .append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
                .append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode())
                .append(" field51 :  ")
                .append("" + "AppContext.getLocateData():" + AppContext.getLocateData())
                .append("batchNo:" + AppContext.batchNo)
                .toString();
        MeA.i("+++++++++++++++++++" + log);

    }

    /**
     * Builds and sends the purchase request, then turns the answer into one handler message or a
     * jump to InitializationDL. It runs on the worker thread and must not touch views. The request
     * is checked at two levels. resTransBean.responseCode is the transport result: "00" means an
     * 8583 reply is present. resBean.responseCode is the code inside the decoded 8583 reply.
     */
    private void sendTradeData() {
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean paybean = new UnionPayBean();
        bean.setTransType(TransType.PURCHASE); // 交易类型
        paybean.setProcessCode("000000"); // 交易处理码
        paybean.setAmount(AppContext.amount); // 金额
        paybean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 交易流水号
        // The POS entry mode depends on card type and on whether a PIN block exists. A magnetic
        // card gets 022 when pinBlock is sixteen F characters and 021 otherwise. An IC card gets
        // 052 or 051. Only the PIN-entered branches set the PIN and the security control info. Any
        // other cardType sets no entry mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                paybean.setPosEntryModeCode("022");
            } else {
                paybean.setPosEntryModeCode("021");
                paybean.setPin(AppContext.pinBlock);
                paybean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 没有输入密码
                paybean.setPosEntryModeCode("052");
            } else {// 输入了密码
                paybean.setPosEntryModeCode("051");
                paybean.setPosPinCaptureCode("12");
                paybean.setPin(AppContext.pinBlock);
                paybean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards send the PAN, expiry, card sequence number and field 55 from
            // AppContext. Track 2 below is sent for every card type.
            paybean.setPan(AppContext.debitCardNoField2);// 卡号
            paybean.setDateExpiration(AppContext.validity); // 卡有效期
            paybean.setCardSequenceNumber(AppContext.panSerial); // 卡序列号
            paybean.setICSystemRelated(AppContext.field55); // 55域
            paybean.setNetMngInfoCode("000"); // 网络管理信息码
            paybean.setTerminalAbility("5"); // 终端能力
            paybean.setCardConditionCode("0"); // IC卡读卡条件码
        }
        paybean.setPosConditionCode("00");// 服务点条件码
        paybean.setTrack2(AppContext.track2Data); // 2磁道数据
        paybean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端ID
        paybean.setCardAcceptorId(AppContext.getStoreCode()); // 商户ID
        paybean.setCurrencyCode("156");
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // When the VIP flag is "S" or "Y", the flag byte is wrapped as one BER-TLV object with tag
        // DF42. The object is encoded and stored as hex in the cardholder ID check field. Any
        // other flag leaves the field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject[] tlvObjs = new BerTlvObject[1];
            tlvObjs[0] = new BerTlvObject("DF42", "S".getBytes());
            byte[] result = new BerTlvEncoder().encode(tlvObjs);
            paybean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(result));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] tlvObjs = new BerTlvObject[1];
            tlvObjs[0] = new BerTlvObject("DF42", "Y".getBytes());
            byte[] result = new BerTlvEncoder().encode(tlvObjs);
            paybean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(result));
        }
        paybean.setMsgTypeCode("22");
        paybean.setBatchNo(AppContext.batchNo); // 批次号
        paybean.setOperator("01 ");
        paybean.setCustomField632(AppContext.getLocateData());

        bean.setUnionPayBean(paybean);
        try {
            printExtendPayBean(bean);
            // The encoder is given this activity as its InteractWithPos, so it can call
            // generateMacWithPos on this thread while it builds the message.
            byte[] msg8583 = PosMessageEncoder.encoding(bean, DLTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID(); // 设备号
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode(); // 操作员
            bytesToHexString(msg8583);
            requestTransBean.setData(msg8583);
            printLog(requestTransBean);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // AppContext.timeTrace first holds the start time, then is overwritten with the
            // round-trip duration in milliseconds. For example, a start of 1000 and an end of 1850
            // leave 850.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(resTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(resTransBean.msg8583, this);
                bytesToHexString(resTransBean.msg8583);
                // 获取交易应答码
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf = true;
                    // 有些交易不会返回以下数据，程序不能强行中断
                    dateSettlement = resBean.getDateSettlement();
                    // An approved reply may lack the settlement date or reference number. These
                    // defaults let beginSignProcess still build uniqueSrc and the reference extra.
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    // C1 and C2 do not end the trade. The decoded reply is posted with TRADE_PAUSE
                    // so the handler can store it and open cardholder verification.
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else if ("A0".equals(responseCode)) {
                    // An A0 reply code sends the user to InitializationDL and closes this screen
                    // without a failure message.
                    startActivity(new Intent(this, InitializationDL.class));
                    finish();
                } else {
                    String errorMsg;
                    // When the host's error text is one of the goInit codes, the app
                    // re-initializes instead of showing a failure.
                    if (goInit(resBean.errMsg)) {
                        // 重新初始化
                        startActivity(new Intent(this, InitializationDL.class));
                        finish();
                    } else {
                        // Picks the failure text. With no host text, it is looked up by response
                        // code. Otherwise the hex host text is decoded into transErrCode and
                        // looked up in transErrMsgMap, falling back to the response-code lookup
                        // when that gives nothing.
                        if (TextUtils.isEmpty(resBean.errMsg)) {
                            transErrCode = responseCode;
                            MeA.i("resBean.errMsg---NULL--" + responseCode);
                            errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                            MeA.i("errorMsg--" + errorMsg);
                        } else {
                            transErrCode = MeTools.convertHexToString(resBean.errMsg);
                            errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                                        CodeType.TRANS);
                            }
                            MeA.e("transErrCode---" + transErrCode);
                        }
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                    }
                }
            } else if ("01".equals(resTransBean.responseCode)
                    || "02".equals(resTransBean.responseCode)) {
                // Transport codes 01 and 02 are both shown with the phone-side MAC error text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("08".equals(resTransBean.responseCode)) {
                // 重新初始化
                startActivity(new Intent(this, InitializationDL.class));
                finish();
            } else {
                String errorMsg;
                // Same lookup as for a decoded failure, but it uses the transport-level error
                // text. transErrCode falls back to the field responseCode, which is still "99"
                // here because no 8583 reply was decoded in this call.
                if (TextUtils.isEmpty(resTransBean.errorMsg)) {
                    transErrCode = responseCode;
                    MeA.i("resBean.errMsg---NULL--" + responseCode);
                    errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    MeA.i("errorMsg--" + errorMsg);
                } else {
                    transErrCode = MeTools.convertHexToString(resTransBean.errorMsg);
                    errorMsg = AppContext.transErrMsgMap.get(transErrCode);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    }
                    MeA.e("transErrCode---" + transErrCode);
                }
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
            }
        } catch (TimeOutException e) {// 网络超时错误
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            // errorType 1 selects the phone-side MAC message, and any other value selects the 8583
            // MAC message.
            if (1 == e.errorType) {// 手机端校验mac错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 报文mac错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {// 其他错误
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Logs the operator code, device ID, batch, store, terminal, trace number and amount of the
     * request. Keys and card data appear only as ***.
     */
    private void printLog(RequestTransBean requestTransBean) {
        String log = new StringBuffer()
                .append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + "***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + "***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + "***")
                .append(" .panSerial " + "***")
                .append(" .validity " + "***")
                .append(" .pinBlock " + "***")
                .toString();
        MeA.i("+++++++++++++++++++" + log);
    }


    /**
     * 将数组转换为16进制字符串
     */
    @SuppressLint("DefaultLocale")
    public String bytesToHexString(byte[] src) {
        // Builds the hex text by string concatenation, two uppercase digits per byte. For example,
        // byte -1 becomes 255, then "ff", then "FF", and byte 10 becomes "a", then "0A". The
        // result is twice the input length and is logged before it is returned.
        String stringBuilder = "";
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            stringBuilder = stringBuilder + hv.toUpperCase();
        }
        MeA.i("++++++++++++++++++ length:" + stringBuilder.length());
        return stringBuilder;
    }

    /**
     * Opens DLSign and closes this screen. uniqueSrc is the settlement date followed by the
     * reference number; for example, "0612" and "123456789012" give "0612123456789012". The
     * countdown is cancelled first, so its onFinish cannot try to update a screen that is closing.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, DLSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            intent.putExtra("field55ForSign", field55ForSign);
        }
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (countDown != null) {
            countDown.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 交易成功处理过程
     */
    private void tradeSuccessProcess() {
        // For IC cards the approval has to go back to the device first, which gives the TC data
        // used for the signature's field 55. If that call throws, START_SIGN is posted so the
        // signature still follows. Other card types go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();
                onlineData.authRespCode = responseCode;
                onlineData.onlineData = ICSystemRelated;
                onlineProcessSucc(onlineData);
            } catch (Exception e) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        } else {
            beginSignProcess();
        }
    }

    /**
     * 交易失败处理过程
     */
    private void tradeFailedProcess(String errorMsg) {
        // For IC cards the device is told the failed response code, and only a device error posts
        // a second failure message. The failure screen is shown straight away in every case, and
        // the countdown is cancelled so its onFinish adds nothing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            try {
                PBOCOnlineData onlineData = new PBOCOnlineData();
                MeA.e("-=-=-=-=-=-=error+++:" + responseCode);
                onlineData.authRespCode = responseCode;
                AppContext.dlController.onlineDataProcess(onlineData,
                        new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onPBOCOnlineDataProcess(
                                    OnlineDataProcessResult onlineDataProcessResult) {
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(
                                        R.string.error_call_dev, ":E50#")
                                        + errorCode + getString(R.string.error_conform_order));
                            }
                        });
            } catch (Exception e) {
                MeA.e("onlineDataProcess error:", e);
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E51")
                                + getString(R.string.error_conform_order));
            }
        }
        sending = false;
        tradeFailedStatus(errorMsg);
        if (countDown != null) {
            countDown.cancel();
        }

    }

    /**
     * Sends the host response code and field 55 reply to the device. A non-null TC result is
     * stored and turned into field55ForSign before START_SIGN is posted. A null result posts a
     * failure with E531. A device error still posts START_SIGN, and field55ForSign is then left as
     * it was, null unless set before.
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData) {
        AppContext.dlController.onlineDataProcess(onlineData,
                new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onPBOCOnlineDataProcess(
                            OnlineDataProcessResult onlineDataProcessResult) {
                        String tcValue = onlineDataProcessResult.getICCardData();
                        if (tcValue == null) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E531")
                                            + getString(R.string.error_conform_order));
                        } else {
                            TCvalue = tcValue;
                            field55ForSign = makeSignIC55();
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                });
    }

    /**
     * Stops the device's PBOC process, then posts START_SIGN when that succeeds, or a failure
     * carrying the device's error code when it fails.
     */
    private void checkStartSign() {
        AppContext.dlController.PBOCStop(new PBOCStopListener() {
            @Override
            public void onPBOCStopSuccess() {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }

            @Override
            public void onError(int errorCode, String msg) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E53#") + errorCode
                                + getString(R.string.error_conform_order));
            }
        });
    }

    /**
     * Builds the field 55 text for the signature from the TLV map parsed out of TCvalue. Each tag
     * is followed by a two-hex-digit length and its value. Fixed lengths are written as literals:
     * 9F26 08, 95 05, 5F34 02, 9B 02, 9F36 02, 82 02, 9F37 04. If any tag is missing or parsing
     * throws, the exception is logged and an empty string is returned.
     */
    private String makeSignIC55() {
        String returnString = "";
        try {
            StringBuilder signData = new StringBuilder();
            Map<String, TlvModel> pbocRevokeMap = TlvTools.builderTlvMap(TCvalue);

            signData.append("9F2608").append(pbocRevokeMap.get("9F26").getValue());
            signData.append("9505").append(pbocRevokeMap.get("95").getValue());

            signData.append("4F");
            // The length of 4F is the character count of the hex form of the value's bytes. For
            // example, a 16-character value gives 32 hex characters, which is 0x20, written as
            // "20".
            String field4F = ISO8583Utile.bytesToHexString(pbocRevokeMap.get("4F").getValue()
                    .getBytes());
            int field4FLength = field4F.length();
            String field4FLengthString = Integer.toHexString(field4FLength).toUpperCase();
            field4FLengthString = ISO8583Utile
                    .StringFillLeftZero(field4FLengthString, 2);
            signData.append(field4FLengthString);
            signData.append(field4F);

            String field5F34 = pbocRevokeMap.get("5F34").getValue();
            // The 5F34 value is passed through StringFillLeftZero with width 4 to match the fixed
            // length 02.
            signData.append("5F3402").append(ISO8583Utile.StringFillLeftZero(field5F34, 4));
            String field9B = pbocRevokeMap.get("9B").getValue();
            signData.append("9B02").append(field9B);

            signData.append("9F3602").append(pbocRevokeMap.get("9F36").getValue());
            signData.append("8202").append(pbocRevokeMap.get("82").getValue());

            signData.append("9F3704").append(pbocRevokeMap.get("9F37").getValue());

            signData.append("50");
            final String field50 = pbocRevokeMap.get("50").getValue();
            // The length of 50 is the value's character count halved and rounded up. For example,
            // 16 characters give 8 and 15 characters also give 8, written as "08".
            int field50Length = field50.length();
            if (field50Length % 2 == 0) {
                field50Length = field50Length / 2;
            } else {
                field50Length = field50Length / 2 + 1;
            }
            String field50LengthString = Integer.toHexString(field50Length).toUpperCase();
            field50LengthString = ISO8583Utile
                    .StringFillLeftZero(field50LengthString, 2);
            signData.append(field50LengthString);
            signData.append(field50);
            returnString = signData.toString();
        } catch (Exception e) {
            MeA.e("TC value error data:", e);
        }
        return returnString;
    }

    /**
     * Decides whether base-station location data is due, and records the current time whenever it
     * answers true. lastLocateTime is split on a space into a date part and an HH:mm:ss part. An
     * empty value or a different calendar day gives true at once.
     */
    private boolean needSendBaseStationInfo() {

        String lastLocateTime = AppContext.getLastLocateTime();

        if ("".equals(lastLocateTime)) {// 第一次为空上传一次
            AppContext.setLastLocateTime(this);
            return true;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = df.format(new Date());
        if (!date.equals(lastLocateTime.split(" ")[0])) {// 日期不相同上传一次
            AppContext.setLastLocateTime(this);
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date nowTime = null;
        Date eighteenTime = null;
        Date twelveTime = null;
        Date sixTime = null;
        Date lastTime = null;
        try {
            lastTime = sdf.parse(lastLocateTime.split(" ")[1]);// 上次上传的时间
            nowTime = sdf.parse(sdf.format(new Date()));// 当前时间
            eighteenTime = sdf.parse("18:00:00");// 18点
            twelveTime = sdf.parse("12:00:00");// 12点
            sixTime = sdf.parse("06:00:00");// 6点
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }
        // Time windows within the same day. A last upload after 18:00 gives false. A last upload
        // after 12:00 gives true only if now is after 18:00. A last upload after 06:00 gives true
        // only if now is after 12:00. For example, last 13:05:00 and now 18:30:00 gives true,
        // while last 05:00:00 always gives false. Date.compareTo returns -1 when the first time is
        // earlier.
        if (eighteenTime.compareTo(lastTime) == -1) {// 超过18点
            return false;
        }
        if (twelveTime.compareTo(lastTime) == -1) {// 超过12点
            if (eighteenTime.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                return true;
            } else {
                return false;
            }
        }

        if (sixTime.compareTo(lastTime) == -1) {// 超过6点
            if (twelveTime.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Called by the encoder on the worker thread to get a MAC from the device. The hex source has
     * sixteen zero characters added before it is turned into bytes. The device's answer arrives in
     * a callback, so this method blocks and polls for it.
     */
    @Override
    public String generateMacWithPos(String s) {
        byte[] sourceBytes = MeTools.hexString2ByteArray(s + "0000000000000000");
        // Cleared before each request so that an error from an earlier call does not end this
        // wait.
        macFailed = false;
        AppContext.dlController.calculateMac(sourceBytes, new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                oldMac = DCCharUtils.showResult16Str(bytes);
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errorCode, String msg) {
                MeA.i("计算mac失败:" + errorCode + "," + msg);
                macFailed = true;
            }
        });
        MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  " + s + "  oldMac -----> "
                + oldMac);
        // 等待设备回调返回新的mac
        int i = 0;
        // Polls every 200 ms, at most 101 times, which is about 20 seconds. It returns null as
        // soon as the device reports an error. A result is taken only when oldMac differs from the
        // MAC returned last time, so an unchanged value from the previous call is not taken as a
        // fresh answer.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    return null;
                }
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
     * Switches the screen to its failure layout. The countdown views are hidden, and the continue
     * button, the wrong icon and the reason are shown. An empty message becomes "交易失败 ：" followed
     * by transErrCode, or "server err" when there is no code. sending is cleared so the back key
     * leaves the screen.
     */
    private void tradeFailedStatus(String errMsg) {
        if (TextUtils.isEmpty(errMsg)) {
            if (TextUtils.isEmpty(transErrCode)) {
                errMsg = "交易失败 ：server err";
            } else {
                errMsg = "交易失败 ：" + transErrCode;
            }
        }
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
        failReason.setText(errMsg);
    }

    /**
     * Used when the host asks for cardholder verification. The countdown stops and sending is
     * cleared, so a timeout cannot be shown while the verification screen is open.
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        // 停止倒计时
        second.setText("0");
        if (countDown != null) {
            countDown.cancel();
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
        swipeContinue.setOnClickListener(this);
    }

    /**
     * The continue button goes back to a purchase-entry screen. VIP flags "S" and "Y" open
     * ConsumeScreenVip with the VIP content, and any other flag opens ConsumeScreen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.swipe_continue) {
            if (TextUtils.equals("S", AppContext.getVipFlag())
                    || TextUtils.equals("Y", AppContext.getVipFlag())) {
                Intent intent = new Intent(this, ConsumeScreenVip.class);
                intent.putExtra("content", AppContext.getVipContent());
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ConsumeScreen.class));
            }
            finish();
        }
    }

    // 屏蔽音量键,处理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back only shows the "trading" toast, which keeps the
            // screen alive to receive the result. Otherwise back does the same as the continue
            // button.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {

                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the verification screen opened in startInputData with request code
        // 144. Result 256 stores the entered data and resends. When pageNo is 2, only the check
        // code comes back; otherwise the CVV2, expiry, ID number and phone come back. Result 1280
        // fails the trade, and result 1024 asks for the verification code to be sent again.
        if (144 == requestCode) {
            if (256 == resultCode) {
                if (2 == dataContainer.pageNo) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the paused reply's amount, batch, reference and trace numbers, so the identity-check
     * message is tied to the same trade. processCode starts at 000909, and startInputData changes
     * it to 000809 for C2.
     */
    private void remeberData(UnionPayBean resBean) {
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    private void startInputData(UnionPayBean resBean) {
        // C1 clears the field 51 data. C2 and C3 load the key from the reply's field 51, and a
        // load failure ends the trade with ":E67". C2 also switches processCode and clears the
        // check code. A 00 reply, reached after a resend request, clears only the check code.
        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
        }

        if ("C2".equals(responseCode)) {
            String f51 = resBean.getCardholderIDCheck();
            if (!dataContainer.pushInResetKey(f51)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String f51 = resBean.getCardholderIDCheck();
            if (!dataContainer.pushInResetKey(f51)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.setCheckCode("");
        }
        Intent intent = new Intent(DLTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        this.startActivityForResult(intent, 144);
    }

    /**
     * Code 170809 marks a resend request. sendVerifyData then turns an approved reply into another
     * TRADE_PAUSE instead of a success, so the user can enter the new code.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Repeats the network and device checks from startBusiness and restarts a fresh 60-second
     * countdown before sending the identity-check message on a new thread. An escaping exception
     * is reported with ":E68".
     */
    private void continueTrade() {
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else {
            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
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
        }
    }

    /**
     * Builds the identity-check message from dataContainer, which holds the paused trade's amount,
     * trace, reference and batch, plus the TLV array for field 51. The processCode decides what
     * the host does with it. Replies are handled as in sendTradeData, but C2 and C3 pause again,
     * and there is no re-initialization path.
     */
    private void sendVerifyData() {
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean paybean = new UnionPayBean();
        bean.setTransType(TransType.ID_RECOGNIZE); // 验证持卡人身份交易
        paybean.setPan(AppContext.debitCardNoField2); // 卡号
        paybean.setProcessCode(dataContainer.processCode); // 交易处理码
        paybean.setAmount(dataContainer.amount);// 交易金额
        paybean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber); // 交易流水号
        paybean.setDateExpiration(AppContext.validity);// 卡片有效期
        paybean.setPosConditionCode("00"); // 服务点条件码
        paybean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);// 交易参考号
        paybean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端ID
        paybean.setCardAcceptorId(AppContext.getStoreCode()); // 商户ID号
        paybean.setCardholderIDCheck(dataContainer.getTLV51Array()); // 持卡人身份验证TLV数据

        paybean.setMsgTypeCode("22");
        paybean.setBatchNo(dataContainer.batchNo); // 批次号
        paybean.setTerminalAbility("6");
        paybean.setCardConditionCode("0"); // IC卡读卡条件码
        paybean.setOperator("01 ");

        paybean.setCustomField632(AppContext.getLocateData());
        bean.setUnionPayBean(paybean);
        try {
            byte[] tmpData = PosMessageEncoder.encoding(bean, DLTrading.this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(tmpData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            if ("00".equals(resTransBean.responseCode)) {
                MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  ");
                UnionPayBean resBean = PosMessageDecoder.decoding(resTransBean.msg8583, this);
                // 获取交易应答码
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // After a resend request an approved reply means only that the code was sent,
                    // so the verification screen is opened again instead of finishing the trade.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {

                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // Failure text here always comes from the response-code lookup, and
                    // transErrCode is not updated.
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                            CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else if ("01".equals(resTransBean.responseCode)
                    || "02".equals(resTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {// 网络超时错误
            MeA.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading-3", e);
            if (1 == e.errorType) {// 手机端校验mac错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {// 报文mac错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {// 其他错误
            MeA.e("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // 需要重新初始化的错误码
    private boolean goInit(String errMsg) {
        // Returns true only for the six listed host error strings, which send the user to
        // InitializationDL. An empty or null string returns false.
        if (TextUtils.isEmpty(errMsg)) {
            return false;
        } else {
            if ("000035".equals(errMsg)) {
                return true;
            }
            else if ("000038".equals(errMsg)) {
                return true;
            }
            else if ("000015".equals(errMsg)) {
                return true;
            }
            else if ("000016".equals(errMsg)) {
                return true;
            }
            else if ("000037".equals(errMsg)) {
                return true;
            }
            else if ("000105".equals(errMsg)) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so that no handler case runs views or starts activities after the
        // screen is destroyed. The progress dialog is closed for the same reason.
        handler.removeCallbacksAndMessages(null);
        MeTools.closeDialog();
        handler = null;
        super.onDestroy();
    }

}
