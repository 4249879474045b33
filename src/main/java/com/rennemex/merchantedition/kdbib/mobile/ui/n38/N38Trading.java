/*
 * Runs one card purchase for the N38 card reader and shows its outcome. onCreate builds the views
 * and calls trade(), which checks the network and the device and then calls startTrade. startTrade
 * starts a 60-second countdown and a worker thread that builds, encodes, sends and decodes an ISO
 * 8583 purchase in sendTradeData. Every outcome, whether from the worker, the countdown or the
 * precondition checks, is posted to the handler, which runs on the main thread and either shows
 * the failure screen or opens N38Sign. The isSending flag links startTrade, the handler and the
 * back key, and mac/oldMac link the device callback to the polling loop in generateMacWithPos.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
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

public class N38Trading extends Activity implements View.OnClickListener,
        InteractWithPos {
    /**
     * Values for Message.what that the handler switches on, and the only two codes posted in this
     * class.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_SUCCESS = 100;

    /**
     * mac is the value generateMacWithPos last returned, and oldMac is the newest value from the
     * device callback; a device value counts as new only when it differs from mac.
     */
    private String mac = null;
    private String oldMac = null;
    private MyCountDown mc;
    private RelativeLayout contentRL;
    private TextView tradeTitle, countDownLabel, second, secondLabel, failLabel, failReason;
    private Button swipeContinue;
    private ImageView contact, transactionResult;
    /**
     * Written on the worker thread before TRADE_SUCCESS is posted, so the handler can read it when
     * it builds the sign intent.
     */
    private String retrievalReferenceNumber;
    /**
     * Set in startTrade and cleared by the handler on any message, so it stops a second trade from
     * starting and blocks the back key while a trade is running.
     */
    private boolean isSending;

    /**
     * Each message first clears isSending, flags orders for refresh and stops the countdown, so a
     * failure from any source ends the trade. A failure with a null obj shows an empty reason. On
     * success, obj is the settlement date joined with the retrieval reference number and is passed
     * on as uniqueSrc.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            isSending = false;
            AppContext.updateOrders = true;
            if (mc != null)
                mc.cancel();
            switch (msg.what) {
                case TRADE_FAILED:
                    String error = (msg.obj == null) ? "" : (String) msg.obj;
                    tradeFailedStatus(error);
                    break;
                case TRADE_SUCCESS:
                    Intent intent = new Intent(N38Trading.this, N38Sign.class);
                    intent.putExtra("signFlag", 2);
                    intent.putExtra("uniqueSrc", (String) msg.obj);
                    intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        trade();
    }

    /**
     * Failures here go through the handler rather than straight to the views, so they share the
     * same reset and failure screen as a failed send.
     */
    private void trade() {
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

    /**
     * The countdown is created and started before the worker thread. This means the handler's
     * mc.cancel() has a timer to stop even if the worker fails at once. Anything thrown out of
     * sendTradeData is reported as ":N29".
     */
    private void startTrade() {
        if (!isSending) {
            mc = new MyCountDown(60000, 1000);
            mc.start();
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }
            }.start();
        }
    }

    /**
     * Replaces the countdown with the failure screen: it hides the timer views, shows the error
     * icon, the reason, the contact button and a button to swipe again.
     */
    private void tradeFailedStatus(String error) {
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(error);
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
    }

    /**
     * Counts down the 60 seconds shown on screen and acts as the overall time limit for the trade.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long m) {
            // The remaining time is truncated to whole seconds, so 59 999 ms shows as 59.
            long t = m / 1000;
            second.setText(t + "");
            // While an N38 is the current device, every tick checks whether it is still present. A
            // missing device posts a failure on each tick until the handler cancels the timer.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                if (!AppContext.posExist) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
                }
            }
        }

        @Override
        public void onFinish() {
            // Reaching zero is reported as a network error.
            second.setText("0");
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.contact:
                ContactDialog c = new ContactDialog(N38Trading.this, R.style.check_device_dialog);
                c.show();
                break;
            // Goes back to the VIP consume screen when the VIP flag is "S" or "Y", and passes the
            // VIP content along; any other flag goes to the regular consume screen.
            case R.id.swipe_continue:
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(N38Trading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(N38Trading.this, ConsumeScreen.class));
                }
                finish();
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

        // Back shows a toast while a trade is running. Otherwise it follows the same VIP or
        // regular navigation as the continue button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isSending) {
                MeTools.showToast(N38Trading.this, getString(R.string.trading));
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(N38Trading.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(N38Trading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a purchase request from the amounts, track and PIN data, and terminal identifiers
     * held in AppContext. It encodes the request, sends it, and turns each possible outcome into
     * exactly one handler message.
     */
    private void sendTradeData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();

        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // When the PIN block equals this fixed value, the entry mode is 022 and no PIN or security
        // control field is set. Any other value sends mode 021 with the PIN block and security
        // control info.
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
        // VIP标识
        MeA.i("VIP标识----" + AppContext.getVipFlag());
        // For VIP flag "S" or "Y", one BER-TLV with tag DF42 holding the flag's bytes is
        // hex-encoded into the cardholder ID check field. Any other flag leaves that field unset.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject[] bts = new BerTlvObject[1];
            byte[] flag = "S".getBytes();
            bts[0] = new BerTlvObject("DF42", flag);
            byte[] t = new BerTlvEncoder().encode(bts);
            String tString = ISO8583Utile.bytesToHexString(t);
            unionPayBean.setCardholderIDCheck(tString);
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            BerTlvObject[] bts = new BerTlvObject[1];
            byte[] flag = "Y".getBytes();
            bts[0] = new BerTlvObject("DF42", flag);
            byte[] t = new BerTlvEncoder().encode(bts);
            String tString = ISO8583Utile.bytesToHexString(t);
            unionPayBean.setCardholderIDCheck(tString);
        }
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        byte[] sends = null;
        try {
            // The encoder receives this activity as its InteractWithPos, so it can reach
            // generateMacWithPos.
            sends = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean bean = new RequestTransBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            bean.setData(sends);

            BusinessTransImpl trans = new BusinessTransImpl();
            // timeTrace first holds the start timestamp and then is overwritten with the elapsed
            // milliseconds of the send.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseBean = trans.send(bean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            MeA.i("mobile response Code:"
                    + responseBean.responseCode);
            // There are two levels of response code: the transport code must be "00" before the
            // 8583 message is decoded, and its own code must also be "00". Transport codes "01"
            // and "02" are shown as a phone MAC error, and any other code as a generic error.
            if ("00".equals(responseBean.responseCode)) {
                byte[] resp8583 = responseBean.msg8583;
                UnionPayBean dUnionPayBean = PosMessageDecoder.decoding(
                        resp8583, this);
                MeA.i("trade response Code:"
                        + dUnionPayBean.responseCode);
                if ("00".equals(dUnionPayBean.getResponseCode())) {
                    // Missing fields fall back to fixed values. With a null settlement date and
                    // reference number "000000000001", uniqueSrc becomes "1111000000000001".
                    String info = dUnionPayBean.getDateSettlement();
                    if (info == null) {
                        info = "1111";
                    }
                    retrievalReferenceNumber = dUnionPayBean.getRetrievalReferenceNumber();

                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }

                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, info + retrievalReferenceNumber);
                } else {// 交易失败：响应码不为00时都为交易失败
                    // The failure text comes from the code map, looked up by the 8583 response
                    // code as a transaction code.
                    String failReason = AppContext.mEMsgCodeMap.getByCode(
                            dUnionPayBean.getResponseCode(), CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failReason);
                }
            } else if ("01".equals(responseBean.responseCode)
                    || "02".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException te) {
            // A timeout gets the same network message as the countdown running out.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException me) {
            // MacCheckException errorType 1 is shown as a phone MAC error, and any other type as
            // an 8583 MAC error.
            if (1 == me.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");
        }
    }

    /**
     * Decides from the last locate time, stored as "yyyy-MM-dd HH:mm:ss", whether base station
     * data is due, and records the current time whenever it returns true. An empty time or a
     * different day means data is due. Within the same day the last time falls into one of four
     * periods: after 18:00 never; 12:00–18:00 only once now is after 18:00; 06:00–12:00 only once
     * now is after 12:00; 06:00 or earlier never. For example, a send at 09:30 followed by a check
     * at 13:00 returns true.
     */
    private boolean needSendBaseStationInfo() {
        String sendTime = AppContext.getLastLocateTime();
        MeA.i("field63 sendTime:" + sendTime);
        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");
            return true;
        }
        // The date part of the stored time is compared as text with today's date in the same
        // format.
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date curDay = new Date();
        String nowDay = formatDay.format(curDay);
        if (!nowDay.equals(sendTime.split(" ")[0])) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }
        // Only the clock parts are parsed, so every time lands on the same base day and compareTo
        // orders them by time of day. A time exactly on a boundary, such as 18:00:00, is not after
        // it and drops to the next period.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date beginTime = null;
        Date nowTime = null;
        Date breakTime = null;
        Date maxTime = null;
        Date minTime = null;
        try {
            beginTime = format.parse(sendTime.split(" ")[1]);
            nowTime = format.parse(format.format(new Date()));
            maxTime = format.parse("18:00:00");
            breakTime = format.parse("12:00:00");
            minTime = format.parse("06:00:00");

        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }
        if (maxTime.compareTo(beginTime) == -1) {
            MeA.i("send time > 18:00!");
            return false;
        } else if (breakTime.compareTo(beginTime) == -1) {
            if (maxTime.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                return true;
            }
            MeA.i("send time 12:00 - 18:00 and now time < 18:00");
            return false;
        } else if (minTime.compareTo(beginTime) == -1) {
            if (breakTime.compareTo(nowTime) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                return true;
            }
            MeA.i("send time 06:00 - 12:00 and now time < 12:00");
            return false;
        }
        return false;
    }

    /**
     * Asks the device to compute a MAC over macData and blocks the calling thread until the
     * callback's value is new, or until about 20 seconds pass (up to 101 waits of 200 ms). On the
     * limit it returns the previous mac unchanged. When the device reports a timeout, it posts a
     * failure and clears mac first.
     */
    @Override
    public String generateMacWithPos(String macData) {
        AppContext.deviceDao.getMACValue(macData, 3, new EventListener.MacListener() {
            @Override
            public void getMacValue(String value) {
                oldMac = value;
                MeA.i("call back oldMac" + oldMac);
            }

            @Override
            public void isTimeout(boolean timeout) {
                if (timeout) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    mac = null;
                }
            }
        });
        // Poll until the device callback delivers a new MAC value
        int i = 0;
        // An interrupted sleep retries without raising i, so interrupts do not use up the limit.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A value equal to the last returned MAC is not treated as new, so two calls that
                // get the same MAC will wait until the limit runs out.
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
                break;
            } catch (InterruptedException e) {
                continue;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onDestroy() {
        this.handler = null;
        super.onDestroy();
    }
}
