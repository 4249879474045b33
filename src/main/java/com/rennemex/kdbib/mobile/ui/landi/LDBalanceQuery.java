/*
 * Runs a card balance inquiry through a card reader and a backend, then shows either the balance
 * or a failure reason. onCreate builds the in-progress screen, and startBusiness checks the
 * network and the reader link, starts a 60-second countdown and runs requestTrxPurchase on a
 * worker thread. That method fills an UnionPayBean from card data held in AppContext, encodes it
 * as an 8583 message, sends it and posts a result code to the handler. The handler runs on the UI
 * thread: it clears the sending flag and routes to the success or failure screen, and for IC cards
 * both routes also pass the response code back to the reader. generateMacWithPos gets MACs for the
 * encoder from the reader.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LDBalanceQuery extends BasicActivity implements InteractWithPos, OnClickListener {

    private TextView countDown;

    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private Button resultBack;

    /**
     * Latest MAC delivered by the reader callback; generateMacWithPos compares it with mac to tell
     * whether a new value has arrived.
     */
    private String oldMac = null;
    /**
     * MAC returned by the previous generateMacWithPos call, kept so that an unchanged callback
     * value is not taken as a new one.
     */
    private String mac = null;

    /**
     * True while a request may be in flight; onKeyDown refuses the back key while it is set, and
     * the handler and the trade*Process methods clear it.
     */
    private boolean sending = true;
    private MyCountDown mc;

    /**
     * Message codes posted by the worker thread to handler. TRADE_AFTER_FAILED shows the failure
     * screen without cancelling the countdown or touching the IC card.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;

    private static final int TRADE_AFTER_FAILED = -101;

    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE = -6;
    private String responseCode;
    private String cardBalance;
    private TextView transactionResult;
    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may change
     * views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Cleared for every message, including unknown codes that fall through to default.
            sending = false;

            switch (msg.what) {

                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A TRADE_FAILED message without text still reaches the failure screen, with
                    // an empty reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Timeout and MAC errors cancel the countdown and finish the IC card before the
                // failure screen is shown.
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        setupView();
        startBusiness();
    }

    /**
     * Looks up views in the current content view. tradeFailedStatus calls it again after
     * re-inflating the layout, because the fields would otherwise point to views that are no
     * longer shown.
     */
    private void setupView() {

        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);

        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void startBusiness() {
        // The network is checked before the reader link. Either failure shows the failure screen
        // at once, with no countdown and no worker thread.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // Total of 60 000 ms with 1 000 ms ticks; each tick shows the whole seconds left.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;//记录是否处于交易过程中
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Anything that escapes requestTrxPurchase, such as an error while the
                            // bean is built before its try block, ends as a generic failure.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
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
     * Runs on the worker thread and blocks on encoding and on the network send. Each path posts
     * exactly one message to handler.
     */
    public void requestTrxPurchase() {


        UnionPayBean paybean = new UnionPayBean();
        // Entry mode depends on the card type and on whether AppContext.pinBlock equals the all-F
        // string. That value leaves the PIN, the security info and (for IC cards) the PIN capture
        // code unset, while any other value sets them.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                paybean.setPosEntryModeCode("022");
            } else {
                paybean.setPosEntryModeCode("021");
                paybean.setPin(AppContext.pinBlock);
                paybean.setSecurityControlInfo("2000000000000000");
            }

        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                paybean.setPosEntryModeCode("052");
            } else {
                paybean.setPosEntryModeCode("051");

                paybean.setPosPinCaptureCode("12");
                paybean.setPin(AppContext.pinBlock);
                paybean.setSecurityControlInfo("2000000000000000");
            }

            // These card fields are set only for IC cards. Both card types get track 2 data below.
            paybean.setPan(AppContext.debitCardNoField2);
            paybean.setDateExpiration(AppContext.validity);
            paybean.setCardSequenceNumber(AppContext.panSerial);

            paybean.setICSystemRelated(AppContext.field55);

            paybean.setNetMngInfoCode("000");
            paybean.setTerminalAbility("5");
            paybean.setCardConditionCode("0");
        }

        // Fields common to every card type. A card type other than the two above gets only these
        // fields, with no entry mode.
        paybean.setProcessCode("310000");
        paybean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        paybean.setPosConditionCode("00");
        paybean.setTrack2(AppContext.track2Data);
        paybean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        paybean.setCardAcceptorId(AppContext.getStoreCode());
        paybean.setCurrencyCode("156");
        paybean.setMsgTypeCode("01");
        paybean.setBatchNo(AppContext.batchNo);
        paybean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(paybean);
        extendPayBean.setTransType(TransType.BALANCE);

        try {

            // This activity is passed as the InteractWithPos implementation, so any MAC requested
            // through it comes from generateMacWithPos, and that method's blocking poll runs on
            // this worker thread.
            byte[] msg8583Data = PosMessageEncoder.encoding(extendPayBean, LDBalanceQuery.this);

            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            requestBean.setData(msg8583Data);

            // send blocks. Its TimeOutException and MacCheckException are mapped to handler codes
            // by the catches below.
            ResponseTransBean rtb = new BusinessBSImpl().send(requestBean);

            // The outer response code comes from the transport layer, and only "00" carries an
            // 8583 message to decode. Codes other than 00, 01, 02 and 10 are reported as a
            // generic failure.
            if ("00".equals(rtb.responseCode)) {
                UnionPayBean bean8583 = PosMessageDecoder.decoding(rtb.msg8583, LDBalanceQuery.this);

                // Kept in a field because processIcCard later hands it to the reader.
                responseCode = bean8583.getResponseCode();
                if ("00".equals(responseCode)) {
                    // An additional amount shorter than 12 characters, or null, makes
                    // formatBalance throw. The generic catch below reports that as
                    // error_other_code.
                    cardBalance = formatBalance(bean8583.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Any host code other than 00 is turned into text through the balance code
                    // table.
                    String str = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, str);
                }

            } else if ("01".equals(rtb.responseCode) || "02".equals(rtb.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(rtb.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e1) {
            AppConfig2.logError("Trading failed-2", e1);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e2) {
            AppConfig2.logError("Trading failed-2", e2);
            // errorType 1 maps to the phone MAC message; any other value maps to the 8583 MAC
            // message.
            if (1 == e2.errorType) {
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
     * The timer is cancelled first so that onFinish cannot replace the result screen with a
     * timeout after the result is shown.
     */
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();// 显示查询成功状态
    }

    /**
     * Hands the host response code to the reader's PBOC online data processing on a separate
     * thread, so the UI thread does not wait on the reader. responseCode is null when the request
     * failed before a reply was decoded; any exception this causes is caught and logged. The
     * listener callbacks do nothing.
     */
    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData p = new PBOCOnlineData();
                    p.setAuthRespCode(Tools.getBytes(responseCode));
                    AppConfig2.logInfo("undo trading, responseCode:" + responseCode);
                    AppContext.landiMPOS.onlineDataProcess(p, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }
                    });
                } catch (Exception e) {
                    AppConfig2.logError("onlineDataProcess error:", e);
                }
            }

        }.start();
    }

    /**
     * Replaces the whole layout, so the views found by setupView are no longer on screen. The
     * shown time is the device clock at display, and both buttons lead to onClick, which finishes
     * the activity.
     */
    private void tradeSuccessStatus() {
        setContentView(R.layout.balance_query_result);

        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * Takes the last 12 characters as an amount in cents. If Tools.parse yields 12345 from
     * "000000012345", division gives 123.45 and the result is ￥123.45. The %.2f step restores a
     * trailing zero, so 1250 becomes 12.5 and then 12.50.
     */
    private String formatBalance(String balance1) {
        balance1 = balance1.substring(balance1.length() - 12, balance1.length());
        AppConfig2.logInfo("balance1=" + balance1);
        String balance = (Tools.parse(balance1) / 100.0) + "";
        balance = String.format("%.2f", Double.parseDouble(balance));
        return "\uFFE5" + balance;// ￥
    }

    /**
     * Failure counterpart of tradeSuccessProcess. Failures found before a request is sent, and the
     * countdown's own expiry, call tradeFailedStatus directly instead.
     */
    private void tradeFailedProcess(String msg) {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeFailedStatus(msg);
    }

    /**
     * Re-inflates the inquiry layout and reruns setupView so the fields point to the new views. It
     * then hides the progress part and shows the result part, with the reason formatted into
     * balance_failed.
     */
    private void tradeFailedStatus(String msg) {
        setContentView(R.layout.balance_query);
        setupView();

        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);

        String str = getResources().getString(R.string.balance_failed, msg);
        transactionResult.setText(str);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String dataHex) {
        // The data is padded with 16 hex zeros, which is eight zero bytes, before it goes to the
        // reader.
        String macStr = dataHex + "0000000000000000";

        // The listener is called asynchronously, and onError sets nothing, so the poll below is
        // the only way this method learns the result.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macStr), new BasicReaderListeners.CalcMacListener() {

            @Override
            public void onError(int arg0, String arg1) {
                AppConfig2.logInfo("计算mac失败:" + arg0 + "," + arg1);

            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppConfig2.logInfo("get mac:" + oldMac);
            }
        });
        // poll until the reader's asynchronous callback delivers a new MAC
        int i = 0;
        // Checks at most 101 times, 200 ms apart, which is about 20 seconds. An interrupt skips
        // the increment and retries. If no new MAC arrives, the previous call's MAC is returned,
        // or null on the first call.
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

    /**
     * Counts down on the UI thread; for example, 42 700 ms left shows 42.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // On expiry the failure screen is shown directly. This neither cancels the request nor
            // processes the IC card, so a reply that arrives later still reaches the handler.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    public void onClick(View v) {
        // Both the header back button and the return button of the success screen close the
        // activity.
        switch (v.getId()) {

            case R.id.main_head_back:
                finish();
                break;

            case R.id.balance_return:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so that they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;// 音量减
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;// 音量加

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Back closes the screen only once no request is pending; while sending is set, it
            // shows a toast instead.
            if (sending) {
                Tools.showToast(LDBalanceQuery.this, getString(R.string.trading));
            } else {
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

}
