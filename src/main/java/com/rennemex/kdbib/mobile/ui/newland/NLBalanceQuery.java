/*
 * Runs a bank card balance inquiry through a paired card reader and shows the result. On creation
 * it checks the network and the reader, then starts a 60-second countdown. On a worker thread it
 * builds an ISO 8583 balance request from card data held in AppContext, packs it, sends it through
 * BusinessBSImpl and decodes the reply. The worker never touches views: it posts outcome codes to
 * the handler, which on the main thread ends the reader's IC card flow when needed and shows
 * either the balance screen or the failure text. The activity also serves as the InteractWithPos
 * handed to the encoder and decoder, computing MACs on the reader.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NLBalanceQuery extends BasicActivity implements InteractWithPos, View.OnClickListener {
    /**
     * Outcome codes posted from the worker thread to handler; TRADE_FAILED and TRADE_AFTER_FAILED
     * carry their reason text in msg.obj, while TIME_OUT and the two MAC codes carry none and get
     * fixed strings.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    /**
     * Posted only when ending the reader's IC card flow fails after a result was already handled,
     * so its case shows the failure text without cancelling the timer or ending the card flow
     * again.
     */
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;

    private RelativeLayout balancingLayout, balanceResultLayout;

    private TextView countDown, transactionResult;
    private MyCountDown countDownTimer;
    /**
     * oldMac is written by the reader's MAC callback and mac holds the value last returned by
     * generateMacWithPos; a new result is detected by the two differing.
     */
    private String oldMac = null, mac = null;
    private Button resultBack;
    private String responseCode, cardBalance;
    /**
     * Starts true and is cleared by every handler message; while it is true the back key only
     * shows a toast.
     */
    private boolean sending = true;

    /**
     * Created as a field of the activity, so it runs on the main thread, which lets every case
     * swap layouts safely from results produced on the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    // A missing reason becomes an empty string so the formatted failure text never
                    // receives null.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(
                            R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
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

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        // Re-attached on each setupView call because tradeFailedStatus inflates the layout again
        // and replaces this button.
        resultBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The network is checked before the reader; either missing one ends here with a failure screen
     * and no timer or worker thread.
     */
    private void startBusiness() {
        if (Tools.isNetAvail(this)) {// 有网络
            if (Tools.checkBtLink(DevizeType.ME30)) {//存在刷卡器
                // 60000 ms total with 1000 ms ticks, so onTick shows the seconds left and onFinish
                // fires after one minute without a result.
                countDownTimer = new MyCountDown(60000, 1000);
                countDownTimer.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Any exception escaping requestTrxPurchase is reported with the fixed
                            // device error text tagged D28.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    getString(R.string.error_call_dev, ":D28"));
                        }
                    }
                }.start();
            } else {
                // Calls tradeFailedStatus directly, because tradeFailedProcess would call cancel
                // on countDownTimer, which is still null on this path.
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 余额查询
     */
    public void requestTrxPurchase() {

        // Magnetic and IC cards differ in entry mode and PIN fields; a pin block of all F
        // characters selects the no-PIN entry code and sends no PIN or security fields. Only IC
        // cards add the card number, expiry, sequence number and field 55 data.
        UnionPayBean sendBean = new UnionPayBean();

        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                sendBean.setPosEntryModeCode("022");
            } else {
                sendBean.setPosEntryModeCode("021");
                sendBean.setPin(AppContext.pinBlock);
                sendBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                sendBean.setPosEntryModeCode("052");
            } else {
                sendBean.setPosEntryModeCode("051");
                sendBean.setPosPinCaptureCode("12");
                sendBean.setPin(AppContext.pinBlock);
                sendBean.setSecurityControlInfo("2000000000000000");
            }
            sendBean.setPan(AppContext.debitCardNoField2);
            sendBean.setDateExpiration(AppContext.validity);
            sendBean.setCardSequenceNumber(AppContext.panSerial);
            sendBean.setICSystemRelated(AppContext.field55);
            sendBean.setNetMngInfoCode("000");
            sendBean.setTerminalAbility("5");
            sendBean.setCardConditionCode("0");
        }

        // Fields from here on are set for every card type, including a type matching neither
        // branch above, which leaves the entry mode unset.
        sendBean.setProcessCode("310000");
        sendBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        sendBean.setPosConditionCode("00");
        sendBean.setTrack2(AppContext.track2Data);
        sendBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        sendBean.setCardAcceptorId(AppContext.getStoreCode());
        sendBean.setCurrencyCode("156");
        sendBean.setMsgTypeCode("01");
        sendBean.setBatchNo(AppContext.batchNo);
        sendBean.setOperator("01 ");

        ExtendPayBean<UnionPayBean> req = new ExtendPayBean<UnionPayBean>();
        req.setUnionPayBean(sendBean);
        req.setTransType(TransType.BALANCE); //余额查询

        try {
            //调用encoding进行8583打包
            byte[] message8583 = PosMessageEncoder.encoding(req, this);

            RequestTransBean requestBeanBS = new RequestTransBean();
            ResponseTransBean responseBeanBS = null;
            requestBeanBS.field5 = AppContext.getDevUniqueID();
            requestBeanBS.loginKey = AppContext.getLoginKey();
            requestBeanBS.macKey = AppContext.getMacKey();
            requestBeanBS.operatorCode = AppContext.getOperatorCode();
            requestBeanBS.setData(message8583);

            responseBeanBS = new BusinessBSImpl().send(requestBeanBS);

            // The outer responseCode is the transport-level result. The balance and the host
            // response code are read from the decoded 8583 message only when this is "00". Any
            // other code not listed below is reported as a generic failure.
            if ("00".equals(responseBeanBS.responseCode)) {
                // The decoder also receives this activity, and a MacCheckException raised while
                // decoding is sorted by errorType in the catch below.
                UnionPayBean receive = PosMessageDecoder.decoding(responseBeanBS.msg8583, this);

                responseCode = receive.getResponseCode();
                //获取响应码
                if ("00".equals(responseCode)) {
                    // The balance is read from the additional amount field only when the host code
                    // is "00".
                    cardBalance = formatBalance(receive.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {

                    // Any other host code is turned into display text through the code map, looked
                    // up for the balance transaction type.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);

                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }

            } else if ("01".equals(responseBeanBS.responseCode) || "02".equals(responseBeanBS.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseBeanBS.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        }  catch (TimeOutException e) {
            A.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            A.e("Trading failed-2", e);
            // errorType 1 gives the phone-side MAC message; every other value gives the 8583
            // message MAC text.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
        } catch (Exception e) {
            A.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    // ------------------交易成功处理------------
    private void tradeSuccessProcess() {
        sending = false;
        // Stops the countdown so onFinish cannot later replace the balance screen with a timeout
        // failure.
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(true);
        }
        tradeSuccessStatus();
    }

    // IC卡结束PBOC流程
    private void processIcCard(final boolean isSuccess) {
        // endPBOC runs on its own thread and its result code is ignored; only an exception is
        // reported, as TRADE_AFTER_FAILED.
        new Thread() {
            public void run() {
                try {
                    A.i("balance query, responseCode:" + responseCode);
                    AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                        @Override
                        public void result(int code) {
                        }
                    });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D31"));
                    A.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    // ------------------交易成功UI处理---------------
    private void tradeSuccessStatus() {
        // Replaces the whole content view, so views found in setupView no longer belong to the
        // screen afterwards.
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(cardBalance);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(format.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    private String formatBalance(String s) {
        // Keeps the last 12 characters and treats them as cents, so "000000012345" becomes 12345 /
        // 100 = 123.45 and returns "￥123.45". A string shorter than 12 characters throws, which
        // the catch in requestTrxPurchase turns into a generic failure.
        String s1 = s.substring((s.length() - 12), s.length());
        A.i("balance1=" + s1);
        double balance = Tools.parse(s1) / 100d;
        return "￥" + String.format("%.2f", balance);
    }

    // ---------交易失败----
    private void tradeFailedProcess(String reason) {
        sending = false;
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(false);
        }
        tradeFailedStatus(reason);
    }
    // ---------交易失败UI处理-----
    private void tradeFailedStatus(String reason) {
        // The layout is inflated again and setupView re-run, so this works after the result screen
        // or on first entry; the progress area is hidden and the result area shown.
        setContentView(R.layout.balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String failed = getResources().getString(R.string.balance_failed, reason);
        transactionResult.setText(failed);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }


    @Override
    public String generateMacWithPos(String waitMac) {
        // The listener runs asynchronously and only stores a successful MAC in oldMac; a failure
        // is logged with its reader error text.
        AppContext.newLandPos.getMAC(waitMac, new GetMACListener() {
            @Override
            public void result(String mac, int error) {
                if (error == 0) {
                    oldMac = mac;
                    A.i("get mac:" + oldMac);
                } else {
                    A.i("计算mac失败:" + AppContext.msgCodeMap.getByCode(error, CodeType.NL));
                }
            }
        });
        // Polls every 200 ms for at most 101 counted rounds, about 20 seconds, until oldMac holds
        // a value different from the last returned mac. If none arrives, the stored mac is
        // returned unchanged, null before the first success.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null == oldMac || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
                break;
            } catch (InterruptedException e) {
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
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
        // Both volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
                /*----------交易过程中屏蔽---------------------*/
        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is blocked with a toast until the handler has received an outcome.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else
                finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Fires when a minute passes with no outcome; the text is set to 0 since the last tick
            // may have shown 1.
            countDown.setText("0");
            if (countDownTimer != null)
                countDownTimer.cancel();
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59999 ms remaining shows 59.
            long l = millisUntilFinished / 1000;
            countDown.setText("" + l);
        }

    }

    @Override
    protected void onDestroy() {
        // Dropping the handler reference ends the activity's hold on it before the base class
        // tears down.
        handler = null;
        super.onDestroy();
    }
}
