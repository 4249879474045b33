/*
 * Runs one credit-card repayment transaction and shows its result. On start it checks the network,
 * then begins a 60 s on-screen countdown and a worker thread that builds an ISO 8583 request from
 * card data held in AppContext. The worker encodes the request, which may call generateMacWithPos
 * to get a MAC from the card reader, sends it through BusinessCCPBImpl and posts a result code to
 * handler. The handler runs on the main thread: it switches to the result layout, sets AppContext
 * refresh flags and, for IC cards, passes the host response code back to the reader, whose error
 * can still turn the result into a failure. The sending and isSuccess fields decide what the back
 * key and the result button do.
 */
package com.rennemex.kdbib.mobile.ui.landi;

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
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.service.UpLoadCreditCardInfoService;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;

/**
 * 还款
 */
public class LDCCPBTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {

    /**
     * Message what codes that the worker thread and reader callbacks post to handler.
     * TRADE_AFTER_FAILED is posted only from processIcCard, and its case does not call
     * tradeAfterProcess again, so a reader error cannot start another reader round.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_SUCCESS = 0;// 交易成功
    private static final int TRADE_AFTER_FAILED = -101;

    private TextView countDown;
    private TextView transactionResult;
    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private Button resultback;

    /**
     * Stays null when the network is unavailable, which is why each use is null-checked.
     */
    private MyCountDown mc;
    /**
     * Read from the intent extra in setupView; when the extra is absent this is null and no upload
     * service is started after success.
     */
    private CreditInfoForUpLoad infoForUpload;   //needed for upLoad

    /**
     * Chooses where the result button and back key lead: false only finishes so the user returns
     * to retry, true opens the navigation screen on its search page.
     */
    private boolean isSuccess;
    /**
     * mac holds the value generateMacWithPos last returned; oldMac is written by the reader
     * callback. The polling loop takes a value only when oldMac differs from mac, so a MAC left
     * over from an earlier call is not taken as new.
     */
    private String mac = null, oldMac = null;
    /**
     * Starts true, so the back key is blocked from the first frame; cleared by any handler
     * message, by the offline branch and by an interrupted MAC wait.
     */
    private boolean sending = true;
    /**
     * Keeps this value when no ISO reply was decoded, and it is what processIcCard then hands the
     * reader as the authorisation response code.
     */
    private String responseCode = "99";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        // Must run before startBusiness, because the offline branch calls tradeFailedStatus, which
        // uses the views looked up here.
        setupView();
        startBusiness();
    }


    private void setupView() {
        payBackingLayout = (RelativeLayout)findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout)findViewById(R.id.payback_result_layout);
        countDown = (TextView)findViewById(R.id.second_change);
        transactionResult = (TextView)findViewById(R.id.transaction_result);
        resultback = (Button)findViewById(R.id.result_back);
        // getSerializableExtra returns null when the extra is missing, which the success path
        // checks for.
        infoForUpload = (CreditInfoForUpLoad) this.getIntent().getSerializableExtra("infoForUpload");
        AppConfig2.logInfo("infoForUpload------"+infoForUpload);
        resultback.setOnClickListener(this);
    }

    private void startBusiness() {
        if (Tools.isNetAvail(LDCCPBTrading.this)) {
            // The countdown is 60 s with 1 s ticks. While the worker thread still waits for the
            // result it leaves the timeout to the request, so the result message is what the
            // screen shows.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // A separate thread is needed because sendTradeData blocks on the network call and,
            // inside encoding, on the Thread.sleep polling in generateMacWithPos.
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();

        } else {
            // No countdown and no thread are started; clearing sending lets the back key leave at
            // once.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }


    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // Card type picks the entry mode and PIN fields; only IC cards also carry expiry, card
            // sequence number and the field 55 data. If cardType is neither value, no entry mode
            // or PIN is set.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    //无密码
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    //有密码
                    unionPayBean.setPosEntryModeCode("021");
                    // PIN and security control info are only sent when the pin block is not the
                    // all-F value; the same rule holds in the IC branch.
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    // 无密码
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    // 有密码
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // Fields below are common to both card types.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            //大行
            if(AppContext.isBigBankCCPB){
                // Only when isBigBankCCPB is set does idNoForCCPB go into the source batch number;
                // otherwise that field stays unset.
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            // BeanToByte
            ExtendPayBean bean = new ExtendPayBean();
            bean.setUnionPayBean(unionPayBean);
            bean.setTransType(TransType.CREDIT_CARD_PAY);

            // this is passed as the InteractWithPos, so encoding can call back into
            // generateMacWithPos on this worker thread and block for up to about 20 s.
            byte[] sendData = PosMessageEncoder.encoding(bean, this);
            // A null result is logged as length 0 rather than throwing here.
            AppConfig2.logInfo("sendData length:" + (sendData == null ? 0 : sendData.length));
            // 扩展结构体
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(sendData);

            AppConfig2.logInfo("ccpb trading send..");
            ResponseTransBean responseBean = new BusinessCCPBImpl().send(requestBean);

            // The outer code is the platform transport result. Only "00" means an ISO 8583 reply
            // came back and can be decoded. "01"/"02" mean a phone-side MAC problem and "10" means
            // a time-out. Any other code is reported as a generic failure.
            if ("00".equals(responseBean.responseCode)) {
                // Decoding also receives this, so MAC checking of the reply can throw
                // MacCheckException, caught below.
                UnionPayBean unionPayResponse = PosMessageDecoder.decoding(responseBean.msg8583, this);
                // Stored before the check so that, on failure too, processIcCard passes the host's
                // own code to the reader.
                responseCode = unionPayResponse.getResponseCode();
                if ("00".equals(unionPayResponse.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // The failure text is looked up by response code in the CCPB code table and
                    // appended to the result message.
                    String desc = AppContext.msgCodeMap.getByCode(unionPayResponse.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, desc);
                }
            } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

            } else if ("10".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            AppConfig2.logError("Trading failed-2", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Only IC cards need the second reader step; for magnetic cards the host result is final.
     */
    private void tradeAfterProcess(){
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();

        }
    }

    /**
     * onlineDataProcess runs on its own thread. The success callback is empty, so a normal result
     * leaves the screen as it is; only onError or a thrown exception posts TRADE_AFTER_FAILED,
     * which switches to the failure view and clears isSuccess even after a host success.
     */
    private void processIcCard(){
        new Thread(){

            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(Tools.getBytes(responseCode));
                    AppConfig2.logInfo("ccpbtrading, responseCode:" + responseCode);

                    AppContext.landiMPOS.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener(){
                        @Override
                        public void onError(int errorCode, String message) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E58#") + errorCode +
                                    getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                        }

                    });
                }catch (Exception e){
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    AppConfig2.logError("onlineDataProcess error:", e);
                }
            }

        }.start();
    }

    private void tradeSuccessStatus() {
        sending = false;
        if (null != mc) {
            // Cancelling the countdown stops its onFinish from later replacing this result.
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
        resultback.setText("确定");
    }

    private void tradeFailedStatus(String message) {
        sending = false;

        if (null != mc) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // The detail is formatted into the ccpb_pay_result_failed string; null or empty detail
        // becomes an empty string.
        message = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(message) ? "" : message);
        transactionResult.setText(message);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
        resultback.setText("继续还款");
    }


    /**
     * Created on the main thread without a Looper argument, so it binds to the main looper and
     * handleMessage can touch views for messages posted from worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch for every message, unknown codes included: stops the busy
            // state and marks repayment data and history for refresh for the card in field 48.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_FAILED:
                    isSuccess = false;
                    String desc = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(desc);
                    tradeAfterProcess();
                    break;
                case TIME_OUT:
                    isSuccess = false;
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    tradeAfterProcess();
                    break;
                case TRADE_SUCCESS:
                    isSuccess = true;
                    // The reader step is started before the success screen is drawn; if the reader
                    // later reports an error, TRADE_AFTER_FAILED replaces this screen.
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    // The upload service is started only after a host success and only when the
                    // intent supplied the data.
                    if(null != infoForUpload){
                        Intent intent = new Intent(LDCCPBTrading.this, UpLoadCreditCardInfoService.class);
                        intent.putExtra("infoForUpload", infoForUpload);
                        LDCCPBTrading.this.startService(intent);
                    }
                    break;
                case TRADE_AFTER_FAILED:
                    isSuccess = false;
                    desc = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(desc);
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
                default:
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.result_back:
                // Same branching as the back key in onKeyDown; both must stay in step.
                if (!isSuccess) {
                    finish();
                } else {
                    Intent intent = new Intent(LDCCPBTrading.this, UINavi.class);
                    AppContext.whichPage = NaviPage.SEARCH;
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 减小音量
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        // 增加音量
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // 后退
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the request is in flight the back key only shows a notice and the screen
            // stays.
            if (sending) {
                Tools.showNotify(LDCCPBTrading.this, getString(R.string.trading));
            } else {
                if (!isSuccess) {
                    finish();
                } else {
                    Intent intent = new Intent(LDCCPBTrading.this, UINavi.class);
                    AppContext.whichPage = NaviPage.SEARCH;
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 在 Pos中生成mac
     *
     * @param dataWithoutMac 精简8583域
     */
    @Override
    public String generateMacWithPos(final String dataWithoutMac) {
        // Sixteen hex zeros, i.e. eight zero bytes, are appended before conversion. The reader
        // answers asynchronously, so the result is picked up by the polling loop below.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(dataWithoutMac + "0000000000000000"), new BasicReaderListeners.CalcMacListener(){

            @Override
            public void onCalcMacSucc(byte[] btMAC) {
                try {
                    // US-ASCII is a standard charset, so this decode does not fail in practice; if
                    // it did, oldMac would stay unchanged.
                    oldMac = new String(btMAC, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                AppConfig2.logInfo("get mac:" + oldMac);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On error oldMac is left as it was, so the loop runs on until its limit.
                AppConfig2.logInfo("计算mac失败:" + errorCode+","+message);
            }

        });


        // 轮询等待设备回调的mac，被中断时不计次
        int count = 0;
        // count goes 0 to 100, so at most 101 counted sleeps of 200 ms, about 20.2 s. If no new
        // MAC arrives, mac is returned unchanged: the previous call's value, or null on the first
        // call.
        while (count <= 100) {
            try {
                Thread.sleep(200l);
                AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
                // Interruption also clears sending, which frees the back key during the wait.
                sending = false;
            }
        }

        AppConfig2.logInfo("generate mac: " + mac);
        return mac;
    }

    /**
     * Inner class so its callbacks, run on the main thread, can update the outer views and read
     * sending.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59400 ms left shows 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (null != mc) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only when sending is already false while the timer is still running, since
            // the result views cancel it.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }

    }


    @Override
    protected void onDestroy() {
        // The handler reference is dropped before the base class finishes tearing down the
        // activity.
        handler = null;
        super.onDestroy();
    }
}
