/*
 * Runs one card payment transaction screen: on creation it checks the network, starts a visible
 * 60-second countdown and, on a worker thread, builds an ISO 8583 request from card data held in
 * AppContext, sends it and decodes the reply. The worker reports its outcome as a message code to
 * the main-thread handler, which swaps the in-progress layout for a result layout and, for IC
 * cards, runs a closing step on the card reader in another thread. The activity passes itself to
 * the encoder and decoder as the InteractWithPos implementation, whose generateMacWithPos asks the
 * reader for a MAC and polls a shared field for the answer. The sending flag blocks the Back key
 * until an outcome is shown, and requestDone lets the countdown keep restarting until the worker
 * has finished.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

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

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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

import java.io.UnsupportedEncodingException;

/**
 * Also acts as the click listener for the two result buttons and as the MAC provider for the
 * message encoder and decoder.
 */
public class STCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes posted to handler. All but TRADE_AFTER_FAILED lead to tradeAfterProcess, so a
     * failure reported by the IC closing step only updates the screen and does not start another
     * closing step.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
   
    private RelativeLayout payBackingLayout;
    private RelativeLayout paybackResultLayout;
    private MyCountDown mc;
    private TextView countDown, transactionResult;
    /**
     * oldMac is written by the reader callback and mac keeps the value last returned, so
     * generateMacWithPos accepts a result only when it differs from the previous one.
     */
    private String mac = null, oldMac = null;
    /**
     * Starts true so Back is refused from the first frame; every outcome path clears it before
     * showing a result.
     */
    private boolean sending = true;
    /**
     * Keeps "99" unless a reply is decoded, so processIcCard treats a request that never produced
     * a reply as not approved.
     */
    private String responseCode = "99";
    /**
     * Written by the worker thread in its finally block and read by the countdown on the main
     * thread.
     */
    private volatile boolean requestDone = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_transaction_layout);
        setupView();
        // Runs after setupView because the no-network branch of startBusiness writes to the result
        // views at once.
        startBusiness();
    }

    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    // 开始业务处理
    private void startBusiness() {
        // Without a network the trade fails immediately and no timer is created; mc stays null,
        // which is why both status methods check it before cancelling.
        if (MeTools.isNetAvail(this)) {
            // 60 seconds in total, ticking every second to update the on-screen countdown. If it
            // finishes while the request is still in flight, it starts again and waits for the reply.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // The send blocks until the server replies, so it runs off the main thread and reports
            // back only through handler.
            new Thread() {
                @Override
                public void run() {

                    sendTradeData();
                }
            }.start();
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    private void sendTradeData() {
        try {

            UnionPayBean unionPayBean = new UnionPayBean();
            // Only these two card types set an entry mode; any other value leaves those fields
            // unset and sends just the common ones below.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // When the PIN block equals this all-F value no PIN is attached: a different entry
                // mode code is used and the PIN and security control fields stay unset.
                if (("FFFFFFFFFFFFFFFF").equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if (("FFFFFFFFFFFFFFFF").equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                // IC cards additionally carry expiry, card sequence number and the chip data from
                // field55.
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // Fields common to every card type; the amount, trace number and batch come from
            // values stored earlier in AppContext.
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
            // The source batch field is filled with the ID number only in the isBigBankCCPB case.
            if(AppContext.isBigBankCCPB){
                unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
            }
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
            // The encoder receives this activity as its InteractWithPos, so any MAC it requests is
            // computed through generateMacWithPos on this worker thread, where polling does not
            // stall the screen.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            // The message carries PIN block and track data, so only its size is logged
            MeA.i("sendData length:" + sendData.length);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            MeA.i("ccpb trading send..");
            ResponseTransBean responseTransBean = new BusinessCCPBImpl().send(requestTransBean);

            // Two layers of result: the server's own code, then the response code inside the
            // decoded reply. For example server "00" with reply "00" posts TRADE_SUCCESS, while
            // server "00" with any other reply code is mapped through mEMsgCodeMap under
            // CodeType.CCPB to a failure message.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                responseCode = unionPayBean2.getResponseCode();
                if ("00".equals(unionPayBean2.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(unionPayBean2.getResponseCode(), CodeType.CCPB);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // An errorType of 1 is reported as a phone MAC error; every other type as an ISO 8583
            // message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        } finally {
            // Set on every exit path, including exceptions, so the countdown stops restarting and
            // can end the wait.
            requestDone = true;
        }
    }

    /**
     * Only IC cards need a closing step on the reader after the online result; magnetic cards go
     * straight to the result screen.
     */
    private void tradeAfterProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
    }

    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {

                try {
                    MeA.i("undo trading, responseCode:" + responseCode);
                    // The reader answers through this callback; on success it shows one of two
                    // prompts on the device, chosen by whether responseCode is "00".
                    AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                        @Override
                        public void onEndPBOCSuc() {
                            if ("00".equals(responseCode)) {
                                MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);

                            } else {
                                MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            }

                        }

                        @Override
                        public void onError(int arg0, String arg1) {
                            MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                            // A failed closing step overwrites the result text with a device
                            // error; ":F66" marks a callback error and ":F59" below marks an
                            // exception thrown while starting the call.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":F66") + getString(R.string.error_conform_order));
                        }

                    });
                } catch (Exception e) {
                    MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":F59") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }

            }
        }.start();
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views posted from either worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Each outcome flags the repayment data, history and card number for refresh on other
            // screens before the result is shown.
            sending = false;
            AppContext.needUpdatePayBackData = true;
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
            case TRADE_SUCCESS:
                // On success the closing step starts before the result is drawn; the failure cases
                // draw their message first.
                tradeAfterProcess();
                tradeSuccessStatus();
                break;
            case TRADE_FAILED:
                String errorMsg = (null == msg.obj) ? "" : (String) msg.obj;
                tradeFailedStatus(errorMsg);
                tradeAfterProcess();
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
            // The closing step has already run, so this case only shows its message.
            case TRADE_AFTER_FAILED:
                String errorMsg2 = (null == msg.obj) ? "" : (String) msg.obj;
                tradeFailedStatus(errorMsg2);
                break;
            }
        };

    };

    private void tradeSuccessStatus() {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Shared by every failure path, including the immediate no-network case where mc is still
     * null.
     */
    private void tradeFailedStatus(String errorMsg) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);

        // A null or empty message is formatted as an empty string, leaving only the generic
        // failure text.
        String show = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
        transactionResult.setText(show);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

    }

    /**
     * Drives the on-screen seconds and, on expiry, decides between waiting again and declaring a
     * timeout.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long interval) {
            super(millisInFuture, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59,400 ms left displays 59.
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // While the worker is still waiting for a reply, the full 60-second period starts over
            // instead of failing.
            if (!requestDone) {
                start();
                return;
            }
            if (mc != null) {
                mc.cancel();
            }
            // Marks the trade as failed on screen once the request has ended with no reply.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Both buttons reset the C821 device and close this screen; swipe_continue opens amount input
     * for a new trade, result_back returns to the main menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.swipe_continue:
            startActivity(new Intent(this, CCPBInputAmount.class));
            MeTools.resetDevice(MeDevizeType.C821);
            finish();
            break;
        case R.id.result_back:
            startActivity(new Intent(this, CCPBMain.class));
            MeTools.resetDevice(MeDevizeType.C821);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // Back is always consumed here: while a trade is in flight it only shows a toast,
        // otherwise it closes the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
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
     * The message arrives as a hex string and is converted to bytes before the reader computes the
     * MAC asynchronously.
     */
    @Override
    public String generateMacWithPos(String messageHexStr) {
        byte[] input = StringUtil.hexStr2Bytes(messageHexStr);
        AppContext.controller.calMac(0, input, new MPOSControllerCallback() {

            @Override
            public void onCalMACSuc(byte[] mac) {

                try {
                    // The reader's MAC bytes are read as ASCII text; a failed conversion leaves
                    // oldMac unchanged.
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int arg0, String arg1) {
                MeA.i("计算mac失败:" + arg0 + "," + arg1);

            }
        });
        // Poll until the device callback delivers a new MAC
        int i = 0;
        // Up to 101 waits of 200 ms, about 20.2 seconds. If no new MAC arrives in time, mac keeps
        // its previous value, which is null on the first call, and that value is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A result counts only when it differs from the last returned MAC, which tells a
                // fresh callback apart from a leftover one.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;

            } catch (InterruptedException e) {
                sending = false;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }


    @Override
    protected void onDestroy() {
        // Releases the handler reference together with the activity.
        handler = null;
        super.onDestroy();
    }
}
