/*
 * Runs one card purchase for the N38 reader. On creation it checks the network and the reader,
 * starts a 60-second countdown, and then, on a pool thread, builds an ISO 8583 purchase message
 * from card and terminal data held in AppContext, sends it and decodes the reply. Every outcome,
 * whether from the worker thread, the countdown or the MAC callback, is posted as a Message to one
 * Handler. That Handler clears isSending, cancels the countdown, and then either opens the
 * signature screen or switches the layout to its failure state. The activity also implements
 * InteractWithPos and is passed to the message encoder and decoder, and generateMacWithPos blocks
 * the calling thread while the reader computes a MAC.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.os.Build;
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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.util.Map;

/**
 * 底层设备N38刷卡的交易页
 */
public class N38Trading extends BasicActivity implements View.OnClickListener, InteractWithPos {

    /**
     * Used only as a label in the statistics events sent when MAC calculation times out.
     */
    private static String TAG = "trading_err_n38";
    private Handler handler;
    /**
     * Written by the reader's MAC callback; generateMacWithPos polls it from another thread.
     */
    private String oldMac = null;
    /**
     * The MAC last returned by generateMacWithPos; a callback value counts as new only when it
     * differs from this one.
     */
    private String mac = null;
    /**
     * Message codes for the Handler; code 96 is matched as a literal because it mirrors the host
     * response code.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    /**
     * 页面上的按钮
     */
    private Button swipeContinue;
    private ImageView contact;
    /**
     * 页面上的文字
     */
    private TextView tradeTitle, countDownLabel, failReason, failLabel, second, secondLabel;
    private RelativeLayout contentRL;
    private ImageView transactionResult;
    /**
     * Created in startTrade and cancelled by the Handler on the first result, so it stays null if
     * trade() fails before sending.
     */
    private MyCountDown mc;
    /**
     * True from startTrade until the Handler processes a result; it stops a second send and makes
     * the back key show a notice instead of leaving.
     */
    private boolean isSending;
    /**
     * Statistics payload of customer number, SN, versions and device model, built once in onCreate
     * and reused by failure events.
     */
    private String uMengValue = "";
    private String prefix = "n38";
    /**
     * Set on the worker thread just before TRADE_SUCCESS is posted, and read by the Handler when
     * it builds the signature intent.
     */
    private String retrievalReferenceNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // Created in onCreate, so handleMessage runs on the main thread, where the views may be
        // changed; worker threads and callbacks only post to it.
        handler = new Handler() {
            public void handleMessage(Message message) {
                isSending = false;
                AppContext.updateOrders = true;
                // Cancelling here stops further ticks, so the countdown cannot post another
                // failure after a result has been shown.
                if (mc != null) {
                    mc.cancel();
                }
                switch (message.what) {
                    case TRADE_SUCCESS:
                        Tools.dataCount(N38Trading.this, "success_rate", "trade_suc", "磁条卡");
                        Tools.figureCount(N38Trading.this, "load_trade_suc");
                        AppContext.undoCount++;
                        Intent intent = new Intent(N38Trading.this, N38Sign.class);
                        intent.putExtra("signFlag", 2);
                        // Carries settlement date plus reference number as built in sendTradeData;
                        // for example, "0315" and "123456789012" give "0315123456789012".
                        intent.putExtra("uniqueSrc", (String) message.obj);
                        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                        startActivity(intent);
                        finish();
                        break;
                    case 96:
                        Tools.figureCount(N38Trading.this, "load_trade_fail");
                        // For a 96 reply, obj holds the DF42 value from the response when the host
                        // sent one; Dict maps it to a message, otherwise a generic text is shown.
                        if (message != null && message.obj != null) {
                            String error96 = message.obj.toString();
                            tradeFailedStatus(Dict.get96Error(error96));
                        } else {
                            tradeFailedStatus(getString(R.string.get_51_field_fail));
                        }
                        break;
                    case TRADE_FAILED:
                        Tools.figureCount(N38Trading.this, "load_trade_fail");
                        // A failure posted without text shows an empty reason.
                        tradeFailedStatus((String) (message.obj == null ? "" : message.obj));
                        break;
                }
            }
        };
        setupView();
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        // Sending starts at once, so the screen opens directly in its waiting state.
        trade();
    }

    private void trade() {
        // The network is checked first and then reader presence; either failure goes to the
        // Handler without starting the countdown.
        if (Tools.isNetAvail(this)) {
            if (AppContext.posExist) {
                startTrade();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.network_not_connected));
        }
    }

    private void startTrade() {
        // Guards against starting a second countdown and send while one is running.
        if (!isSending) {
            // 设置超时时间60秒，每隔1秒回调一次
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            isSending = true;
            // The exchange runs on the shared pool so network I/O stays off the main thread;
            // anything escaping sendTradeData is reported as ":N29", which is distinct from the
            // ":N30" reported inside it.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                }
            });
        }
    }

    /**
     * 交易失败页的样式
     *
     * @param failReasonStr 失败原因
     */
    private void tradeFailedStatus(String failReasonStr) {
        // Turns the waiting layout into the failure layout: it hides the countdown, shows the
        // error icon, reason, contact icon and the relabelled continue button.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(this.getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(failReasonStr);
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        // Only these two views react to clicks and are dispatched by id in onClick.
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                ContactDialog importMoneyDialog = new ContactDialog(this, R.style.check_device_dialog);
                importMoneyDialog.show();
                break;
            case R.id.swipe_continue:
                // Going back to ConsumeScreen and finishing keeps this trade screen off the back
                // stack.
                startActivity(new Intent(N38Trading.this, ConsumeScreen.class));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is in flight, back only shows a notice; otherwise it returns to
            // ConsumeScreen like the continue button.
            if (isSending) {
                Tools.showNotify(this, this.getString(R.string.trading));
                return true;
            } else {
                startActivity(new Intent(N38Trading.this, ConsumeScreen.class));
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void sendTradeData() {
        // Records the device type used for each purchase attempt.
        Tools.figureCount(this, AppContext.event_statistics_trading_equipment_id, AppContext.event_statistics_trading_equipment_branch_id, AppContext.getUserDevizeType());
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        /** 消费交易 */
        extendPayBean.setTransType(TransType.PURCHASE);
        /** 处理码 */
        unionPayBean.setProcessCode("000000");
        /** 金额 */
        unionPayBean.setAmount(AppContext.amount);
        //流水号
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        ///--------------------赋值持卡人交易特需信息------------------////
        if ("2020202020202020".equals(AppContext.pinBlock)) {
            /** 无密交易 */
            unionPayBean.setPosEntryModeCode("022");
        } else {
            /** 有密交易 */
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        ///设置交易货币代码
        unionPayBean.setCurrencyCode("156");
        // Sized for four tags: an optional DF42, then DF52 device id, DF53 client description and
        // DF56 city; index places them in order.
        BerTlvObject[] berTlvObjects = new BerTlvObject[4];
        int index = 0;
        // The DF42 source is chosen by precedence: perfect-auth sends "2000"; otherwise a
        // consumeType other than "0000" is sent; otherwise a non-blank act flag is sent.
        if (AppContext.isPerfectAuth)
        {
            berTlvObjects[index++] = new BerTlvObject("DF42", "2000".getBytes());
        } else if (!("0000".equals(AppContext.consumeType))) {
            berTlvObjects[index++] = new BerTlvObject("DF42", AppContext.consumeType.getBytes());
        } else if (AppContext.getActFlag() != null && !TextUtils.isEmpty(AppContext.getActFlag().trim())) {
            berTlvObjects[index++] = new BerTlvObject("DF42", AppContext.getActFlag().getBytes());
        }
        berTlvObjects[index++] = new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes());

        String mobileType = android.os.Build.MODEL;
        StringBuffer df53Value = new StringBuffer();
        // Builds "Android|model|appVersion|ISHUA"; for example, model "M1" and version "2.0" give
        // "Android|M1|2.0|ISHUA", and an empty model becomes "OTHER".
        df53Value.append("Android|");
        if (!TextUtils.isEmpty(mobileType)) {
            df53Value.append(mobileType + "|" + Tools.getAppVersion(getApplicationContext()));
        } else {
            df53Value.append("OTHER|" + Tools.getAppVersion(getApplicationContext()));
        }
        df53Value.append("|ISHUA");

        berTlvObjects[index++] = new BerTlvObject("DF53", df53Value.toString().getBytes());
        berTlvObjects[index++] = new BerTlvObject("DF56", AppContext.getLocateCity().getBytes());
        BerTlvEncoder berTlvEncoder = new BerTlvEncoder();

        // The encoded TLV bytes are turned into a hex string and then carried in the field set by
        // setCurrencyCodeCardholder.
        byte[] tlvBytes = berTlvEncoder.encode(berTlvObjects);
        String tlvStr = ISO8583Utile.bytesToHexString(tlvBytes);
        ///将TLV 信息放入交易信息包中
        unionPayBean.setCurrencyCodeCardholder(tlvStr);
        ///定义网络通讯的消息类型
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        // A missing location is only logged as a statistic; the trade is still sent with whatever
        // getLocateData returns.
        if (TextUtils.isEmpty(AppContext.getLocateData())) {
            Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_empty_location_id, uMengValue);
        }
        unionPayBean.setCustomField632(AppContext.getLocateData());
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            // The encoder receives this activity as its InteractWithPos, which is how
            // generateMacWithPos can be reached during encoding.
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean mobileRequest = new RequestTransBean();
            mobileRequest.field5 = AppContext.getDevUniqueID();
            mobileRequest.loginKey = AppContext.getLoginKey();
            mobileRequest.macKey = AppContext.getMacKey();
            mobileRequest.operatorCode = AppContext.getOperatorCode();
            mobileRequest.setData(msg8583);
            BusinessTransImpl business = new BusinessTransImpl();
            // timeTrace first holds the start time, and after send returns it is replaced by the
            // elapsed milliseconds of the round trip.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean response = business.send(mobileRequest);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            A.i("mobile response Code:" + response.responseCode);
            // There are two levels of result: the outer code from the mobile transport, then the
            // response code inside the decoded 8583 reply.
            if ("00".equals(response.responseCode)) {
                UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(response.msg8583, this);
                A.i("trade response Code:" + unionPayBean1.responseCode);
                if ("00".equals(unionPayBean1.getResponseCode())) {
                    String dateSettlement = unionPayBean1.getDateSettlement();
                    // Null settlement date and reference number fall back to fixed values, so the
                    // Handler always receives a non-null string to pass as uniqueSrc.
                    if (dateSettlement == null) {
                        dateSettlement = "1111";
                    }
                    retrievalReferenceNumber = unionPayBean1.getRetrievalReferenceNumber();
                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, dateSettlement + retrievalReferenceNumber);
                } else if ("96".equals(unionPayBean1.responseCode)) {
                    // The message is built by hand so obj is set only when the reply's TLV map
                    // contains a non-empty DF42.
                    Map<String, String> currencyCodeCardholderMap = unionPayBean1.getCurrencyCodeCardholderMap();
                    Message message = Message.obtain();
                    message.what = 96;
                    if (currencyCodeCardholderMap != null && !currencyCodeCardholderMap.isEmpty()) {
                        String df42Str = currencyCodeCardholderMap.get("DF42");
                        if (!TextUtils.isEmpty(df42Str))
                            message.obj = df42Str;
                    }
                    handler.sendMessage(message);
                } else {
                    // Any other 8583 response code is translated to text through msgCodeMap with
                    // the TRANS code type.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.msgCodeMap.getByCode(unionPayBean1.getResponseCode(), CodeType.TRANS));
                }
            } else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                // Outer codes 01 and 02 are both shown as the phone MAC error.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_net));
        } catch (MacCheckException e) {
            // errorType 1 is reported as the phone MAC error, and every other type as the 8583 MAC
            // error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            A.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N30");
        }
    }

    @Override
    public String generateMacWithPos(String strMac) {
        // The reader computes the MAC asynchronously with mode 3 as passed; the listener may fire
        // on another thread while this thread polls below.
        AppContext.deviceDao.getMACValue(strMac, 3, new EventListener.MacListener() {

            @Override
            public void isTimeout(boolean is) {
                if (is) {
                    // The prefix is prepended to the shared payload each time this fires, so
                    // repeated timeouts make it longer.
                    uMengValue = prefix + "计算mac失败" + uMengValue;
                    Tools.dataCount(N38Trading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                    Tools.dataCount(N38Trading.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(N38Trading.this, Tools.getUmengAppVersion(N38Trading.this), AppContext.event_get_mac_err_id, uMengValue);
                    Tools.figureCount(N38Trading.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_n38_id);
                    Tools.figureCount(N38Trading.this, AppContext.event_machines_type_id, AppContext.event_machines_n38_id, AppContext.event_count_mac_error_id);
                    Tools.figureCount(N38Trading.this, AppContext.event_version_id, Tools.getUmengAppCode(N38Trading.this), AppContext.event_count_mac_error_id);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, N38Trading.this.getString(R.string.error_device_out));
                    // Clearing mac means the polling loop returns null unless a new value still
                    // arrives.
                    mac = null;
                }
            }

            @Override
            public void getMacValue(String value) {
                oldMac = value;
                A.i("call back oldMac" + oldMac);
            }
        });
        // Polls up to 101 times at 200 ms, about 20.2 seconds, and stops at the first callback
        // value that is non-null and differs from the previous MAC; interrupted sleeps do not
        // advance the count, so the wait can be longer.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait is retried without counting it
            }
        }
        A.i("generate mac: " + mac);
        // If no new value arrived in time, this returns whatever mac already holds, which is the
        // previous MAC or null.
        return mac;
    }

    /**
     * Counts down the trade time limit; it is created on the main thread in startTrade, so its
     * callbacks can update the seconds label.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59870 ms left shows as 59.
            long showTime = millisUntilFinished / 1000;
            second.setText(showTime + "");
            // Reader removal is checked on every tick; the resulting failure makes the Handler
            // cancel this timer, so no further ticks follow.
            if (AppContext.getCurrDevizeType() == DevizeType.N38 && !AppContext.posExist) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, N38Trading.this.getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // Reaching zero without a result is reported with the network error text.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, N38Trading.this.getString(R.string.error_net));
        }
    }

    @Override
    protected void onDestroy() {
        // The Handler is dropped here, before the superclass teardown.
        handler = null;
        super.onDestroy();
    }
}
