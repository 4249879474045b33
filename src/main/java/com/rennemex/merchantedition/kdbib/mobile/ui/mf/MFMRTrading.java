/*
 * Runs a mobile phone top-up paid by card through a Bluetooth card device. onCreate checks the
 * network and the device link, starts a 60-second countdown, then runs sendTradeData on a worker
 * thread. sendTradeData builds an ISO 8583 request from values held in AppContext, sends it and
 * decodes the reply. Outcomes come back as integer codes through the handler on the UI thread,
 * which swaps the sending layout for the result layout. The activity is also handed to the encoder
 * and decoder as the InteractWithPos whose generateMacWithPos gets a MAC from the device, and the
 * sending flag blocks the back key until a result has been shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

/**
 * 蓝牙方式-手机号码充值的交易请求界面
 */
public class MFMRTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * 交易失败异常码
     */
    private static final int TRADE_FAILED = -1;
    /**
     * 交易成功
     */
    private static final int TRADE_SUCCESS = 0;
    /**
     * 交易失败（后续步骤）
     */
    private static final int TRADE_AFTER_FAILED = -101;
    // 超时（-2）
    private static final int TIME_OUT = -2;
    // 与手机的mac校验错误
    private static final int MAC_ERROR_PHONE = -6;
    // 与8583的mac校验错误
    private static final int MAC_ERROR_MSG8583 = -7;

    /**
     * Visible while the trade runs; tradeSuccessStatus and tradeFailedStatus both hide it and show
     * sjczResultLayout.
     */
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;

    private TextView countDown;
    /**
     * Only created once both pre-checks pass, so it is still null when startBusiness returns
     * early; hence the null checks before cancel.
     */
    private MyCountDown mc;
    private TextView sjczResult;

    /**
     * The MAC value that generateMacWithPos returned last time. A later call only stops polling
     * early once oldMac differs from it.
     */
    private String mac = null;
    /**
     * Written by the device callback in generateMacWithPos and read by its polling loop.
     */
    private String oldMac = null;

    // 交易进行中标志
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        // Runs after setupView because its failure paths call tradeFailedStatus, which writes to
        // the views found there.
        startBusiness();
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);

        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * A failed network or Bluetooth check shows the failure at once, with no countdown and no
     * worker thread started.
     */
    private void startBusiness() {
        // 在交易前判断如果网络不可用则提示
        if (!MeTools.isNetAvail(MFMRTrading.this)) {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        // 在交易前判断蓝牙设备连接状态
        boolean rt = MeTools.checkBtLink(MeDevizeType.MF);
        if (!rt) {
            sending = false;
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }

        // 60000 ms in total with a tick every 1000 ms drives the seconds label; onFinish shows the
        // timeout failure if no result has cancelled it first.
        mc = new MyCountDown(60000L, 1000L);
        mc.start();
        sending = true;// 交易进行中

        // The send blocks, so it runs off the UI thread. An exception escaping sendTradeData is
        // reported as TRADE_FAILED with the text ":E45".
        new Thread() {
            public void run() {
                try {
                    sendTradeData();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                }
            }
        }.start();

    }

    /**
     * 发起交易请求
     */
    private void sendTradeData() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();

            // Any PIN block other than the all-F value is sent with entry mode 021, the PIN and
            // security control info. The all-F value gets entry mode 022 and no PIN.
            if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2600000000000000");
            } else {
                unionPayBean.setPosEntryModeCode("022");
            }
            unionPayBean.setAmount(AppContext.amount);
            //设置上传系统流水号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2Data);
            //设置上传交易参考号
            unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
            //设置上传终端号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            //设置上传商户号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // The phone number being topped up travels in additional data field 48.
            unionPayBean.setAdditionalData48(AppContext.phonenumber);

            unionPayBean.setCurrencyCode("156");

            // 充值的交易类型
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");

            //设置上传批次号
            unionPayBean.setBatchNo(AppContext.batchNo);

            ExtendPayBean extendPayBean = new ExtendPayBean();
            extendPayBean.setUnionPayBean(unionPayBean);
            extendPayBean.setTransType(TransType.MOBILE_CHARGE);
            // Passing this lets the encoder use the activity's InteractWithPos methods while
            // building the message.
            byte[] data = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean reqData = new RequestTransBean();
            // The encoded 8583 bytes travel together with the device ID and the login and MAC keys
            // from AppContext.
            reqData.field5 = AppContext.getDevUniqueID();
            reqData.loginKey = AppContext.getLoginKey();
            reqData.macKey = AppContext.getMacKey();
            reqData.operatorCode = AppContext.getOperatorCode();
            // 设置8583报文
            reqData.setData(data);

            BusinessMRImpl busi = new BusinessMRImpl();
            ResponseTransBean resData = busi.send(reqData);

            // The outer response code is checked first. Only "00" leads to decoding msg8583 and
            // checking its own response code.
            String resultCode = resData.responseCode;

            if ("00".equals(resultCode)) {
                UnionPayBean responseUnionPayBean = PosMessageDecoder.decoding(
                        resData.msg8583, this);

                if ("00".equals(responseUnionPayBean.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // A non-"00" inner code is turned into display text through the shared code
                    // map, looked up as the RCG code type.
                    String codeMsg = AppContext.mEMsgCodeMap.getByCode(responseUnionPayBean.getResponseCode(),
                            CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, codeMsg);
                }
            } else if ("01".equals(resultCode)
                    || "02".equals(resultCode)) {

                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));

            } else if ("10".equals(resultCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
        } catch (TimeOutException e) {
            // TimeOutException maps to TIME_OUT. MacCheckException maps to MAC_ERROR_PHONE when
            // errorType is 1 and to MAC_ERROR_MSG8583 otherwise.
            MeA.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            MeA.e("Trading failed-2", e);
            if (1 == (e.errorType)) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("Trading failed-2", e);
            // Any other failure, including a decoding error, shows the generic error text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Created as the activity is constructed, so handleMessage runs on the UI thread where the
     * views may be touched. Every message clears sending first, which lets the back key leave
     * again.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            sending = false;

            switch (msg.what) {
                case TRADE_FAILED:
                    // 交易失败
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_SUCCESS:
                    // 交易成功
                    tradeSuccessStatus();
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
            }
        }
    };

    // 交易成功
    private void tradeSuccessStatus() {
        sending = false;

        // Cancelling stops onFinish from later replacing the success text with the timeout
        // failure.
        if (mc != null)
            mc.cancel();

        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    // 交易失败
    private void tradeFailedStatus(String err) {
        sending = false;

        if (mc != null) {
            mc.cancel();
        }

        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String txt;
        // Null and empty both format the failure text with an empty detail.
        if (TextUtils.isEmpty(err)) {
            txt = getString(R.string.cz_result_failed, "");
        } else {
            txt = getString(R.string.cz_result_failed, err);
        }
        sjczResult.setText(txt);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the recharge screen again and resets the MF device before closing this one.
            case R.id.swipe_continue:
                startActivity(new Intent(this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.MF);
                finish();
                break;
            case R.id.result_back:
                Intent intentBack = new Intent(this, MeUINavi.class);
                // Stores the tool page in the shared AppContext field before returning to
                // MeUINavi.
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intentBack);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 倒计时
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds, e.g. 42700 ms left shows "42".
            long time_long = millisUntilFinished / 1000;
            countDown.setText("" + time_long);
        }

        @Override
        public void onFinish() {
            // A reply that reaches the handler after this point still replaces the timeout text
            // with its own result.
            countDown.setText("0");

            if (mc != null) {
                mc.cancel();
            }

            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing here. Back only shows a "trading" toast
        // while sending is true.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent intentBack2 = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intentBack2);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String generateMacWithPos(String msg) {
        // Appends 16 zero hex digits, which is 8 bytes, before converting. The device answers
        // asynchronously: success stores the MAC as ASCII in oldMac, and onError leaves oldMac
        // unchanged.
        AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(msg + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {

                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });

        // Checks every 200 ms while i runs from 0 to 100, so it waits about 20 s at most.
        int i = 0;

        // 轮询等待设备返回新的MAC
        while (i <= 100)
            try {
                Thread.sleep(200L);

                // Stops as soon as the device has produced a value that differs from the last
                // returned MAC. Otherwise it falls through and returns the previous mac, which is
                // null on the first call.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }

                i++;
            } catch (InterruptedException e) {
                // An interrupt clears sending and the loop goes on polling.
                sending = false;
            }

        return mac;
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference when the activity is destroyed, so later worker messages no
        // longer reach these views.
        handler = null;
        super.onDestroy();
    }

}
