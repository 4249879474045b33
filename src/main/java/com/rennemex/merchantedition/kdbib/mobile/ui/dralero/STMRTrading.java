/*
 * Runs one mobile top-up payment on its own screen and shows whether it worked. onCreate builds
 * the views and, if the network is up, starts a 60-second countdown and a worker thread. The
 * worker fills a card transaction from the values held in AppContext, encodes it as an ISO 8583
 * message and sends it. It then sorts the reply or the exception into a result code and posts that
 * to the handler. The handler runs on the main thread and switches the screen to a success or
 * failure view. The sending flag, shared by the handler, the result views and the back key, keeps
 * the user on the screen until a result arrives.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

/**
 * Acts as its own click listener and as the InteractWithPos handed to the message encoder, which
 * lets the card reader compute the message MAC through generateMacWithPos.
 */
public class STMRTrading extends Activity implements android.view.View.OnClickListener, InteractWithPos {

    /**
     * Result codes the worker thread passes to the handler as msg.what; only TRADE_SUCCESS is zero
     * and every failure kind is negative.
     */
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int MAC_ERROR_PHONE = -6;

    private static final int TIME_OUT = -2;
    private static final int TRADE_FAILED = -1;
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_AFTER_FAILED = -101;

    /**
     * mac holds the last MAC that generateMacWithPos returned, and oldMac holds the latest value
     * from the reader callback; a new MAC is only recognised when the two differ.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Starts true so the back key is blocked from the moment the screen opens; every result path
     * sets it to false.
     */
    private boolean sending = true;

    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private TextView countDown;
    private ResponseTransBean responseTransBean;
    private TextView sjczResult;
    private TextView tv_state;
    private ImageView imv_sjcz;
    private RelativeLayout rl_sjcz;
    private MyCountDown mc;

    /**
     * Created while the activity is built on the main thread, so it binds to the main looper and
     * lets the worker thread touch views through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before dispatch so that, whatever the outcome, the back key can close the
            // screen afterwards.
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // A failure message that comes without text still shows the failure template,
                    // filled with an empty reason.
                    String errorMsg = (msg.obj == null) ? "" : (String) msg.obj;
                    tradeFailedStatus(errorMsg);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((msg.obj == null) ? "" : (String) msg.obj);
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            // Counts down 60 s in 1 s ticks, running at the same time as the request; the
            // countdown text only shows time passing, since the result view is chosen by whichever
            // path reports first.
            mc = new MyCountDown(60000, 1000);
            mc.start();
            // Network I/O and the MAC polling block, so the whole send runs off the main thread.
            new Thread() {
                public void run() {
                    sendTradeData();
                }
            }.start();
        } else {
            // With no network nothing is sent, so the failure view is shown at once on the calling
            // thread.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }


    /**
     * Runs on the worker thread and never touches views directly; each outcome, including every
     * caught exception, reaches the screen only as a message to the handler.
     */
    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // Chooses the entry mode from the card type and from whether the PIN block equals the
            // all-F string, as the inline comments label them; only the PIN branches set the PIN
            // and security control fields.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {//磁条卡.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");//磁条卡&&无密码
                } else {
                    unionPayBean.setPosEntryModeCode("021");//磁条卡&&输密
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {//IC卡.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");//IC卡&&无密码
                } else {
                    unionPayBean.setPosEntryModeCode("051");//IC卡&&输密
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
                // Chip cards also carry the PAN, expiry, card sequence number and chip data; the
                // magnetic branch relies on the track 2 data set below for both card kinds.
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");    // 终端电脑能力信息固定填5
                unionPayBean.setCardConditionCode("0");
                MeA.i("23---" + AppContext.panSerial);
            }
            // These fields are set for either card type, and also when cardType matches neither
            // value.
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setAdditionalData48(AppContext.phonenumber);

            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            //对8583数据域进行编码.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            // Passes this activity as the InteractWithPos, so encoding may block in
            // generateMacWithPos for up to about 20 s.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, STMRTrading.this);

            MeA.i("sendData length:" + (sendData == null ? 0 : sendData.length));

            // Wraps the encoded bytes with the device ID, login key, MAC key and operator code
            // taken from AppContext.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessMRImpl businessMRImpl = new BusinessMRImpl();
            // Blocking call; a TimeOutException or a MacCheckException from it jumps straight to
            // the matching catch below.
            responseTransBean = businessMRImpl.send(requestTransBean);

            MeA.i("mobile recharge trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
            // The outer code covers the transport layer; only when it is "00" is the inner 8583
            // reply decoded and its own response code checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBeanResponse = PosMessageDecoder.decoding(responseTransBean.msg8583, STMRTrading.this);


                CodeType codeType = CodeType.RCG;
                String responseCode = unionPayBeanResponse.responseCode;
                if ("00".equals(responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // Turns a non-"00" host code into readable text through the code table for the
                    // RCG code type.
                    String errMsg = AppContext.mEMsgCodeMap.getByCode(unionPayBeanResponse.getResponseCode(), codeType);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {  // mac校验失败
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {  // 交易结果超时
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }

        } catch (TimeOutException e) {
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            // An errorType of 1 is reported as a phone-side MAC error; any other errorType counts
            // as a MAC error inside the 8583 reply.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);//返回8583包内mac错误
            }
        } catch (final Exception e) {
            // Any other failure, such as a decode error, shows the generic error text.
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Stops the countdown and swaps the sending view for the result view with the success icon,
     * colour and arrival notice.
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        // 交易成功
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(this.getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Shares its view handling with the success path but hides the state line and fills the
     * failure template with the reason.
     */
    private void tradeFailedStatus(String errorMsg) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // Turns a null reason into an empty string, so the template never shows the word null.
        errorMsg = (TextUtils.isEmpty(errorMsg)) ? "" : errorMsg;
        String text = getString(R.string.cz_result_failed, errorMsg);

        sjczResult.setText(text);
        tv_state.setVisibility(View.INVISIBLE);
        // 交易失败
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setTextColor(this.getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Shows the success text and colour together with a notice and hides the icon; MyCountDown
     * uses it when time runs out after a response has arrived.
     */
    private void tradeFailedStatusCZZ(String errorMsg) {
        AppContext.DisplayDev("充值中...");

        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        errorMsg = (TextUtils.isEmpty(errorMsg)) ? "" : errorMsg;
        String text = errorMsg;

        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(text);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(this.getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * "Continue" opens a new top-up screen and resets the C821 device before closing this one;
     * "Back" simply closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(STMRTrading.this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.C821);
                finish();
                break;
            case R.id.result_back:
                finish();
                break;
        }
    }

    // 交易倒计时
    class MyCountDown extends CountDownTimer {

        /**
         * Both arguments are in milliseconds; startBusiness passes 60000 and 1000.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59 999 ms remaining shows "59" and the final
            // partial second shows "0".
            long second = millisUntilFinished / 1000;
            countDown.setText(second + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // Switches to the pending notice only if a response bean with a non-empty code was
            // stored; if no reply arrived yet, the sending view stays up.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }

    /**
     * Volume keys are consumed here, so they have no effect on this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        // While sending is true, back shows a toast and the screen stays; once a result is shown
        // it closes the activity.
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

    // -------------------POS终端加密机相关的一些定义----------------------------

    @Override
    public String generateMacWithPos(String str) {
        // The hex string is turned into bytes and sent to the reader; the MAC comes back later on
        // the callback thread and is stored in oldMac.
        byte[] datas = StringUtil.hexStr2Bytes(str);
        AppContext.controller.calMac(0, datas, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] bytes) {
                try {
                    // The reader's bytes are read as ASCII text; if decoding fails, oldMac keeps
                    // its earlier value.
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int i, String s) {
                MeA.i("计算mac失败:" + i + "," + s);
            }
        });

        // 轮询等待POS回调返回新的mac；被中断时不计入次数
        for (int i = 0; i <= 100; ) {
            // Each counted pass sleeps 200 ms, and i runs from 0 to 100 inclusive, so the wait
            // ends after at most 101 × 200 ms ≈ 20.2 s.
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A MAC counts as new only when it differs from the one last returned; it is then
                // kept in mac and the wait ends.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interruption skips the i++ step, so the pass is retried and does not use up
                // the wait.
                sending = false;
            }
        }

        // On timeout the previous mac is returned, which is still null if no MAC has ever been
        // received.
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference when the activity is destroyed.
        handler = null;
        super.onDestroy();
    }
}
