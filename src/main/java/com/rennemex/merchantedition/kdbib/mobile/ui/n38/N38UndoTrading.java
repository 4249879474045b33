/*
 * Runs a purchase-void (undo) request against the server and shows its outcome on one screen. On
 * creation it checks the network and device presence, then starts a 60-second countdown and a
 * worker thread that builds the void message, encodes it with this activity passed as the
 * InteractWithPos for the device MAC, sends it and decodes the reply. Every outcome, whether from
 * the start checks, the worker, a MAC timeout or the countdown, is posted to the handler as
 * TRADE_SUCCESS or TRADE_FAILED. The handler clears isSending, cancels the timer and switches the
 * layout to the success or failure state.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

public class N38UndoTrading extends Activity implements View.OnClickListener,
        InteractWithPos {

    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private ImageView contact;
    private Button backBtn;
    private TextView failLabel;
    private TextView failReason;

    /**
     * True from the moment a request starts until the handler receives an outcome; it blocks a
     * second send and makes the back key show a toast instead of closing.
     */
    private boolean isSending;
    private MyCountDown mc;

    // 发送给N38交易的mac
    private String mac = null;

    // 存放旧的mac
    private String oldMac = null;

    // 交易成功的状态
    private static final int TRADE_SUCCESS = 100;
    // 交易失败的状态
    private static final int TRADE_FAILED = -100;

    /**
     * Built on the main thread with the no-argument Handler constructor, so handleMessage runs on
     * the main looper even when the worker thread or the device callback posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isSending = false;
            // Cancelling here stops later ticks from posting more device-out failures once the
            // first outcome has been shown.
            if (null != mc) {
                mc.cancel();
            }
            switch (msg.what) {
                // 交易失败！
                case TRADE_FAILED:
                    // A failure with no text object shows an empty reason rather than null.
                    tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
                    break;
                // 交易成功
                case TRADE_SUCCESS:
                    //将标识置为true
                    AppContext.updateOrders = true;
                    tradeSuccessStatus();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        startUndoTrading();
    }

    /**
     * 开始交易
     */
    private void startUndoTrading() {
        //先判断网络
        if (MeTools.isNetAvail(N38UndoTrading.this)) {
            //如果网络是好的
            //判断设备是否存在
            if (AppContext.posExist) {
                //如果存在 则开始撤销交易
                undoTrading();
            } else {
                //如果不存在 则显示设备不存在提示消息
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            //如果网络是挂的点 显示网络异常
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }


    /**
     * The isSending guard makes repeat calls no-ops while a request is outstanding. The countdown
     * starts before the worker so that a server that never answers still ends in a failure after
     * 60 seconds.
     */
    private void undoTrading() {
        //当前不在正在发送的状态
        if (!isSending) {
            //开始1 分钟的倒计时
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();

            isSending = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    //调用发送撤销交易的数据
                    try {
                        sendUnTradingData();
                    } catch (Exception e) {
                        //发送消息
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N31");
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * 撤销交易失败状态
     */
    private void tradeFailedStatus(String msg) {
        // The failure layout hides the countdown widgets and shows the back button, the wrong
        // icon, the reason text and the contact icon.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(msg);
    }

    /**
     * 撤销交易成功状态
     */
    private void tradeSuccessStatus() {
        // The success layout mirrors the failure one but hides the reason widgets and makes
        // contact INVISIBLE, so it keeps its layout space.
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(255, 108, 0));
        transactionResult.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.success);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        failLabel.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        contact.setVisibility(View.INVISIBLE);
    }

    /**
     * 布局设置
     */
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        backBtn = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        contact.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击联系我们的按钮
            case R.id.contact:
                new ContactDialog(N38UndoTrading.this,
                        R.style.check_device_dialog).show();
                break;
            //点击继续刷卡按钮
            case R.id.swipe_continue:
                // The swipe_continue button leaves this screen for the order screen and closes
                // this activity rather than returning to the previous one.
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back only closes the screen when no request is outstanding; during a send it is
            // consumed and a toast is shown.
            if (!isSending) {
                finish();
            } else {
                MeTools.showToast(N38UndoTrading.this, getString(R.string.trading));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String generateMacWithPos(String str) {
        // Asks the device for a MAC over str and returns at once; the result arrives later through
        // getMacValue into oldMac, and a timeout posts a device failure and clears mac.
        AppContext.deviceDao.getMACValue(str, 3, new EventListener.MacListener() {

            @Override
            public void isTimeout(boolean timedOut) {
                if (timedOut) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                    mac = null;
                }
            }

            @Override
            public void getMacValue(String str) {
                oldMac = str;
                MeA.i("call back oldMac" + oldMac);
            }
        });

        // 最多等待约20秒获取返回的mac值，被中断时不计入次数
        int i = 0;
        // Polls every 200 ms for up to 101 counted rounds (i from 0 to 100), about 20.2 s. An
        // interrupted sleep skips i++, so interruptions lengthen the wait. The loop accepts oldMac
        // only when it is non-null and differs from the previous mac. If the device returns the
        // same value as the last call, the loop runs out and the unchanged mac is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    // Storing the accepted value in mac is what makes the next call wait for a
                    // different value.
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    /**
     * Runs on the worker thread and blocks on the network call. Every path ends in exactly one
     * TRADE_SUCCESS or TRADE_FAILED message, including all caught exceptions.
     */
    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE_VOID);

        //设置数据的3域
        unionPayBean.setProcessCode("200000");
        //设置数据的4域
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        //设置数据的11域
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        //设置数据的37域
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        //设置数据的41域
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        //设置数据的42域
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
        // When pinBlock equals this constant, entry mode "022" is used and no PIN or security
        // control info is sent. Any other pinBlock sends entry mode "021" together with the PIN
        // block and security control info.
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            unionPayBean.setPosEntryModeCode("022");
        } else {
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder receives this activity, which is the InteractWithPos implementation
            // providing generateMacWithPos.
            byte[] encodingBytes = PosMessageEncoder.encoding(extendPayBean,
                    N38UndoTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();

            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(encodingBytes);

            //发送数据到服务端
            BusinessTransImpl businessTrans = new BusinessTransImpl();
            ResponseTransBean responseTransBean = businessTrans.send(requestTransBean);

            // There are two levels of response code: the transport responseCode must be "00"
            // before msg8583 is decoded, and then the decoded 8583 response code must also be "00"
            // for success.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean unionPayBean2 = PosMessageDecoder
                        .decoding(responseTransBean.msg8583,
                                N38UndoTrading.this);
                if ("00".equals(unionPayBean2.getResponseCode())) {
                    //交易成功状态
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Any non-"00" 8583 code is turned into user text through the TRANS code
                    // table.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(unionPayBean2.getResponseCode(), CodeType.TRANS));
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                //手机TPDU错误或者手机mac错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                //其他错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        } catch (MacCheckException e) {
            // errorType 1 reports the phone-side MAC message; any other errorType reports the 8583
            // MAC message.
            if (e.errorType == 1) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // The ":N32" code marks an unexpected exception inside this method, while ":N31" in
            // undoTrading marks one escaping it.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N32");
        }
    }

    /**
     * 倒计时
     *
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //设置显示的秒数
            long sec = millisUntilFinished / 1000;
            second.setText("" + sec);
            //判断当前设备类型
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                //判断设备是否监到
                if (!AppContext.posExist) {
                    //设备没有监到
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
                }
            }
        }


        @Override
        public void onFinish() {
            //计时器计时完成 显示当前数值为0
            second.setText("0");
            //计时器计时完成 发送消息给handler显示交易失败的界面
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
