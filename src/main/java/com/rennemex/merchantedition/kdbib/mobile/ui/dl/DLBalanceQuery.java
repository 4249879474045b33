/*
 * Runs a card balance query from a Bluetooth-linked card reader. It checks the network and the
 * device link, starts a 60-second on-screen countdown, and then builds, sends and decodes an ISO
 * 8583 balance request on a worker thread. Worker threads report back only through messages to
 * `handler`, which picks either the result screen or the failure screen. For IC cards, the host
 * response code is then handed back to the reader. The encoder and decoder receive this activity
 * as their `InteractWithPos`, so `generateMacWithPos` can block a worker thread while the reader
 * computes a MAC.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DL 设备余额查询
 */

public class DLBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

    private RelativeLayout balanceResultLayout;
    private RelativeLayout balancingLayout;
    private TextView transactionResult;
    private Button resultBack;
    private TextView countDown;
    /**
     * Host response code from the decoded reply; `processIcCard` reads it later, so it must be set
     * before a success or failure message is handled.
     */
    private String responseCode;
    /**
     * Written on the worker thread before `TRADE_SUCCESS` is posted, so it is ready by the time
     * `tradeSuccessStatus` reads it on the UI thread.
     */
    private String cardBalance;
    /**
     * Null when `startBusiness` fails its checks before the timer is created.
     */
    private MyCountDown mc;
    /**
     * Values of `Message.what` that `handler` switches on; `TRADE_AFTER_FAILED` is posted only
     * after the main request has already ended.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    /**
     * Latest MAC from the reader callback; `mac` is the value last returned, and a new result
     * counts only when it differs from it.
     */
    private String oldMac = null;
    private String mac = null;
    /**
     * Written by the reader's error callback and read by the polling loop in `generateMacWithPos`,
     * which run on different threads.
     */
    private volatile boolean macFailed = false;
    /**
     * While true, the back key only shows a toast; every handled message clears it.
     */
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        // Views must be bound before `startBusiness`, because a failed pre-check draws the failure
        // text straight away.
        setupView();
        startBusiness();
    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DLBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(it);
                finish();
            }
        });
    }


    /**
     * Runs the network check first and the reader link check second, so only the first failing
     * condition is shown. The countdown starts only when both pass.
     */
    private void startBusiness() {
        // 交易之前的一些基本状况检查
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
        } else if (!MeTools.checkBtLink(MeDevizeType.DL)) {
            tradeFailedStatus(getString(R.string.device_out));
        } else {
            // Sixty seconds in one-second ticks; if no result cancels it first, `onFinish`
            // replaces the screen with a timeout failure.
            mc = new MyCountDown(60000, 1000);
            mc.start();
            sending = true;
            // The network call and the MAC polling block, so they run off the UI thread; any
            // exception that escapes is turned into a failure message.
            new Thread() {
                public void run() {
                    try {
                        requestTrxPurchase();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                ":E27");
                    }
                }
            }.start();
        }
    }
    /**
     * Takes card data, PIN block and terminal ids from `AppContext`, and the card type decides
     * which fields are filled. There are two layers of response codes: the platform's
     * `res.responseCode`, and the code inside the decoded 8583 reply. Only when both are "00" does
     * the query succeed.
     */
    public void requestTrxPurchase() {
        UnionPayBean request = new UnionPayBean();
        request.setProcessCode("310000");
        request.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        request.setPosConditionCode("00");
        request.setTrack2(AppContext.track2Data);
        request.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        request.setCardAcceptorId(AppContext.getStoreCode());
        request.setCurrencyCode("156");
        request.setMsgTypeCode("01");
        request.setBatchNo(AppContext.batchNo);
        request.setOperator("01 ");

        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When the PIN block equals this fixed value, no PIN or security info is attached and
            // a different entry mode is sent.
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                request.setPosEntryModeCode("022");
            }else {
                request.setPosEntryModeCode("021");
                request.setPin(AppContext.pinBlock);
                request.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                request.setPosEntryModeCode("052");
            }else {
                request.setPosEntryModeCode("051");
                request.setPosPinCaptureCode("12");
                request.setPin(AppContext.pinBlock);
                request.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards carry the PAN, expiry, card sequence number and chip data.
            request.setPan(AppContext.debitCardNoField2);
            request.setDateExpiration(AppContext.validity);
            request.setCardSequenceNumber(AppContext.panSerial);
            request.setICSystemRelated(AppContext.field55);
            request.setNetMngInfoCode("000");
            request.setTerminalAbility("5");
            request.setCardConditionCode("0");
        }

        ExtendPayBean body = new ExtendPayBean();
        body.setUnionPayBean(request);
        body.setTransType(TransType.BALANCE);

        try {
            // Encoding and decoding get `this`, so any MAC needed along the way goes through
            // `generateMacWithPos`.
            byte[] data = PosMessageEncoder.encoding(body, this);
            RequestTransBean req = new RequestTransBean();
            req.field5 = AppContext.getDevUniqueID();
            req.loginKey = AppContext.getLoginKey();
            req.macKey = AppContext.getMacKey();
            req.operatorCode = AppContext.getOperatorCode();
            req.setData(data);
            BusinessBSImpl bs = new BusinessBSImpl();
            ResponseTransBean res = bs.send(req);
            if ("00".equals(res.responseCode)) {
                UnionPayBean rtnBean = PosMessageDecoder.decoding(
                        res.msg8583, this);
                responseCode = rtnBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    cardBalance = formatBalance(rtnBean
                            .getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Turns the host code into a readable reason using the balance-specific code
                    // table.
                    String msg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
                }
            } else if ("01".equals(res.responseCode)
                    || "02".equals(res.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(res.responseCode)) {//平台请求超时
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // An error type of 1 is reported as a phone-side MAC error; every other value is
            // reported as an 8583 message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Runs on the UI thread and is the only place where worker results touch views. Every branch
     * clears `sending` first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                // Only redraws the failure text, without cancelling the timer or calling
                // `processIcCard` again. `processIcCard` itself posts this code, so re-running it
                // here would loop.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((null == msg.obj) ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(
                            getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(
                            getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * Cancels the countdown so that `onFinish` cannot later overwrite the result screen.
     */
    private void tradeSuccessProcess() {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            // Starts on its own thread, and the result screen is drawn without waiting for it.
            processIcCard();
        }
        tradeSuccessStatus();
    }

    /**
     * Passes the host response code back to the reader through `onlineDataProcess`. A successful
     * callback does nothing, while an error or exception posts `TRADE_AFTER_FAILED` with the
     * device error number appended.
     */
    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData pBOCOnlineData = new PBOCOnlineData();
                    pBOCOnlineData.authRespCode = responseCode;
                    AppContext.dlController.onlineDataProcess(pBOCOnlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {

                        }

                        @Override
                        public void onError(int i, String s) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E30#") + i);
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
        // Swaps in a different layout, so the views bound in `setupView` no longer appear on
        // screen.
        setContentView(R.layout.me_balance_query_result);
        TextView mainHeadTitle = (TextView) findViewById(R.id.main_head_title);
        mainHeadTitle.setText(getString(R.string.yecx_result_title));
        TextView balance = (TextView) findViewById(R.id.balance);
        balance.setText(cardBalance);
        TextView balanceTime = (TextView) findViewById(R.id.balance_time);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        balanceTime.setText(str);
        TextView balanceCardno = (TextView) findViewById(R.id.balance_cardno);
        balanceCardno.setText(AppContext.debitCardNoForShow);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * Keeps the last 12 characters as an amount in minor units and divides by 100. For example,
     * "000000012345" parses to 12345 and gives "￥123.45" with the U+FFE5 sign. A string shorter
     * than 12 characters makes `substring` throw.
     */
    private String formatBalance(String balance) {
        int start = balance.length() - 12;
        int end = balance.length();
        String balanceInt = balance.substring(start, end);
        double b = Double.parseDouble(balanceInt);
        return "\uffe5" + String.format("%.2f", b / 100);
    }

    /**
     * Used for failures of the request itself: it stops the timer and, for IC cards, still reports
     * the response code to the reader.
     */
    private void tradeFailedProcess(String msg) {
        sending = false;
        mc.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeFailedStatus(msg);

    }

    private void tradeFailedStatus(String msg) {
        // Reloads the query layout and binds the views again, because the success layout or an
        // earlier call may have replaced the views held in the fields.
        setContentView(R.layout.me_balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String message = getResources().getString(R.string.balance_failed, msg);
        transactionResult.setText(message);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }


    @Override
    public String generateMacWithPos(String str) {
        macFailed = false;
        // Appends 16 hex zeros (8 bytes) to the input before sending it to the reader; the result
        // arrives asynchronously in the listener.
        AppContext.dlController.calculateMac(MeTools.hexString2ByteArray(str + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                oldMac = DCCharUtils.showResult16Str(bytes);
            }

            @Override
            public void onError(int i, String s) {
                macFailed = true;
            }
        });
        // 轮询等待设备回传新的 MAC，一次被中断不计入次数
        int i = 0;
        // Checks every 200 ms for up to 101 counted rounds, about 20 seconds. It returns null as
        // soon as the reader reports an error, and stops early once a MAC different from the last
        // returned one arrives. If the reader sends the same value as before, the wait runs out
        // and that stored value is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    return null;
                }
                if (oldMac == null) {
                    i++;
                    continue;
                }
                if (!oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }
        return mac;
    }

    @Override
    public void onClick(View arg0) {
        // Both buttons go to the navigation screen on its tool page and close this activity.
        switch (arg0.getId()) {
            case R.id.balance_return:
                Intent it = new Intent(DLBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(it);
                finish();
                break;
            case R.id.main_head_back:
                Intent intent = new Intent(DLBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(DLBalanceQuery.this, getString(R.string.trading));
            } else {
                Intent it = new Intent(DLBalanceQuery.this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(it);
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Posting to `handler` after this point would hit a null reference, so worker threads that
        // are still running must not outlive the activity.
        handler = null;
        super.onDestroy();
    }

    /**
     * Shows whole seconds left; for example, 59500 ms displays as 59.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long miss = millisUntilFinished / 1000;
            countDown.setText(miss + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            // Cancels the timer that is already finishing, then shows the operator-timeout failure
            // whether or not the request is still running.
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

}
