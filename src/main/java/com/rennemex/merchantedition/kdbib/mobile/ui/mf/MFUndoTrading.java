/*
 * Runs the void of an earlier card purchase on a screen that counts down 60 seconds. undoTrading
 * checks the network and the MF reader link. A worker thread then builds an ISO 8583 void request
 * from static values held in AppContext, sends it and posts a result code to handler. The handler
 * runs on the main thread, clears sending, stops the countdown and draws the success or failure
 * view. generateMacWithPos asks the reader for a MAC and blocks its caller until one arrives. For
 * IC cards, both host success and host failure hand the response code and field 55 back to the
 * reader on a further thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

public class MFUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * These result codes are the message what values that worker threads post to handler, and each
     * one selects its own view or failure text in handleMessage.
     */
    private static final int TRADE_SUCCESS = 100; // 成功

    private static final int TRADE_FAILED = -100; // 失败

    /**
     * Posted by processIcCard after the main result is already shown, so its failure view can
     * replace a success view on screen.
     */
    private static final int TRADE_AFTER_FAILED = -101;

    private static final int MAC_ERROR_PHONE = -600;

    private static final int MAC_ERROR_MSG8583 = -700;

    private static final int TIME_OUT = -200; // 超时

    private static final int DEVICE_ERROR = -102; // 刷卡设备相关错误

    private RelativeLayout contentRL;

    private TextView countDownLabel;

    /** UI related: 秒 **/
    private TextView second;

    private TextView secondLabel;

    private Button backBtn; // 返回 (继续刷卡操作）

    private ImageView transactionResult;
    private TextView tradeTitle;

    private TextView failLabel, failReason; // 失败的文字提示

    private MyCountDown countDown;

    // 设备计算出的 MAC
    private String mac = null;
    /**
     * oldMac receives the latest value from the reader callback, while mac keeps the value last
     * returned; generateMacWithPos treats a callback value equal to mac as not yet new.
     */
    private String oldMac = null;

    /**
     * Host response code from the decoded reply, written by the worker thread and read later by
     * processIcCard; it is null until a reply is decoded.
     */
    private String responseCode;

    /**
     * True while a request may still be in flight: it blocks the back key and makes the
     * countdown's finish return without showing a failure. It starts true, and only handleMessage,
     * the network check and the two process methods clear it.
     */
    private boolean sending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);

        // Views must be bound before undoTrading, because its failure paths write to them at once
        // on the main thread.
        setupView();
        undoTrading();
    }

    /**
     * 判断网络和刷卡设备连接状态，然后发送撤销交易
     */
    private void undoTrading() {
        // With no network no request is sent, so sending is cleared to let the back key close the
        // screen.
        if (!MeTools.isNetAvail(this)) {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        // The countdown and worker start only when the MF reader reports a link; otherwise the
        // failure view is shown at once.
        if (MeTools.checkBtLink(MeDevizeType.MF)) {
            // A total of 60 * 1000 ms with 1000 ms ticks gives one label update per second.
            countDown = new MyCountDown(60 * 1000, 1000);
            countDown.start();
            sending = true;
            // 开启线程发送交易数据到服务端
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The network call runs off the main thread, and its result reaches the UI
                        // only through messages to handler.
                        sendUnTradingData();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                ":E54");// 出现异常E54.
                    }
                }
            }.start();
        } else {
            tradeFailedStatus(getString(R.string.device_out));
        }
    }

    /**
     * 撤销请求报文组包
     */
    private void sendUnTradingData() {
        // Both beans are filled from static values held in AppContext: the void amount, the
        // original reference, batch and trace numbers, and the card data.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        // 消费撤销
        extendPayBean.setTransType(TransType.PURCHASE_VOID);

        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.purchaseVoidAmount);

        // trackNo
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // A pin block of sixteen F characters marks a transaction without a PIN, and only then are
        // the pin and security control fields left unset. IC cards also get PAN, expiry, card
        // sequence number and the chip-related codes. Any other card type matches neither branch
        // and keeps only the common fields.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {//判断是否是免密交易 如果是免密交易填022
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021"); // pos enter mode
                unionPayBean.setPin(AppContext.pinBlock);// 磁条卡加密密码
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
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        // terminal code
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // store code
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // CNY
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        //原交易批次号
        unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);

        //原交易请求流水号
        unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);


        extendPayBean.setUnionPayBean(unionPayBean);

        // PosMessageEncoder receives this activity, which implements InteractWithPos through
        // generateMacWithPos.
        try {
            // 转8583报文请求
            byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setData(data8583);
            ResponseTransBean transBean = new BusinessTransImpl().send(requestTransBean);
            // Two response codes are checked. transBean.responseCode is the outer transport
            // result, and only when it is "00" is the ISO 8583 reply decoded and its own code
            // tested. For example, an outer "00" with an inner "51" ends as a failure whose text
            // comes from mEMsgCodeMap.
            if ("00".equals(transBean.responseCode)) {
                // 解析返回的报文
                ExtendPayBean msg8583from = PosMessageDecoder.decoding(transBean.msg8583, this);
                responseCode = msg8583from.getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String comment = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, comment);
                }
            } else if ("01".equals(transBean.responseCode) || "02".equals(transBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // 超时
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
        } catch (MacCheckException e) {
            // An errorType of 1 posts MAC_ERROR_PHONE and any other value posts MAC_ERROR_MSG8583,
            // and each gets its own text in handleMessage.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            // A timeout above posts TRADE_FAILED with no text, which handleMessage shows as an
            // empty reason; every other exception is logged and shown with the generic error text.
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    public String generateMacWithPos(String arg0) {
        // The hex message gets sixteen zero hex digits (eight zero bytes) appended before
        // conversion, so "0102" becomes the bytes 01 02 followed by eight 00 bytes.
        byte[] messageToBytes = MeTools.hexString2ByteArray(arg0 + "0000000000000000");

        // The reader answers asynchronously. onCalcMacSucc stores the bytes as an ASCII string in
        // oldMac, while onError leaves oldMac unchanged, so the poll below runs out.
        AppContext.mfapi.MfcalculateMac(messageToBytes, new CalcMacListener() {

            @Override
            public void onCalcMacSucc(byte[] arg0) {
                try {
                    oldMac = new String(arg0, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void onError(int arg0, String arg1) {

            }
        });

        // 轮询等待设备回调出新的 MAC
        int count = 0;
        // Polls every 200 ms for at most 101 rounds (count 0 to 100), about 20 seconds, until
        // oldMac is set and differs from the mac returned last time. If the last call returned
        // "AB" and the reader now delivers "CD", mac becomes "CD" and is returned. If nothing new
        // arrives, the old mac is returned, or null on the first call. An interrupt skips the
        // increment, so that round is not counted. This blocks its caller, so it must not run on
        // the main thread.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac == null || oldMac.equals(mac)) {
                    count = count + 1;
                    continue;
                } else {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {

            }
        }

        return mac;
    }

    /**
     * This drives the 60-second on-screen countdown started in undoTrading. Reaching zero while
     * the sending thread still runs leaves the screen waiting for its result.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms left shows 59.
            long time = (millisUntilFinished) / 1000;
            second.setText("" + time);
        }

        @Override
        public void onFinish() {
            if (countDown != null) {
                countDown.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }
    }

    @Override
    public void onClick(View v) {
        // The back button is made visible by both result views and simply closes the screen.
        if (v.getId() == R.id.swipe_continue) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they do nothing here. Back closes the screen only once
        // sending is false, and shows a busy toast before that.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {

            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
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

    /**
     * 交易失败后的状态提示
     */
    private void tradeFailedProcess(String reason) {
        // IC cards go through the reader's online-data step on a host failure as well, so the
        // reader still receives the host's answer. Then sending is cleared and
        // AppContext.updateOrders is set to true before the view is drawn.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeFailedStatus(reason);
    }

    /**
     * A view-only update shared by every failure path: it hides the countdown and shows the wrong
     * icon, the back button and the given reason. It changes no state, so clearing sending is left
     * to the caller or handler.
     */
    private void tradeFailedStatus(String reason) {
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
        failReason.setText(reason);
    }

    /**
     * 交易成功后的处理，IC卡还需交给设备处理联机数据
     */
    private void tradeSuccessProcess() {
        // Same order as the failure path: start the reader step for IC cards, clear sending, set
        // updateOrders, then draw the view.
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    /**
     * 交易成功后的状态提示
     *
     */
    private void tradeSuccessStatus() {
        // Hides both the countdown and the failure widgets, so a screen that was counting down
        // shows only the success icon, title and back button.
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
    }

    /**
     * 将响应码和55域交给设备做IC卡联机数据处理
     */
    private void processIcCard() {
        // A reader error, with its numeric code appended, or a thrown exception posts
        // TRADE_AFTER_FAILED with an E58 or E59 text; a successful processing result is ignored.
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData data = new PBOCOnlineData();
                    data.setAuthRespCode(responseCode);
                    data.setOnlineData(AppContext.field55);

                    AppContext.mfapi.MfonlineDataProcess(data,
                            new PBOCOnlineDataProcessListener() {
                                @Override
                                public void onError(int arg0, String arg1) {
                                    MeA.e("arg1===========" + arg1);
                                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                                            getString(R.string.error_call_dev, ":E58#")
                                                    + arg0 + getString(R.string.error_conform_order));
                                }

                                @Override
                                public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                                }
                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
                    MeA.e("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        backBtn = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        backBtn.setOnClickListener(this);
    }

    /**
     * Created on the main thread during field initialisation, so handleMessage runs there and may
     * touch views. Every message first clears sending and stops the countdown, whatever its code;
     * unknown codes then do nothing more.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if (countDown != null) {
                countDown.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS: // 交易成功
                    tradeSuccessProcess();
                    break;

                case TRADE_FAILED: // 交易失败

                    String tradeFailedMsg = (String) msg.obj;
                    // A null text, as from the timeout path, becomes an empty reason.
                    tradeFailedProcess(tradeFailedMsg == null ? "" : tradeFailedMsg);
                    break;
                case TRADE_AFTER_FAILED: // IC卡联机数据处理失败
                    // Goes straight to the failure view instead of tradeFailedProcess, so it
                    // cannot start the IC step a second time.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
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

                case DEVICE_ERROR: // 设备报错
                    String context = getString(R.string.error_call_dev, "");
                    // The device error text is built with an empty argument, and the message text,
                    // if any, is appended after it.
                    tradeFailedStatus(context + (msg.obj == null ? "" : (String) msg.obj));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Any worker thread still running after this point passes null as the handler to
        // UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }

}
