/*
 * Runs a card balance enquiry as soon as the screen opens. It checks the network and then the
 * reader, starts a 60-second countdown and launches a worker thread that builds an 8583 balance
 * request from card data held in AppContext, sends it, decodes the reply and formats the balance.
 * Every outcome goes to the one handler, whether it comes from the pre-checks, the worker, the
 * reader's MAC callback or the countdown. The handler clears isSending, cancels the countdown and
 * shows either the result page or a failure message. cardBalance is written by the worker before
 * the success message is sent, and the handler reads it.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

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

import cn.welvimex.tech.api.dao.EventListener;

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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询
 */
public class N38BalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
    /**
     * Message.what codes that the handler switches on to choose the success screen or the failure
     * text.
     */
    private static final int TRADE_FAILED = -1;  //交易失败
    private static final int TRADE_SUCCESS = 0;  //交易成功

    private RelativeLayout balancingLayout; //正在查询布局
    private RelativeLayout balanceResultLayout; //查询结果布局
    private TextView countDown; //倒计时60s
    private Button resultBack;
    private TextView transactionResult; //交易结果
    private String cardBalance;

    /**
     * Set to true just before the worker starts and cleared only in the handler; it blocks a
     * second start and makes the back key show a toast instead of closing.
     */
    private boolean isSending; //是否正在交易

    private MyCountDown mc; //倒计时60s
    /**
     * oldMac holds the latest value delivered by the reader callback, and mac holds the value
     * generateMacWithPos last returned; a MAC counts as new only when the two differ.
     */
    private String oldMac = null;
    private String mac = null;

    /**
     * 查询结果返回
     */
    private Handler handler = new Handler() {
        // Any message, success or failure, ends the wait, so the flag and the countdown are reset
        // before the result is shown.
        public void handleMessage(android.os.Message msg) {
            isSending = false;
            if (mc != null) {
                mc.cancel();//交易不需要检测设备状态
            }
            switch (msg.what) {
                case TRADE_SUCCESS://交易成功
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED://交易失败
                    // A failure may carry no text; null becomes "" so the formatted failure string
                    // still builds.
                    String msgStr = null == msg.obj ? "" : (String) msg.obj;
                    tradeFailedStatus(msgStr);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balance_query);
        setupView();
        // The enquiry starts as soon as the layout is ready; no user action is needed.
        bananceQuery();
    }

    /**
     * 加载布局
     */
    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button)findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 查余前检查网络及设备
     */
    private void bananceQuery() {
        // The network is checked first, so device_out is reported only when the network is
        // available.
        if (MeTools.isNetAvail(N38BalanceQuery.this)) {
            if (AppContext.posExist) {//插上电
                startBananceQuery();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    /**
     * 开始查余
     */
    private void startBananceQuery() {
        if (!isSending) {
            // 60000 ms in total with a tick every 1000 ms; the label counts down from about 60,
            // and onFinish reports a network error.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            // Set before the thread starts so that a second call in the meantime is ignored.
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Only exceptions that escape sendTradeData's own catch blocks reach this
                        // point; they are shown with their own code.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N13");
                    }
                }
            }.start();
        }
    }

    /**
     * 发送查余数据
     */
    public void sendTradeData(){
        UnionPayBean yePayBean = new UnionPayBean();
        if ("2020202020202020".equals(AppContext.pinBlock)) {//不输入密码的情况pinblock为8个字节的20
            yePayBean.setPosEntryModeCode("022");
        } else {
            yePayBean.setPosEntryModeCode("021");
            yePayBean.setPosPinCaptureCode("12");
            yePayBean.setPin(AppContext.pinBlock);
            yePayBean.setSecurityControlInfo("2000000000000000");
        }
        yePayBean.setProcessCode("310000");
        yePayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        //服务点条件码
        yePayBean.setPosConditionCode("00");
        yePayBean.setTrack2(AppContext.track2Data);
        yePayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        //商户号
        yePayBean.setCardAcceptorId(AppContext.getStoreCode());
        yePayBean.setCurrencyCode("156");
        yePayBean.setMsgTypeCode("01");
        yePayBean.setBatchNo(AppContext.batchNo);
        yePayBean.setOperator("01 ");

        ExtendPayBean yePayExtendBean = new ExtendPayBean();
        yePayExtendBean.setUnionPayBean(yePayBean);
        // The transaction type tells the encoder which message layout to build from the bean.
        yePayExtendBean.setTransType(TransType.BALANCE);
        try {
            // The activity implements InteractWithPos and is passed here, so the encoder can get a
            // MAC through generateMacWithPos, which can block this worker for up to about 20 s.
            byte[] msg8583 = PosMessageEncoder.encoding(yePayExtendBean, N38BalanceQuery.this);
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
            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            // Blocking call on the worker thread; a timeout arrives as TimeOutException and is
            // caught below.
            ResponseTransBean responseTransBean = businessBSImpl.send(requestSaleBean);

            //和服务器通讯结果
            if ("00".equals(responseTransBean.responseCode)) {
                //解析返回包
                UnionPayBean ret8583Bean = PosMessageDecoder.decoding(responseTransBean.msg8583, N38BalanceQuery.this);
                //返回和服务响应结果
                if ("00".equals(ret8583Bean.getResponseCode())) {
                    // The balance is formatted before the success message is sent, so the handler
                    // never reads an unset cardBalance; a malformed amount throws here and ends in
                    // the generic catch.
                    cardBalance = formatBalance(ret8583Bean.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A transport "00" with a non-"00" 8583 response code is turned into text
                    // through mEMsgCodeMap using the BALANCE code table.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(ret8583Bean.getResponseCode(), CodeType.BALANCE));
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Transport codes "01" and "02" both map to the phone-MAC error text.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else { // "10" and any other code
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException yee) {
            // errorType 1 gives the phone-MAC message; any other value gives the 8583 MAC message.
            if(1==yee.errorType){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
        	MeA.e("fatal err:", e);
        	UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N14");
        }
    }

    /**
     * 交易成功跳转
     */
    private void tradeSuccessStatus() {
        // On success the whole content view is replaced by the result layout, and the views found
        // in setupView are no longer on screen.
        setContentView(R.layout.me_balance_query_result);
        TextView mainTitle = (TextView) findViewById(R.id.main_head_title);
        mainTitle.setText(getString(R.string.yecx_result_title));
        TextView balanceTv = (TextView) findViewById(R.id.balance);
        balanceTv.setText(cardBalance);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView balanceTimeTv = (TextView) findViewById(R.id.balance_time);
        // The time shown is the local device time when the result is displayed, not a time taken
        // from the reply.
        balanceTimeTv.setText(formatter.format(new Date()));
        TextView balanceCardNoTv = (TextView) findViewById(R.id.balance_cardno);
        balanceCardNoTv.setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * 格式化余额
     */
    private String formatBalance(String additionalAmount) {
        // Keeps the last 12 characters. For example, "…000000012345" gives "000000012345", then
        // 12345/100 gives "￥123.45". An input shorter than 12 characters throws, and sendTradeData
        // reports that as ":N14".
        String balance = additionalAmount.substring(additionalAmount.length()-12, additionalAmount.length());
        MeA.i("balance1="+balance);
        return "￥"+String.format("%.2f", Double.parseDouble(balance)/100);
    }

    /**
     * 交易失败跳转
     */
    private void tradeFailedStatus(String msgStr) {
        // Failure keeps the original layout: it hides the in-progress panel and shows the result
        // panel with the message inserted into balance_failed.
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String str = getResources().getString(R.string.balance_failed, msgStr);
        transactionResult.setText(str);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * 交互获取mac
     */
    @Override
    public String generateMacWithPos(String macSourceStr) {
        // Asks the reader for a MAC over macSourceStr; the result comes back through the listener,
        // and this thread polls for it below.
        AppContext.deviceDao.getMACValue(macSourceStr, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean b) {
                //中间步骤出现表示设备超出时间范围
                if (b) {
                    // A reader timeout reports failure directly and clears mac, so a poll still
                    // running returns null unless a new value arrives.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    mac = null;
                }
            }

            /**
             * 得到mac值
             */
            @Override
            public void getMacValue(String arg0) {
                // The callback only stores the value; the polling loop below decides whether it is
                // new.
                oldMac = arg0;
            }
        });
        //循环去取值算出mac(最多约20秒)
        int i = 0;
        // Up to 101 sleeps of 200 ms, about 20 s. The loop exits early once oldMac is non-null and
        // differs from the value last returned.
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                // The counter only advances after an uninterrupted sleep, so an interrupt does not
                // use up an attempt.
                i++;
            } catch (InterruptedException e) {
            }
        }
        // Returns null if no value has ever arrived; after a wait with no new value it returns the
        // previous MAC.
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Both result-page back controls close the activity.
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.balance_return:
                finish();
                break;
        }
    }

    /**
     * 查余同一界面返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用音量键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Both volume keys are consumed so they have no effect on this screen.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a toast while a query is in flight and closes the screen once a
            // result is shown.
            if (isSending)
                MeTools.showToast(N38BalanceQuery.this, getString(R.string.trading));
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler = null;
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
            // Whole seconds are shown; for example, 59999 ms displays as 59.
            long millis = millisUntilFinished / 1000;
            countDown.setText(millis + "");
            // For an N38 reader, every tick checks whether the device is still present; while it
            // is absent a failure is sent on each tick until the handler cancels the timer.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && !AppContext.posExist) {//插上电时检测设备状态
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            countDown.setText("" + 0);
            // Reaching zero always sends a network-error failure, whatever the worker is doing.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }
}
