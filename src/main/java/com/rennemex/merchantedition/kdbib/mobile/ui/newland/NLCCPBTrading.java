/*
 * Runs one credit-card payment from this screen. On creation it checks the network, starts a
 * 60-second on-screen countdown and starts a worker thread. The worker builds a UnionPayBean from
 * card and session data in AppContext, encodes it, sends it through BusinessCCPBImpl and decodes
 * the reply. The worker reports the outcome as a message code to handler on the main thread, which
 * swaps the progress layout for the result layout. For IC cards the handler then ends the card
 * session on another thread. The flags sending and requestDone let the back key and the countdown
 * tell whether the request is still running.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessCCPBImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBInputAmount;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBMain;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

/**
 * The activity is passed as the InteractWithPos argument to PosMessageEncoder.encoding and
 * PosMessageDecoder.decoding. That interface's generateMacWithPos asks the card device for a MAC.
 */
public class NLCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

    private TextView countDown;
    private TextView transactionResult;
    /**
     * Created only when the network is available, so it stays null on the offline path; the null
     * checks before cancel rely on this.
     */
    private MyCountDown mc;
    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;

    //操作成功
    private static final int TRADE_SUCCESS = 0;

    //操作失败
    private static final int TRADE_FAILED = -1;

    //结果不明,请确认是否完成交易
    private static final int TRADE_AFTER_FAILED = -101;

    //服务器计算MAC错误
    private static final int MAC_ERROR_PHONE = -6;

    // 超时
    private static final int TIME_OUT = -2;

    /**
     * Posted when a MacCheckException has an errorType other than 1.
     */
    private static final int MAC_ERROR_MSG8583 = -7;

    /**
     * mac holds the MAC last returned by generateMacWithPos, while oldMac holds the latest value
     * delivered by the device callback; a result counts as new only when the two differ.
     */
    private String mac = null;
    private String oldMac = null;

    /**
     * Starts true and becomes false once a result is shown or the network check fails; while true
     * the back key only shows a toast.
     */
    private boolean sending = true;
    /**
     * Written in the worker thread's finally block and read by the countdown on the main thread,
     * hence volatile.
     */
    private volatile boolean requestDone = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_ccpb_transaction_layout);

        setupView();

        // setupView must run first, because the offline path in startBusiness writes to the result
        // views straight away.
        startBusiness();

    }


    private void setupView() {

        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);

        //continue pay listener
        View continuePay = findViewById(R.id.swipe_continue);
        continuePay.setOnClickListener(this);

        //back to home page -> ccpb main
        View resultBack = findViewById(R.id.result_back);
        resultBack.setOnClickListener(this);

    }


    private void startBusiness() {

        if (MeTools.isNetAvail(this)) {

            // Counts 60 seconds in 1 s ticks. If it finishes while the request is still in flight,
            // it starts again and waits for the reply.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();

            // The send blocks on network I/O, so it runs off the main thread; results come back
            // only through handler.
            new Thread() {
                @Override
                public void run() {
                    sendTradeData();
                }
            }.start();

        } else {

            // Clearing sending lets the back key close the screen, since no request was started.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }

    }


    /**
     * Runs on the worker thread, and each path posts a result code to handler. The finally block
     * sets requestDone on every path, including exceptions.
     */
    private void sendTradeData() {

        try {

            UnionPayBean unionPayBean = new UnionPayBean();

            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

                // When the PIN block equals the all-F string, no PIN or security control info is
                // set and entry mode 022 is used; otherwise entry mode 021 carries the PIN block.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");

                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);

                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }

            } else if ("IC_CARD".equals(AppContext.cardType)) {

                // Same choice for chip cards: 052 without PIN, or 051 with the PIN block and PIN
                // capture code 12.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");

                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);

                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }


                // Only IC cards send the expiry date, card sequence number and the field55 chip
                // data.
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);

                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // These fields are set for every card type, including values of cardType that match
            // neither branch above.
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

            // Only when isBigBankCCPB is set is idNoForCCPB sent as the source batch number.
            if (AppContext.isBigBankCCPB) {
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

            byte[] buf = PosMessageEncoder.encoding(extendPayBean, this);

            // the message carries card track and PIN data, so only its size is logged
            MeA.i("sendData:" + buf.length);

            // The encoded bytes are wrapped with the device ID, login key, MAC key and operator
            // code for the transport layer.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(buf);

            MeA.i("ccpb trading send..");

            // A blocking call; a TimeOutException from it lands in the first catch below.
            ResponseTransBean responseTransBean = new BusinessCCPBImpl().send(requestTransBean);

            // Success needs two checks: the transport responseCode must be "00", and the decoded
            // 8583 response code must also be "00". A non-"00" inner code is mapped to text
            // through mEMsgCodeMap with CodeType.CCPB.
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean payBackBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);

                if ("00".equals(payBackBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

                } else {
                    String msg = AppContext.mEMsgCodeMap.getByCode(payBackBean.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);

                }


            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));

            } else if ("10".equals(responseTransBean.responseCode)) {

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));

            }


        } catch (TimeOutException e) {

            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);

        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);

            // errorType 1 maps to MAC_ERROR_PHONE; any other value maps to MAC_ERROR_MSG8583.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        } finally {
            requestDone = true;
        }

    }


    /**
     * Created during activity construction on the main thread, so handleMessage may touch views.
     * Every message first clears sending and flags the pay-back data and history for refresh,
     * whatever the result.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            sending = false;
            AppContext.needUpdatePayBackData = true;

            AppContext.whichCardNo = AppContext.creditCardNoField48;

            AppContext.needUpdatePayBackHistory = true;
            String errorMsg;

            switch (msg.what) {

                // The IC session is ended before the success view is shown.
                case TRADE_SUCCESS:
                    tradeAfterProcess();
                    tradeSuccessStatus();
                    break;

                case TRADE_FAILED:
                    // The worker may post without an object, so a null obj becomes an empty
                    // string.
                    errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorMsg);
                    tradeAfterProcess();
                    break;

                // processIcCard itself posts this code when endPBOC throws, so tradeAfterProcess
                // is not called again here; calling it would start another endPBOC attempt.
                case TRADE_AFTER_FAILED:
                    errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorMsg);
                    break;

                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    tradeAfterProcess();
                    break;

                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    tradeAfterProcess();
                    break;

                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    tradeAfterProcess();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Only chip cards have a device session to close; magnetic swipes need nothing after the
     * trade.
     */
    private void tradeAfterProcess() {

        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }

    }


    /**
     * endPBOC runs on its own thread, and its result code is only logged. If the call throws, the
     * screen shows the device error tagged D61 together with the confirm-order text.
     */
    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    AppContext.newLandPos.endPBOC(new EndPBOCListener() {

                        @Override
                        public void result(int resultCode) {
                            if (resultCode == 0) {
                                // 成功
                                MeA.i("ccpbtrading, endPBOC succ");
                            } else {
                                // 失败
                                MeA.i("ccpbtrading, endPBOC fail");
                            }
                        }
                    });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D61") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            };
        }.start();

    }


    /**
     * Cancelling the countdown keeps onFinish from later overwriting the success view with a
     * timeout message.
     */
    private void tradeSuccessStatus() {

        sending = false;

        if (mc != null)
            mc.cancel();

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(this.getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);

    }


    /**
     * Runs on the main thread, from handler, from onFinish and from the offline path in
     * startBusiness. A null or empty errorInfo is formatted as an empty string.
     */
    private void tradeFailedStatus(String errorInfo) {

        sending = false;

        if (mc != null)
            mc.cancel();

        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        String errorInfoResult = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(errorInfo) ? "" : errorInfo);
        transactionResult.setText(errorInfoResult);
        transactionResult.setTextColor(this.getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

    }


    //click listener
    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        Intent intentTo;

        // Both buttons reset the ME30 device and close this screen. Continue opens
        // CCPBInputAmount, and back opens CCPBMain.
        if (viewId == R.id.swipe_continue) {
            //success, continue pay
            intentTo = new Intent(this, CCPBInputAmount.class);
            startActivity(intentTo);
            MeTools.resetDevice(MeDevizeType.ME30);
            this.finish();

        } else if (viewId == R.id.result_back) {
            intentTo = new Intent(this, CCPBMain.class);
            startActivity(intentTo);
            MeTools.resetDevice(MeDevizeType.ME30);
            this.finish();
        }

    }

    //回退键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Back is always consumed; it closes the screen only after sending is false.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Sends input to the newland device and polls for the callback's result. It sleeps in a loop
     * for up to about 20 seconds, so it must not run on the main thread.
     */
    @Override
    public String generateMacWithPos(String input) {

        AppContext.newLandPos.getMAC(input, new GetMACListener() {
            @Override
            public void result(String mac2, int errorCode) {

                if (errorCode == 0) {
                    oldMac = mac2;
                    MeA.i("get mac:" + oldMac);

                } else {

                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(Integer.valueOf(errorCode), CodeType.NL));
                }
            }
        });

        // waitCount runs from 0 to 100, giving 101 checks of 200 ms each, about 20.2 s. An
        // interrupted sleep skips the increment. If no new value arrives, mac keeps its previous
        // value, null on the first call, and that is returned.
        int waitCount = 0;

        // poll until the device callback delivers a new MAC
        while (waitCount <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A delivered MAC is taken when it is non-null and differs from the one returned
                // last time; it is then copied into mac.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }

                waitCount++;

            } catch (InterruptedException e) {
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }


    @Override
    protected void onDestroy() {
        // Clearing handler here means posts made after destruction no longer reach this handler.
        handler = null;
        super.onDestroy();
    }


    /**
     * Drives the seconds label and restarts itself while the request is still in flight.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onTick(long millisUntilFinished) {
            // For example, 45,300 ms left gives 45.
            long millisDown = millisUntilFinished / 1000;
            countDown.setText("" + millisDown);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // While the worker has not finished, the timer starts another 60-second round instead
            // of reporting a timeout.
            if (!requestDone) {
                start();
                return;
            }
            if (mc != null) {
                mc.cancel();
            }

            // Reached only when the request has finished and no result view has cancelled the
            // timer; the network timeout text is then shown.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }


}
