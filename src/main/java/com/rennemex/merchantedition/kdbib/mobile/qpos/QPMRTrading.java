/*
 * Runs one mobile top-up payment with a card-reader device and shows its result. onCreate builds
 * the views and starts a 60-second countdown and a worker thread that builds the request from
 * values in AppContext, encodes it, sends it and decodes the reply. The worker thread reports its
 * outcome by posting a result code to the handler, which switches the screen to a success or
 * failure layout on the thread that built the activity. The device listener answers the reader's
 * prompts for amount, time, PIN and app choice. Its MAC callback writes oldMac, which
 * generateMacWithPos polls from the worker thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * ****************************************************************************
 * 手机充值-数字刷卡器-进行交易页面
 * <p/>
 * ****************************************************************************
 */
public class QPMRTrading extends Activity implements View.OnClickListener,
        InteractWithPos {
    /**
     * Result codes posted to the handler by the worker thread and the device listener; each one
     * picks a result screen in handleMessage.
     */
    private static final int TRADE_SUCCESS = 0;
    private static final int TRADE_FAILED = -1;
    private static final int TIME_OUT = -2;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int MAC_ERROR_PHONE = -6;
    private static final int MAC_ERROR_MSG8583 = -7;
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private TextView countDown;
    private TextView sjczResult;
    private TextView tv_state;
    private ImageView imv_sjcz;
    private RelativeLayout rl_sjcz;
    private MyCountDown mc;
    private ResponseTransBean responseTransBean;
    /**
     * mac keeps the MAC last returned by generateMacWithPos. oldMac is written by the device's MAC
     * callback, and a value that differs from mac counts as a fresh result.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * True while a trade is in flight. The back key only shows a toast while it is set, and every
     * result path clears it.
     */
    private boolean sending = true;
    /**
     * Created during construction of the activity, so its messages are handled on the thread that
     * created the activity. It clears sending before dispatching, so the back key works again once
     * any result arrives.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                    tradeSuccessStatus();
                    break;
                case TRADE_FAILED:
                    // Only the plain failure path resets the device status. TRADE_AFTER_FAILED,
                    // posted by the listener's batch and reversal callbacks, leaves the device as
                    // it is.
                    AppContext.qpos.resetPosStatus();
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorMsg);
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case TRADE_AFTER_FAILED:
                    String errorInfo = msg.obj == null ? "" : (String) msg.obj;
                    tradeFailedStatus(errorInfo);
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                default:
                    break;
            }
        }

        ;

    };
    /**
     * Registered with the shared device service in onResume, so it is registered again each time
     * the activity resumes.
     */
    private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);

        setupView();
        // The trade starts as soon as the screen is built. There is no user step before sending.
        startBusiness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared device service at this activity's listener so that device prompts
        // during this trade are answered here.
        AppContext.qpos.initListener(listener);
    }

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);

    }

    private void startBusiness() {
        // Network and reader link are checked in that order. Each failure goes straight to the
        // failure screen, without a countdown or a worker thread.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                // A 60000 ms countdown ticking every 1000 ms; onTick shows the seconds left.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // The blocking network send runs off the UI thread. Any exception that escapes
                // sendTradeData posts TRADE_FAILED with the text ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }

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
     * Builds the request bean, encodes it, sends it and decodes the reply, then posts exactly one
     * handler code for each path it reaches. Only catches and the response-code branches decide
     * what the screen shows.
     */
    private void sendTradeData() {
        try {
            UnionPayBean bean = new UnionPayBean();
            bean.setAmount(AppContext.amount);
            bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // The entry mode is chosen by card type and by whether a PIN was entered. A pinBlock
            // equal to the all-F value sets no PIN or security info. Example: IC_CARD with a real
            // PIN block gives "051", capture code "12", the PIN and the security info. A card type
            // that is neither string sets no entry mode.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    bean.setPosEntryModeCode("022");
                } else {
                    bean.setPosEntryModeCode("021");
                    bean.setPin(AppContext.pinBlock);
                    bean.setSecurityControlInfo("2000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    bean.setPosEntryModeCode("052");
                } else {
                    bean.setPosEntryModeCode("051");
                    bean.setPosPinCaptureCode("12");
                    bean.setPin(AppContext.pinBlock);
                    bean.setSecurityControlInfo("2000000000000000");
                }
                // Only IC cards carry the PAN, expiry, sequence number and chip data. Magnetic
                // cards rely on track2, which is set below for both types.
                bean.setPan(AppContext.debitCardNoField2);
                bean.setDateExpiration(AppContext.validity);
                bean.setCardSequenceNumber(AppContext.panSerial);
                bean.setICSystemRelated(AppContext.field55);
                bean.setNetMngInfoCode("000");
                bean.setTerminalAbility("5");
                bean.setCardConditionCode("0");
                MeA.i("23---" + AppContext.panSerial + "-----------------55==" + AppContext.field55);
            }
            // Fields shared by both card types. The phone number travels in additional data 48,
            // and rechargeId is used as the retrieval reference number.
            bean.setPosConditionCode("00");
            bean.setTrack2(AppContext.track2Data);
            bean.setRetrievalReferenceNumber(AppContext.rechargeId);
            bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            bean.setCardAcceptorId(AppContext.getStoreCode());
            bean.setAdditionalData48(AppContext.phonenumber);
            bean.setCurrencyCode("156");
            bean.setProcessCode("003000");
            bean.setMsgTypeCode("22");
            bean.setBatchNo(AppContext.batchNo);
            // Wraps the bean with the MOBILE_CHARGE type for the encoder.
            ExtendPayBean bean2 = new ExtendPayBean();
            bean2.setUnionPayBean(bean);
            bean2.setTransType(TransType.MOBILE_CHARGE);

            // Passes this activity as the InteractWithPos argument, so generateMacWithPos on this
            // class is available to the encoder.
            byte[] result = PosMessageEncoder.encoding(bean2, this);
            // The encoded bytes go out with the device id and the login, MAC and operator
            // credentials. send blocks this worker thread until it replies or throws.
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(result);
            responseTransBean = new BusinessMRImpl().send(requestTransBean);

            // Two levels of codes. The outer responseCode comes from the transport reply, and only
            // on "00" is msg8583 decoded and its own responseCode checked.
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean transBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, this);
                if ("00".equals(transBean.responseCode)) {
                    handler.sendEmptyMessage(TRADE_SUCCESS);
                } else {
                    // A non-"00" inner code is turned into user text through the code map with
                    // CodeType.RCG.
                    String msg = AppContext.mEMsgCodeMap.getByCode(transBean.getResponseCode(),
                            CodeType.RCG);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);

                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Outer codes "01" and "02" share the phone MAC message, and "10" gives the trade
                // timeout text. Any other outer code posts nothing, so the countdown runs on and
                // onFinish decides the screen.
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
            }
        } catch (TimeOutException e) {
            // A TimeOutException from send gets its own message, built from the timeout and
            // network strings.
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            // errorType 1 gives the phone MAC message. Any other value is reported as a MAC error
            // in the 8583 message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Stops the countdown so onFinish cannot later overwrite the result, then swaps the sending
     * layout for the result layout with the success look.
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
     * A null or empty msg is formatted into cz_result_failed as "", so the generic failure text
     * still shows. The state line is hidden on failure.
     */
    private void tradeFailedStatus(String msg) {
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String m = getString(R.string.cz_result_failed,
                TextUtils.isEmpty(msg) ? "" : msg);
        sjczResult.setText(m);
        tv_state.setVisibility(View.INVISIBLE);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Reached from onFinish only. It shows the success text and success background with msg in the
     * state line, hides the icon, and writes a progress text to the device display.
     */
    private void tradeFailedStatusCZZ(String msg) {
        AppContext.DisplayDev("充值中...");
        if (mc != null) {
            mc.cancel();
        }
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        String m = TextUtils.isEmpty(msg) ? "" : msg;
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(m);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        // Both buttons finish this activity. Back returns to the navigation screen on the TOOL
        // page, and continue opens the recharge screen and resets the reader.
        switch (v.getId()) {
            case R.id.result_back:
                Intent intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
                break;
            case R.id.swipe_continue:
                Intent it = new Intent(this, MobileRechargeScreen.class);
                startActivity(it);
                MeTools.resetDevice(MeDevizeType.Qpos);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While sending, back only shows a toast. Otherwise it does the same as the back
            // button.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                Intent intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 自定义CountDownTimer
     */
    class MyCountDown extends CountDownTimer {
        /**
         * Counts down on the UI thread and reads the activity's countdown view and
         * responseTransBean.
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Integer division drops the fraction. Example: 59999 ms left shows "59".
            long restTime = l / 1000;
            countDown.setText(restTime + "");
        }

        @Override
        public void onFinish() {
            countDown.setText(0 + "");
            if (mc != null) {
                mc.cancel();
            }
            // The fallback screen appears only when a transport reply with a non-empty code
            // exists. If no reply ever came, the screen stays as it is at zero.
            if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }

    /**
     * Most callbacks are empty. Only the batch, reversal and MAC callbacks and the prompts for
     * confirm, server, app, amount, PIN and time act.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onCbcMacResult(String s) {

        }

        @Override
        public void onConfirmAmountResult(boolean b) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onEmvICCExceptionData(String s) {

        }

        @Override
        public void onError(QPOSService.Error error) {

        }

        @Override
        public void onGetCardNoResult(String s) {

        }

        @Override
        public void onGetInputAmountResult(boolean b, String s) {

        }

        @Override
        public void onGetPosComm(int i, String s, String s1) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean b) {

        }

        @Override
        public void onPinKey_TDES_Result(String s) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReadBusinessCardResult(boolean b, String s) {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display display) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestOnlineProcess(String s) {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestSignatureResult(byte[] bytes) {

        }

        @Override
        public void onRequestTransactionLog(String s) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onReturnApduResult(boolean b, String s, int i) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean b, String s) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnNFCApduResult(boolean b, String s, int i) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean b) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean b) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean b) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean b) {

        }

        @Override
        public void onRequestBatchData(String s) {
            // The batch data is only converted. A null conversion result posts TRADE_AFTER_FAILED
            // with the device error code ":E531" and the order-check text.
            byte[] batchData = QPOSUtil.HexStringToByteArray(s);
            if (batchData == null)
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));

        }

        @Override
        public void onReturnReversalData(String s) {
            // Same handling as the batch data: only a null conversion result is acted on, posting
            // TRADE_AFTER_FAILED.
            byte[] reversalData = QPOSUtil.HexStringToByteArray(s);
            if (reversalData == null)
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));

        }

        @Override
        public void onRequestCalculateMac(String s) {
            byte[] dataMac = QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(s));
            String MACBlock = QPOSUtil.byteArray2Hex(dataMac);
            // The first 8 characters of the device's result become oldMac. This is the value that
            // generateMacWithPos waits for on the worker thread.
            oldMac = s.substring(0, 8);

        }

        @Override
        public void onRequestFinalConfirm() {
            // The final confirmation is answered yes without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arrayList) {
            // Always picks the first EMV application in the list.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestSetAmount() {

            // Leading zeros are stripped before the amount goes to the device. Example:
            // "000000001000" becomes "1000". An all-zero amount becomes "".
            String marmRegex = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(marmRegex, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestSetPin() {
            // Answers the device's PIN prompt with a fixed PIN string.
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestTime() {
            // Sends the local time as 14 digits, for example 20240102030405.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }
    }

    /**
     * 由刷卡器计算报文MAC，等待回调结果
     */
    @Override
    public String generateMacWithPos(String hexData) {
        // Transforms the data with QPOSUtil.ecb and starts the device's MAC calculation. Because
        // the result arrives asynchronously through onRequestCalculateMac, the method then polls
        // for it.
        byte[] data = QPOSUtil.ecb(MeTools.hexString2ByteArray(hexData));
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(data), 5);
        // Sleeps 200 ms per round for at most 101 rounds (count 0 to 100), about 20.2 s. It stops
        // as soon as oldMac is non-null and differs from the previous mac. Without a change it
        // returns the old mac, which is null on the first call. An interrupt clears sending and
        // retries without raising count.
        int count = 0;
        while (count <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac == null || oldMac.equals(mac)) {
                    count++;
                    continue;
                } else {
                    mac = oldMac;
                }
                break;
            } catch (InterruptedException e) {
                sending = false;
            }
        }
        return mac;
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
