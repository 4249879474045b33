/*
 * Runs a credit-card repayment once the amount and card data are already in AppContext. It checks
 * the network and the reader, starts a 60-second countdown and uses a worker thread to encode,
 * send and decode an 8583 repayment that carries the target card number in field 48. All outcomes
 * go through one handler. The handler clears isSending, cancels the countdown, marks the repayment
 * data and history in AppContext for refresh, and switches the same layout from its in-progress
 * panel to its result panel. From the result panel the user can start another repayment or go back
 * to the repayment main screen; both reset the N38 device state.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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

/**
 * 信用卡还款刷卡
 */
public class N38CCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message.what codes used by the handler to choose the success or failure presentation.
     */
    private static final int TRADE_FAILED = -1;  //交易失败
    private static final int TRADE_SUCCESS = 0;  //交易成功
    private RelativeLayout payBackingLayout; //正在还款布局
    private RelativeLayout paybackResultLayout; //结果页布局
    private TextView countDown; //60s倒计时
    private TextView transactionResult; //交易结果

    /**
     * Set just before the worker starts and cleared only by the handler; it blocks a second start,
     * keeps the back key from closing the screen and stops the countdown's own timeout report.
     */
    private boolean isSending; //是否正在交易
    private MyCountDown mc; //倒计时60s
    /**
     * mac is the value last returned by generateMacWithPos, and oldMac is the latest one from the
     * reader callback; a MAC counts as new only when they differ.
     */
    private String mac = null;
    private String oldMac = null;

    /**
     * 交易结果返回
     */
    private Handler handler = new Handler() {
        // Each message, success or failure, ends the repayment, so the flag and the countdown are
        // reset first.
        public void handleMessage(android.os.Message msg) {
            isSending = false;
            if(null!=mc){
                mc.cancel();
            }
            //标记需要更新还款记录
            AppContext.needUpdatePayBackData = true;
            // The refresh flags and the card to refresh are set on every outcome, failures
            // included, so other screens reload repayment data for the card sent in field 48.
            AppContext.whichCardNo = AppContext.creditCardNoField48;
            AppContext.needUpdatePayBackHistory = true;
            switch (msg.what) {
                case TRADE_SUCCESS://交易成功
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED://交易失败
                    // A failure with no text becomes "" before it is inserted into the failure
                    // string.
                    String msgStr = null==msg.obj?"":(String)msg.obj;
                    tradeFailedStatus(msgStr);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_transaction_layout);
        setupView();
        // The repayment starts as soon as the layout is ready; no user action is needed.
        CCPBTrade();
    }

    /**
     * 加载布局
     */
    private void setupView() {
        payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        // Both result-panel buttons go to onClick, which also resets the device before leaving.
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * 还款前检查网络及设备
     */
    private void CCPBTrade() {
        // The network is checked first, so device_out appears only when the network is available.
        if (MeTools.isNetAvail(N38CCPBTrading.this)) {
            if (AppContext.posExist) {//插上电
                startCCPBTrade();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    /**
     * 开始还款
     */
    private void startCCPBTrade() {
        if (!isSending) {
            // 60000 ms with 1000 ms ticks; the label counts down from about 60.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // Set before the thread starts; onFinish reads it to decide whether to report a
            // timeout.
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Only exceptions that escape sendTradeData's own catch blocks reach this
                        // point.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N15");
                    }
                }
            }.start();
        }
    }

    /**
     * 发送还款数据
     */
    private void sendTradeData(){
        UnionPayBean ccpbPayBean = new UnionPayBean();
        // Without a PIN only the entry mode is set. With one, the PIN and security control info
        // are added, but no PIN capture code, unlike the balance enquiry.
        if ("2020202020202020".equals(AppContext.pinBlock)) {//不输入密码的情况pinblock为8个字节的20
            ccpbPayBean.setPosEntryModeCode("022");
        } else {
            ccpbPayBean.setPosEntryModeCode("021");
            ccpbPayBean.setPin(AppContext.pinBlock);
            ccpbPayBean.setSecurityControlInfo("2600000000000000");
        }

        // Amount, trace number and track 2 are taken as they stand from AppContext, which the
        // earlier screens fill in.
        ccpbPayBean.setAmount(AppContext.amount);
        ccpbPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        ccpbPayBean.setPosConditionCode("00");
        ccpbPayBean.setTrack2(AppContext.track2Data);

        ccpbPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());

        ccpbPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // Field 48 carries the credit card being repaid; the handler later uses the same value as
        // whichCardNo.
        ccpbPayBean.setAdditionalData48(AppContext.creditCardNoField48);
        ccpbPayBean.setCurrencyCode("156");
        ccpbPayBean.setProcessCode("003000");
        ccpbPayBean.setMsgTypeCode("22");
        ccpbPayBean.setBatchNo(AppContext.batchNo);
        // The source batch number field is filled from idNoForCCPB only when isBigBankCCPB is set;
        // otherwise it is left out.
        if(AppContext.isBigBankCCPB){
            ccpbPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
        }

        ExtendPayBean ccpbExtendBean = new ExtendPayBean();
        ccpbExtendBean.setUnionPayBean(ccpbPayBean);
        // The transaction type tells the encoder which message layout to build.
        ccpbExtendBean.setTransType(TransType.CREDIT_CARD_PAY);
        try {
            // The activity is passed as its InteractWithPos, so encoding can block this worker for
            // up to about 20 s while generateMacWithPos waits for the reader.
            byte[] msg8583 = PosMessageEncoder.encoding(ccpbExtendBean,N38CCPBTrading.this);
            // 报文含磁道及密码数据，只记录长度
            MeA.i("sendData:" + msg8583.length + " bytes");
            RequestTransBean requestSaleBean = new RequestTransBean();
            //设备唯一编号
            requestSaleBean.field5 = AppContext.getDevUniqueID();
            //LoginKey
            requestSaleBean.loginKey = AppContext.getLoginKey();
            //mac密钥
            requestSaleBean.macKey = AppContext.getMacKey();
            //当前登录操作员
            requestSaleBean.operatorCode = AppContext.getOperatorCode();
            requestSaleBean.setData(msg8583);
            BusinessCCPBImpl businessCreditCardPayBackImpl = new BusinessCCPBImpl();
            MeA.i("ccpb trading send..");
            // Blocking call on the worker; the response code logged after it is the transport
            // code, not the 8583 one.
            ResponseTransBean responseTransBean = businessCreditCardPayBackImpl.send(requestSaleBean);
            MeA.i("ccpb trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
            // There are two levels of checks: transport code "00" and then the decoded 8583
            // response code "00" are both needed for success.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean ret8583Bean = PosMessageDecoder.decoding(responseTransBean.msg8583, N38CCPBTrading.this);
                MeA.i("ret8583Bean:" + ret8583Bean);
                if ("00".equals(ret8583Bean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Any other 8583 code is turned into text through mEMsgCodeMap with the CCPB
                    // code table.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,AppContext.mEMsgCodeMap.getByCode(ret8583Bean.getResponseCode(), CodeType.CCPB));
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                // Transport code "10" has its own trade-time-out text here, while any remaining
                // code gets the generic text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e1) {
            //网络超时
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException yee) {
            // errorType 1 gives the phone-MAC message; any other value gives the 8583 MAC message.
            if(1==yee.errorType){
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        }catch (Exception e) {
        	// Anything else is logged with its stack trace and reported as ":N16".
        	MeA.e("fatal err:", e);
        	UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N16");
        }
    }

    /**
     * 交易成功跳转
     */
    private void tradeSuccessStatus() {
        // Success stays on the same layout: it swaps the panels and gives the result text the
        // orange colour and the success background.
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        transactionResult.setText(R.string.ccpb_pay_result_ok);
        transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
        transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * 交易失败跳转
     */
    private void tradeFailedStatus(String msgStr) {
        payBackingLayout.setVisibility(View.INVISIBLE);
        paybackResultLayout.setVisibility(View.VISIBLE);
        // Failure sets the black text and the blank background, so a result shown earlier leaves
        // no success style behind.
        String str = getString(R.string.ccpb_pay_result_failed,msgStr);
        transactionResult.setText(str);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
        transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Opens amount entry for another repayment, resets the N38 device state and closes
                // this screen so it does not stay on the back stack.
                startActivity(new Intent(N38CCPBTrading.this, CCPBInputAmount.class));
                MeTools.resetDevice(MeDevizeType.N38);
                finish();
                break;
            case R.id.result_back:
                // Returns to the repayment main screen with the same device reset and close.
                startActivity(new Intent(N38CCPBTrading.this, CCPBMain.class));
                //重置设备状态
                MeTools.resetDevice(MeDevizeType.N38);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用音量键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a toast while the repayment is in flight and closes the screen
            // once a result is shown.
            if (isSending)
                MeTools.showToast(N38CCPBTrading.this, getString(R.string.trading));
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 交互获取mac
     */
    @Override
    public String generateMacWithPos(String macSourceStr) {
        // Asks the reader for a MAC over macSourceStr; the value arrives through the listener
        // while this thread polls.
        AppContext.deviceDao.getMACValue(macSourceStr, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean b) {
                //中间步骤出现表示设备超出时间范围
                if (b) {
                    // A reader timeout only sends a failure; unlike the balance enquiry, mac is
                    // left as it is, so the poll below keeps running.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                }
            }

            /**
             * 得到mac值
             */
            @Override
            public void getMacValue(String arg0) {
                // The callback only stores the value; the loop decides whether it counts as new.
                oldMac = arg0;
                MeA.i("call back oldMac"+oldMac);
            }
        });
        int i = 0;
        // Up to 101 sleeps of 200 ms, about 20 s. The loop exits once oldMac is non-null and
        // differs from mac, and an interrupted sleep does not count as an attempt.
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                } else {
                    i++;
                }
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: "+mac);
        // Null if no value has ever arrived; after a wait with no new value it returns the
        // previous MAC.
        return mac;
    }

    @Override
    protected void onDestroy() {
        handler=null;
        super.onDestroy();
    }

    /***
     * 监测设备状态
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are shown; for example, 30500 ms displays as 30.
            long millis = millisUntilFinished / 1000;
            countDown.setText(millis + "");
            // For an N38 reader, a missing device sends a failure on every tick until the handler
            // cancels the timer.
            if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {//插上电时检测设备状态
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            // The label is set to zero whether or not a timeout is reported.
            countDown.setText("" + 0);
            // When the countdown ends it reports a network error only if no repayment is still in
            // flight. Otherwise the worker thread posts the result itself.
            if (!isSending) {
                // Reports a network error only when no repayment is in flight, so it does not
                // compete with the result the worker will send.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
            }
        }
    }
}
