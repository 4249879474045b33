/*
 * Runs a card balance enquiry as an Android screen. It checks the network and card reader link and
 * then starts a 60-second countdown. On a worker thread it builds a balance request from the card
 * data held in AppContext, encodes it, sends it and decodes the reply. Every outcome becomes a
 * Message to the UI-thread handler, which stops the countdown, shows the balance or a failure
 * text, and, for chip cards, hands the response code back to the reader. The encoder can call back
 * into generateMacWithPos, which asks the reader for a MAC and polls until it arrives.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Is also the InteractWithPos callback for the encoder, and the click listener for the buttons on
 * the result layout.
 */
public class ICBalanceQuery extends Activity implements InteractWithPos , View.OnClickListener{
    /**
     * Values used as Message.what between the worker threads and the handler; the negative failure
     * codes each pick their own error text.
     */
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    private static final int TIME_OUT = -2;
    private static final int TRADE_AFTER_FAILED = -101;
    private RelativeLayout balancingLayout, balanceResultLayout;
    private TextView countDown, transactionResult;
    /**
     * oldMac holds the latest value from the reader callback; mac holds the last value that
     * generateMacWithPos accepted, so each call needs a value different from the previous one.
     */
    private String oldMac = null;
    private String mac = null;
    /**
     * Written by the reader's error callback and read by the polling loop on another thread;
     * volatile so the loop sees the change.
     */
    private volatile boolean macFailed = false;
    private Button resultBack;
    // formatted card balance
    private String cardBalance;
    /**
     * Set by the worker thread from the decoded reply and later read by processIcCard; it stays
     * null if the reply never decoded.
     */
    private String responseCode;
    private MyCountDown mc;
    /**
     * True while a request is in flight; every handler message clears it, and the back key checks
     * it.
     */
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        // Turns on debug logging for this class.
        Logger.getInstance(ICBalanceQuery.class).setDebug(true);
        setupView();
        startBusiness();
    }

    // find views on the balance query layout
    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        // The result_back button only exists again after tradeFailedStatus re-inflates this layout
        // and calls setupView.
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ICBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
        });
    }

    // check network and device, then start the countdown and the query
    private void startBusiness() {
        // Uses tradeFailedStatus rather than tradeFailedProcess here because mc has not been
        // created yet, and tradeFailedProcess calls mc.cancel().
        if (!MeTools.isNetAvail(this)) {// The network is unavailable
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else {// The network is available
            if (!MeTools.checkBtLink(MeDevizeType.IC)) {// Bluetooth is broken
                tradeFailedStatus(getString(R.string.device_out));
            } else {// Bluetooth is linked
                // Ticks once a second for 60 seconds, so the on-screen counter goes from 59 down
                // to 0.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();// trading timedout is 1 min
                sending = true;
                // The network call blocks, so it runs off the UI thread; results come back only
                // through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Any exception that escapes requestTrxPurchase ends as a failure
                            // whose text is the tag ":E27".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Builds the balance request from AppContext and sends it synchronously. It maps every result
     * or exception to exactly one handler message. It must run on a worker thread.
     */
    public void requestTrxPurchase() {
        UnionPayBean unionPayBean = new UnionPayBean();

        // set POS entry mode code and PIN block if has
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When the PIN block equals the all-F string, no PIN or security control info is set
            // and the entry mode ends in 2; otherwise it ends in 1 and the PIN is attached. Any
            // card type other than the two named ones sets no entry mode at all.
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

            // set IC card data
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setPosConditionCode("00");// POS Condition Code
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// Banking
                                                                             // Terminal
                                                                             // ID
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // Generating a message 8583
            byte[] message8583 = PosMessageEncoder.encoding(extendPayBean, this);
            // Generating request data
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(message8583);
            // inquire balance
            ResponseTransBean responseTransBean = new BusinessBSImpl().send(requestTransBean);
            // processing message8583
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = unionPayBean1.getResponseCode();
                if ("00".equals(responseCode)) {
                    String balance = unionPayBean1.getAdditionalAmount();
                    cardBalance = formatBalance(balance);
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {// failed
                    // The text shown for the failure comes from the message code map, looked up
                    // under the BALANCE code type.
                    String row = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, row);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // errorType 1 means a phone-side MAC error; any other errorType is reported as a MAC
            // error in the reply message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Created when the activity is built on the main thread, so handleMessage runs on the UI
     * thread. That makes it safe to touch views even though the messages come from worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    String str = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedProcess(str);
                    break;
                // TRADE_AFTER_FAILED comes from processIcCard. It only redraws the failure status,
                // because going through tradeFailedProcess would call processIcCard again and
                // could repeat without end.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    // Transaction success
    private void tradeSuccessProcess() {
        sending = false;
        // Stops the countdown so that its onFinish cannot later overwrite the result with a
        // timeout screen.
        mc.cancel();

        // Chip cards get the response code back after the screen has already been chosen; if the
        // reader then reports an error, a TRADE_AFTER_FAILED message replaces the success screen.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }

        tradeSuccessStatus();
    }

    // pass the online response to the IC card reader
    private void processIcCard() {
        // The reader call runs on its own thread; its callbacks reach the UI only through the
        // handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData(responseCode, null);// online
                                                                                       // data
                    MeA.i("undo trading, responseCode:" + responseCode);
                    AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                        }

                        @Override
                        public void onError(int error, String title) {
                            // The reader's numeric error code is appended after the formatted
                            // error_call_dev text.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(
                                    R.string.error_call_dev, ":E30#")
                                    + error);
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E31"));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // Swaps in the result layout, so views from me_balance_query, including the countdown
        // text, are no longer shown.
        setContentView(R.layout.me_balance_query_result);// The balance
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        // The time shown is the phone's local time at the moment of display, not a time taken from
        // the reply.
        SimpleDateFormat dat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(dat.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    // formating the balance
    private String formatBalance(String str) {
        String str1 = str.substring(str.length() - 12, str.length());
        MeA.i("balance1=" + str1);
        double d = (Double.parseDouble(str1) / 100);
        return "\uFFE5" + String.format("%.2f", d);
    }

    // count down
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// The counter countdown complete
            // onTick is not called for the last second, so the 0 is set here.
            countDown.setText("0");
            if (mc != null) {// time runs out, then cancels the last timer
                mc.cancel();
            }

            // Shows the timeout text directly, without reader processing; a reply that arrives
            // later is still handled by the handler.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        // show the remaining seconds
        @Override
        public void onTick(long millisUntilFinished) {
            long remin = millisUntilFinished / 1000;
            countDown.setText(remin + "");
        }
    }

    /**
     * Same order as tradeSuccessProcess: stop the timer, return the response code to a chip card
     * reader, then draw the status. For failures before decoding, responseCode may still be null.
     */
    private void tradeFailedProcess(String str) {
        sending = false;
        mc.cancel();

        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }

        tradeFailedStatus(str);
    }

    // trade failed, show failed status
    private void tradeFailedStatus(String str) {
        // Re-inflates the layout, which replaces every view. setupView must then rebind the fields
        // and the back button before they are used.
        setContentView(R.layout.me_balance_query);// back again
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);// Invisible
        balanceResultLayout.setVisibility(View.VISIBLE);// Visible
        // The reason string is inserted into the balance_failed format.
        String tempString = getResources().getString(R.string.balance_failed, str);
        transactionResult.setText(tempString);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String messageData) {
        macFailed = false;
        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(messageData + "0000000000000000"),
                new CalcMacListener() {
                    @Override
                    public void onError(int errorCode, String desc) {
                        MeA.i("计算mac失败:" + errorCode + "," + desc);
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] bytes) {
                        try {
                            // The reader's MAC bytes are read as US-ASCII text; if the decoding
                            // fails, oldMac keeps its earlier value.
                            oldMac = new String(bytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        MeA.i("get mac:" + oldMac);
                    }
                });
        // Polls every 200 ms while times is 0 to 100, which is up to 101 waits, about 20 seconds.
        // It returns null at once after an onError. If time runs out, it returns whatever mac
        // already held: the previous MAC, or null on the first call.
        int times = 0;
        while (true) {
            // polling for oldmac
            if (times <= 100) {
                try {
                    Thread.sleep(200);
                    if (macFailed) {
                        MeA.i("generate mac failed");
                        return null;
                    }
                    MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                    // A value equal to the previously accepted mac counts as not yet arrived. For
                    // example, if the first call accepted "X" and the reader returns "X" again,
                    // this call waits until the time runs out and then returns "X".
                    if (oldMac == null || oldMac.equals(mac)) {
                        times++;
                    } else {
                        mac = oldMac;
                        break;
                    }
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Both buttons leave the same way: open the navigation screen on the TOOL page and close
        // this one.
        switch (v.getId()) {
            case R.id.main_head_back:
                Intent intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
            case R.id.balance_return:
                Intent intentt = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intentt);
                finish();
                break;
        }

    }

    // Press the key event code
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume key
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back shows a notice and stays here. Afterwards it goes
            // to the TOOL page instead of simply closing.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {// Skipping the query_balance menu
                Intent intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops this activity's reference to the handler before the activity is torn down.
        handler = null;
        super.onDestroy();
    }

}
