/*
 * Runs one card purchase on a single screen. It checks the network and the MF reader link, then
 * starts a 60-second on-screen countdown and sends an ISO 8583 purchase from a worker thread. Each
 * outcome comes back as a message code to `handler`, which drives the UI on the main thread. On
 * success, IC cards first pass the host reply to the reader, then the flow moves to the signing
 * screen. On C1 or C2 replies, the trade pauses and opens `TransCardHolderVerify` for more input;
 * its result resumes the trade through `sendVerifyData`. Failures show an error panel. The fields
 * `responseCode`, `ICSystemRelated`, `sending` and `dataContainer` are shared between the worker
 * threads, the reader callbacks and the handler.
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
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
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
 * As an `InteractWithPos`, this activity is passed to the message encoder and decoder, and
 * supplies MAC calculation through the reader in `generateMacWithPos`.
 */
public class LsyMFTrading extends Activity implements View.OnClickListener,
                                                   InteractWithPos {

    /**
     * Message codes are posted to `handler` by the worker threads, reader callbacks and
     * `onActivityResult`; `handleMessage` maps each one to a UI step. The positive codes move the
     * trade forward. The negative codes all end in the failure panel.
     */
    private static final int TRADE_SUCCESS = 0x64;

    private static final int START_SIGN = 0x12C;

    private static final int TRADE_PAUSE = 0x32;

    private static final int TRADE_CONTINUE = 0x3C;

    private static final int TRADE_FAILED = -100;

    private static final int TRADE_AFTER_FAILED = -101;

    private static final int TIME_OUT = -200;

    private static final int MAC_ERROR_PHONE = -600;

    private static final int MAC_ERROR_MSG8583 = -700;

    private RelativeLayout contentRL;

    private TextView tradeTitle;

    private ImageView transactionResult;

    private TextView countDownLabel;

    private TextView second;

    private TextView secondLabel;

    private Button swipeContinue;

    private TextView failLabel;

    private TextView failReason;

    private MyCountDown mc;

    /**
     * Holds the ISO response code of the latest decoded host reply; it stays "99" until a reply is
     * decoded. `tradeSuccessProcess` and `tradeFailedProcess` hand it to the reader, and
     * `startInputData` picks its branch from it.
     */
    private String responseCode = "99"; //交易请求的响应码

    /**
     * Stays true while a request is in flight. During that time the back key only shows a toast,
     * and the countdown's expiry does not show a timeout. It is cleared by every handler message,
     * by `tradeFailedStatus` and by `tradePause`.
     */
    private boolean sending = true;

    /**
     * Holds the last MAC that `generateMacWithPos` returned. A reader result is taken as new only
     * when it differs from this value.
     */
    private String mac = null;

    /**
     * Written by the reader's MAC callback on the reader's thread, and polled by the loop in
     * `generateMacWithPos`.
     */
    private String oldMac = null;

    /**
     * Falls back to "1111" when the host reply has no settlement date. `beginSignProcess` joins it
     * with `retrievalReferenceNumber` to form "uniqueSrc".
     */
    private String dateSettlement; //消费交易信息清单查询用

    /**
     * Assigned only in the success branch of `sendVerifyData`. The purchase path stores its
     * reference number in `AppContext.externalId` instead.
     */
    private String retrievalReferenceNumber;

    /**
     * Handed to the reader as online data in `tradeSuccessProcess`.
     */
    private String ICSystemRelated; //8583返回的IC卡数据

    /**
     * Hex form of the IC data that the reader returns after online processing; `makeSignIC55`
     * parses it as TLV.
     */
    private String TCvalue; //IC卡数据

    /**
     * Stays null or empty when no reader data came back or its parsing failed. In that case
     * `beginSignProcess` sends the original `AppContext.field55` instead.
     */
    private String field55ForSign; //签购单IC卡域值

    /**
     * Carries the host reply values and the cardholder's inputs across the verification round
     * trips. It is passed whole to `TransCardHolderVerify` and read by `sendVerifyData`.
     */
    private DataContainer dataContainer = new DataContainer();

    /**
     * Used by `tradeFailedStatus` to build a message when no error text is given.
     */
    private String transErrCode;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message message) {
            sending = false; // 拿到成功失败的结果后不可以再按返回键
            switch (message.what) {
                case START_SIGN:
                    beginSignProcess(); // 交易成功开始签名
                    break;

                case TRADE_SUCCESS: // 交易成功
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED: // 交易失败
                    String errorStr = (String) message.obj;
                    // A null text becomes "", so `tradeFailedStatus` falls back to its code-based
                    // message.
                    errorStr = (errorStr == null) ? "" : errorStr;
                    tradeFailedProcess(errorStr);
                    break;
                case TRADE_CONTINUE: //交易继续
                    int arg1 = message.arg1;
                    // An arg1 of 0x400 matches the 0x400 result code that `onActivityResult`
                    // passes on, and asks for a new verification code. Any other value resends the
                    // verification data.
                    if (arg1 == 0x400) {
                        reReqVerifyCode(); //重新获取验证码
                    } else {
                        continueTrade(); //基础继续交易
                    }
                    break;
                case TRADE_PAUSE: //返回暂停，进行输入验证码
                    // `tradePause` stops the countdown before the input screen opens.
                    // `remeberData` must run before `startInputData`, because the latter ships
                    // `dataContainer` to the next screen.
                    tradePause();
                    UnionPayBean resBean = (UnionPayBean) message.obj;
                    /** 记住用户输入的数据，方便用户输入验证码 */
                    remeberData(resBean);
                    /** 读取输入的数据 */
                    startInputData(resBean);
                    break;
                // This case and the next three go straight to the failure panel, without the
                // reader step that `tradeFailedProcess` performs for IC cards.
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
                // Posted by the reader steps themselves. Routing it straight to the panel avoids
                // another reader call, which `tradeFailedProcess` would make.
                case TRADE_AFTER_FAILED:
                    String errStrAfterFailed = (String) message.obj;
                    errStrAfterFailed = (errStrAfterFailed == null) ? "" : errStrAfterFailed;
                    tradeFailedStatus(errStrAfterFailed);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.me_transaction_layout);
        setupView();
        startBusiness();
        // Gives a fresh container, so no input from an earlier screen is carried into the
        // verification steps.
        dataContainer = new DataContainer(); //清空用户的输入数据
    }

    /**
     * 功能描述：开始交易，发送交易请求给服务器
     */
    private void startBusiness() {
        // Both checks run before the countdown starts. Failing either one shows the panel at once,
        // and no request is sent.
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }

        if (!MeTools.checkBtLink(MeDevizeType.MF)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }

        // The 60-second countdown runs in parallel with the request. Its expiry while the
        // request is in flight leaves the timeout to the worker thread.
        mc = new MyCountDown(60 * 1000, 1000);
        // Started before the worker thread, so the count is visible while the host is contacted.
        // `tradeFailedStatus`, `tradePause` and `beginSignProcess` all cancel it.
        mc.start();

        // Set before the thread starts, so the back key is blocked at once.
        sending = true; //发送状态改为true
        new Thread() {
            public void run() {
                try {
                    sendTradeData();
                } catch (Exception exception) {
                    // Fallback for anything that escapes `sendTradeData`'s own handlers; it
                    // reports the fixed code ":E45".
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                }
            }
        }.start();
    }

    /**
     * 功能描述：向服务器发交易请求
     */
    private void sendTradeData() {
        // Builds the purchase from card data left in `AppContext` by earlier screens.
        // `sendTradeData` then encodes and sends it, and turns the reply into one handler message.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount); //交易金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); //受卡方系统跟踪号

        // Sets the entry mode by card type and PIN block. Magnetic cards get "021" with a PIN
        // block and security info, or "022" when the block equals the all-F value. IC cards
        // likewise get "051" or "052". Any other card type sets no entry mode.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000"); //pinBlock的安全控制信息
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
            // Only IC cards carry the PAN, expiry, card sequence number and field 55 data taken
            // from the reader.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55); //IC卡数据域
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00"); //服务点条件码
        unionPayBean.setTrack2(AppContext.track2Data); //二磁道
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); //受卡方终端标识码
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); //受卡方标识码
        unionPayBean.setCurrencyCode("156"); //交易货币代码
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo); //批次号
        unionPayBean.setOperator("01 "); //收银员号
        unionPayBean.setCustomField632(AppContext.getLocateData()); //定位数据
        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // Passing `this` gives the encoder access to this activity as its `InteractWithPos`.
            byte[] msgData = PosMessageEncoder.encoding(extendPayBean, this); //拼接8583
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            BusinessInterface<ResponseTransBean, RequestTransBean> business = new LsyBusinessIshuaAPITransImpl();
            requestTransBean.setData(msgData, AppContext.extOrderNo, "B02|LSY");

            //交易耗时统计
            AppContext.timeTrace = System.currentTimeMillis();
            printLog(requestTransBean);
            // This blocks the worker thread. Timeouts and MAC failures come back as the exceptions
            // caught below, and each maps to its own handler code.
            ResponseTransBean responseTransBean = business.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            AppConfig2.logInfo("返回码-responseTransBean.responseCode----"
                               + responseTransBean.responseCode);
            // There are two levels of result here. The transport code on `responseTransBean` must
            // be "00" before the ISO 8583 message is decoded and its own response code is checked.
            if ("00".equals(responseTransBean.responseCode)) { //接口成功
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                this.responseCode = resBean.responseCode;
                AppConfig2.logInfo("返回码-resBean.responseCode----" + this.responseCode);
                this.ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) { //交易成功
                    AppContext.TXisNeedrf = true; //需要冲正
                    /**
                     * 防止用户离开当前界面后，再回来见到这些数据，做清空处理
                     */
                    AppContext.amount = "";
                    AppContext.amountForShow = "";
                    dateSettlement = resBean.getDateSettlement(); //消费交易信息清单查询用
                    // A null settlement date becomes "1111". A null reference number is replaced
                    // with the fixed string on the next line.
                    dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
                    AppContext.externalId = resBean.getRetrievalReferenceNumber();
                    AppContext.externalId = (AppContext.externalId == null) ? "203671381757"
                        : AppContext.externalId;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    /** 发送此消息要求进入输入验证码或印花税数据流程 */
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else { //交易失败
                    // Without host error text, the message is looked up by response code.
                    // Otherwise the hex-decoded text is looked up in `transErrMsgMap`, and the
                    // lookup by response code is the fallback when that finds nothing. In both
                    // paths `transErrCode` keeps the code that was used.
                    if (TextUtils.isEmpty(resBean.errMsg)) {
                        transErrCode = responseCode;
                        String errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                                                                          CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                    } else {
                        transErrCode = MeTools.convertHexToString(resBean.errMsg);
                        String errMsg = AppContext.transErrMsgMap.get(transErrCode);
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                                                                       CodeType.TRANS);
                        }
                        AppConfig2.logError("transErrCode---" + transErrCode);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                    }
                }
            } else if ("01".equals(responseTransBean.responseCode)
                       || "02".equals(responseTransBean.responseCode)) { //电话和MAC校验错。
                AppConfig2.logError("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                AppConfig2.logError("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                          getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppConfig2.logErrorWithThrowable("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppConfig2.logErrorWithThrowable("Trading-3", e);
            // `errorType` 1 maps to the phone MAC message; every other value maps to the message
            // MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception exception) {
            AppConfig2.logErrorWithThrowable("Trading-4", exception);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Logs the terminal, store, batch, trace number and amount. It is called just before the send,
     * so the values match the request.
     */
    private void printLog(RequestTransBean requestTransBean) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(
            "requestTransBean.operatorCode:" + requestTransBean.operatorCode).append(
            " requestTransBean.field5 " + requestTransBean.field5).append(
            " .batchNo " + AppContext.batchNo).append(
            " .getStoreCode " + AppContext.getStoreCode()).append(
            " .getTerminalCode " + AppContext.getTerminalCode()).append(
            " .systemTrackingNumber " + AppContext.systemTrackingNumber).append(
            " .amount " + AppContext.amount);
        AppConfig2.logInfo(buffer.toString());
    }

    /**
     * 功能描述：签名，上送服务器信息
     */
    private void beginSignProcess() {
        // Sets `updateOrders` when leaving for signing; the failure and pause paths set it as
        // well.
        AppContext.updateOrders = true;
        Intent intent = new Intent(LsyMFTrading.this, LsyMFSign.class);

        // Only IC cards pass field 55. The rebuilt value from `makeSignIC55` is used when present,
        // otherwise the original field 55.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) { //联机失败时用的是原始55域
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }

        // "uniqueSrc" is `dateSettlement` followed directly by `retrievalReferenceNumber`, with no
        // separator.
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

        // Cancelling before `finish` stops `onFinish` from updating a screen that has been left.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);
        finish();

    }

    /**
     * 功能描述：交易成功流程
     */
    private void tradeSuccessProcess() {
        // IC cards must pass the host result to the reader before signing, and that call runs on a
        // background thread. Magnetic cards go to signing directly.
        if ("IC_CARD".equals(AppContext.cardType)) { //IC卡的结果处理
            new Thread() { //IC卡异步处理联机结果
                public void run() {
                    try {
                        PBOCOnlineData pbocData = new PBOCOnlineData();
                        pbocData.setAuthRespCode(responseCode);
                        pbocData.setOnlineData(ICSystemRelated);
                        onlineProcessSucc(pbocData);
                    } catch (Exception e) {
                        // Any exception from the reader call ends in the panel with ":E48" plus
                        // the confirm-order text, and no signing.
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

    /**
     * 功能描述：交易失败流程
     */
    private void tradeFailedProcess(String errStr) {

        // For IC cards, the reader also gets the failing response code, with no online data. Only
        // its `onError` posts a message, so a reader error later replaces the panel text with
        // ":E50#", the error code and the confirm-order text.
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() { //IC卡异步处理联机结果
                public void run() {
                    try {
                        PBOCOnlineData pbocData = new PBOCOnlineData();
                        AppConfig2.logError("-=-=-=-=-=-=error:" + responseCode);
                        pbocData.setAuthRespCode(responseCode);
                        AppContext.mfapi.MfonlineDataProcess(pbocData,
                                                             new PBOCOnlineDataProcessListener() {

                                                                 @Override
                                                                 public void onError(int errorCode,
                                                                                      String errorMessage) {
                                                                     AppConfig2.logInfo("arg1++++++=="
                                                                                        + errorMessage);
                                                                     UIHelper
                                                                         .sendMsgToHandler(
                                                                             handler,
                                                                             TRADE_AFTER_FAILED,
                                                                             getString(
                                                                                 R.string.error_call_dev,
                                                                                 ":E50#")
                                                                             + errorCode
                                                                             + getString(
                                                                                 R.string.error_conform_order));
                                                                 }

                                                                 @Override
                                                                 public void onPBOCOnlineDataProcess(
                                                                     OnlineDataProcessResult result) {
                                                                 }
                                                             });
                    } catch (Exception e) {
                        AppConfig2.logErrorWithThrowable("onlineDataProcess error:", e);
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                                  getString(R.string.error_call_dev, ":E51")
                                                  + getString(R.string.error_conform_order));
                    }
                }
            }.start();
        }

        // The panel is shown immediately, without waiting for the reader thread started above.
        sending = false; // 交易结束 交易标识改为false

        tradeFailedStatus(errStr);
        if (mc != null) { //停止仍在进行的倒计时
            mc.cancel();
        }
    }

    /**
     * Every reader outcome ends in `START_SIGN`: a reader error, a result with no IC data, or
     * either result of `MfPBOCStop`. Only when IC data comes back are `TCvalue` and
     * `field55ForSign` built, and the PBOC session stopped, before signing.
     */
    private void onlineProcessSucc(final PBOCOnlineData pBOCdata) {
        AppContext.mfapi
            .MfonlineDataProcess(pBOCdata, new PBOCOnlineDataProcessListener() {

                @Override
                public void onError(int errorCode, String errorMessage) {
                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                }

                @Override
                public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                    byte[] icFieldByte = result.getICCardData();
                    if (icFieldByte == null) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    } else {
                        TCvalue = ISO8583Utile.bytesToHexString(icFieldByte);
                        field55ForSign = makeSignIC55();

                        AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                UIHelper.sendMsgToHandler(handler, START_SIGN);
                            }

                            @Override
                            public void onPBOCStopSuccess() {
                                UIHelper.sendMsgToHandler(handler, START_SIGN);
                            }

                        });
                    }
                }

            });
    }

    /**
     * Rebuilds field 55 for the sign slip from the TLV tags in `TCvalue`, in the fixed order 9F26,
     * 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Most tags use a fixed length prefix with the value
     * appended as it is. A missing tag makes `tlvMap.get` return null, and the exception is
     * caught, so the result is "".
     */
    private String makeSignIC55() {

        String result = "";
        try {
            StringBuilder signICValia = new StringBuilder();
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
            signICValia.append("9F2608").append(tlvMap.get("9F26").getValue());
            signICValia.append("9505").append(tlvMap.get("95").getValue());
            signICValia.append("4F");
            // The AID value is hex-encoded from its string bytes. Its length prefix is the
            // character count of `AIDStr`, turned into uppercase hex and widened to two digits by
            // `StringFillLeftZero`. For example, an 8-character value gives 16 hex characters and
            // a count of 16, which is "10".
            String AIDStr = ISO8583Utile.bytesToHexString(tlvMap.get("4F").getValue().getBytes());
            signICValia
                .append(
                    ISO8583Utile.StringFillLeftZero(Integer.toHexString(AIDStr.length())
                        .toUpperCase(), 2)).append(AIDStr);
            signICValia.append("5F3402").append(
                ISO8583Utile.StringFillLeftZero(tlvMap.get("5F34").getValue(), 4));
            signICValia.append("9B02").append(tlvMap.get("9B").getValue());
            signICValia.append("9F3602").append(tlvMap.get("9F36").getValue());
            signICValia.append("8202").append(tlvMap.get("82").getValue());
            signICValia.append("9F3704").append(tlvMap.get("9F37").getValue());
            signICValia.append("50");
            String cardNameStr = tlvMap.get("50").getValue();
            int length = cardNameStr.length();
            int realLength = 0;
            // The length of tag 50 is the value's hex character count halved and rounded up. For
            // example, 24 characters give 12, written "C" and then widened to two digits; 9
            // characters give 5.
            if (length % 2 == 0) {
                realLength = length / 2;
            } else {
                realLength = length / 2 + 1;
            }
            signICValia
                .append(
                    ISO8583Utile.StringFillLeftZero(Integer.toHexString(realLength).toUpperCase(),
                                                    2)).append(cardNameStr);
            result = signICValia.toString();
        } catch (Exception e) {
            result = "";
            AppConfig2.logErrorWithThrowable("TC value error data", e);
        }
        return result;
    }

    private boolean needSendBaseStationInfo() {
        String lastLocateTime = AppContext.getLastLocateTime();
        if ("".equals(lastLocateTime)) {
            // 第一次上传基站信息
            AppContext.setLastLocateTime(LsyMFTrading.this);
            return true;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentData = dateFormat.format(new Date());
        if (!currentData.equals(lastLocateTime.split(" ")[0])) {
            // 每日首次上传基站信息
            AppContext.setLastLocateTime(LsyMFTrading.this);
            return true;
        }

        Date lastTime = null;
        Date currentTime = null;
        Date endTime = null;
        Date splitTime1 = null;
        Date splitTime2 = null;
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        try {
            lastTime = timeFormat.parse(lastLocateTime.split(" ")[1]);
            currentTime = timeFormat.parse(timeFormat.format(new Date()));
            endTime = timeFormat.parse("18:00:00");
            splitTime1 = timeFormat.parse("12:00:00");
            splitTime2 = timeFormat.parse("06:00:00");
        } catch (ParseException e) {
            AppConfig2.logErrorWithThrowable("Trading-6", e);
        }

        if (endTime.compareTo(lastTime) == -1) {
            //上次上传在18点之后，不再上传
            return false;
        } else {
            if (splitTime1.compareTo(lastTime) == -1) {
                // 上次上传在12点至18点之间
                if (endTime.compareTo(currentTime) == -1) {
                    AppContext.setLastLocateTime(LsyMFTrading.this);
                    return true;
                } else {
                    return false;
                }
            } else if (splitTime2.compareTo(lastTime) == -1) {
                // 上次上传在6点至12点之间
                if (splitTime1.compareTo(currentTime) == -1) {
                    AppContext.setLastLocateTime(LsyMFTrading.this);
                    return true;
                } else {
                    return false;
                }
            } else {
                //上次上传在6点之前，不再上传
                return false;
            }
        }
    }

    @Override
    public String generateMacWithPos(String data) {
        AppContext.mfapi.MfcalculateMac(
            MeTools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {

                @Override
                public void onError(int errorCode, String errorMessage) {
                }

                @Override
                public void onCalcMacSucc(byte[] macBytes) {
                    try {
                        oldMac = new String(macBytes, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            });

        // 轮询等待设备返回新的MAC，被中断时不计次数
        for (int i = 0; i <= 100; ) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                continue;
            }
            // A MAC equal to the previous one is treated as not yet arrived.
            if (oldMac == null || oldMac.equals(mac)) {
                i++;
                continue;
            } else {
                mac = oldMac;
                break;
            }
        }
        // Returns null if no MAC has ever arrived; after an earlier success, a timeout returns the
        // earlier value.
        return mac;
    }

    /**
     * 功能描述：交易失败提示，更新界面
     */
    private void tradeFailedStatus(String errStr) {
        // With no text, the message falls back to `transErrCode`, or to a fixed server-error
        // message when that is empty too.
        if (TextUtils.isEmpty(errStr)) {
            if (TextUtils.isEmpty(transErrCode)) {
                errStr = "交易失败 ：server err";
            } else {
                errStr = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        // Clearing `sending` and cancelling the countdown lets the back key leave the screen, and
        // stops a later `onFinish` from overwriting this panel.
        sending = false; //状态改为非交易状态（交易结束）
        if (mc != null) {
            mc.cancel();
        }
        // Switches the screen from countdown to failure view: it hides the countdown widgets and
        // shows the wrong icon, the reason text and the continue-swipe button.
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
        failReason.setText(errStr);
    }

    /**
     * 功能描述：交易暂停
     */
    private void tradePause() {
        // Stops the countdown while the cardholder enters extra data. `continueTrade` starts a new
        // one.
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * 功能描述：初始化界面控件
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
    }

    @Override
    public void onClick(View view) {
        // The continue-swipe button, shown only on the failure panel, returns to the `UILeShouYin`
        // screen and closes this one.
        switch (view.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(LsyMFTrading.this, UILeShouYin.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, the back key only shows a toast.
            if (sending) {
                MeTools.showToast(LsyMFTrading.this, getString(R.string.trading));
            } else {
                // 判断是否具有会员功能
                if (TextUtils.equals("S", AppContext.getVipFlag())
                    || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(LsyMFTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(LsyMFTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts down on the main thread. Each tick shows the whole seconds left, for example 59,870
     * ms gives 59.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long sec = millisUntilFinished / 1000;
            second.setText("" + sec);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // `cancel` here stops any further callbacks once the count has ended.
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only after `sending` was cleared without a result panel being shown, and it
            // then shows the timeout panel.
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                                        getString(R.string.error_net)));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0x90 comes from `startInputData`. Result 0x100 saves the inputs and
        // resends; 0x500 fails with the back-on-input message; 0x400 asks for a new verification
        // code.
        if (0x90 == requestCode) {
            if (0x100 == resultCode) {
                // Page 2 returns only the check code. Any other page returns CVV2, validity, ID
                // card number and phone number.
                if (dataContainer.pageNo == 2) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (0x500 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                          getString(R.string.cv_input_t6)); //输入信息时，点击返回
            } else if (0x400 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 0x400);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the amount, batch, reference number and trace number from the host reply, so the
     * follow-up request repeats them. It sets process code "000909", which `startInputData` may
     * change, and keeps the card validity when it is known.
     */
    private void remeberData(UnionPayBean resBean) {
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo; //批次号
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }
    }

    /**
     * Prepares `dataContainer` by response code, then opens the verification screen for request
     * 0x90. C1 resets the stored 51 data. C2 and C3 store the key from the cardholder ID check
     * field, and a rejected key fails with ":E67" without opening the screen. C2 also sets process
     * code "000809" and clears the check code. "00", reached after a new code was requested,
     * clears the check code.
     */
    private void startInputData(UnionPayBean resBean) {
        if ("C1".equals(responseCode)) { //印花税缴纳
            dataContainer.reset51Data();
        }

        if ("C2".equals(responseCode)) {
            String dKey = resBean.getCardholderIDCheck();
            boolean push = dataContainer.pushInResetKey(dKey);
            if (!push) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) { //存入用户输入数据的标识key
            String dKey = resBean.getCardholderIDCheck();
            boolean push = dataContainer.pushInResetKey(dKey);
            if (!push) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.setCheckCode("");
        }

        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer); //传输用户的存储的数据容器
        startActivityForResult(intent, 0x90);
    }

    /**
     * With process code "170809", a "00" reply makes `sendVerifyData` pause for input again
     * instead of finishing the trade.
     */
    private void reReqVerifyCode() {
        dataContainer.processCode = "170809";
        continueTrade();
    }

    /**
     * Follows the same order as `startBusiness`: checks, a new countdown, `sending`, then the
     * worker thread, which reports ":E68" on an uncaught exception.
     */
    private void continueTrade() {
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }

        if (!MeTools.checkBtLink(MeDevizeType.MF)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }

        mc = new MyCountDown(60 * 1000, 1000);
        mc.start();

        sending = true;

        new Thread() {

            public void run() {
                try {
                    sendVerifyData(); //向服务器发送交易数据
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
                }
            }
        }.start();

    }

    /**
     * 功能描述：向服务器发送验证请求
     */
    private void sendVerifyData() {

        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);

        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode);
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00"); //服务点条件码
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); //受卡方终端标识码
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); //受卡方标识码
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo); //批次号
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 "); //收银员号
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] msgData = PosMessageEncoder.encoding(extendPayBean, this); //拼接8583
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msgData);
            BusinessTransImpl business = new BusinessTransImpl();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = business.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) { //接口成功
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) { //交易成功
                    if ("170809".equals(dataContainer.processCode)) { //重新获取验证码成功的时候，继续走输入流程。
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        // This is the only place that sets `retrievalReferenceNumber`, with the
                        // same null defaults as the purchase path.
                        dateSettlement = resBean.getDateSettlement(); //消费交易信息清单查询用
                        dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757"
                            : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    /** 发送此消息要求进入输入验证码或印花税数据流程 */
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                } else { //交易失败
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
                                                                      CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                       || "02".equals(responseTransBean.responseCode)) { //电话和MAC校验错。
                AppConfig2.logError("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                AppConfig2.logError("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                          getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppConfig2.logErrorWithThrowable("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppConfig2.logErrorWithThrowable("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception exception) {
            AppConfig2.logErrorWithThrowable("Trading-4", exception);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    @Override
    protected void onDestroy() {
        // After destroy, posts from worker threads or reader callbacks that are still running no
        // longer reach this handler instance.
        handler = null;
        super.onDestroy();
    }

}
