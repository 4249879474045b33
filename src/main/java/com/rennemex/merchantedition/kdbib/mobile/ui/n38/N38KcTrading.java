/*
 * Runs a card purchase as soon as the screen opens and routes the outcome to a signature or
 * failure screen. onCreate calls trade(), which checks the network and device, then startTrade()
 * starts a 60-second countdown and a worker thread running sendTradeData(). That method builds an
 * ISO 8583 purchase from AppContext values, encodes it, sends it through BusinessKcAccountImol and
 * decodes the reply. Every result from the worker, the countdown or the device MAC callback is
 * posted to one Handler, which stops the timer and opens the next screen. isSending is shared by
 * the worker, the handler and the back key. As an InteractWithPos it also produces a MAC by asking
 * the POS device and polling for the callback's answer.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * POS 刷卡交易界面*/
public class N38KcTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Handler message codes: a TRADE_SUCCESS message carries the settlement date joined to the
     * reference number in obj, and a TRADE_FAILED message carries the error text in obj.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * Set true just before the worker starts and cleared by the handler on any result; it blocks a
     * second start and stops the back key from leaving mid-trade.
     */
    private boolean isSending;
    private TextView second;
    private MyCountDown mc;
    /**
     * mac holds the value last returned by generateMacWithPos, and oldMac is written by the device
     * callback; the polling loop compares the two to detect a fresh answer.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Written by the worker thread before TRADE_SUCCESS is posted, then read by the handler on the
     * main thread.
     */
    private String retrievalReferenceNumber;

    /**
     * Created in a field initializer with no Looper, so it runs on the thread that builds the
     * activity (the main thread); worker and timer outcomes all end up here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so both outcomes clear the sending flag, flag orders for
            // refresh and cancel the countdown, which keeps onFinish from posting a second
            // failure.
            isSending = false;
            AppContext.updateOrders = true;
            if (null != mc) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    Intent intent = new Intent(N38KcTrading.this, N38Sign.class);
                    intent.putExtra("signFlag", 2);
                    // uniqueSrc is the date-plus-reference string built by the worker, e.g. "0415"
                    // + "123456789012" gives "0415123456789012".
                    intent.putExtra("uniqueSrc", (String) msg.obj);
                    intent.putExtra("retrievalReferenceNumber", N38KcTrading.this.retrievalReferenceNumber); // sys ref no.
                    intent.putExtra("activity_flag", "kc");
                    startActivity(intent);
                    finish();
                    break;
                case TRADE_FAILED:
                    // A failure posted with no text becomes an empty message instead of a null
                    // extra.
                    String errMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errMsg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        // There is no start button; the trade begins as soon as the layout is set.
        trade();
    }

    /**
     * start trade.
     */
    private void trade() {
        // Network is checked before device presence, and each failed check posts TRADE_FAILED with
        // its own message without starting the timer or thread.
        if (MeTools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startTrade();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    private void startTrade() {
        // Only the first call while idle starts a timer and thread, so a repeated call cannot send
        // the purchase twice.
        if (!isSending) {
            // 60000 ms total with a 1000 ms tick gives a countdown of about 60 displayed seconds.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();

            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        sendTradeData(); // start trade.
                    } catch (Exception e) {
                        // sendTradeData catches Exception inside its encode-and-send block, so
                        // ":N29" comes only from exceptions thrown while the request beans are
                        // being filled.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }
            }.start();
        }
    }

    /**
     * Replaces this screen with the shared result screen in fail mode and passes the error text
     * along.
     */
    private void tradeFailedStatus(String errMsg) {
        Intent intent = new Intent(N38KcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail"); // success / fail
        intent.putExtra("errMsg", errMsg);
        startActivity(intent);
        finish();
    }

    /**
     * init view.
     */
    private void setupView() {
        second = (TextView) findViewById(R.id.second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue: {
                // A VIP flag of "S" or "Y" leads back to the VIP consume screen with the stored
                // VIP content; any other flag leads to the plain one.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(N38KcTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(N38KcTrading.this, ConsumeScreen.class));
                }
                finish();
                break;
            }
            case R.id.contact: {
                ContactDialog dialog = new ContactDialog(this, R.style.check_device_dialog);
                dialog.show();
                break;
            }
        }
    }

    /**
     * Updates the seconds label and acts as a watchdog: device loss or expiry ends the trade
     * through the handler.
     */
    class MyCountDown extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Callback fired on regular interval.
         *
         * @param millisUntilFinished The amount of time until finished.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59600 ms left shows "59".
            long sec = millisUntilFinished / 1000;
            second.setText("" + sec);

            // On N38 devices each tick checks that the POS is still present; the first failure
            // this posts cancels the timer in the handler, which stops further ticks.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            second.setText("0");
            // Expiry is reported as a network error; a result arriving first cancels the timer, so
            // this fires only when the worker has not answered.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }

    // 屏蔽音量键, 处理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back is always consumed: while sending it only shows a toast, otherwise it navigates
        // exactly like the swipe_continue button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isSending) {
                MeTools.showToast(N38KcTrading.this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(N38KcTrading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(N38KcTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * send data to bank server.
     */
    private void sendTradeData() {
        ExtendPayBean payBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        payBean.setTransType(TransType.PURCHASE);   // 交易类型
        unionPayBean.setProcessCode("000000");  // 处理码
        unionPayBean.setAmount(AppContext.amount); // 金额
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//流水号
        // When pinBlock equals this fixed value, no PIN or security control field is set and entry
        // mode 022 is used; any other value sends the PIN with entry mode 021.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        // Location data from AppContext is put in custom field 63.2 on every purchase.
        unionPayBean.setCustomField632(AppContext.getLocateData()); // send base-station info.
        payBean.setUnionPayBean(unionPayBean);

        try {
            // This activity is passed in, and it implements InteractWithPos, so generateMacWithPos
            // is available to the encoder.
            byte[] data = PosMessageEncoder.encoding(payBean, N38KcTrading.this);
            RequestTransBean bean = new RequestTransBean();
            // The encoded bytes are wrapped with the device id, login key, MAC key and operator
            // code taken from AppContext.
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            bean.setData(data);

            BusinessKcAccountImol trxService = new BusinessKcAccountImol();
            // timeTrace first holds the start time and is then overwritten with the elapsed
            // milliseconds of the send call.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean originaBean = trxService.send(bean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("mobile response Code:" + originaBean.responseCode);
            // The reply is checked on two levels: the transport code first, and only on "00" is
            // msg8583 decoded and its ISO response code checked.
            if ("00".equals(originaBean.responseCode)) {
                UnionPayBean responseBean = PosMessageDecoder.decoding(originaBean.msg8583, N38KcTrading.this);
                MeA.i("trade response Code:" + responseBean.responseCode);
                if ("00".equals(responseBean.getResponseCode())) { //success
                    String dateSettlement = responseBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced with a fixed
                    // fallback, so the success string is always built and the sign screen always
                    // gets a reference.
                    dateSettlement = null == dateSettlement ? "1111" : dateSettlement;
                    String retrievalReferenceNumber = responseBean.getRetrievalReferenceNumber();
                    this.retrievalReferenceNumber = null == retrievalReferenceNumber ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, dateSettlement + this.retrievalReferenceNumber);
                } else {
                    // The failure text is looked up from the ISO response code in the transaction
                    // code table.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(responseBean.getResponseCode(), CodeType.TRANS));
                }
            } else if ("01".equals(originaBean.responseCode) || "02".equals(originaBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException e) {
            // errorType 1 is reported as the phone MAC error; any other type is reported as the
            // 8583 message MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // Unexpected errors are logged with their stack and shown only as the short ":N30"
            // marker.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");
        }
    }

    /**
     * 是否需要发送地址信息
     */
    private boolean needSendBaseStationInfo() {
        // The stored time is split on a space: the first part must match today as yyyy-MM-dd, and
        // the second is parsed as HH:mm:ss. Every path that returns true first records the current
        // time.
        String lastSendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + lastSendTime);
        // No saved time means nothing has been sent yet, so the method saves the time and asks for
        // a send.
        if ("".equals(lastSendTime)) {
            AppContext.setLastLocateTime(N38KcTrading.this);
            MeA.i("no send time saved! sending..");
            return true;
        } else {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String nowTime = sdfDate.format(new Date());
            // A saved time from an earlier day always triggers a send.
            if (!nowTime.equals(lastSendTime.split(" ")[0])) {
                AppContext.setLastLocateTime(N38KcTrading.this);
                MeA.i("no current day! sending..");
                return true;
            } else {
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date timeNow = null;
                Date timeBefore = null;
                Date time12 = null;
                Date time6 = null;
                Date time18 = null;
                try {
                    // A parse failure is only logged, leaving the Date values null for the
                    // comparisons below.
                    timeBefore = sdfTime.parse(lastSendTime.split(" ")[1]);
                    timeNow = sdfTime.parse(sdfTime.format(new Date()));
                    time18 = sdfTime.parse("18:00:00");
                    time12 = sdfTime.parse("12:00:00");
                    time6 = sdfTime.parse("06:00:00");
                } catch (ParseException e) {
                    MeA.e("Trading-6", e);
                }
                // The day is split at 06:00, 12:00 and 18:00. A send after 18:00 blocks any more
                // that day; a send in a window allows the next one only once the window has
                // passed. For example, last at 13:05 and now 18:30 gives true, but now 17:00 gives
                // false.
                if (time18.compareTo(timeBefore) == -1) { // before > 18
                    MeA.i("send time > 18:00!");
                    return false;
                }
                if (time12.compareTo(timeBefore) == -1) {   // before's between 12 - 18
                    if (time18.compareTo(timeNow) == -1) {
                        AppContext.setLastLocateTime(N38KcTrading.this);
                        MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                        return true;
                    } else {
                        MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                        return false;
                    }
                }
                if (time6.compareTo(timeBefore) == -1) {    // before's between 6 - 12
                    if (time12.compareTo(timeNow) == -1) {
                        AppContext.setLastLocateTime(N38KcTrading.this);
                        MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                        return true;
                    } else {
                        MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                        return false;
                    }
                }
            }
        }
        // A last send at or before 06:00 on the same day reaches here and gives no send.
        return false;
    }

    /**
     * POS里面计算MAC
     *
     * @param macData 参与校验的数据(即发给POS的数据)
     * @return MAC
     */
    @Override
    public String generateMacWithPos(String macData) {
        // Asks the device for a MAC asynchronously; the callbacks only set fields, and this method
        // blocks the calling thread polling them.
        AppContext.deviceDao.getMACValue(macData, 3, new EventListener.MacListener() {

            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    // On device timeout a failure goes to the handler and mac is cleared, so the
                    // loop returns null unless a fresh value still arrives.
                    mac = null;
                }
            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
                MeA.i("call back oldMac" + oldMac);
            }
        });

        //等待获取mac(100*200ms = 20s)
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);

                //当mac为空或与之前不相等（oldMac：调用SDK后的POS返回值；mac：调用时的值），
                // 则返回mac不为空
                if (oldMac == null || oldMac.equals(mac)) {
                    // A missing value, or one equal to the previous mac, counts as not yet
                    // arrived; each such poll uses one of the 200 ms waits.
                    i++;
                    continue;
                }

                // A new value is kept in mac, so the next call compares against it; e.g. mac null
                // and callback "X" returns "X" on the first poll that sees it.
                mac = oldMac;
                break;
            } catch (InterruptedException e) {
                // An interrupted sleep does not advance the counter, so it does not shorten the
                // wait.
                continue;
            }
        }

        MeA.i("generate mac: " + mac);
        // If no fresh value arrived within the polls, whatever mac already held is returned,
        // possibly null.
        return mac;
    }

    @Override
    protected void onDestroy() {
        // The handler reference is dropped when the activity is destroyed.
        handler = null;
        super.onDestroy();
    }
}
