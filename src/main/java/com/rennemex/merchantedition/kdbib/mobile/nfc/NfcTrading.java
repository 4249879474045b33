/*
 * Sends an NFC card purchase to the host on a worker thread while a 60-second countdown runs on
 * screen, and routes the outcome back to the UI through a Handler. onCreate checks the network,
 * starts the timer and the thread; sendTradeData builds the request, stores the host's answer in
 * response and posts a result code. The handler clears sending, cancels the timer, and either
 * opens NFCSign with the host's reference data or switches the screen to its failure layout. The
 * sending flag is shared by the Back key, the timer's onFinish and the failure path, and stays
 * true until a result is handled.
 */
package com.rennemex.merchantedition.kdbib.mobile.nfc;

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
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestNfcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseNfcTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessNfcPayImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.NfcConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

/**
 * The NFC purchase: the card that UINfcPay read (AppContext: card number, track 2, expiry, card
 * sequence number, field 55, the PIN block under the NFC PIN key) and the amount go to the host
 * (BusinessNfcPayImpl); an approval goes on to NFCSign for the signature.
 */
public class NfcTrading extends Activity implements View.OnClickListener {
    /**
     * Result codes posted from the worker thread; handleMessage switches on them, and any other
     * value only clears sending and cancels the timer.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TIME_OUT = -200;

    private Button swipeContinue;
    private TextView tradeTitle, failLabel, failReason, second, secondLabel, countDownLabel;
    private ImageView transactionResult;
    private RelativeLayout contentRL;
    private MyCountDown mc;
    /**
     * Starts true so Back is refused from the moment the screen opens until a result or the
     * no-network failure clears it.
     */
    private boolean sending = true;
    /**
     * Written by the worker thread before it posts TRADE_SUCCESS, so the handler reads the answer
     * that produced that message.
     */
    private ResponseNfcTransBean response;

    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the value, so 1500 ms remaining shows as 1.
            second.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before the switch so every result, success or failure, releases the Back key
            // and stops the countdown.
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(NfcTrading.this, NFCSign.class);
                    intent.putExtra("retrievalReferenceNumber", response.retrievalReferenceNumber);
                    // Settlement date and retrieval reference number are joined with no separator
                    // to form this value.
                    intent.putExtra("uniqueSrc", response.dateSettlement + response.retrievalReferenceNumber);
                    intent.putExtra("field55ForSign", response.field55ForSign);
                    startActivity(intent);
                    // This screen is finished after NFCSign starts, so leaving the signature
                    // screen does not return here.
                    finish();
                    break;
                case TRADE_FAILED:
                    // A failure with no detail text shows an empty reason rather than the word
                    // null.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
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
        // Without a network no timer or thread is started; tradeFailedStatus then clears sending
        // so Back works at once.
        if (MeTools.isNetAvail(this)) {
            // 60 000 ms in total with a tick every 1 000 ms.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * The card fields joined by "|": card number, amount, track 2, expiry, card sequence number,
     * field 55, PIN block (empty when the holder typed none).
     */
    private void sendTradeData() {
        try {
            // Only the PIN block is mapped from null to empty; the seven values always give six
            // "|" separators, so an empty PIN leaves the string ending in "|".
            String cardInfo = TextUtils.join("|", new String[]{AppContext.debitCardNoField2, AppContext.amount,
                    AppContext.track2Data, AppContext.validity, AppContext.panSerial, AppContext.field55,
                    AppContext.pinBlock == null ? "" : AppContext.pinBlock});
            RequestNfcBean request = new RequestNfcBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            // field 6 of the 0050 message, the card's error information: none, UINfcPay opens
            // this screen only after a read without error
            request.errRes = "00";
            request.setData(cardInfo, 0);
            response = new BusinessNfcPayImpl().send(request);
            // "00" counts as approval; "01" and "02" show the phone MAC error text; any other code
            // is shown as the code and the host's error text joined by "|", so code "05" with text
            // "x" shows "05|x".
            if ("00".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
            } else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, response.responseCode + "|" + response.errorMsg);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (Exception e) {
            MeA.e("nfc trade err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    private void tradeFailedStatus(String str) {
        // Orders are flagged for refresh on failure too, the same as on success.
        AppContext.updateOrders = true;
        sending = false;
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        // The result layout replaces the countdown: the timer labels are hidden and the continue
        // button and failure reason appear.
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        failReason.setText(str);
    }

    @Override
    public void onClick(View v) {
        // Continuing reopens NfcConsumeScreen for a new card and closes this screen.
        if (v.getId() == R.id.swipe_continue) {
            startActivity(new Intent(this, NfcConsumeScreen.class));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once sending is false, Back does the same as the continue button; while sending it only
        // shows a toast and the key is still consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(this, NfcConsumeScreen.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching views after the activity is
        // gone.
        if (mc != null) {
            mc.cancel();
        }
        // A worker thread that finishes after this point calls sendMsgToHandler with null.
        handler = null;
        super.onDestroy();
    }
}
