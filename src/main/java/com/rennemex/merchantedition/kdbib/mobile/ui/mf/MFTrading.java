/*
 * Runs one card purchase screen. After network and card-reader link checks, a worker thread builds
 * an ISO 8583 purchase message from AppContext values, sends it, and posts the result as a message
 * code to a main-thread handler. On approval, IC cards first pass through the reader's online data
 * processing, which may build a field-55 string for the signature screen; magnetic cards go
 * straight to signing. Host codes C1, C2 or C3 pause the trade and open a cardholder verification
 * page; its result, on request code 144, resends an identity check built from the shared
 * DataContainer. The sending flag and a 60-second countdown are shared between the worker threads,
 * the handler, the back key and the timer.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so that the message encoder, which is handed this activity, can have
 * the card reader compute MACs through generateMacWithPos.
 */
public class MFTrading extends Activity  implements View.OnClickListener, InteractWithPos {

    private RelativeLayout contentRL;
    private TextView tradeTitle,countDownLabel,second,secondLabel,failLabel,failReason;
    private ImageView transactionResult;
    private Button swipeContinue;
    /**
     * Created anew and started each time a request goes out, in startBusiness and continueTrade,
     * and cancelled by every terminal path.
     */
    private MyCountDown countDown;

    /**
     * Message codes for the handler: positive values move the trade forward, and negative values
     * all end in the failure layout.
     */
    private static final int START_SIGN=300;
    private static final int TIME_OUT=-200;
    private static final int TRADE_FAILED=-100;
    private static final int TRADE_SUCCESS=100;
    private static final int TRADE_CONTINUE=60;
    private static final int TRADE_PAUSE=50;
    private static final int MAC_ERROR_PHONE=-600;//mac校验错误，设备返回的
    private static final int MAC_ERROR_MSG8583=-700;//mac校验错误，8583提供的
    private static final int TRADE_AFTER_FAILED = -101;//界面关闭，点击屏幕继续刷卡

    /**
     * Host response code from the most recent decoded reply. It is set by the worker threads
     * before they post, and read on the main thread by startInputData and tradeSuccessProcess,
     * which pick their branch from it.
     */
    private String responseCode = "99";
    /**
     * Copied from the launching intent and passed unchanged to the signature screen; it stays null
     * when the extra is absent.
     */
    private String ICFlag = "";

    /**
     * True while a request is in flight. While true, the back key only shows a toast and the
     * countdown's finish does nothing. Every handler message clears it, as does tradeFailedStatus.
     */
    private boolean sending = true;

    /**
     * dateSettlement and retrievalReferenceNumber are filled only on approval and are joined into
     * the uniqueSrc extra for the signature screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Error code kept for tradeFailedStatus, which uses it when a failure arrives with an empty
     * message.
     */
    private String transErrCode;
    /**
     * Field-55 string built by makeSignIC55 after the reader returns IC data. When it stays empty,
     * beginSignProcess falls back to AppContext.field55.
     */
    private String field55ForSign;
    private String ICSystemRelated;
    /**
     * Hex of the IC card data returned by the reader's online processing; it is the TLV source
     * that makeSignIC55 parses.
     */
    private String TCvalue;
    /**
     * Business type from the intent, default 21. The value 92 sends continue-swipe and back
     * navigation to UIRzSwipCardOne instead of the consume screens.
     */
    private int currentBusinessType;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Any message means the current request has ended, so this runs before the branch is
            // chosen.
            sending = false;
            switch (msg.what) {
            case START_SIGN:
                beginSignProcess();
                break;
            case TRADE_CONTINUE:
                // onActivityResult posts 1024 with TRADE_CONTINUE when the verification page asks
                // for a new code. That path resends with the re-request process code instead of
                // submitting the entered data.
                if(msg.arg1 == 1024){ //重新请求验证要素
                    reReqVerifyCode();
                }else{
                    continueTrade();
                }
                break;
            case TRADE_PAUSE:
                tradePause();
                // remeberData must run before startInputData: it resets processCode to 000909,
                // which startInputData may then override for C2.
                UnionPayBean bean = (UnionPayBean) msg.obj;
                remeberData(bean);//记住要发送的数据
                startInputData(bean);
                break;

            case TRADE_SUCCESS:
                tradeSuccessProcess();
                break;
            case TIME_OUT:
                // Timeout and both MAC-error codes take their text from string resources and carry
                // no payload.
                String timeOut = getString(R.string.error_net);
                tradeFailedStatus(getString(R.string.error_operator_timeout, timeOut));
                break;
            case TRADE_FAILED:
                // A message posted without a payload shows an empty reason, which
                // tradeFailedStatus then replaces with its default text or transErrCode.
                String errorReason = msg.obj == null ? "" : (String) msg
                        .obj;
                tradeFailedStatus(errorReason);
                break;
            case TRADE_AFTER_FAILED: // 提交失败后，点击屏幕继续刷卡
                String reason = msg.obj == null ? "" : (String) msg
                        .obj;
                tradeFailedStatus(reason);
                break;
            case MAC_ERROR_PHONE:
                String field = getString(R.string.error_phone_mac);
                tradeFailedStatus(getString(R.string.error_trade,field));
                break;
            case MAC_ERROR_MSG8583:
                String field2 = getString(R.string.error_msg_8583_mac);
                tradeFailedStatus(getString(R.string.error_trade,field2));
                break;
            }
        }

    };
    /**
     * Holds the values carried across verification rounds: the amount, batch, trace number,
     * reference number, process code and the entered items. onCreate replaces it with a new
     * instance.
     */
    private DataContainer dataContainer = new DataContainer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        // Views must be bound first, because startBusiness can call tradeFailedStatus right away
        // when the network or reader is unavailable, and setupView also reads the intent extras.
        setupView();
        // The DataContainer is replaced after this call. That causes no conflict, because the
        // container is only touched after a TRADE_PAUSE message, which the main thread handles
        // after onCreate returns.
        startBusiness();
        /*认证验证码传递数据*/
        dataContainer = new DataContainer();
    }

    /**
     * Checks the network first, then the reader link; each check that fails shows its own reason
     * without starting the countdown.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.MF)) {
                // The countdown lasts 60,000 ms and ticks every 1,000 ms, so the label counts down
                // from about 59 to 0.
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
                // Set before the thread starts, so the back key is blocked from the moment the
                // request is launched.
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Catches anything sendTradeData lets escape; that method already
                            // turns its own send and decode failures into specific messages.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
                        }
                    };
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds the purchase message, sends it synchronously on the calling worker thread, and turns
     * every outcome into exactly one handler message. It sets responseCode, ICSystemRelated, the
     * settlement fields and transErrCode, which the main thread reads later.
     */
    private void sendTradeData() {

        /*
         * ISO8583报文组装
         */
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        MeA.i(extendPayBean+"==天喻交易extendPayBean");
        MeA.i(unionPayBean+"==天喻交易unionPayBean");
        // Process code 000000 with the purchase type. Amount and trace number come straight from
        // AppContext.
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        if("MAGNETIC_CARD".equals(AppContext.cardType)){
            // A pin block equal to the all-F value takes the no-PIN entry mode, and neither PIN
            // nor security control info is set. Any other value is sent as the PIN, with entry
            // mode 021.
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                MeA.i(AppContext.pinBlock+"==磁条天喻交易");
                unionPayBean.setPosEntryModeCode("022");
            }else{
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if("IC_CARD".equals(AppContext.cardType)){
            // The IC branch uses the same all-F test, choosing 052 without a PIN or 051 with a PIN
            // plus PIN capture code 12.
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                MeA.i(AppContext.pinBlock+"==天喻交易");
                unionPayBean.setPosEntryModeCode("052");
                MeA.i("==天喻交易 无密码      052");

            }else{
                MeA.i("==天喻交易  有密码      051  ");
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards send the PAN, expiry, card sequence number and the chip field-55 data.
            // Magnetic cards rely on track 2, which is set for both card types below.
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
        unionPayBean.setCurrencyCode("156");//币种

        //上送VIP标识（TLV DF42）
        MeA.i("VIP标识----"+ AppContext.getVipFlag());
        // The VIP flag is sent only for the values S or Y, each as a single TLV with tag DF42
        // whose value is the flag's bytes, encoded and then converted to hex. Any other flag
        // leaves the cardholder ID check unset.
        if(TextUtils.equals("S",AppContext.getVipFlag())){
            BerTlvObject[] vipArrays={new BerTlvObject("DF42","S".getBytes())};
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder().encode(vipArrays)));
        }else if(TextUtils.equals("Y",AppContext.getVipFlag())){
            BerTlvObject[] vipArrays={new BerTlvObject("DF42","Y".getBytes())};
            unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder().encode(vipArrays)));
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder is handed this activity, so MAC generation during encoding can block
            // inside generateMacWithPos for up to about 20 seconds.
            byte[] msg8583= PosMessageEncoder.encoding(extendPayBean,this);
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey =AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(msg8583);
            printLog(requestBean);
            // 联网请求数据
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and is then overwritten with the elapsed
            // milliseconds of the send.
            AppContext.timeTrace = System.currentTimeMillis();

            printLog(requestBean);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("返回码-responseTransBean.responseCode----"+responseTransBean.responseCode);
            // The outer code describes the transport reply. Only 00 means a host message was
            // returned and must be decoded; 01 and 02 are reported as a phone MAC error, and
            // anything else as a generic error.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean= PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				/*
				 **************************************************
				 * 购买处理结果
				 **************************************************
				 */
                this.responseCode = resBean.responseCode;
                MeA.i("返回码-resBean.responseCode----"+responseCode);
                this.ICSystemRelated= resBean.ICSystemRelated;
                // The inner host code decides the trade: 00 approves, C1 or C2 pauses for
                // cardholder verification, and every other code fails.
                if ("00".equals(responseCode)) {
                    AppContext.TXisNeedrf= true;
                    dateSettlement = resBean.getDateSettlement();
                    // When the host omits these fields, fixed fallback values are stored so that
                    // the signature intent never receives null for them.
                    if(dateSettlement==null){
                        dateSettlement="1111";
                    }
                    retrievalReferenceNumber  = resBean.getRetrievalReferenceNumber();
                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode)|| "C2".equals(responseCode)) {
                    // The decoded bean travels with the message, so remeberData and startInputData
                    // can read its amount, reference number and cardholder-ID-check data.
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else {
                    // With no device error text, the failure text is looked up by response code.
                    // Otherwise the hex error text is converted to a string, looked up in
                    // transErrMsgMap, and the code lookup is used only when that lookup gives
                    // nothing.
                    if(TextUtils.isEmpty(resBean.errMsg)){
                        transErrCode = responseCode;
                        String errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errMsg);
                    }else{ //按照设备返回对应的交易失败信息
                        transErrCode = MeTools.convertHexToString(resBean.errMsg);
                        String errMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if(TextUtils.isEmpty(errMsg)){
                            errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                        }
                        MeA.e("transErrCode---"+transErrCode);
                        // This branch posts TRADE_AFTER_FAILED rather than TRADE_FAILED; the
                        // handler treats both the same way.
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,errMsg);
                    }
                }
            } else if("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException timeOutException) {//通讯超时
            MeA.e("Trading-2", timeOutException);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch(MacCheckException macException){//校验错误
            MeA.e("Trading-3",macException);
            // errorType 1 marks a MAC failure on the phone's reply; any other value is reported as
            // a MAC failure on the 8583 message.
            if(1==macException.errorType){ //手机的报文返回mac 校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            }else{//8583报文返回mac 校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception exception) {
            MeA.e("Trading-4", exception);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Joins the operator code, field5 and the AppContext batch, store, terminal, trace number and
     * amount into one string for MeA.i.
     */
    private void printLog(RequestTransBean requestTransBean){
        StringBuffer buffer=new StringBuffer();
        buffer.append("requestTransBean.operatorCode:"+requestTransBean.operatorCode);
        buffer.append(" requestTransBean.field5 "+requestTransBean.field5);
        buffer.append(" .batchNo "+AppContext.batchNo);
        buffer.append(" .getStoreCode "+AppContext.getStoreCode());
        buffer.append(" .getTerminalCode "+AppContext.getTerminalCode());
        buffer.append(" .systemTrackingNumber "+AppContext.systemTrackingNumber);
        buffer.append(" .amount "+AppContext.amount);
        MeA.i(buffer.toString());
    }

    /**
     * Final step of every approved trade. It marks orders for refresh, hands the reference data to
     * MFSign, and closes this screen.
     */
    private void beginSignProcess() {
        MeA.i("BBPOS-TRANS_SUCC-------");
        AppContext.updateOrders = true;

        Intent intent = new Intent(this, MFSign.class);
        // Only IC cards pass field 55. The string built from the reader's TC data is preferred,
        // and the request-side AppContext.field55 is used when makeSignIC55 produced nothing or
        // was never reached.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if(TextUtils.isEmpty(field55ForSign)){
                intent.putExtra("field55ForSign", AppContext.field55);
            }else{
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }

        // Plain concatenation, so settlement date 1111 and reference 123456789012 give
        // 1111123456789012.
        intent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag",ICFlag);  //是否IC卡
        intent.putExtra("currentBusinessType",currentBusinessType);

        // The countdown is cancelled before leaving, so its onFinish cannot update views of a
        // finished screen.
        if(countDown!=null){
            countDown.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * 当IC卡交易时，回处理设备并验证是否成功；磁条不需要回写
     * 成功时需要拿到TC值，跳转到确认签名页面需要将TC变成55域格式
     */
    private void tradeSuccessProcess() {

        // IC cards must hand the host reply to the reader before signing, and the reader call runs
        // off the main thread. Only a synchronous exception fails the trade here; every listener
        // outcome in onlineProcessSucc still leads to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        pbocOnlineData.setAuthRespCode(responseCode);
                        pbocOnlineData.setOnlineData(ICSystemRelated);
                        onlineProcessSucc(pbocOnlineData);
                    } catch (Exception e) {
                        // The host has already approved at this point, so the failure text adds
                        // the order-confirmation string to the E48 device-call error.
                        UIHelper.sendMsgToHandler(handler,
                                TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E48") + getString(R.string.error_conform_order));
                    }
                };
            }.start();
        } else {
            beginSignProcess();
        }

    }

    private void tradeFailedProcess(final String content) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        // 设置PBOC联机数据
                        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                        MeA.e("-=-=-=-=-=-=error:"+responseCode);
                        pbocOnlineData.setAuthRespCode(responseCode);
                        AppContext.mfapi.MfonlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                MeA.i("arg1++++++=="+errorMsg);
                                UIHelper.sendMsgToHandler(
                                        handler,
                                        TRADE_AFTER_FAILED,
                                        getString(R.string.error_call_dev,":E50#")+errorCode  + getString(R.string.error_conform_order));
                            }

                            @Override
                            public void onPBOCOnlineDataProcess(
                                    OnlineDataProcessResult result) {

                            }
                        });
                    } catch (Exception e) {
                        MeA.e("onlineDataProcess error:",e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                getString(R.string.error_call_dev,":E51")
                                        + getString(R.string.error_conform_order));
                    }
                };
            }.start();
        }

        sending = false;  //失败
        tradeFailedStatus(content);
        if(countDown!=null){
            countDown.cancel();
        }
    }

    /**
     * Passes the host response code and field-55 reply to the reader. Every outcome ends in
     * START_SIGN: a reader error, empty IC data, and both results of the PBOC stop call.
     */
    private void onlineProcessSucc(PBOCOnlineData pbocOnlineData) {
        // 设置PBOC联机数据
        AppContext.mfapi.MfonlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                UIHelper.sendMsgToHandler(handler,START_SIGN);
            }

            @Override
            public void onPBOCOnlineDataProcess(
                    OnlineDataProcessResult result) {
                // With IC card data present, the TC data and the field-55 string are stored before
                // the stop call. The START_SIGN posted afterwards therefore runs beginSignProcess
                // with field55ForSign already set.
                byte[] data = result.getICCardData();
                if (data == null) {
                    UIHelper.sendMsgToHandler(handler,
                            START_SIGN);
                } else {
                    // 55域数据
                    TCvalue = ISO8583Utile
                            .bytesToHexString(data);
                    field55ForSign = makeSignIC55();
                    AppContext.mfapi
                            .MfPBOCStop(new PBOCStopListener() {

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    UIHelper.sendMsgToHandler(handler,
                                            START_SIGN);
                                }

                                @Override
                                public void onPBOCStopSuccess() {
                                    UIHelper.sendMsgToHandler(handler,START_SIGN);;
                                }
                            });
                }
            }
        });
    }

    /**
     * Parses TCvalue into a tag map and writes a fixed sequence of tags, each with its tag, length
     * and value, into one hex string. If any needed tag is missing, getValue throws on null, the
     * catch discards the partial builder, and an empty string is returned.
     */
    private String makeSignIC55() {
        String ICSystemRelatedData = "";
        try {
            StringBuilder sb = new StringBuilder();
            // 55域组装
            Map<String, TlvModel> signData = TlvTools
                    .builderTlvMap(TCvalue);

            TlvModel item = signData.get("9F26");
            // 9F26, 95, 9B, 9F36, 82 and 9F37 are written with fixed length bytes (08, 05, 02, 02,
            // 02, 04) and the parsed value appended as it is, so the value must already have the
            // matching number of hex digits.
            sb.append("9F2608").append(item.getValue());

            item = signData.get("95");
            sb.append("9505").append(item.getValue());

            item = signData.get("4F");
            String aid = ISO8583Utile
                    .bytesToHexString(item.getValue()
                            .getBytes());
            String aidLength = Integer.toHexString(
                    aid.length()).toUpperCase();
            aid = ISO8583Utile.StringFillLeftZero(aidLength, 2)
                    + aid;
            sb.append("4F").append(aid);

            item = signData.get("5F34");
            // The card sequence value is passed through StringFillLeftZero with width 4, matching
            // the two-byte length 02 written before it.
            sb.append("5F3402").append(
                    ISO8583Utile.StringFillLeftZero(
                            item.getValue(), 4));

            item = signData.get("9B");
            sb.append("9B02").append(item.getValue());

            item = signData.get("9F36");
            sb.append("9F3602").append(item.getValue());

            item = signData.get("82");
            sb.append("8202").append(item.getValue());

            item = signData.get("9F37");
            sb.append("9F3704").append(item.getValue());

            item = signData.get("50");
            String lable = item.getValue();
            int alphaLen = lable.length();
            // The label length is half the character count rounded up, so the label "ABCDE" (5
            // characters) gives 3, written as 03 before the label.
            int labelByteLen = (alphaLen % 2 == 0) ? alphaLen / 2
                    : alphaLen / 2 + 1;
            String labelHex = Integer.toHexString(
                    labelByteLen).toUpperCase();
            lable = ISO8583Utile.StringFillLeftZero(
                    labelHex, 2) + lable;
            sb.append("50").append(lable);

            // ICSystemRelatedData内容即55域数值
            ICSystemRelatedData = sb.toString();
        } catch (Exception e) {
            // The result stays empty here, which makes beginSignProcess fall back to
            // AppContext.field55.
            MeA.e("TC value error data", e);

        }
        return ICSystemRelatedData;
    }

    //判断是否需要定位
    private boolean needSendBaseStationInfo(){
        String lastLocateTime = AppContext.getLastLocateTime();
        if("".equals(lastLocateTime)){
            AppContext.setLastLocateTime(this);
            return true;
        }else{
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            String currentDate = dateFormat.format(new Date());
            String lastDate = lastLocateTime.split(" ")[0];
            if(!currentDate.equals(lastDate)){//比较日期字符串是否相等
                AppContext.setLastLocateTime(this);
                return true;
            }else{  //今天已经定位过，就比较时间
                Date lastTime = null,sixDate = null,nowTime = null,twelveDate = null,eighteenDate = null;
                SimpleDateFormat sim=new SimpleDateFormat("HH:mm:ss",Locale.US);
                try {
                    sixDate = sim.parse("06:00:00");
                    twelveDate = sim.parse("12:00:00");
                    eighteenDate = sim.parse("18:00:00");
                    nowTime = sim.parse(sim.format(new Date()));
                    lastTime = sim.parse(lastLocateTime.split(" ")[1]);
                } catch (ParseException e) {
                    MeA.e("Trading-6",e);
                }

                if(eighteenDate.compareTo(lastTime)==-1){ //在18点之后，不需要定位
                    return false;
                }else{
                    if(twelveDate.compareTo(lastTime)==-1){//定位是在12-18之间的，当前时间在18点之后就要定位
                        if(eighteenDate.compareTo(nowTime)==-1){
                            AppContext.setLastLocateTime(this);
                            return true;
                        }
                        return false;
                    }else{
                        if(sixDate.compareTo(lastTime)==-1){  //定位是在6-12点之间的，当前时间在12点之后就要定位
                            if(twelveDate.compareTo(nowTime)==-1){
                                AppContext.setLastLocateTime(this);
                                return true;
                            }
                            return false;
                        }else{ //定位是在6点之前的，不需要定位
                            return false;
                        }
                    }
                }
            }
        }
    }

    /**
     *  通过设备计算mac
     */
    @Override
    public String generateMacWithPos(String str) {
        // Eight zero bytes (sixteen hex zeros) are appended to the input before the reader
        // computes the MAC. The result arrives asynchronously in oldMac as ASCII text.
        AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(str+"0000000000000000"), new CalcMacListener() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onCalcMacSucc(byte[] bytes) {
                try {
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // Polls every 200 ms for at most 101 rounds, about 20.2 seconds, and stops as soon as
        // oldMac holds a value different from the last returned MAC.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200); //间隔200毫秒
            } catch (InterruptedException e) {
                // An interrupted sleep skips the increment, so interruptions do not use up polling
                // rounds.
                continue;
            }
            if (oldMac!=null){
                if(!oldMac.equals(mac))
                {
                    mac = oldMac;
                    break;
                }
            }
            i++;
        }
        // If the reader reports an error or never answers, nothing changes oldMac, so the loop
        // runs its full count and the previously stored mac is returned.
        return mac;
    }
    /**
     * mac is the last value handed back to the encoder, and oldMac is the last value written by
     * the reader callback. Comparing the two is how the loop notices a new result.
     */
    private String mac=null;
    private String oldMac=null;
    /**
     * 倒计时
     *
     */
    class MyCountDown extends CountDownTimer {

        /**
         * Drives the on-screen seconds label while a request is in flight.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 45,300 ms remaining shows 45.
            long timeSpan = millisUntilFinished / 1000;
            second.setText(""+timeSpan);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // The countDown field may be a newer timer than this one; cancelling it here keeps a
            // finished round from leaving a timer running.
            if(countDown!=null){
                countDown.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if(sending){
                return;
            }
            String timeOut = getString(R.string.error_net);
            tradeFailedStatus(getString(R.string.error_operator_timeout,timeOut));
        }
    }

    /**
     * Switches the screen to the failure layout: it hides the countdown, shows the reason, the
     * wrong icon and the continue-swipe button, and clears sending so the back key works again.
     */
    private void tradeFailedStatus(String errMsg){
        // An empty reason falls back to transErrCode when one was recorded, otherwise to a fixed
        // server-error text.
        if(TextUtils.isEmpty(errMsg)){
            if(TextUtils.isEmpty(transErrCode)){
                errMsg = "交易失败 ：server err";
            }else{
                errMsg = "交易失败 ："+transErrCode;
            }

        }

        // Failures also set the order-refresh flag, as approvals and pauses do.
        AppContext.updateOrders = true;
        sending = false;
        if (countDown != null) {
            countDown.cancel();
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
        failReason.setText(errMsg);
    }

    /**
     * Stops the timer while the verification page is open; a new countdown starts only when
     * continueTrade resends.
     */
    private void tradePause(){
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if(countDown!=null){
            countDown.cancel();
        }
    }
    /**
     * Binds the result views and reads the launch extras ICFlag and currentBusinessType. It must
     * run before anything calls tradeFailedStatus or uses currentBusinessType.
     */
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

        ICFlag = getIntent().getStringExtra("ICFlag");
        // When the caller does not pass currentBusinessType, 21 is used, which takes the
        // consume-screen navigation.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",21);

    }

    /**
     * Continue-swipe opens the next card-entry screen without finishing this one. The back key
     * uses the same routing and does finish it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.swipe_continue:
            // Business type 92 goes to UIRzSwipCardOne with posType SMALL. Other types pick the
            // VIP consume screen for flag S or Y, passing the VIP content, and the plain consume
            // screen otherwise.
            if(currentBusinessType == 92){
                Intent rzIntent = new Intent(this, UIRzSwipCardOne.class);
                rzIntent.putExtra("posType", "SMALL");
                startActivity(rzIntent);
            }else{
                //为了分离非会员的流程
                if(TextUtils.equals("S",AppContext.getVipFlag())||TextUtils.equals("Y",AppContext.getVipFlag())){
                    Intent intent=new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content",AppContext.getVipContent());//广告信息
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused while a request is in flight; a toast is shown and the key is still
            // consumed.
            if (!sending) {
                if (currentBusinessType == 92) {
                    Intent rzIntent = new Intent(this, UIRzSwipCardOne.class);
                    startActivity(rzIntent);
                } else {
                    if(TextUtils.equals("S",AppContext.getVipFlag())||TextUtils.equals("Y",AppContext.getVipFlag())){
                        Intent intent=new Intent(this, ConsumeScreenVip.class);
                        intent.putExtra("content",AppContext.getVipContent());//广告信息
                        startActivity(intent);
                    }else{
                        startActivity(new Intent(this, ConsumeScreen.class));
                    }
                }
                finish();
            } else {
                MeTools.showToast(MFTrading.this, getString(R.string.trading));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the verification page started by startInputData. Result codes other than 256, 1280
     * and 1024 post nothing and leave the trade paused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(144 == requestCode){
            if(256 == resultCode){
                // Page 2 returns only the check code. Any other page returns CVV2, the expiry
                // date, the ID card number and the phone number.
                if(dataContainer.pageNo == 2){
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                }else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }

                // Resubmits through continueTrade with whatever processCode remeberData and
                // startInputData left in the container.
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            }else if(1280 == resultCode){
                // Result 1280 ends the trade with the cv_input_t6 text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.cv_input_t6));

            }else if(1024 == resultCode){

                // Result 1024 asks for a new verification code; the handler turns it into
                // reReqVerifyCode.
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE,1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the host's amount, batch, reference number and trace number into the container for
     * the follow-up message, and resets processCode to 000909 on every pause.
     */
    private void remeberData(UnionPayBean bean){

        dataContainer.amount = bean.amount;
        dataContainer.batchNo = bean.batchNo;
        dataContainer.retrievalReferenceNumber = bean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = bean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";

        // A non-empty card validity from AppContext is preloaded so that the verification page
        // starts with the expiry date filled in.
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * Prepares the container for the host code in responseCode and opens the verification page for
     * result code 144. C1 resets the TLV51 data; C2 and C3 must push the reset key from the reply
     * first.
     */
    private void startInputData(UnionPayBean bean){

        // C1 clears the stored verification data and then goes straight to opening the page, since
        // none of the branches below match it.
        if("C1".equals(responseCode)){
            /*重置VerifyCode*/
            dataContainer.reset51Data();
        }
        //需要用户输入 因为是联机交易，所以这路inputData总是验证码
        if("C2".equals(responseCode)){
            String resetKey = bean.getCardholderIDCheck();
            // A reset key that pushInResetKey rejects fails the trade with E67, and the
            // verification page is not opened.
            if (!dataContainer.pushInResetKey(resetKey)){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E67");
                return;
            }
            //取消可以使用TLV51重新交易
            dataContainer.processCode = "000809";
            // C2 sends the next round with process code 000809 and an empty check code.
            dataContainer.setCheckCode("");

        }else if("C3".equals(responseCode)){
            // C3 only records the reset key, so the next round keeps the 000909 set by
            // remeberData.
            String resetKey = bean.getCardholderIDCheck();
            if( !dataContainer.pushInResetKey(resetKey)){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E67");
                return;
            }

        }else if("00".equals(responseCode)){
            // Code 00 reaches here only from sendVerifyData after a re-request with 170809. The
            // check code is cleared and the page is reopened, with processCode back at 000909 from
            // remeberData.
            dataContainer.setCheckCode("");

        }
        // Starts the verification input page with the container, and waits for the
        // result on request code 144.
        Intent intent = new Intent(MFTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * Asking for a new code resends the verification message with process code 170809;
     * sendVerifyData treats an approval of it as another pause, not as a completed trade.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Mirrors startBusiness for the follow-up rounds: the same network and reader checks and a
     * fresh 60-second countdown, with the identity-verification message sent instead of the
     * purchase.
     */
    private void continueTrade() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.MF)) {
                countDown = new MyCountDown(60 * 1000, 1000);
                countDown.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendVerifyData();
                        } catch (Exception e) {
                            // Unhandled errors in the verification round are reported as E68.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E68");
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
     * Builds the identity-verification message from the DataContainer values saved at the pause
     * plus the entered TLV51 data, sends it on the calling worker thread, and posts exactly one
     * handler message.
     */
    private void sendVerifyData() {

        // 交易信息

        /*
         * ISO8583报文组装
         */
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // The PAN and expiry come from AppContext for both card types, while the amount, trace
        // number, reference number and batch come from the container.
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

        // The cardholder ID check carries the TLV51 data assembled in the container from the
        // user's input.
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        // Terminal ability is 6 here, while the IC purchase sends 5.
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        /*上送定位信息*/
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean,this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583);

            // 联网请求数据
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            // The outer code is handled exactly as in sendTradeData: 00 decodes, 01 or 02 is a
            // phone MAC error, and anything else is a generic error.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583,this);
				/*
				 **************************************************
				 * 购买处理结果
				 **************************************************
				 */
                this.responseCode = resBean.responseCode;
                this.ICSystemRelated = resBean.ICSystemRelated;

                if ("00".equals(responseCode)) {
                    // An approved re-request with 170809 only pauses again so that the user can
                    // enter the new code. Approvals under any other process code complete the
                    // trade.
                    if ("170809".equals(dataContainer.processCode)) { //如果认证验证码通过，不需要做别的动作
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    }else{
                        // The same fallbacks as the purchase path keep the signature intent extras
                        // non-null.
                        dateSettlement = resBean.getDateSettlement();
                        if(dateSettlement==null){
                            dateSettlement="1111";
                        }
                        retrievalReferenceNumber  = resBean.getRetrievalReferenceNumber();
                        if (retrievalReferenceNumber == null) {
                            retrievalReferenceNumber = "203671381757";
                        }

                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }

                } else if ("C2".equals(responseCode)
                        || "C3".equals(responseCode) ) {
                    // C2 and C3 pause for more input. C1 is not handled in this round and falls
                    // into the failure branch.
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);

                } else {
                    // Unlike the purchase path, no device error text is checked here; the message
                    // comes only from the response-code lookup.
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errMsg);
                }
            } else if("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                MeA.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException timeOutException) {
            MeA.e("Trading-2",timeOutException);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch(MacCheckException macException){//校验错误
            MeA.e("Trading-3",macException);
            if(1==macException.errorType){ //手机的报文返回mac 校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            }else{//8583报文返回mac 校验错误
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception exception) {
            MeA.e("Trading-4", exception);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }


    /**
     * The handler field is cleared before teardown, so a worker thread that finishes after this
     * point passes null to UIHelper.sendMsgToHandler.
     */
    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
