/*
 * Runs a purchase-void transaction through a Landi card reader. On creation it checks the network
 * and the reader's Bluetooth link, starts a 60-second on-screen countdown and sends the void
 * request on a worker thread. That thread builds an ISO 8583 message from card and order data held
 * in AppContext, then encodes, sends and decodes it, passing this activity to the encoder and
 * decoder as the InteractWithPos whose generateMacWithPos gets a MAC from the reader. Each outcome
 * is posted to the handler, which stops the countdown, clears the sending flag and switches the
 * layout to a success or failure view. For IC cards the host's answer is then handed back to the
 * reader on another thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import android.app.Activity;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;

/**
 * 联迪设备消费撤销交易页面。
 */
public class LDUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Message codes posted to the handler from worker threads; negative values mean failure views
     * and only TRADE_SUCCESS leads to the success view.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 100;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int DEVICE_ERROR = -102;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int TIME_OUT = -200;

    private TextView second;
    private TextView countDownLabel;
    private MyCountDown mc;
    private TextView tradeTitle;
    private ImageView transactionResult;
    /**
     * mac keeps the last MAC accepted by generateMacWithPos, and oldMac is written by the reader's
     * callback; a value in oldMac that differs from mac is taken as a fresh answer.
     */
    private String mac = null;
    private String oldMac = null;
    private Button backBtn;
    private TextView secondLabel; // 秒
    private TextView failLabel;
    private TextView failReason;
    private RelativeLayout contentRL;
    private ImageView contact;
    /**
     * True while the void request is outstanding; the Back key and the countdown's onFinish both
     * read it, and the handler clears it on any message.
     */
    private boolean sending = true;
    /**
     * Host response code taken from the decoded 8583 reply; it is set only when the transport
     * layer itself answered "00", and processIcCard sends it back to the reader.
     */
    private String responseCode;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // These first steps run for every message, so any result, even an unhandled code,
            // stops the countdown and unblocks the Back key.
            sending = false;
            if (null != mc) {
                mc.cancel();
            }

            switch (msg.what) {
                case TRADE_FAILED:
                    // A null obj, as posted after a TimeOutException, becomes an empty failure
                    // reason.
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Posted after the IC card step fails; shows the failure view only, without running
                // processIcCard again.
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case DEVICE_ERROR:
                    // The device-error prefix is formatted with an empty argument and the detail
                    // from obj is appended after it.
                    String tmpstr = getString(R.string.error_call_dev, "");
                    tmpstr += msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(tmpstr);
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

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        setupView();
        undoTrading();

    }

    /**
     * 执行消费撤销
     */
    private void undoTrading() {
        // 检查网络
        if (MeTools.isNetAvail(this)) {
            // 检查设备，并初始化上下文中的设备
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                // The 60 s countdown ticks once a second. If it reaches the end while the send
                // thread is still running, the page keeps waiting for its result.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                // Set before the thread starts so that the Back key is blocked for the whole time
                // the request is in flight.
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            // Any exception that escapes sendUnTradingData ends the trade with the
                            // fixed reason ":E54".
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
                        }
                    }

                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }

        } else {
            // No request was sent, so the Back key is released at once.
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Runs on the worker thread; it must not touch views and reports only through handler
     * messages.
     */
    private void sendUnTradingData() {
        ExtendPayBean extendPayBean = new ExtendPayBean();

        UnionPayBean unionPayBean = new UnionPayBean();
        // Both the transaction type and the fields below come from the void-specific values in
        // AppContext (amount, original trace number, reference number and batch) that must be
        // filled in before this page opens.
        extendPayBean.setTransType(TransType.PURCHASE_VOID);

        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        String posMode = null;
        // The entry mode depends on card type and PIN: a pin block of all F's selects the code
        // ending in 2 and adds no PIN fields, and any other pin block selects the code ending in 1
        // and attaches the PIN and security control data.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                posMode = "022";
                unionPayBean.setPosEntryModeCode(posMode);
            } else {
                posMode = "021";
                unionPayBean.setPosEntryModeCode(posMode);
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                posMode = "052";
                unionPayBean.setPosEntryModeCode(posMode);
            } else {
                posMode = "051";
                unionPayBean.setPosEntryModeCode(posMode);
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);

        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");

        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] data;
            // Encoding can throw MacCheckException when a MAC cannot be made; it is handled by the
            // catch below.
            data = PosMessageEncoder.encoding(extendPayBean, this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(data);

            BusinessTransImpl businessTrans = new BusinessTransImpl();

            ResponseTransBean responseTradeBean = businessTrans.send(requestTransBean);

            byte[] responseMsg8583;

            // Two levels of result: the transport bean's responseCode says whether the platform
            // accepted the call, and only on "00" is the 8583 reply decoded and its own response
            // code checked.
            if ("00".equals(responseTradeBean.responseCode)) {
                responseMsg8583 = responseTradeBean.msg8583;
                ExtendPayBean extendPayBeanResp = PosMessageDecoder.decoding(responseMsg8583, this);
                responseCode = extendPayBeanResp.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // A non-"00" host code is turned into readable text through the shared code
                    // map before it is shown.
                    String message = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, message);
                }
            } else if ("01".equals(responseTradeBean.responseCode)
                    || "02".equals(responseTradeBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
        } catch (MacCheckException e) {
            // errorType 1 is reported as a phone-side MAC error and every other type as an 8583
            // MAC error, each with its own failure text.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, this.getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String macData) {
        // Sixteen hex zeros, 8 bytes, are appended to the MAC data before it is converted to bytes
        // and sent to the reader.
        AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macData + "0000000000000000"),
                new BasicReaderListeners.CalcMacListener() {
                    @Override
                    public void onError(int i, String s) {
                        MeA.i("计算mac失败:" + i + "," + s);
                    }

                    @Override
                    public void onCalcMacSucc(byte[] bytes) {
                        try {
                            // The reader's result is read as ASCII text; the polling loop below
                            // picks it up from this field.
                            oldMac = new String(bytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            //UnsupportedEncodingException is catch here,but here can the exception not happen.
                        }
                        MeA.i("get mac:" + oldMac);

                    }


                });
        // 轮询等待设备回调返回新的 mac
        int idxTimeout = 0;
        // Polls every 200 ms for at most 101 uncounted-interrupt rounds, about 20.2 s; e.g. a
        // callback that lands after 1 s is seen in round 5. If no new value appears, or the reader
        // returns the same value as the last call, the loop ends at the limit and the previous
        // mac, null on a first call, is returned.
        while (idxTimeout <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                idxTimeout++;
            } catch (InterruptedException e) {
                // interrupted waits are not counted
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The contact icon is shown only on the failure view; on success it is made invisible.
            case R.id.contact:
                new ContactDialog(this, R.style.check_device_dialog).show();
                break;
            // The swipe_continue button is the back button shown once a result is displayed; it
            // closes the page.
            case R.id.swipe_continue:
                finish();
                break;
        }

    }

    /**
     * 交易进行中屏蔽 Back 键，交易结束后 Back 键关闭当前页面。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 屏蔽音量上下键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys are consumed so they do nothing on this page.
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
            // Back is always consumed here, so the system default never runs for it; while sending
            // it only shows a toast.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void tradeFailedProcess(final String message) {
        // For IC cards the host's answer is returned to the reader on its own thread even on
        // failure; errors from that step come back as TRADE_AFTER_FAILED, which only updates the
        // view.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }

        sending = false;
        // Flags order data as changed so that other screens can reload their orders after a failed
        // or completed void.
        AppContext.updateOrders = true;
        tradeFailedStatus(message);

    }

    private void tradeFailedStatus(final String message) {
        // Hides the countdown and shows the back button, the red result icon, the contact icon and
        // the reason text; it is also used directly by paths that skip the IC card step.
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
        failReason.setText(message);
    }

    private void tradeSuccessProcess() {
        // Same order as the failure path: hand the result to the reader for IC cards, then release
        // Back, mark orders as changed and show the view.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();

    }

    private void tradeSuccessStatus() {
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);

        tradeTitle.setText(getString(R.string.repeal_succecss));
        // Orange title colour, RGB 255, 108, 0, marks success; the failure view keeps the layout's
        // default colour.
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

    private void processIcCard() {
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData pbocOnlineData = new PBOCOnlineData();

                    // The reader gets the host response code and the card's field 55 data from the
                    // earlier read, both as bytes.
                    pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
                    pbocOnlineData.setOnlineData(MeTools.getBytes(AppContext.field55));
                    MeA.i("undo trading, responseCode:" + responseCode);

                    AppContext.landiMPOS.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
                        }

                        @Override
                        public void onError(int i, String s) {
                            // The reader's error number is placed between the device-error text
                            // with ":E58#" and the advice to check the order.
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                    getString(R.string.error_call_dev, ":E58#")
                                            + i + getString(R.string.error_conform_order));

                        }
                    });

                } catch (Exception e) {
                    // Exceptions raised while building or sending the reader request are reported
                    // as ":E59" with the same advice to check the order.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        // The title view is looked up with an id from another library's R class, while all other
        // views use this app's R.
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
    protected void onDestroy() {
        // The handler reference is dropped when the activity is destroyed.
        handler = null;
        super.onDestroy();
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left, rounding down; e.g. 59,600 ms left shows
            // 59.
            long count = millisUntilFinished / 1000;
            second.setText("" + count);

        }

        @Override
        public void onFinish() {
            if (null != mc) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Shown only when the countdown ends after the send thread has already finished.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }
    }

}
