/*
 * Runs a bank-card balance inquiry on one screen. It checks the network and the Bluetooth link to
 * the reader, then starts a 60-second countdown. A worker thread builds an ISO 8583 balance
 * request from the card data held in AppContext, sends it, decodes the reply and posts an outcome
 * code to a Handler, which on the main thread draws either the balance layout or the failure
 * layout. During encoding this activity can supply MACs through generateMacWithPos, which asks the
 * reader for a MAC and polls a shared field until a new value appears. For IC cards, endPBOC is
 * called on the reader after a success or a failure.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 查询余额
 */
public class NLBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

    /**
     * balancingLayout holds the in-progress view with the countdown, and balanceResultLayout holds
     * the failure message; tradeFailedStatus hides the first and shows the second.
     */
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private TextView       countDown;
    private TextView       transactionResult;
    private Button         resultBack;
    /**
     * Written by the worker thread just before TRADE_SUCCESS is posted, then read on the main
     * thread by tradeSuccessStatus, so it is set by the time it is displayed.
     */
    private String         cardBalance;

    /**
     * Message codes that the worker threads post to the handler; TRADE_AFTER_FAILED is posted only
     * by processIcCard, once the first outcome has already been handled.
     */
    private static final int TRADE_SUCCESS     = 0;   // 交易成功
    private static final int TRADE_FAILED      = -1;  // 交易失败
    private static final int TRADE_AFTER_FAILED  = -101;  // 后续交易失败

    private static final int TIME_OUT                  = -2;    // 交易超时
    private static final int MAC_ERROR_PHONE            = -6;    // 手机验证mac出错
    private static final int MAC_ERROR_MSG8583          = -7;    // 验证8583 的mac出错

    /**
     * Response code from the decoded 8583 reply, kept so that processIcCard can log it later.
     */
    private String responseCode;

    /**
     * Stays null unless both the network and the Bluetooth checks pass; it is created before the
     * worker starts, so it is set whenever a handler message reaches timer.cancel().
     */
    private MyCountDown timer;

    /**
     * Starts true and is cleared when the handler receives any message; onKeyDown reads it to
     * decide whether the back key may close the screen.
     */
    private boolean sending = true;    // 是否正在发送交易

    /**
     * The reader callback writes oldMac, and mac is the last value returned; generateMacWithPos
     * treats oldMac differing from mac as a fresh result, so the values carry over between calls.
     */
    private String oldMac = null;
    private String mac    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);

        // The views must be bound before startBusiness, because its failure paths write into them
        // right away.
        setupView();

        startBusiness();
    }

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);

        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
    }

    private void startBusiness() {
        // Without a network, the failure layout is shown at once, and no timer or worker thread is
        // started.
        if (!MeTools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }

        boolean isBt = MeTools.checkBtLink(MeDevizeType.ME30);

        if (isBt) {
            // 60,000 ms in total with a tick every 1,000 ms; for example, 59,400 ms remaining
            // shows 59.
            timer = new MyCountDown(1000 * 60, 1000);
            timer.start();

            sending = true;
            // The send, the reply wait and the MAC polling all block, so they run off the main
            // thread, and results return only through the handler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        requestTrxPurchase();
                    } catch (Exception e) {
                        // This catches exceptions thrown while the request bean is built, which
                        // happens before requestTrxPurchase's own try block; failures after that
                        // point are reported inside that method.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_call_dev, ":D28"));
                    }
                }
            }.start();
        } else {
            tradeFailedStatus(getString(R.string.device_out));
        }
    }

    /**
     * Created on the main thread, so onTick and onFinish also run there and may touch views.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 1,999 ms remaining shows 1.
            long sec = millisUntilFinished / 1000;
            countDown.setText("" + sec);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (timer != null) {
                timer.cancel();
            }

            // Time running out only redraws the failure screen; the worker thread keeps running,
            // and a reply that arrives later still reaches the handler.
            tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }

    /**
     * 	余额查询
     */
    public void requestTrxPurchase() {
        UnionPayBean unionPayBean = new UnionPayBean();

        // Only the two card-type strings add fields; any other card type sends just the common
        // fields set below.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // An all-F pin block takes the branch that sets no PIN fields; otherwise the PIN block
            // and the security control info are added.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");//安全控制信息
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {    // 免密
                unionPayBean.setPosEntryModeCode("052");
            } else {

                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");//安全控制信息
            }
            // Only IC cards carry the PAN, expiry date, card sequence number and field-55 chip
            // data; magnetic cards rely on the track 2 set below.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        // These fields are common to both card types: processing code, trace number, track 2,
        // terminal and merchant IDs, currency and batch.
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        extendPayBean.setTransType(TransType.BALANCE);//余额查询

        try {
            // The activity is passed in as the InteractWithPos, so the encoder can reach its
            // methods such as generateMacWithPos.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean reqBean = new RequestTransBean();
            reqBean.field5 = AppContext.getDevUniqueID();
            reqBean.loginKey = AppContext.getLoginKey();
            reqBean.macKey = AppContext.getMacKey();
            reqBean.operatorCode = AppContext.getOperatorCode();// 操作员编号
            reqBean.setData(data8583);

            // 发送请求
            ResponseTransBean resBean = new BusinessBSImpl().send(reqBean);

            // 处理返回结果
            if ("00".equals(resBean.responseCode)) {
                // 调用8583SDK 进行数据处理
                UnionPayBean u = PosMessageDecoder.decoding(resBean.msg8583, this);

                responseCode = u.getResponseCode();

                //交易成功
                if ("00".equals(responseCode)) {
                    // A 00 in the 8583 reply means success, and the balance is taken from the
                    // additional-amount field.
                    cardBalance = formatBalance(u.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Any other 8583 code is turned into display text through the message-code
                    // map, using the BALANCE code type.
                    String text = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, text);
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                // 手机验证mac出错
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(resBean.responseCode)) {
                //超时
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }

        } catch (TimeOutException e) {     // 发送 接收超时
            MeA.e("Trading failed-2",e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {    // 8583验证出错
            MeA.e("Trading failed-2",e);
            // errorType 1 maps to the phone MAC error, and every other value maps to the 8583 MAC
            // error.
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
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there; a code not listed below only clears sending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;

            switch (msg.what) {
                case TRADE_SUCCESS:     // 交易成功
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:      // 交易失败
                    // A null message body is shown as an empty reason inside the failure text.
                    tradeFailedProcess(msg.obj == null ? "" : (String)msg.obj);
                    break;
                case TRADE_AFTER_FAILED:    // 后续交易失败
                    // This goes straight to tradeFailedStatus because tradeFailedProcess would
                    // start another endPBOC thread for IC cards.
                    tradeFailedStatus(msg.obj == null ? "" : (String)msg.obj);
                    break;
                case TIME_OUT:      // 交易超时
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;

                case MAC_ERROR_PHONE:     // 手机验证mac出错
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;

                case MAC_ERROR_MSG8583:   // 验证8583 的mac出错
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * 交易成功 处理
     */
    private void tradeSuccessProcess() {
        sending=false;
        // The timer is cancelled so that onFinish cannot overwrite the result screen.
        timer.cancel();

        // endPBOC runs on its own thread, so the result screen below is drawn without waiting for
        // the reader.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(true);
        }

        tradeSuccessStatus();
    }

    private void processIcCard(final boolean isSuccess) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MeA.i("balance query, responseCode:"+responseCode);
                    // The listener ignores the reader's result code; only an exception thrown by
                    // endPBOC leads to TRADE_AFTER_FAILED with ":D31".
                    AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                        @Override
                        public void result(int i) {

                        }
                    });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D31"));
                    MeA.e("onlineDataProcess error:", e);
                }

            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // This swaps in a new layout, so the view fields bound by setupView no longer refer to
        // views on screen.
        setContentView(R.layout.me_balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));

        ((TextView) findViewById(R.id.balance)).setText(cardBalance);

        // The timestamp is the device's local time at the moment of display, not a time taken from
        // the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    private String formatBalance(String balance) {
        // Keeps the last 12 characters as an amount in cents; for example, "000000012345" becomes
        // 12345 / 100, shown as "￥123.45". A string shorter than 12 characters throws, which is
        // caught in requestTrxPurchase and reported as error_other_code.
        String  balance1 = balance.substring(balance.length() - 12, balance.length());
        MeA.i("balance1="+balance1);
        String balance2 = String.format("%.2f", Double.parseDouble(balance1) / 100);
        return "￥"+balance2;
    }

    private void tradeFailedProcess(String msg) {
        sending = false;
        // The timer must be cancelled, as on the success path, so that the countdown cannot redraw
        // the screen again.
        timer.cancel();

        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard(false);
        }

        tradeFailedStatus(msg);
    }

    private void tradeFailedStatus(String msg) {

        // Re-inflating the layout and re-binding the views makes the fields point at views on
        // screen, whichever layout was showing before.
        setContentView(R.layout.me_balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);

        // The failure reason is substituted into the balance_failed format string.
        String text = getResources().getString(R.string.balance_failed, msg);
        transactionResult.setText(text);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public String generateMacWithPos(String data) {
        // getMAC answers through a callback; on success it stores the MAC in oldMac, and on
        // failure it only logs, leaving oldMac unchanged.
        AppContext.newLandPos.getMAC(data, new GetMACListener() {
            @Override
            public void result(String mac, int result) {
                if (result == 0) {
                    oldMac = mac;
                    MeA.i("get mac:" + oldMac);
                } else {
                    String text = AppContext.mEMsgCodeMap.getByCode(result, CodeType.NL);
                    MeA.i("计算mac失败:" + text);
                }
            }
        });

        // 轮询等待新的mac
        int i = 0;
        // The loop waits for up to 101 sleeps of 200 ms each, about 20.2 s, that are not
        // interrupted; if no new MAC appears, it returns the previous mac, which is null on the
        // first call.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac"+oldMac+",mac:"+mac);

                // A MAC counts as new only when it differs from the one returned last time; if the
                // reader returns the same value, the loop waits out its full time.
                if(oldMac!=null && !oldMac.equals(mac)){
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断的等待不计次数
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View view) {
        // Both the header back button and the return button on the result screen just close the
        // activity.
        switch (view.getId()) {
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

        // Both volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {  // 返回

            // While sending is still true, the back key only shows a toast, so the screen cannot
            // close mid-transaction.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		// The field is cleared before the base teardown; worker threads that are still running
		// read this field when they post.
		handler = null;
		super.onDestroy();
	}

}
