/*
 * Runs one credit-card repayment screen. On creation it checks the network, starts a 60-second
 * on-screen countdown and sends the trade on a worker thread. The worker builds an ISO 8583
 * UnionPayBean from card data held in AppContext, encodes it with this activity passed as the
 * InteractWithPos whose generateMacWithPos gets a MAC from the card device, sends it through
 * BusinessCCPBImpl and posts a result code to MyHandler. The handler runs on the main thread,
 * switches the layout to success or failure and, for IC cards, hands the host response code back
 * to the device on another thread. The shared sending and isSuccess flags decide whether the back
 * key and result button may close the screen and where they go.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessCCPBImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.service.UpLoadCreditCardInfoService;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

public class ICCCPBTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {

    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private TextView countDown;
    private TextView transactionResult;
    private Button resultback;
    /**
     * Countdown shown while the trade runs; both status methods cancel it so its finish cannot
     * overwrite a result already on screen.
     */
    private MyCountDown mc;
    /**
     * Set only by MyHandler; the result button and back key go to the navigation page when true
     * and simply close when false.
     */
    private boolean isSuccess;
    /**
     * Last MAC handed back to the encoder; generateMacWithPos waits until the device delivers a
     * value different from this one.
     */
    private String mac = null;
    /**
     * Written by the device MAC callbacks on whatever thread the device API uses, then read by the
     * polling loop in generateMacWithPos.
     */
    private String oldMac = null;
    /**
     * These values are the message.what codes posted to MyHandler: zero is success and every
     * negative value is a failure path.
     */
    private static final int TIME_OUT = -2;//超时
    private static final int TRADE_FAILED = -1;//交易失败
    private static final int TRADE_SUCCESS = 0;//交易成功
    private static final int MAC_ERROR_PHONE = -6;//手机端计算mac和pos机不匹配
    private static final int MAC_ERROR_MSG8583 = -7;//返回的8583消息中的mac对不上
    private static final int TRADE_AFTER_FAILED = -101;//部分交易后续处理失败
    /**
     * 是否正在发送数据
     */
    private boolean sending = true;
    /**
     * 服务器返回的交易信息
     */
    private String responseCode = "99";
    /**
     * 刷卡或者还款成功后,是否要上传数据
     */
    private CreditInfoForUpLoad infoForUpload;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        Logger.getInstance(ICCCPBTrading.class).setDebug(true);
        // Views must be bound before startBusiness, because with no network it calls
        // tradeFailedStatus at once, and that method touches these views.
        setupView();
        startBusiness();
    }

    /**
     * 初始化界面
     */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultback = (Button) findViewById(R.id.result_back);
        //验证是否上传信用卡信息
        Intent intent = getIntent();
        // The extra may be absent, leaving this null, and then no upload service is started after
        // a successful trade.
        infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
        AppConfig2.logInfo("infoForUpload------" + infoForUpload);

        // One listener serves the result button; onClick filters on its id.
        resultback.setOnClickListener(this);
    }

    /**
     * 开始业务事务.
     */
    private void startBusiness() {
        // With no network no request is built, the countdown is never created and mc stays null.
        boolean networkAvail = Tools.isNetAvail(this);
        if (networkAvail) {
            // This is a 60-second visible countdown with 1-second ticks. If it finishes before the
            // trade replies, the screen keeps waiting for the worker thread's result or its
            // network timeout.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // The send blocks on the network and on MAC polling, so it runs off the UI thread and
            // reports back only through the handler.
            new Thread() {

                @Override
                public void run() {
                    //发送交易数据
                    sendTradeData();
                }

            }.start();
        } else {
            // Cleared first so the back key closes the screen instead of showing the trading
            // notice.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Created as the activity is constructed, so its no-argument Handler constructor binds it to
     * the main looper and handleMessage runs on the UI thread.
     */
    private MyHandler handler = new MyHandler();

    /**
     * 发送交易数据
     */
    private void sendTradeData() {
        try {
            //2.1、创建8583对象
            UnionPayBean payBean = new UnionPayBean();
            // A PIN block equal to the sixteen-F constant selects the no-PIN entry mode and leaves
            // PIN fields unset; any other value sets the PIN and security control fields as well.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                String pin = AppContext.pinBlock;
                if ("FFFFFFFFFFFFFFFF".equals(pin)) {
                    payBean.setPosEntryModeCode("022");
                } else {
                    payBean.setPosEntryModeCode("021");
                    payBean.setPin(AppContext.pinBlock);
                    payBean.setSecurityControlInfo("1000000000000000");
                }

            } else if ("IC_CARD".equals(AppContext.cardType) || "NFC".equals(AppContext.cardType)) {
                // Logs only whether a PIN block exists, never its value.
                AppConfig2.logError("pinBlock--" + (TextUtils.isEmpty(AppContext.pinBlock) ? "empty" : "set"));
                if ("IC_CARD".equals(AppContext.cardType)) {
                    String pin = AppContext.pinBlock;
                    if ("FFFFFFFFFFFFFFFF".equals(pin)) {
                        payBean.setPosEntryModeCode("052");
                    } else {
                        payBean.setPosEntryModeCode("051");
                        payBean.setPosPinCaptureCode("12");
                        payBean.setPin(AppContext.pinBlock);
                        payBean.setSecurityControlInfo("1000000000000000");
                    }
                } else {
                    String pin = AppContext.pinBlock;
                    if ("FFFFFFFFFFFFFFFF".equals(pin)) {
                        payBean.setPosEntryModeCode("072");
                    } else {
                        payBean.setPosEntryModeCode("071");
                        payBean.setPosPinCaptureCode("12");
                        payBean.setPin(AppContext.pinBlock);
                        payBean.setSecurityControlInfo("1000000000000000");
                    }
                }
                // Expiry, card sequence number and field 55 data come from the earlier card read
                // and are sent only for chip and contactless cards.
                payBean.setDateExpiration(AppContext.validity);
                payBean.setCardSequenceNumber(AppContext.panSerial);
                payBean.setICSystemRelated(AppContext.field55);
                payBean.setNetMngInfoCode("000");
                payBean.setTerminalAbility("5");
                payBean.setCardConditionCode("0");
            }

            // These fields are set for every card type, magnetic cards included.
            payBean.setAmount(AppContext.amount);
            payBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            payBean.setPosConditionCode("00");
            payBean.setTrack2(AppContext.track2Data);
            payBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            payBean.setCardAcceptorId(AppContext.getStoreCode());
            payBean.setAdditionalData48(AppContext.creditCardNoField48);
            payBean.setCurrencyCode("156");
            payBean.setProcessCode("003000");
            payBean.setMsgTypeCode("22");
            payBean.setBatchNo(AppContext.batchNo);
            // The source batch number carries idNoForCCPB only on this branch; otherwise it stays
            // unset.
            if (AppContext.isBigBankCCPB) {
                payBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(payBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
            //2.2、organize pay data
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            AppConfig2.logInfo("sendData length:" + sendData.length);
            //3、init data bean
            RequestTransBean reqTransBean = new RequestTransBean();
            reqTransBean.field5 = AppContext.getDevUniqueID();
            reqTransBean.loginKey = AppContext.getLoginKey();
            reqTransBean.macKey = AppContext.getMacKey();
            reqTransBean.operatorCode = AppContext.getOperatorCode();
            // Device id, login key, MAC key and operator code travel beside the encoded 8583 bytes
            // in the request envelope.
            reqTransBean.setData(sendData);

            //4、send data to server 
            AppConfig2.logInfo("ccpb trading send..");
            BusinessCCPBImpl ccpb = new BusinessCCPBImpl();
            // Blocks until the server answers; a timeout surfaces as TimeOutException and is
            // caught below.
            ResponseTransBean serverData = ccpb.send(reqTransBean);

            // Two codes are checked in turn: the server envelope code first, and only when it is
            // "00" is the 8583 reply decoded and its own response code examined.
            if ("00".equals(serverData.responseCode)) {
                //5、parse pos data  8583
                UnionPayBean respPayData = PosMessageDecoder.decoding(serverData.msg8583, this);
                // Stored for processIcCard; if the send fails before this point it keeps its
                // initial "99", and that is what an IC card is given.
                responseCode = respPayData.getResponseCode();
                if ("00".equals(respPayData.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if ("A0".equals(respPayData.getResponseCode())) {
                    Tools.showNotify(this, getString(R.string.trans_error_tips));
                    finish();
                } else {
                    // Any other 8583 code is turned into text through the CCPB code map and shown
                    // as the failure reason.
                    String errorMsg =
                            AppContext.msgCodeMap.getByCode(respPayData.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }

            } else if ("01".equals(serverData.responseCode) || "02".equals(serverData.responseCode)) {
                //01,02返回界面提示:手机端计算PIN或MAC不正确
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(serverData.responseCode)) {
                // Code "10" and every unlisted envelope code, below, show the same trade-timeout
                // text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else if ("08".equals(serverData.responseCode)) {
                // Envelope "08" ends the same way as an 8583 "A0": a notice followed by finish,
                // with no result screen.
                Tools.showNotify(this, getString(R.string.trans_error_tips));
                finish();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }

        } catch (TimeOutException e) {
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppConfig2.logError("Trading failed-2", e);
            // An errorType of 1 marks a MAC mismatch computed on the phone; any other type is
            // treated as a bad MAC inside the returned 8583 message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);

            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            // Any other failure, including a null reply or a decode error, ends as a generic trade
            // failure with the other-error text.
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易后续处理
     */
    private void tradeAfterProcess() {
        // Only IC_CARD trades get the device follow-up; NFC and magnetic trades end once the
        // screen is updated.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        new Thread() {

            @Override
            public void run() {
                try {
                    // Hands the host response code, or "99" when no 8583 reply was decoded, back
                    // to the device for its online-data step.
                    PBOCOnlineData pboc = new PBOCOnlineData(responseCode, null);
                    AppConfig2.logInfo("ccpbtrading, responseCode:" + responseCode);
                    // Only the error callback reports anything; it posts TRADE_AFTER_FAILED, which
                    // redraws the screen as a failure even when the trade itself already
                    // succeeded, with the device code appended after the E58 tag.
                    AppContext.AcApi.acI21bOnlineDataProcess(pboc, new PBOCOnlineDataProcessListener() {

                        @Override
                        public void onError(int arg0, String arg1) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E58#") + arg0
                                            + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown while starting the device call takes the same failure
                    // path, tagged E59 and without a device code.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    AppConfig2.logError("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * 交易成功状态
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (mc != null) {
            // Cancelling first keeps the countdown from replacing the success screen when it later
            // finishes.
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
        resultback.setText("确定");
    }

    /**
     * 交易失败状态
     */
    private void tradeFailedStatus(String failReason) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // A null or empty reason is formatted as an empty string, so the failure text still
        // renders with no reason inside it.
        String result = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(failReason) ? "" : failReason);
        transactionResult.setText(result);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
        // The button still closes the screen through onClick; its label only invites another
        // repayment attempt.
        resultback.setText("重新还款");
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.result_back) {
            // After a failure the button just closes the screen, returning to whatever started it;
            // after a success it opens UINavi set to the search page.
            if (!isSuccess) {
                finish();
            } else {
                Intent intent = new Intent(this, UINavi.class);
                AppContext.whichPage = NaviPage.SEARCH;
                startActivity(intent);
                finish();
            }
            finish();
        }
    }

    /**
     * 倒计时显示
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms remaining shows as 59.
            long current = millisUntilFinished / 1000;
            countDown.setText("" + current);
        }

        @Override
        public void onFinish() {
            // Forces a final 0, since the last tick may have shown 1.
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // With sending already false, the timer shows the operator-timeout failure in place of
            // what is on screen.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * 处理界面消息的handler
     */
    private class MyHandler extends Handler {

        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message msg) {
            // Every message, failures included, ends sending and flags the repayment data and
            // history for refresh, recording the card number of this trade.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TIME_OUT:
                    isSuccess = false;
                    //超时状态使用交易失败的状态
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    // Failures also run the IC follow-up, so the device gets the host code, or
                    // "99" when the send failed before any 8583 reply was decoded.
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_PHONE:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    tradeAfterProcess();
                    break;
                case MAC_ERROR_MSG8583:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    tradeAfterProcess();
                    break;
                case TRADE_SUCCESS:
                    isSuccess = true;
                    // The follow-up starts before the success screen is drawn; a later device
                    // error can still turn it into a failure screen.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    // The upload service is started only after a success and only when the caller
                    // supplied infoForUpload.
                    if (infoForUpload != null) {
                        Intent upLoadCreditCardInfo = new Intent(ICCCPBTrading.this,
                                UpLoadCreditCardInfoService.class);
                        upLoadCreditCardInfo.putExtra("infoForUpload", infoForUpload);
                        startService(upLoadCreditCardInfo);
                    }
                    break;
                case TRADE_FAILED:
                    isSuccess = false;
                    // A failure posted without text falls back to an empty reason.
                    String state = "";
                    if (msg.obj != null) {
                        state = (String) msg.obj;
                    }
                    tradeFailedStatus(state);
                    tradeAfterProcess();
                    break;
                // Does not call tradeAfterProcess again, so a device follow-up error cannot start
                // another follow-up.
                case TRADE_AFTER_FAILED:
                    isSuccess = false;
                    state = "";
                    if (msg.obj != null) {
                        state = (String) msg.obj;
                    }
                    tradeFailedStatus(state);
                    break;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the trade is still in flight, back shows the trading notice and the screen
            // stays open.
            if (sending) {
                Tools.showNotify(this, getString(R.string.trading));
            } else {
                // Once finished, back takes the same route as the result button: close after a
                // failure, open the search page after a success.
                if (!isSuccess) {
                    finish();
                } else {
                    Intent intent = new Intent(this, UINavi.class);
                    AppContext.whichPage = NaviPage.SEARCH;
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    

    /** {@inheritDoc} */
    @Override
    public String generateMacWithPos(String data) {

        // Devices reporting the "M7" IC tag use the M7 MAC call; every other tag uses the I21b
        // call, with the same input and callbacks.
        if (!"M7".equals(AppContext.getIcTag())) {
            // Sixteen '0' hex digits, which is eight zero bytes, are appended to the data before
            // the hex string is converted to bytes.
            AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(data + "0000000000000000"),
                    new CalcMacListener() {

                        @Override
                        public void onError(int code, String description) {

                            AppConfig2.logInfo("计算mac失败:" + code + "," + description);
                        }

                        @Override
                        public void onCalcMacSucc(byte[] data) {
                            try {
                                // The device bytes are read as US-ASCII text; the encoding
                                // exception is swallowed, leaving oldMac unchanged.
                                oldMac = new String(data, "US-ASCII");
                            } catch (UnsupportedEncodingException e) {
                            }
                            AppConfig2.logInfo("get mac:" + oldMac);
                        }
                    });
        } else {
            AppContext.AcApi.acM7CalculateMac(
                    Tools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {

                        @Override
                        public void onCalcMacSucc(byte[] data) {
                            try {
                                oldMac = new String(data, "US-ASCII");
                            } catch (UnsupportedEncodingException e) {
                            }
                            AppConfig2.logInfo("get mac:" + oldMac);
                        }

                        @Override
                        public void onError(int code, String description) {
                            AppConfig2.logInfo("计算mac失败:" + code + "," + description);
                        }
                    });
        }
        // Poll until the device callback delivers a new MAC; interrupted sleeps are not counted
        int i = 0;
        // Up to 101 counted 200 ms waits, roughly 20 seconds. If no new MAC arrives, the previous
        // mac is returned, which is null on the first call; a device answer equal to the last MAC
        // also counts as no answer.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        AppConfig2.logInfo("generate mac: " + mac);
        return mac;
    }

    
    
    @Override
    protected void onDestroy() {
    	// The handler field is cleared, so worker threads that finish after destruction pass null
    	// to UIHelper.sendMsgToHandler.
    	handler = null;
    	super.onDestroy();
    }
}
