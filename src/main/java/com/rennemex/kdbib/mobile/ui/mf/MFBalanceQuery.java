/*
 * Runs a bank card balance inquiry through the MF card reader and shows the balance or a failure
 * message. After the network and Bluetooth link checks pass, a worker thread builds an ISO 8583
 * balance message from card data kept in AppContext, sends it to the backend and decodes the
 * reply. It reports back through handler message codes, and the handler switches the screen on the
 * UI thread. The activity is passed to the encoder and decoder as the InteractWithPos, whose
 * generateMacWithPos blocks its caller while the reader computes a MAC. A 60-second countdown
 * limits the wait, and the sending flag keeps the back key from leaving while a request is in
 * flight.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MF设备余额查询
 */
public class MFBalanceQuery extends BasicActivity implements InteractWithPos, View.OnClickListener {
    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;
    private TextView countDown;
    /**
     * Started in startBusiness and cancelled by the success and failure paths, so that onFinish
     * cannot later replace a result that is already shown.
     */
    private MyCountDown countDownTimer;
    private Button resultBack;
    private TextView transactionResult;
    private String responseCode;//交易返回码
    private String cardBalance;//余额
    /**
     * Message codes that the worker thread sends to handler; only TRADE_FAILED and
     * TRADE_AFTER_FAILED carry a text in msg.obj.
     */
    private static final int TRADE_SUCCESS = 0;// 交易成功
    private static final int TRADE_FAILED = -1;// 交易失败
    private static final int TRADE_AFTER_FAILED = -101;// mf操作失败
    private static final int TIME_OUT = -2;// 网络超时
    private static final int MAC_ERROR_PHONE = -6;// 手机mac校验失败
    private static final int MAC_ERROR_MSG8583 = -7;// 返回8583报文mac校验失败
    /**
     * Written by the reader's MAC callback and polled by generateMacWithPos; mac keeps the last
     * value returned, so a value left over from an earlier call is not taken as new.
     */
    private String oldMac = null;//MF设备计算返回的mac
    private String mac = null;
    /**
     * Read by onKeyDown to decide whether back may leave the screen; every message the handler
     * receives clears it.
     */
    private boolean sending = true;//是否正在交易
    /**
     * Created on the UI thread while the activity is built, so handleMessage runs there and may
     * change views that the worker thread must not touch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case TRADE_FAILED:
                    // A null text becomes an empty string before it is formatted into the failure
                    // message.
                    String failedMsg = msg.obj == null ? "" : (String)msg.obj;
                    tradeFailedProcess(failedMsg);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                // Unlike the other failure codes, this one goes straight to the failure screen
                // without cancelling the countdown or running the IC card follow-up.
                case TRADE_AFTER_FAILED:
                    String afterFailedMsg = msg.obj == null ? "" : (String)msg.obj;
                    tradeFailedStatus(afterFailedMsg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        setupView();
        startBusiness();
    }

    /**
     * Also called again by tradeFailedStatus, because setContentView replaces every view and the
     * old references, countDown among them, would point at detached views.
     */
    private void setupView() {
        balancingLayout = (RelativeLayout)findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout)findViewById(R.id.balance_result_layout);
        countDown = (TextView)findViewById(R.id.second_change);
        transactionResult = (TextView)findViewById(R.id.transaction_result);
        resultBack = (Button)findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 余额查询
     */
    private void startBusiness() {
        // A missing network or reader link shows the failure screen at once, with no countdown and
        // no worker thread; sending keeps its initial true value.
        if (Tools.isNetAvail(this)) {// 判断是否网络可用
            // 蓝牙是否连接
            boolean blueToothAvalible = Tools.checkBtLink(DevizeType.MF);
            if (blueToothAvalible) {
                // 启动定时
                countDownTimer = new MyCountDown(60 * 1000, 1000);
                countDownTimer.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            requestTrxPurchase();
                        } catch (Exception e) {
                            // Catches anything requestTrxPurchase lets escape and reports it as a
                            // failure with the fixed text ":E27".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }


    /**
     * Runs on the worker thread and ends by posting exactly one result code to handler, even when
     * the backend call throws.
     */
    public void requestTrxPurchase() {
        /** 打包8583报文 **/
        UnionPayBean unionPayBean = new UnionPayBean();
        // The POS entry mode depends on the card type and on whether a PIN was entered; a PIN,
        // when present, comes with the security control field. Only IC cards add the PAN, expiry,
        // sequence number and field 55 data.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

            String pin = AppContext.pinBlock;// 输入的密码，无密码传FFFFFFFFFFFFFFFF
            if ("FFFFFFFFFFFFFFFF".equals(pin)) {// 无密码
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(pin);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            String pin = AppContext.pinBlock;// 输入的密码，无密码传FFFFFFFFFFFFFFFF
            if ("FFFFFFFFFFFFFFFF".equals(pin)) {// 无密码
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(pin);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端编号
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户编号
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");// 报文类型 01
        unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
        unionPayBean.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPayBean);
        // 设置交易类型
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // Passing this lets the encoder reach generateMacWithPos, which can hold the thread
            // for about 20 seconds while the reader computes a MAC.
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            /** 打包发往后台的的请求报文 */
            RequestTransBean bean = new RequestTransBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            bean.setData(data8583);

            // 发往后台交易
            BusinessBSImpl mBS = new BusinessBSImpl();
            ResponseTransBean mTransBean = mBS.send(bean);
            // --------------返回参数----------------------
            if ("00".equals(mTransBean.responseCode)) {
                UnionPayBean bean8583 = PosMessageDecoder.decoding(mTransBean.msg8583, this);
                responseCode = bean8583.getResponseCode();
                if ("00".equals(responseCode)) {
                    cardBalance = formatBalance(bean8583.getAdditionalAmount());
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A non-"00" 8583 code is turned into text through the message code table for
                    // balance inquiries.
                    String respMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, respMsg);
                }
            } else if ("01".equals(mTransBean.responseCode) || "02".equals(mTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(mTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            A.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            A.e("Trading failed-2", e);
            // errorType 1 marks a failed phone-side MAC; any other value is reported as a bad MAC
            // on the returned 8583 message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            A.e("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 交易成功流程处理
     */
    private void tradeSuccessProcess() {
        // Stops the countdown first so its onFinish cannot overwrite the result screen shown
        // below.
        sending = false;
        // 关闭定时器
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 是IC卡
            processIcCard();
        }

        tradeSuccessStatus();
    }

    /**
     * 处理IC卡交易后续操作
     */
    private void processIcCard() {
        // Runs in the background and does not block the result screen. It hands the host response
        // code and field 55 data to the reader, and any exception is only logged.
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    onlineData.setOnlineData(AppContext.field55);
                    A.i("undo trading, responseCode:" + responseCode);

                    AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                            A.i("cdsccsa");
                        }

                        @Override
                        public void onError(int code, String message) {
                        }
                    });
                } catch (Exception e) {
                    A.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * 成功交易显示结果
     */
    private void tradeSuccessStatus() {
        // Replaces the whole progress layout with the result layout; the new back and return
        // buttons use this activity's onClick.
        setContentView(R.layout.balance_query_result);
        ((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView)findViewById(R.id.balance)).setText(cardBalance);
        // 时间格式化
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView)findViewById(R.id.balance_time)).setText(dateFormat.format(new Date()));
        ((TextView)findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);

    }

    /**
     * 格式化余额
     */
    private String formatBalance(String originBalance) {
        StringBuilder balanceSb = new StringBuilder();
        balanceSb.append("\uffe5");
        balanceSb.append(String.format("%.2f",
                Tools.parse(originBalance.substring(originBalance.length() - 12, originBalance.length())) / 100.0));
        return balanceSb.toString();
    }

    /**
     * tradeFailedProcess 处理结果
     */
    private void tradeFailedProcess(String resultString) {
        // Same order as tradeSuccessProcess: stop the countdown, run the IC card follow-up for IC
        // cards, then show the failure screen.
        sending = false;
        // 关闭定时器
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            // 是IC卡
            processIcCard();
        }
        tradeFailedStatus(resultString);
    }

    /**
     * 交易失败处理
     */
    private void tradeFailedStatus(String failedMessage) {
        // Rebuilds the progress layout and re-binds the views, then swaps the progress area for
        // the result area. The given reason is placed inside the balance_failed string.
        setContentView(R.layout.balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        failedMessage = getResources().getString(R.string.balance_failed, failedMessage);
        transactionResult.setText(failedMessage);
        transactionResult.setTextColor(getResources().getColor(R.color.black));

    }

    @Override
    public String generateMacWithPos(String data) {
        // Appends sixteen '0' hex digits to the data before converting it to bytes for the reader.
        // The result arrives through the callback on the reader's side, so this thread polls for
        // it instead of waiting on the call.
        AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
            }

            @Override
            public void onError(int status, String errorMsg) {
            }
        });
        // Up to 101 counted polls 200 ms apart, about 20 seconds. An interrupted sleep skips i++,
        // so interruptions do not use up attempts. If the reader never delivers a new value, the
        // method returns whatever mac held before, which is null on the first call.
        int i = 0;
        while (i <= 100) {// 循环等待设备生成mac值，被中断时不计次数
            try {
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        return mac;
    }

    /**
     * 交易成功后的按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Both buttons on the success screen return to the main navigation page and close this
        // activity.
        switch (v.getId()) {
            case R.id.main_head_back:
            case R.id.balance_return:
                Intent intent = new Intent(this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(intent);
                finish();
                break;
        }

    }

    // keycode_volume_down 25
    // keycode_volume_up 24
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight, back only shows a toast; otherwise it goes to the main
            // navigation page like the result buttons.
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                Intent intent = new Intent(this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dropping the handler reference frees it when the activity is destroyed; the worker
        // thread still holds the activity through its outer reference.
        handler = null;
        super.onDestroy();
    }


    /***
     * 交易时最长时间倒计时
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left, so 59,800 ms shows as 59.
            long temp = millisUntilFinished / 1000;
            countDown.setText(temp + "");
        }

        @Override
        public void onFinish() {
            // 计时完毕时触发
            countDown.setText("0");
            // Reaches the outer field, which holds this timer, before showing the timeout failure
            // screen, which re-binds countDown through setupView.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
