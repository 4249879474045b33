/*
 * Runs a bank-card balance inquiry through a DL card reader and shows the result on screen. On
 * creation it checks the network and the reader link, then starts a 60-second countdown. A worker
 * thread builds an ISO 8583 request from card data held in AppContext, encodes it with this
 * activity passed as the InteractWithPos, sends it and decodes the reply. The worker reports only
 * by posting a status code to the handler, which runs on the main thread and draws either the
 * result layout or a failure message. For IC cards the response code is then handed back to the
 * reader, and the sending flag decides whether the back key may leave.
 */
package com.rennemex.kdbib.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdbib.AppConfig2;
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class DLBalanceQuery extends BasicActivity implements InteractWithPos, View.OnClickListener {
    /**
     * Status codes the worker thread posts as Message.what. TRADE_AFTER_FAILED only shows the
     * failure text, without cancelling the countdown or notifying an IC card.
     */
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int TRADE_SUCCESS = 0;

    private TextView countDown;
    private TextView transactionResult;
    private Button resultBack;

    private RelativeLayout balancingLayout;
    private RelativeLayout balanceResultLayout;

    /**
     * oldMac receives each MAC from the reader callback, while mac keeps the last one the polling
     * loop accepted. A callback value equal to mac is not taken as new, so mac lasts across calls
     * to tell a fresh result from a stale one.
     */
    private String oldMac = null;
    private String mac = null;
    /**
     * Volatile because the reader's error callback sets it on another thread while
     * generateMacWithPos polls it.
     */
    private volatile boolean macFailed = false;

    private String responseCode;
    private String cardBalance;

    /**
     * True while a request is in flight; the back key is refused with a toast until the handler
     * receives any message.
     */
    private boolean sending = true;

    private MyCountDown countDownTimer;


    /**
     * Created in a field initializer on the main thread, so handleMessage runs there and may touch
     * views, while the worker thread only posts to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before dispatch so that after any outcome the back key leaves the screen.
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case TRADE_FAILED:
                    tradeFailedProcess(null == msg.obj ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                    tradeFailedProcess(getString(R.string.balance_out));
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                default:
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

    private void setupView() {
        balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        transactionResult = (TextView) findViewById(R.id.transaction_result);
        resultBack = (Button) findViewById(R.id.result_back);
        resultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DLBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(it);
                DLBalanceQuery.this.finish();
            }
        });
    }

    /**
     * Both checks run before the countdown exists, so on either failure tradeFailedStatus is
     * called directly and there is no timer to cancel.
     */
    private void startBusiness() {
        // 1. check Network
        if (!Tools.isNetAvail(this)) {
            tradeFailedStatus(getString(R.string.network_not_connected));
            return;
        }
        // 2. check device link
        if (!Tools.checkBtLink(DevizeType.DL)) {
            tradeFailedStatus(getString(R.string.device_out));
            return;
        }

        // Sixty seconds, ticking each second; onFinish shows the timeout failure unless a result
        // cancels the timer first.
        countDownTimer = new MyCountDown(60000L, 1000);
        countDownTimer.start();
        sending = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    requestTrxPurchase();
                } catch (Exception e) {
                    // Only exceptions that escape requestTrxPurchase's own catch blocks land here,
                    // reported with the fixed text ":E27".
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread and touches no views; every outcome is posted to the handler.
     * AppContext must already hold the card type, PIN block, track 2, trace number and batch
     * number.
     */
    public void requestTrxPurchase() {
        // 1. 组装余额查询报文
        UnionPayBean unionPay = new UnionPayBean();

        // domain 2 and domain 14
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // When the PIN block equals the all-F string, no PIN or security control field is set
            // and the other entry mode code is used; the IC branch follows the same rule.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPay.setPosEntryModeCode("022");
            } else {
                unionPay.setPosEntryModeCode("021");
                unionPay.setPin(AppContext.pinBlock);
                unionPay.setSecurityControlInfo("2000000000000000");
            }

        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPay.setPosEntryModeCode("052");
            } else {
                unionPay.setPosEntryModeCode("051");
                unionPay.setPosPinCaptureCode("12");
                unionPay.setPin(AppContext.pinBlock);
                unionPay.setSecurityControlInfo("2000000000000000");
            }
            // PAN, expiry, sequence number and field 55 are set only for IC cards, while magnetic
            // cards rely on track 2 alone.
            unionPay.setPan(AppContext.debitCardNoField2);
            unionPay.setDateExpiration(AppContext.validity);
            unionPay.setCardSequenceNumber(AppContext.panSerial);
            unionPay.setICSystemRelated(AppContext.field55);
            unionPay.setNetMngInfoCode("000");
            unionPay.setTerminalAbility("5");
            unionPay.setCardConditionCode("0");
        }

        // domain 3
        unionPay.setProcessCode("310000");

        // domain 11
        unionPay.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // domain 25
        unionPay.setPosConditionCode("00");

        // domain 35
        unionPay.setTrack2(AppContext.track2Data);

        // domain 41
        unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());

        // domain 42
        unionPay.setCardAcceptorId(AppContext.getStoreCode());

        // domain 49
        unionPay.setCurrencyCode("156");

        // not domain: message type
        unionPay.setMsgTypeCode("01");

        unionPay.setBatchNo(AppContext.batchNo); // 设置批次号

        unionPay.setOperator("01 ");

        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setUnionPayBean(unionPay);
        extendPayBean.setTransType(TransType.BALANCE);

        try {
            // 二、MAC加密
            byte[] isoMsg8583 = PosMessageEncoder.encoding(extendPayBean, this);

            // 三、发送电文
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(isoMsg8583);

            BusinessBSImpl businessBSImpl = new BusinessBSImpl();
            ResponseTransBean response = businessBSImpl.send(requestTransBean);

            // Two levels of response code. response.responseCode is the result of the exchange
            // with the server, and only when it is "00" is the ISO 8583 reply decoded for the
            // response code inside it.
            if ("00".equals(response.responseCode)) {
                // 1. 对返回报文解析，取出响应码
                UnionPayBean returnPayBean = PosMessageDecoder.decoding(response.msg8583, this);
                responseCode = returnPayBean.getResponseCode();
                if ("00".equals(responseCode)) {
                    // 2. 取出卡内余额
                    cardBalance = formatBalance(returnPayBean.getAdditionalAmount());
                    // 3.交易成功处理
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    // Any other code inside the reply is turned into text through the message code
                    // table for balance inquiries.
                    String msg = AppContext.msgCodeMap.getByCode(responseCode,
                            CodeType.BALANCE);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
                }
            } else if ("01".equals(response.responseCode)
                    || "02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_trade_time_out));
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }

        } catch (TimeOutException timeOutException) {
            AppConfig2.logError("Trading failed-2", timeOutException);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException macCheckException) {
            AppConfig2.logError("Trading failed-2", macCheckException);
            // errorType 1 is reported as a phone MAC error and every other type as a message MAC
            // error, each with its own handler code.
            if (1 == macCheckException.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            AppConfig2.logError("Trading failed-2", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Cancels the countdown so onFinish cannot overwrite the result, then notifies an IC card
     * before drawing the result screen.
     */
    private void tradeSuccessProcess() {
        sending = false;
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        tradeSuccessStatus();
    }

    /**
     * Passes responseCode to the reader as the authorization response code on a separate thread.
     * Both listener callbacks are empty, so the outcome is neither shown nor waited for, and
     * exceptions are only logged. After a failure that came before any reply was decoded,
     * responseCode is still null here.
     */
    private void processIcCard() {
        // 1. IC卡处理
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.authRespCode = responseCode;

                    AppContext.dlController.onlineDataProcess(onlineData,
                            new PBOCOnlineDataProcessListener() {

                                @Override
                                public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                                }

                                @Override
                                public void onError(int errorCode, String message) {

                                }
                            });
                } catch (Exception e) {
                    AppConfig2.logError("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void tradeSuccessStatus() {
        // Replaces the whole content view, so the fields bound in setupView no longer point at
        // visible views; tradeFailedStatus rebinds them if it runs afterwards.
        setContentView(R.layout.balance_query_result);

        // setup view
        TextView mainHeadTitle = (TextView) this.findViewById(R.id.main_head_title);
        mainHeadTitle.setText(this.getString(R.string.yecx_result_title));

        TextView txtBalance = (TextView) this.findViewById(R.id.balance);
        txtBalance.setText(cardBalance);

        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        TextView timeView = (TextView) this.findViewById(R.id.balance_time);
        String currentTime = dateFormat.format(new Date());
        timeView.setText(currentTime);

        TextView cardnoView = (TextView) this.findViewById(R.id.balance_cardno);
        cardnoView.setText(AppContext.debitCardNoForShow);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        View balance_return_btn = findViewById(R.id.balance_return);
        balance_return_btn.setOnClickListener(this);

    }

    /**
     * Keeps only the last 12 characters, read as an amount in hundredths. The input needs at least
     * 12 characters or substring throws. For example, if those characters parse to 12345, the text
     * is the fullwidth yen sign followed by 123.45.
     */
    private String formatBalance(String balanceStr) {
        int len = balanceStr.length();
        String balance = balanceStr.substring(len - 12, len);
        return "\uffe5" + String.format("%.2f", Double.valueOf(Tools.parse(balance) / 100D));
    }

    /**
     * The same cleanup as tradeSuccessProcess, followed by the failure screen instead of the
     * result screen.
     */
    private void tradeFailedProcess(String msg) {
        sending = false;
        countDownTimer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }

        tradeFailedStatus(msg);
    }

    private void tradeFailedStatus(String msg) {
        // Inflates the query layout again and rebinds its fields, since the result layout may have
        // replaced it, then hides the progress part and shows the result part.
        setContentView(R.layout.balance_query);
        setupView();
        balancingLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);

        // msg fills the placeholder of balance_failed, so an empty msg leaves that part blank.
        String failMessage = getResources().getString(R.string.balance_failed, msg);

        transactionResult.setText(failMessage);
        transactionResult.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * DL 计算Mac
     *
     * @param mac1 hex data to calculate the MAC over
     */
    @Override
    public String generateMacWithPos(String mac1) {
        // Reset on each call so that an error from an earlier request does not end this one at
        // once.
        macFailed = false;
        // Sixteen hex zeros, which are eight zero bytes, are appended to the input before it is
        // converted to bytes for the reader.
        AppContext.dlController.calculateMac(Tools.hexString2ByteArray(mac1 + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                oldMac = (DCCharUtils.showResult16Str(bytes));
            }

            @Override
            public void onError(int i, String s) {
                macFailed = true;
            }
        });
        // poll for the asynchronously calculated MAC; an interrupted sleep does not count as a try
        int i = 0;
        // At most 101 counted tries of 200 ms each, about 20 seconds, during which the calling
        // thread is blocked.
        while (i <= 100) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                continue;
            }
            if (macFailed) {
                return null;
            }
            if (oldMac != null && !oldMac.equals(mac)) {
                mac = oldMac;
                break;
            }
            i++;
        }
        // Returns null at once when the device called onError. It returns the previous value of
        // mac only when no new MAC came back before the polling ran out.
        return mac;
    }

    @Override
    public void onClick(View v) {
        Intent it = null;
        // The header back arrow and the return button of the result layout both go to the main
        // navigation page.
        switch (v.getId()) {
            case R.id.main_head_back:
            case R.id.balance_return:
                it = new Intent(DLBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(it);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;

        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(this, getString(R.string.trading));
            } else {
                Intent it = new Intent(DLBalanceQuery.this, UINavi.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(it);
                finish();
            }
            // Back is always consumed here, so the default back behaviour never runs.
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference when the activity is destroyed; the worker thread reads this
        // field each time it posts.
        handler = null;
        super.onDestroy();
    }

    /**
     * Created in startBusiness on the main thread, so its callbacks run there and may update
     * views.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down; for example, 59999 ms shows 59.
            long temp = millisUntilFinished / 1000;
            countDown.setText(temp + "");
        }

        @Override
        public void onFinish() {
            countDown.setText("0");
            if (null != countDownTimer) {
                countDownTimer.cancel();
            }
            // Shows the operator timeout text but leaves sending true and does not notify an IC
            // card. A result the worker posts later still reaches the handler and redraws the
            // screen.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }
}
