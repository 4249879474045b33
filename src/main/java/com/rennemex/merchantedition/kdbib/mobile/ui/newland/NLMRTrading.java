/*
 * Runs a single mobile recharge card payment and shows its outcome. onCreate checks the network
 * and the ME30 card device link, then starts a 60 second countdown and sends the trade on a
 * background thread. The trade thread builds a UnionPayBean from card, PIN, amount and terminal
 * values held in AppContext, encodes it, sends it through BusinessMRImpl and decodes the reply.
 * Each outcome goes as a Message to the main-thread handler, which swaps the sending layout for
 * the result layout. The sending flag keeps the back key from closing the screen until a result is
 * shown.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.GetMACListener;

/**
 * @description： 新大陆手机充值界面
 */
public class NLMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Negative Message.what codes that the handler maps to failure screens, kept apart from
     * TRADE_SUCCESS (0).
     */
    private static final int TIME_OUT = -2;
    private static final int TRADE_FAILED = -1;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int DEVICE_ERROR = -102;

    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private TextView tv_state;
    private RelativeLayout rl_sjcz;
    private ImageView imv_sjcz;
    private TextView countDown;
    private TextView sjczResult;
    /**
     * mac holds the last MAC handed back by generateMacWithPos. oldMac is written by the device
     * callback, and a change between the two ends the polling wait.
     */
    private String mac = null;
    private String oldMac = null;
    private static final int TRADE_SUCCESS = 0;
    /**
     * Set only by the trade thread once the server replies. The countdown's onFinish reads it to
     * tell an answered but unresolved trade from one that got no reply.
     */
    private ResponseTransBean responseTransBean;
    private MyCountDown mc;
    /**
     * Starts true so the back key is blocked from the moment the screen opens. It is cleared by
     * every result path and by both precondition failures in startBusiness.
     */
    private boolean sending = true;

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
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Both checks must pass before the timer and thread start. With no network or no Bluetooth
     * link, the failure screen is shown at once and no trade is sent.
     */
    private void startBusiness() {
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                // 60000 ms total with a tick every 1000 ms, so the on-screen counter runs down
                // from about 59 to 0.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                // The send blocks on device and network I/O, so it runs off the main thread and
                // reports back only through handler.
                new Thread() {
                    public void run() {
                        sendTradeData();
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * The card type picks the entry mode. A pin block of all F's takes the branch that sets no PIN
     * or security control info; any other pin block is sent as the PIN. IC cards also carry PAN,
     * expiry, sequence number and field 55 data, while magnetic cards send only track 2.
     */
    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("2000000000000000");
                }
                unionPayBean.setPan(AppContext.debitCardNoField2);
                unionPayBean.setDateExpiration(AppContext.validity);
                unionPayBean.setCardSequenceNumber(AppContext.panSerial);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");//网络管理信息码
                unionPayBean.setTerminalAbility("5");//终端读取能力
                unionPayBean.setCardConditionCode("0");//卡条件码
                MeA.i("23 and 55 set");
            }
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

            ExtendPayBean extendBean = new ExtendPayBean();
            extendBean.setUnionPayBean(unionPayBean);
            extendBean.setTransType(TransType.MOBILE_CHARGE);
            // This activity is passed as the InteractWithPos, so the encoder can ask the card
            // device for a MAC through generateMacWithPos.
            byte[] bytes = PosMessageEncoder.encoding(extendBean, this);
            // the message carries track and PIN data, so only its size is logged
            MeA.i("sendData length:" + bytes.length);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(bytes);

            BusinessMRImpl businessMR = new BusinessMRImpl();
            responseTransBean = businessMR.send(requestTransBean);

            MeA.i("新大陆ME30手机充值返回值---:"+responseTransBean.responseCode+"-------ME30-------"+ responseTransBean);
            // There are two result levels. responseCode is the server's answer, and only when it
            // is "00" is msg8583 decoded to read the card network's own response code. A server
            // code other than 00, 01, 02 or 10 posts nothing, so the screen stays on the countdown
            // until onFinish.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBeanResponse = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                if ("00".equals(unionPayBeanResponse.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // A non-00 network code is turned into display text through the message code
                    // map under the RCG code type.
                    String message = AppContext.mEMsgCodeMap.getByCode((unionPayBeanResponse.getResponseCode()), CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, message);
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
            // An errorType of 0x01 is reported as the phone MAC error. Every other MAC check
            // failure is reported as a message MAC error.
            if(0x01 == e.errorType){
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
     * Cancels the countdown first so onFinish cannot later replace this success screen.
     */
    private void tradeSuccessStatus() {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * A null or empty msg is formatted into cz_result_failed as an empty string, so the failure
     * template is always shown.
     */
    private void tradeFailedStatus(String msg) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        String message = getString(R.string.cz_result_failed, msg);
        sjczResult.setText(message);
        tv_state.setVisibility(View.INVISIBLE);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }


    /**
     * Used only when the countdown runs out after a server reply. It shows the success-style
     * screen with the given text in place of the state line and hides the result icon. sending is
     * left unchanged.
     */
    private void tradeFailedStatusCZZ(String msg) {
        AppContext.DisplayDev("充值中...");
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        String message = msg;
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(message);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Created with the activity on the main thread, so each layout change it triggers runs on the
     * UI thread even though the trade thread posts to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message counts as a final result, so the back key is released before the screen
            // is updated.
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;

                case TRADE_FAILED:
                    String err = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(err);
                    break;

                // MAC failures and timeouts build their text from two resources, with the specific
                // cause placed inside the generic error_trade or error_operator_timeout template.
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case TRADE_AFTER_FAILED:
                    String afterTradingErr = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(afterTradingErr);
                    break;
                case DEVICE_ERROR:
                    // The device error text is error_call_dev formatted with an empty argument,
                    // followed by any text carried in msg.obj.
                    String errMsg = getString(R.string.error_call_dev, "");
                    String deviceError = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errMsg + deviceError);
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens a fresh recharge screen and resets the ME30 device before closing this one, so
            // the next swipe starts from a clean device state.
            case R.id.swipe_continue:
                startActivity(new Intent(this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.ME30);
                finish();
                break;
            case R.id.result_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is in flight, back only shows a toast and the key is still consumed.
            // Once sending is false, back closes the screen.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public String generateMacWithPos(String data) {
        // getMAC answers through a callback. On result code 0 the MAC is stored in oldMac; any
        // other code is only logged, using the NL code type lookup.
        AppContext.newLandPos.getMAC(data, new GetMACListener() {
            @Override
            public void result(String mac, int i) {
                if (i == 0) {
                    oldMac = mac;
                    MeA.i("get mac:" + oldMac);
                } else {
                    String errorMsg = AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL);
                    MeA.i("计算mac失败:" + errorMsg);
                }
            }
        });
        int i = 0;
        // Polls every 200 ms for up to 101 passes, about 20 seconds. It stops as soon as oldMac is
        // non-null and differs from the MAC returned by the previous call. If it never does, mac
        // is returned as it stands, which is null on a first call with no device answer.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if ((oldMac != null) && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait is not counted as an attempt
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Integer division truncates the remaining time. For example, 59999 ms remaining shows
            // as 59.
            long tmp = l / 1000;
            countDown.setText("" + tmp);
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // The pending-status screen is shown only when a server reply with a non-empty code
            // arrived but no final result screen cancelled the timer first. With no reply, the
            // countdown just stops at 0.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }

    }
}
